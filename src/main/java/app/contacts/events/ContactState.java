/*
 * Holds a fresh Identity plus a done flag that starts false.
 */
package app.contacts.events;

import app.contact.Identity;

public class ContactState {
    public Identity contact = new Identity();
    public boolean done = false;
}
