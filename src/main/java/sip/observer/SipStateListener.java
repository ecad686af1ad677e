/*
 * Connection queries and header or notification callbacks; isConnected and getDataLink return
 * values to the caller.
 */
package sip.observer;

import org.pjsip.pjsua2.SipHeaderVector;

public interface SipStateListener {
    boolean isConnected();
    void notifyPending(String msg);
    void setLastUpdatedTime(SipHeaderVector msg);
    String getDataLink();
    void onDataNotification(int type, String urn);
    void setPaniHeader(SipHeaderVector header);
}
