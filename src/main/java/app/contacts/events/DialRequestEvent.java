package app.contacts.events;

/**
 * Asks the dialer to send digits (an access code or DTMF digits) for a number being called.
 * immediate says whether the digits go out at once rather than after the call connects.
 */
public class DialRequestEvent {
    public String digits;
    public String number;
    public boolean immediate;

    public DialRequestEvent(String digits, String number, boolean immediate) {
        this.digits = digits;
        this.number = number;
        this.immediate = immediate;
    }
}
