package app.sip.account;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.OnErrorCallAlarm;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.proclet.LogMessageHandler;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.SipCallObserver;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnNatCheckStunServersCompleteParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

import java.util.Map;

import app.contacts.events.Counter;
import app.log.SecureLog;
import app.sip.PaniHeader;
import sip.observer.SipObserver;

/**
 * The app's SIP observer: it turns account, call and endpoint events of the SIP stack into the
 * app's call records (SipCallObserver), the message log (LogMessageHandler), registration
 * redraws (Counter on EventBus) and server failover.
 */
public class SipEventObserver implements SipObserver {
    private static final String TAG = "SipEventObserver";
    private final SipManager manager;

    SipEventObserver(SipManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isConnected() {
        return ConnectivityReceiver.isConnected(MyIDsApplication.getContext());
    }

    @Override
    public void notifyPending(String msg) {
        SecureLog.infoStrict(TAG, "pending events: " + SipAccount.getPendingEvents(msg));
    }

    @Override
    public void setLastUpdatedTime(SipHeaderVector msg) {
        SecureLog.debug(TAG, "setLastUpdatedTime");
    }

    /**
     * "WIFI" on Wi-Fi (network type 1), "CELLULAR" on mobile data (2), else "NONE".
     */
    @Override
    public String getDataLink() {
        switch (ConnectivityReceiver.getNetworkType(MyIDsApplication.getContext())) {
            case ConnectivityReceiver.TYPE_WIFI:
                return "WIFI";
            case ConnectivityReceiver.TYPE_MOBILE:
                return "CELLULAR";
            default:
                return "NONE";
        }
    }

    /**
     * The registration state changed: screens redraw their SIP state icons.
     */
    @Override
    public void onDataNotification(int type, String urn) {
        EventBus.getDefault().post(new Counter());
    }

    /**
     * Adds P-Access-Network-Info when the current network could be read.
     */
    @Override
    public void setPaniHeader(SipHeaderVector header) {
        PaniHeader pani = new PaniHeader();
        pani.update();
        String value = pani.format();
        if (header != null && value != null) {
            SipHeader h = new SipHeader();
            h.setHName(pani.getHeaderName());
            h.setHValue(value);
            header.add(h);
        }
    }

    @Override
    public void onCycle(boolean cycleSip) {
        SecureLog.debug(TAG, "onCycle " + cycleSip);
    }

    @Override
    public void onCallStateUpdate(CallState callData) {
        SecureLog.debug(TAG, "onCallStateUpdate");
    }

    @Override
    public void notifyTransportState(OnTransportStateParam prm) {
        SecureLog.debug(TAG, "notifyTransportState");
    }

    @Override
    public void onRegistrationState(int code, String reason, long expiration, String curContact) {
        SecureLog.infoStrict(TAG, "registration " + code + " " + reason + " expires " + expiration + " for " + curContact);
        // once the account has taken the new state: a call up on a line that lost its registration ends when the alarm fires
        new Handler(Looper.getMainLooper()).post(() -> OnErrorCallAlarm.onErrorCall(TAG, null));
    }

    /**
     * The server refused or did not answer: the geo-redundancy helper moves to the other server,
     * off this callback.
     */
    @Override
    public boolean tryFailover(String sipDomain) {
        SecureLog.info(TAG, "tryFailover " + sipDomain);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MyIDsApplication.getHelper().failover();
            }
        });
        return true;
    }

    @Override
    public void onStunComplete(OnNatCheckStunServersCompleteParam prm) {
        SecureLog.debug(TAG, "onStunComplete");
    }

    /**
     * Rings the incoming call (180) and shows it, under the caller's number. A call whose INVITE
     * carried no session id gets a new one, as outgoing calls do.
     */
    @Override
    public void onIncomingCall(SipCall sipCall, String identityNumber, String callerNumber) {
        if (sipCall.getRemoteUri() == null) {
            sipCall.setRemoteUri(SipManager.newCallUuid());
        }
        SipManager.calls.put(callerNumber, sipCall);
        try {
            CallOpParam prm = new CallOpParam(true);
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            sipCall.answer(prm);
        } catch (Exception e) {
            SecureLog.error(TAG, "ringing exception: " + e.getMessage());
        }
        SipCallObserver.getInstance().onRinging(callerNumber, identityNumber);
    }

    /**
     * After the account registered again (new network), each call is re-invited with the new
     * contact; such a call counts as split.
     */
    @Override
    public void reInviteCalls(int mediaChange) {
        for (SipCall call : SipManager.calls.values()) {
            try {
                CallOpParam prm = new CallOpParam(true);
                prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT);
                call.reinvite(prm);
                call.setSplittedCall(1);
            } catch (Exception e) {
                SecureLog.error(TAG, "reInviteCalls exception: " + e.getMessage());
            }
        }
    }

    /**
     * Connected calls become active; a disconnected call keeps its status code and last stats,
     * leaves the call list and ends its call record.
     */
    @Override
    public void onCallStateChanged(SipCall sipCall) {
        String number = numberOf(sipCall);
        CallInfo ci = sipCall.getCallInfo();
        if (number == null || ci == null) {
            return;
        }
        int state = ci.getState();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            sipCall.setActive(true);
            SipCallObserver.getInstance().onConnected(null, number);
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            sipCall.setActive(false);
            sipCall.setStatusCode(sipCall.getResponseCode(ci));
            sipCall.setNoNetworkError(!isConnected());
            sipCall.setTerminalStat(sipCall.getCallStats());
            SipManager.calls.remove(number);
            if (SipManager.calls.isEmpty()) {
                manager.setInProgress(false);
            }
            SipCallObserver.getInstance().onCallEnded(null, number, sipCall);
        }
    }

    /**
     * Media is flowing for the call.
     */
    @Override
    public void onCallStateFlag(SipCall sipCall, boolean earlyMedia) {
        sipCall.mediaReady = true;
    }

    /**
     * A 2xx delivers the message: its server id and times from the answer are stored. Any other
     * final answer marks it failed (status 2), so it is sent again with the failed messages.
     */
    @Override
    public void onMessageStatus(OnInstantMessageStatusParam prm, String uId) {
        MessageRecord message = SipManager.pendingMessages.remove(prm.getMsgBody());
        int code = prm.getCode();
        SecureLog.info(TAG, "message status " + code + " for " + uId);
        if (message == null) {
            return;
        }
        if (code / 100 == 2) {
            String answer = prm.getRdata() == null ? "" : prm.getRdata().getWholeMsg();
            LogMessageHandler.getInstance().updateMessageStatus(message, emptyToNull(SipAccount.getMessageId(answer)),
                    SipAccount.getMessageTimestamp(answer), SipAccount.getMessageReadTimestamp(answer));
        } else {
            message.setStatus(2);
            message.updateById(message.getRowId());
        }
    }

    /**
     * Hands an incoming message, with what its X-CAFE headers say, to the message log.
     */
    @Override
    public void onMessage(OnInstantMessageParam prm) {
        String full = prm.getRdata().getWholeMsg();
        String readTimestamp = SipAccount.getMessageReadTimestamp(full);
        String contentUrl = SipAccount.getMultimediaId(full);
        LogMessageHandler.getInstance().logIncomingMessage(
                SipAccount.getActualFromNumber(full),
                prm.getMsgBody(),
                SipAccount.getIdentityNumber(full),
                null,
                emptyToNull(SipAccount.getMessageId(full)),
                SipAccount.getMessageTimestamp(full),
                readTimestamp,
                !TextUtils.isEmpty(readTimestamp),
                SipAccount.getParticipants(full),
                emptyToNull(SipAccount.getMessageThread(full)),
                contentUrl == null ? null : contentUrl.trim(),
                SipAccount.getMultimediaContentType(full),
                SipAccount.getCallerType(full),
                null);
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    private static String numberOf(SipCall call) {
        for (Map.Entry<String, SipCall> entry : SipManager.calls.entrySet()) {
            if (entry.getValue() == call) {
                return entry.getKey();
            }
        }
        return null;
    }
}
