package app.contacts.events;

/**
 * Result of the ADK get-forwarding-number call for one identity, posted after the local identity
 * row has been updated. returnCode and description are the server's "return[1]" and "desc[1]";
 * number is the forwarding number, null or empty when forwarding is off. notify asks the screen
 * to tell the user the outcome; it stays false unless the poster sets it.
 */
public class CallForwardSettingEvent {
    public String returnCode;
    public String description;
    public String number;
    public String identity;
    public boolean notify;
}
