/*
 * Postal address parts as five mutable strings, all null initially.
 */
package app.contacts.events;

public class AddressDetails {
    public String country;
    public String state;
    public String street;
    public String city;
    public String zip;
}
