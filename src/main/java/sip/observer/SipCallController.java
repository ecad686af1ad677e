package sip.observer;

import app.sip.account.SipAccount;
import sip.media.MediaHandler;

/**
 * Call setup returns a SipAccount, which answerCall and declineCall later take together with a
 * call id.
 */
public interface SipCallController {
   void setObserver(SipObserver observer);
    void createEndpoint();

    void startLibrary(boolean enabled);

    SipAccount addAccount(
            String roomId,
            String notifyContext,
            long callTimeout,
            String authUri,
            String authRealm,
            String authUsername,
            boolean srtpEnabled,
            int rtpPort);

    void hangupAll();

    boolean hasAccount(String id);

    boolean answerCall(SipAccount account, String uId);
    void setMediaHandler(MediaHandler mediaHandler);

    boolean declineCall(SipAccount account, String uid);
}
