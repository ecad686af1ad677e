package app.contacts.events;

/**
 * Result of the ADK SMS read-status call: the server's "return[1]" ("0" on success),
 * "desc[1]" and "uuid[1]", and the read receipt's "cp[1]", "read_seq[1]" and "t_read[1]".
 */
public class SmsReadStatusEvent {
    public String returnCode;
    public String description;
    public String uuid;
    public String cp;
    public String readSeq;
    public String readTime;
}
