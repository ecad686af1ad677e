/*
 * Single mutable int value, starting at 0 as Java field defaults give.
 */
package app.contacts.events;

public class Counter2 {
    public int value;
}
