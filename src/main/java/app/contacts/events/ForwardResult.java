package app.contacts.events;

/**
 * Result of the ADK set-call-forwarding call. returnCode and description are the server's
 * "return[1]" and "desc[1]"; failed is set for a negative or missing return code; forwarded is
 * false when an empty number cleared the forwarding. notify asks the screen to tell the user the
 * outcome; it stays false unless the poster sets it.
 */
public class ForwardResult {
    public String returnCode;
    public String description;
    public boolean forwarded;
    public boolean failed;
    public String identity;
    public boolean notify;
}
