/*
 * Pairs an int state with a long time, both zero initially.
 */
package app.contacts.events;

public class SyncRecord {
    public int state;
    public long time;
}
