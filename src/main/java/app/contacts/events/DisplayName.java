/*
 * Wraps a single mutable string value, null until assigned.
 */
package app.contacts.events;

public class DisplayName {
    public String value;
}
