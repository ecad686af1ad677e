/*
 * Contact holder with name, email, phone and note strings; primary defaults false and allEmails
 * starts as an empty list per instance.
 */
package app.contacts.events;

import java.util.ArrayList;

/**
 * Contact details.
 */
public class ContactInfo {
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String note;
    public boolean primary = false;
    public ArrayList<String> allEmails = new ArrayList<>();
}
