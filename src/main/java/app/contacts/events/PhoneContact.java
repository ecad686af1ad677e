/*
 * Mutable holder for a first and last name, number and label; the four-argument constructor
 * assigns them in parameter order, while the empty one leaves all null.
 */
package app.contacts.events;

public class PhoneContact {
    public PhoneContact() {}
    public PhoneContact(String firstName, String lastName, String number, String label) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.label = label;
    }
    public String firstName;
    public String lastName;
    public String number;
    public String label;
}
