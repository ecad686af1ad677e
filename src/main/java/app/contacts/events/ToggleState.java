package app.contacts.events;

/**
 * Holds a boolean on/off state.
 */
public class ToggleState {
    /**
     * on defaults to false, and the class provides no toggle method.
     */
    public boolean on;
}
