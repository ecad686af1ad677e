/*
 * Pairs an address string with a label string, both null initially.
 */
package app.contacts.events;

public class EmailEntry {
    public String address;
    public String label;
}
