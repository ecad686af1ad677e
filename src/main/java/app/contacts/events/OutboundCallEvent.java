package app.contacts.events;

/**
 * Posted when a call over the phone line is placed: the number dialed, who it is from (the name
 * handed to the dialer) and the id passed with the call.
 */
public class OutboundCallEvent {
    public String number;
    public String from;
    public long identityId;

    public OutboundCallEvent(String number, String from, long identityId) {
        this.number = number;
        this.from = from;
        this.identityId = identityId;
    }
}
