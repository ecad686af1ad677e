package app.contacts.events;

/**
 * Call log entry.
 */
public class CallLogEntry {
    /**
     * startTime and duration default to 0, and no time unit is stated.
     */
    public String number;
    public long startTime;
    public long duration;
}
