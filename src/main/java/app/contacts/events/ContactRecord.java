/*
 * Holds a long id, display name, int type, phone and email.
 */
package app.contacts.events;

public class ContactRecord {
    public long id;
    public String displayName;
    public int type;
    public String phone;
    public String email;
}
