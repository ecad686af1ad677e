/*
 * A pjsua2 Endpoint subclass that passes STUN-check completion and transport-state events to its
 * observer after the base class handles them. A null param skips both steps. A null observer skips
 * only the forwarding, and exceptions are logged rather than rethrown.
 */
package sip;

import sip.observer.SipObserver;
import sip.observer.TransportListener;

import app.log.SecureLog;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnNatCheckStunServersCompleteParam;
import org.pjsip.pjsua2.OnTransportStateParam;

public class SipEndpoint extends Endpoint{

    private static final String TAG = "SipEndpoint";

    public SipObserver observer = null;

    @Override
    public void onNatCheckStunServersComplete(OnNatCheckStunServersCompleteParam prm) {
        if (prm != null)
        {
            try{
                super.onNatCheckStunServersComplete(prm);
                // The field is read once into a local, so the null check and the call act on the
                // same reference.
                TransportListener listener = observer;
                if (listener != null) {
                    listener.onStunComplete(prm);
                }
            }catch (Exception e){
                SecureLog.error(TAG,"onNatCheckStunServersComplete exception: "+e.getMessage());
            }
        }
    }

    @Override
    public void onTransportState(OnTransportStateParam prm) {
        if (prm != null)
        {
            try{
                super.onTransportState (prm);
                TransportListener listener = observer;
                if (listener != null) {
                    listener.notifyTransportState(prm);
                }
            }catch (Exception e){
                SecureLog.error(TAG,"onTransportState exception: "+e.getMessage());
            }
        }
    }
}
