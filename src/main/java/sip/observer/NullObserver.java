/*
 * Implements every SipObserver callback as a no-op that only logs a fixed message. Query methods
 * give fixed answers: isConnected is false, getDataLink is "NULL" and tryFailover is false. The
 * logged text does not always match the method name, so search by method rather than by message
 * when tracing. notifyTransportState alone writes to standard output instead of SecureLog.
 */
package sip.observer;

import app.log.SecureLog;
import app.sip.account.CallState;
import app.sip.account.SipCall;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnNatCheckStunServersCompleteParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.SipHeaderVector;

public class NullObserver implements SipObserver {

    public static final String TAG = "NullObserver";

    @Override
    public boolean isConnected() {
        // Always reports not connected.
        return false;
    }

    @Override
    public void onCycle(boolean cycle) {
        SecureLog.infoRedacted(TAG,"NullObserver.cycle");
    }

    @Override
    public void onMessageStatus(final OnInstantMessageStatusParam prm, String uId) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyInstantMessage");
    }

    @Override
    public void onMessage(final OnInstantMessageParam prm) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyCallState");
    }

    @Override
    public void onCallStateUpdate(final CallState callData) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyCallState");
    }

    @Override
    public void notifyPending(final String code) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyXCafePending");
    }

    @Override
    public void setLastUpdatedTime(final SipHeaderVector msg) {
        SecureLog.infoRedacted(TAG,"NullObserver.setLastUpdatedMessageTime");
    }

    @Override
    public void onIncomingCall(SipCall call, String callerId, String dialedNumber) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyIncomingCall");
    }

    @Override
    public String getDataLink() {
        SecureLog.infoRedacted(TAG,"NullObserver.getDataLink");
        // Returns the literal "NULL" string, not a null reference.
        return "NULL";
    }

    @Override
    public void reInviteCalls(int mediaChange) {
        SecureLog.infoRedacted(TAG,"NullObserver.reInviteCalls");
    }

    @Override
    public void notifyTransportState(OnTransportStateParam prm) {
        // Uses printf with no newline, so this text runs into the next console output.
        System.out.printf("NullObserver.notifyTransportState");
    }

    @Override
    public void onCallStateChanged(SipCall call) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyCallState");
    }

    @Override
    public void onRegistrationState(int state, String uri, long expires, String reason) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyRegState");
    }

    @Override
    public void onCallStateFlag(SipCall call, boolean success) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyCallState");
    }

    @Override
    public void onDataNotification(int code, String msg) {
        SecureLog.infoRedacted(TAG,"NullObserver.dataNotification");
    }

    @Override
    public void setPaniHeader(SipHeaderVector header) {
        SecureLog.infoRedacted(TAG,"NullObserver.setPANIHeader");
    }

    @Override
    public boolean tryFailover(String uri) {
        SecureLog.infoRedacted(TAG,"NullObserver.failover");
        // Always declines by returning false, whatever uri is given.
        return false;
    }

    @Override
    public void onStunComplete(OnNatCheckStunServersCompleteParam prm) {
        SecureLog.infoRedacted(TAG,"NullObserver.notifyStunComplete");
    }
}
