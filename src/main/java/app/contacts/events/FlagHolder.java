package app.contacts.events;

/**
 * Holds a boolean flag.
 */
public class FlagHolder {
    /**
     * enabled defaults to false, and the class adds no behavior around it.
     */
    public boolean enabled;
}
