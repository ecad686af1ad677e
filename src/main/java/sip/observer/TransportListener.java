/*
 * Transport, registration, STUN and failover callbacks. SipEndpoint calls notifyTransportState and
 * onStunComplete from its pjsua2 overrides, and tryFailover returns a boolean to the caller.
 */
package sip.observer;

import app.sip.account.CallState;
import org.pjsip.pjsua2.OnNatCheckStunServersCompleteParam;
import org.pjsip.pjsua2.OnTransportStateParam;

public interface TransportListener {
    void onCycle(boolean cycleSip);
    void onCallStateUpdate(CallState callData);
    void notifyTransportState(OnTransportStateParam prm);
    void onRegistrationState(int code, String reason, long expiration, String curContact);

    boolean tryFailover(String sipDomain);

    void onStunComplete(OnNatCheckStunServersCompleteParam prm);
}
