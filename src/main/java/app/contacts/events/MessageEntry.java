/*
 * Message record with a sender, body text and a long time value.
 */
package app.contacts.events;

public class MessageEntry {
    public String sender;
    public String body;
    public long time;
}
