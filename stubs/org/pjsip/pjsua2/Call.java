/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A call moves through the INVITE states as with a peer on loopback that answers:
 * placed, it goes CALLING, EARLY (180), CONNECTING, CONFIRMED with its audio active; an incoming call goes EARLY
 * or CONFIRMED as the app answers; hold and unhold change the media state; a hangup (by the app, or by the peer
 * through peerHangup) ends it DISCONNECTED. Each onCallState / onCallMediaState comes on the main thread. */
package org.pjsip.pjsua2;

public class Call {
    private final Account account;
    private int id = -1;
    private volatile int state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private volatile int lastStatusCode;
    private volatile int mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    private boolean incoming;
    private final AudioMedia audio = new AudioMedia();

    public Call(Account account) {
        this.account = account;
    }

    /** Binds to a call the account was told of in onIncomingCall. */
    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        this.incoming = true;
        this.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        Endpoint ep = Endpoint.running();
        synchronized (ep) { ep.calls.put(callId, this); }
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        Endpoint ep = Endpoint.running();
        if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL) throw new IllegalStateException("call already in use");
        id = ep.newCallId();
        synchronized (ep) { ep.calls.put(id, this); }
        state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
        Endpoint.post(() -> onCallSdpCreated(new OnCallSdpCreatedParam()));
        Endpoint.post(() -> onCallState(new OnCallStateParam()));
        step(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_inv_state.PJSIP_INV_STATE_EARLY, 180);
        step(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, 200);
        step(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200);
    }

    /** On the main thread: moves from one state to the next unless the call went elsewhere meanwhile. */
    private void step(final int from, final int to, final int code) {
        Endpoint.post(() -> {
            if (state != from) return;
            state = to;
            lastStatusCode = code;
            onCallState(new OnCallStateParam());
            if (to == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
                onCallMediaState(new OnCallMediaStateParam());
            }
        });
    }

    public void answer(CallOpParam prm) {
        int code = prm.getStatusCode();
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            throw new IllegalStateException("no incoming call to answer");
        }
        if (code < 200) {
            lastStatusCode = code;
            if (state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                state = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
                Endpoint.post(() -> onCallState(new OnCallStateParam()));
            }
        } else if (code < 300) {
            int from = state;
            Endpoint.post(() -> onCallSdpCreated(new OnCallSdpCreatedParam()));
            step(from, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code);
            step(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code);
        } else {
            end(code);
        }
    }

    /** Status 0 means: 200 for an established call, 603 for an incoming one, 487 for one not yet answered. */
    public void hangup(CallOpParam prm) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            throw new IllegalStateException("no call to hang up");
        }
        end(prm.getStatusCode());
    }

    /** What the peer's BYE (or CANCEL, before the answer) would cause. */
    public void peerHangup() {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) end(0);
    }

    void end(int code) {
        if (code == 0) {
            code = state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? 200 : incoming ? 603 : 487;
        }
        final boolean hadMedia = mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        lastStatusCode = code;
        mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        Endpoint ep = Endpoint.running();
        synchronized (ep) { ep.calls.remove(id); }
        Endpoint.post(() -> {
            if (hadMedia) onCallMediaState(new OnCallMediaStateParam());
            onCallState(new OnCallStateParam());
        });
    }

    public void setHold(CallOpParam prm) {
        requireConfirmed();
        mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;
        Endpoint.post(() -> onCallMediaState(new OnCallMediaStateParam()));
    }

    public void reinvite(CallOpParam prm) {
        requireConfirmed();
        if ((prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD) != 0) {
            mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
        }
        Endpoint.post(() -> onCallMediaState(new OnCallMediaStateParam()));
    }

    public void dialDtmf(String digits) {
        requireConfirmed();
        if (mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) throw new IllegalStateException("no active audio");
    }

    private void requireConfirmed() {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) throw new IllegalStateException("call not established");
    }

    public CallInfo getInfo() {
        if (id < 0) throw new IllegalStateException("call not started");
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE) {
            CallMediaInfo audioInfo = new CallMediaInfo();
            audioInfo.setType(pjmedia_type.PJMEDIA_TYPE_AUDIO);
            audioInfo.setStatus(mediaStatus);
            media.add(audioInfo);
        }
        return new CallInfo(state, lastStatusCode, media);
    }

    /** The call's one audio stream, at index 0, while it has media. */
    public Media getMedia(long index) {
        return index == 0 && mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE ? audio : null;
    }

    /** The call's audio stream (-1: the first one). */
    public AudioMedia getAudioMedia(int index) {
        if (mediaStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE || index > 0) throw new IllegalStateException("no audio media");
        return audio;
    }

    /** There are no RTP statistics without a media stream: the dump is empty. */
    public String dump(boolean withMedia, String indent) {
        return "";
    }

    public void onCallState(OnCallStateParam prm) {}

    public void onCallMediaState(OnCallMediaStateParam prm) {}

    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {}

    public void onInstantMessage(OnInstantMessageParam prm) {}
}
