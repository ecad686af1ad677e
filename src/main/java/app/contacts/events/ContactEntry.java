/*
 * Contact entry pairing a RelationshipRecord with label, number, address and a long timestamp.
 */
package app.contacts.events;

import app.contact.RelationshipRecord;

public class ContactEntry {
    public RelationshipRecord store;
    public String label;
    public String number;
    public String address;
    public long timestamp;
}
