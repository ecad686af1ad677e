/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. An account registers (when it has a registrar URI) with the registrar on
 * loopback, which accepts it: onRegState then comes with 200 and the configured expiry (0 once unregistered).
 * A peer's INVITE or MESSAGE reaches the account only when a test (or the start) hands one to receiveCall or
 * receiveInstantMessage. */
package org.pjsip.pjsua2;

public class Account {
    private static int nextId;

    private int id = -1;
    private boolean valid;
    AccountConfig config;

    public void create(AccountConfig config) {
        Endpoint.running();
        synchronized (Account.class) { id = nextId++; }
        this.config = config;
        valid = true;
        register(true);
    }

    public void modify(AccountConfig config) {
        if (!valid) throw new IllegalStateException("account not created");
        this.config = config;
        register(true);
    }

    public void setRegistration(boolean renew) {
        if (!valid) throw new IllegalStateException("account not created");
        register(renew);
    }

    public int getId() { return id; }

    public boolean isValid() { return valid; }

    /** Removes the account; no callback reaches it afterwards. */
    public void delete() { valid = false; }

    private void register(boolean renew) {
        final String registrar = config.getRegConfig().getRegistrarUri();
        if (registrar == null || registrar.isEmpty()) return;
        long timeout = config.getRegConfig().getTimeoutSec();
        final long expires = renew ? (timeout > 0 ? timeout : 300) : 0;
        final String idUri = config.getIdUri();
        final String msg = Endpoint.response(200, "OK", "REGISTER", idUri, idUri,
                "Contact: <" + idUri + ">;expires=" + expires + "\r\nExpires: " + expires + "\r\n");
        Endpoint.post(() -> {
            if (valid) onRegState(new OnRegStateParam(200, "OK", expires, new SipRxData(msg, "127.0.0.1:5060")));
        });
    }

    /** What a peer's INVITE (its whole text) would cause; returns the new call's id. */
    public int receiveCall(String invite) {
        final int callId = Endpoint.running().newCallId();
        final SipRxData rdata = new SipRxData(invite, "127.0.0.1:5060");
        Endpoint.post(() -> {
            if (valid) onIncomingCall(new OnIncomingCallParam(callId, rdata));
        });
        return callId;
    }

    /** What a peer's MESSAGE (its whole text) would cause. */
    public void receiveInstantMessage(String fromUri, String contentType, String body, String wholeMsg) {
        final String toUri = config.getIdUri();
        final SipRxData rdata = new SipRxData(wholeMsg, "127.0.0.1:5060");
        Endpoint.post(() -> {
            if (valid) onInstantMessage(new OnInstantMessageParam(fromUri, toUri, contentType, body, rdata));
        });
    }

    /** The peer's answer to a MESSAGE sent through a Buddy of this account. */
    void messageAnswered(String toUri, String body) {
        final String msg = Endpoint.response(200, "OK", "MESSAGE", config.getIdUri(), toUri, "");
        Endpoint.post(() -> {
            if (valid) onInstantMessageStatus(new OnInstantMessageStatusParam(toUri, body, 200, "OK", new SipRxData(msg, "127.0.0.1:5060")));
        });
    }

    public void onRegState(OnRegStateParam prm) {}

    public void onIncomingCall(OnIncomingCallParam prm) {}

    public void onInstantMessage(OnInstantMessageParam prm) {}

    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {}
}
