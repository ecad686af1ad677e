/*
 * Mutable contact details; items starts as an empty Identity list, so adding needs no null check.
 */
package app.contacts.events;

import app.contact.Identity;

import java.util.ArrayList;

public class ContactDetails2 {
    public String name;
    public ArrayList<Identity> items = new ArrayList<>();
    public String phone;
    public String email;
    public String organization;
    public String note;
    public int count;
    public boolean enabled;
}
