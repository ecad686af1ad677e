/*
 * Street, city and zip as mutable strings, null until set.
 */
package app.contacts.events;

public class AddressEntry {
    public String street;
    public String city;
    public String zip;
}
