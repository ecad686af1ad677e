/*
 * Holds a first and last name, with a fresh Identity created for every card instance.
 */
package app.contacts.events;

import app.contact.Identity;

public class ContactCard {
    public String firstName;
    public String lastName;
    public Identity contact = new Identity();
}
