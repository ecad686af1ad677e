package app.contacts.events;

/**
 * Holds a phone number.
 */
public class PhoneEntry {
    /**
     * number defaults to null, and this class neither formats nor validates it.
     */
    public String number;
}
