/*
 * Mutable key and value strings, both null until assigned.
 */
package app.contacts.events;

public class KeyValue {
    public String key;
    public String value;
}
