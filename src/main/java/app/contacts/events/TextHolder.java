package app.contacts.events;

/**
 * Holds a text value.
 */
public class TextHolder {
    /**
     * text starts as an empty string rather than null, until it is reassigned.
     */
    public String text = "";
}
