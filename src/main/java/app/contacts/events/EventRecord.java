/*
 * Holds a long id, a title and a long start time.
 */
package app.contacts.events;

public class EventRecord {
    public long id;
    public String title;
    public long startMillis;
}
