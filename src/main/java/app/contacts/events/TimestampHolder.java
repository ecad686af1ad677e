package app.contacts.events;

/**
 * Holds a timestamp in milliseconds.
 */
public class TimestampHolder {
    /**
     * timeMillis defaults to 0 until a caller assigns it.
     */
    public long timeMillis;
}
