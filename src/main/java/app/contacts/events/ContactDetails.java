package app.contacts.events;

/**
 * Details of the specified contact detail, e.g. phone number or email.
 */
public class ContactDetails {
    /**
     * primary starts false and note starts null. name and value also start null.
     */
    public ContactDetails() {}
    public String name;
    public String value;
    public boolean primary = false;
    public String note = null;
}
