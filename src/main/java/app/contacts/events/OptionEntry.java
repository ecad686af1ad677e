package app.contacts.events;

/**
 * Holds a selectable option.
 */
public class OptionEntry {
    /**
     * key defaults to null and selected to false until a caller sets them.
     */
    public String key;
    public boolean selected;
}
