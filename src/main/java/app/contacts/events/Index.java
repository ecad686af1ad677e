/*
 * Wraps one int position, zero until assigned.
 */
package app.contacts.events;

public class Index {
    public int position;
}
