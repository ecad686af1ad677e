/*
 * Mutable filter settings made of query text, sort key, group and an active flag.
 */
package app.contacts.events;

public class ContactFilter {
    public String query;
    public String sortKey;
    public boolean active;
    public String group;
}
