/*
 * Pairs an int count with a label string.
 */
package app.contacts.events;

public class LabelCount {
    public int count;
    public String label;
}
