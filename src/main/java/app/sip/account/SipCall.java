/*
 * Wraps one pjsua2 call with the app's own bookkeeping: the far number, a session id kept in
 * remoteUri, the calling identity, a status code, running and final statistics, and a main-thread
 * Handler. SipManager.placeCall creates outgoing calls and SipManager keeps them in its map by
 * number. pjsua calls back into onCallState, onCallMediaState and onInstantMessage. These
 * callbacks wire audio between the call and the sound device and pass events to the shared
 * SipManager.callListener and to SipAccount. Most accessors just hold fields, but getCallInfo,
 * getCallStats and getResponseCode read the live pjsua call and turn failures into null or 0.
 */
package app.sip.account;

import android.os.Handler;
import android.os.Looper;

import app.log.SecureLog;
import com.sydera.myids.util.CallDumpAnalyzer;
import sip.media.CallStatData;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallSdpCreatedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call {

    private static final String TAG = "SipCall";
    private String remoteContact;
    private int callId;
    private String remoteUri;
    private String localUri;
    public boolean mediaReady = false;
    public Runnable pendingTask;
    /**
     * Handler on the main looper, built by both constructors; after clearHandler it is null, so
     * users of getHandler must check it.
     */
    private Handler handler;
    private int statusCode;
    /**
     * Statistics stored by setStatData while the call runs; getPredictedMos computes its MOS from
     * this field, not from a fresh dump.
     */
    private CallStatData statData;
    private boolean active;
    /**
     * Statistics for the end of the call, kept apart from statData and filled only through
     * setTerminalStat.
     */
    private CallStatData terminalStat;
    private int splittedCall;
    private boolean noNetworkError;


    /**
     * Used by SipManager.placeCall for a call not yet made; the base Call is tied only to the
     * account until makeCall runs.
     */
    public SipCall(SipAccount acc) {
        super(acc);
        callId = -1;
        // callId ends up as the account's id, overwriting the -1; setCallId can replace it later.
        this.callId = acc.getId();
        this.remoteContact = "";
        this.localUri = "";
        this.handler = new Handler(Looper.getMainLooper());
        this.statusCode = 0;
        this.statData = null;
        this.active = false;
        this.terminalStat = null;
    }


    /**
     * Binds to a call pjsua already knows by call_id; the fields start as in the other
     * constructor, and callId is again the account's id rather than call_id.
     */
    public SipCall(SipAccount acc, int call_id) {
        super(acc, call_id);
        callId = -1;
        this.remoteContact = "";
        this.localUri = "";
        this.handler = new Handler(Looper.getMainLooper());
        this.statusCode = 0;
        this.statData = null;
        this.active = false;
        this.terminalStat = null;
        this.callId = acc.getId();
    }

    public int getCallId() {
        return this.callId;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Returns null instead of throwing when pjsua cannot give the info, so onCallMediaState and
     * other callers must null-check the result.
     */
    public CallInfo getCallInfo() {
        try {
            return getInfo();
        } catch (Exception e) {
            SecureLog.infoRedacted(TAG, "getCallInfo :" + e.getMessage());
            return null;
        }
    }

    /**
     * Logs the running statistics on each read when present; returns null until setStatData has
     * stored some.
     */
    public CallStatData getStatData() {
        if (statData != null) {
            SecureLog.infoStrict(TAG, "CallDumpAnalysis  -  running CallStatData : " + statData.toString());
        }
        return this.statData;
    }


    public String getRemoteUri() {
        return this.remoteUri;
    }

    public String getLocalUri() {
        return this.localUri;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public CallStatData getTerminalStat() {
        return this.terminalStat;
    }

    /**
     * The statistics of the call now, parsed from its pjsua dump; null when the dump fails.
     */
    public CallStatData getCallStats() {
        try {
            // A fresh analyzer parses each dump; the true flag adds the media statistics to the
            // dump text, which the parser needs.
            return new CallDumpAnalyzer().parseDump(dump(true, ""));
        } catch (Exception e) {
            SecureLog.infoRedacted(TAG, "getCallStats :" + e.getMessage());
            return null;
        }
    }

    /**
     * The session id (X-CAFE-SESSION-ID) of the call, which the remote URI holds.
     */
    public String getCallUuid() {
        return this.remoteUri;
    }

    /**
     * 1 when the call was re-invited onto another network during its life, else 0.
     */
    public int getSplittedCall() {
        return this.splittedCall;
    }

    public void setSplittedCall(int splittedCall) {
        this.splittedCall = splittedCall;
    }

    /**
     * The MOS that the last running statistics predict; -1 without call info or statistics.
     */
    public double getPredictedMos(CallInfo ci) {
        // ci is only checked for null here; the MOS itself comes from statData.
        if (ci == null) {
            return -1;
        }
        return CallDumpAnalyzer.computeMos(this.statData);
    }

    /**
     * True when the call ended while the device had no network.
     */
    public boolean isNoNetworkError() {
        return this.noNetworkError;
    }

    public void setNoNetworkError(boolean noNetworkError) {
        this.noNetworkError = noNetworkError;
    }

    /**
     * Returns 0 (SipStatusCode.NONE) when ci is null or the code cannot be read, so a missing code
     * and a failed read look the same to callers.
     */
    public int getResponseCode(CallInfo ci) {
        SecureLog.debug(TAG, "getResponseCode()");
        int statusCode = 0;
        if (ci != null) {
            try {
                statusCode = ci.getLastStatusCode();
            } catch (IllegalArgumentException e) {
                SecureLog.error(TAG, "getResponseCode IllegalArgumentException exception: " + e.getMessage());
            } catch (Exception e) {
                SecureLog.error(TAG, "getResponseCode exception: " + e.getMessage());
            }
        }
        return statusCode;
    }


    public String getRemoteContact() {
        return this.remoteContact;
    }

    public boolean isActive() {
        return this.active;
    }


    public void setCallId(int id) {
        this.callId = id;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }

    public void setStatData(CallStatData stat) {
        this.statData = stat;
    }


    public void setRemoteUri(String uri) {
        this.remoteUri = uri;
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        boolean notifyListener = false;
        try {
            SecureLog.debug(TAG, "onCallMediaState() - OnCallMediaStateParam : " + prm.toString());
            CallInfo ci = getCallInfo();
            if (ci != null) {
                int statusCode = getResponseCode(ci);
                // Only an early dialog whose last response was 183 Session Progress sets the flag;
                // for example, a 180 in the EARLY state leaves it false.
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY && statusCode == SipConstants.SipStatusCode.SESSION_PROGRESS) {
                    notifyListener = true;
                }
                CallMediaInfoVector cmiv = ci.getMedia();
                SecureLog.info(TAG, "onCallMediaState got ci Media value");
                // Index i is both the position in the media info vector and the media index that
                // getMedia expects, so the two must stay in step.
                for (int i = 0; i < cmiv.size(); i++) {
                    CallMediaInfo cmi = cmiv.get(i);
                    if (cmi == null || cmi.getType() != pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                        SecureLog.error(TAG, "onCallMediaState ci media status is different cmi.getype(): " + cmi.getType() + "cmi.getstatus() : " + cmi.getStatus());
                    } else if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD) {
                        SecureLog.info(TAG, "onCallMediaState call mediaInfo is audio type");
                        AudioMedia au_media = AudioMedia.typecastFromMedia(getMedia(i));
                        SecureLog.info(TAG, "onCallMediaState call mediaInfo typecasting to AudioMedia");
                        if (au_media != null) {
                            try {
                                // Without the shared endpoint there is no sound device to connect,
                                // so the stream is skipped.
                                if (SipManager.endpoint != null) {
                                    SecureLog.info(TAG, "onCallMediaState call sipendpoint is not null");
                                    // Each startTransmit adds one direction, capture device to
                                    // call and then call to playback device, so both are needed
                                    // for two-way audio.
                                    SipManager.endpoint.audDevManager().getCaptureDevMedia().startTransmit(au_media);
                                    au_media.startTransmit(SipManager.endpoint.audDevManager().getPlaybackDevMedia());
                                    SecureLog.info(TAG, "onCallMediaState - starttrasmit method executed");
                                }
                            } catch (Exception e) {
                                SecureLog.error(TAG, "onCallMediaState audio exception: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            // The listener is told on every media change, even when the call info was unavailable,
            // and then the flag is false.
            if (SipManager.callListener != null) {
                SecureLog.info(TAG, "onCallMediaState - notifyCallMediaState executed");
                SipManager.callListener.onCallStateFlag(this, notifyListener);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onCallMediaState  exception: " + e.getMessage());
        }
    }

    @Override
    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
        try {
            // The base implementation runs first so pjsua's own SDP handling is kept; this
            // override only adds logging around it.
            super.onCallSdpCreated(prm);
            SecureLog.debug(TAG, "onCallSdpCreated()");
        } catch (Exception e) {
            SecureLog.error(TAG, "onCallSdpCreated  exception: " + e.getMessage());
        }
    }


    @Override
    public void onCallState(OnCallStateParam prm) {
        // Every state change goes to the shared listener; only this call is passed on, not prm.
        try {
            if (SipManager.callListener != null) {
                SipManager.callListener.onCallStateChanged(this);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onCallState exception: " + e.getMessage());
        }


    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        try {
            SecureLog.debug(TAG, "onInstantMessage()");
            // Messages that arrive within the call are handed to SipAccount's static handler
            // together with their parameters.
            SipAccount.notifyInstantMessage(prm);
        } catch (Exception e) {
            SecureLog.error(TAG, "onInstantMessage exception: " + e.getMessage());
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }


    public void setLocalUri(String local) {
        this.localUri = local;
    }


    /**
     * After this getHandler returns null, and nothing in the class builds a new one.
     */
    public void clearHandler() {
        this.handler = null;
    }


    public void setTerminalStat(CallStatData terminalStat) {
        this.terminalStat = terminalStat;
    }


    public void clearPendingTask() {
        this.pendingTask = null;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }


    /**
     * Deletes the pjsua2 media wrappers of the audio streams that onCallMediaState would connect,
     * using the same active or remote-hold test. Returns quietly when the call info cannot be
     * read.
     */
    public void stopMedia() {
        CallInfo info;
        try {
            info = getInfo();
        } catch (Exception e) {
            return;
        }
        try {
            CallMediaInfoVector media = info.getMedia();
            for (int i = 0; i < media.size(); i++) {
                CallMediaInfo mi = media.get(i);
                if (mi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (mi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || mi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                    Media m = getMedia(i);
                    if (m != null) {
                        SecureLog.infoRedacted(TAG, "Stop media " + m.getType());
                        try {
                            // A failed delete of one stream is ignored so the loop still reaches
                            // the rest.
                            m.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.infoRedacted(TAG, "Stop media exception :" + e.getMessage());
        }
    }
}
