package app.contacts.events;

/**
 * Progress of a call transfer as the server reported it: last is its "status[1]" value, empty
 * when missing.
 */
public class CallProgress {
    public String last;
}
