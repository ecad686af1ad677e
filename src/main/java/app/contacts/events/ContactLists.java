/*
 * Title, subtitle and two separate string lists for numbers and names, both created empty.
 */
package app.contacts.events;

import java.util.ArrayList;

public class ContactLists {
    public String title;
    public String subtitle;
    public ArrayList<String> numbers = new ArrayList<>();
    public ArrayList<String> names = new ArrayList<>();
}
