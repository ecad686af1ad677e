package app.contacts.events;

/**
 * SMS message entry.
 */
public class SmsEntry {
    /**
     * read defaults to false, and address and body default to null.
     */
    public String address;
    public String body;
    public boolean read;
}
