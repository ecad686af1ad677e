/*
 * Flat holder of export fields: strings plus starred and favorite flags.
 */
package app.contacts.events;

public class ContactExport {
    public String name;
    public String email;
    public String phone;
    public boolean starred;
    public boolean favorite;
    public String notes;
}
