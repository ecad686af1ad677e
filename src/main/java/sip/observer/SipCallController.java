/*
 * A contract for driving the SIP stack: set an observer and media handler, create the endpoint,
 * start the library and register accounts. Calls are then answered, declined or hung up. The
 * interface itself enforces no call order.
 */
package sip.observer;

import app.sip.account.SipAccount;
import sip.media.MediaHandler;

/**
 * addAccount returns a SipAccount, which answerCall and declineCall later take together with a
 * call id.
 */
public interface SipCallController {
   void setObserver(SipObserver observer);
    void createEndpoint();

    void startLibrary(boolean mainThreadOnly);

    SipAccount addAccount(
            String domain,
            String uriScheme,
            long sipPort,
            String accountId,
            String password,
            String username,
            boolean secureTransport,
            int timeoutSec);

    void hangupAll();

    boolean hasAccount(String id);

    boolean answerCall(SipAccount account, String uId);
    void setMediaHandler(MediaHandler mediaHandler);

    boolean declineCall(SipAccount account, String uid);
}
