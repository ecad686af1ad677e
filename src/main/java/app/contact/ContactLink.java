/*
 * Describes one number entry of a contact, built from string values, and carries UI state: a
 * checked flag and an optional ContactRecord2 the link belongs to.
 */
package app.contact;

import app.contacts.events.ContactRecord2;

public class ContactLink {

    private long id;
    private int kind;
    private String number;
    private String label;
    private boolean primary;
    private String source;

    /**
     * Not set by the constructor; stays null until setContactRecord is called.
     */
    private ContactRecord2 contactRecord;
    private boolean checked;

    /**
     * All arguments arrive as strings and are parsed: id and kind must be decimal numbers or
     * parseLong and parseInt throw NumberFormatException, and a null primary throws
     * NullPointerException. primary becomes true only for "1", e.g. "1" gives true while "0" or
     * "yes" give false.
     */
    public ContactLink(String id, String kind, String number, String label, String primary, String source) {
        this.id = Long.parseLong(id);
        this.kind = Integer.parseInt(kind);
        this.number = number;
        this.label = label;
        this.primary = primary.equalsIgnoreCase("1");
        this.source = source;
    }

    public ContactRecord2 getContactRecord() {
        return contactRecord;
    }

    public long getId() {
        return id;
    }

    public int getKind() {
        return kind;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public String getSource() {
        return source;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setContactRecord(ContactRecord2 contactRecord) {
        this.contactRecord = contactRecord;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
