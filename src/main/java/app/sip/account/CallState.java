package app.sip.account;

/**
 * The state of one call of an account, as SipAccount.calls holds it and
 * TransportListener.onCallStateUpdate hands it on.
 */
public class CallState {
}
