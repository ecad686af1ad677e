/*
 * Holds body and address strings and a long timestamp.
 */
package app.contacts.events;

/**
 * Holds message details.
 */
public class MessageInfo {
    public String body;
    public String address;
    public long timestamp;
}
