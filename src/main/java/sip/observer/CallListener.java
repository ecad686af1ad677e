package sip.observer;

import app.sip.account.SipCall;

/**
 * Call lifecycle callbacks. All of them except reInviteCalls receive the affected SipCall.
 */
public interface CallListener {

    void onIncomingCall(SipCall sipCall, String roomId, String callerNumber);
    void reInviteCalls(int mediaChange);
    void onCallStateChanged(SipCall sipCall);

    void onCallStateFlag(SipCall sipCall, boolean reSend);
}
