package app.contacts.events;

/**
 * Counter value holder.
 */
public class Counter {
    /**
     * count starts at 0, and the class offers no increment or bounds check.
     */
    public int count;
}
