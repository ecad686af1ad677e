package app.sip.account;

/**
 * A snapshot of one call of an account, handed to TransportListener.onCallStateUpdate: the call,
 * its pjsip invite state and the last SIP status code.
 */
public class CallState {
    public final SipCall call;
    public final int state;
    public final int statusCode;

    public CallState(SipCall call, int state, int statusCode) {
        this.call = call;
        this.state = state;
        this.statusCode = statusCode;
    }
}
