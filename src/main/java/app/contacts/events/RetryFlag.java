/*
 * Wraps one boolean, false until assigned.
 */
package app.contacts.events;

public class RetryFlag {
    public boolean retry;
}
