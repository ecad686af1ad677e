package app.contacts.events;

/**
 * Result of the ADK SMS read-status call: the server's "return[1]" ("0" on success),
 * "desc[1]" and "uuid[1]".
 */
public class SmsReadStatusEvent {
    public String returnCode;
    public String description;
    public String uuid;
}
