/*
 * Integer count paired with a long timestamp, both public and mutable.
 */
package app.contacts.events;

public class TimedCount {
    public int count;
    public long timestamp;
}
