/*
 * Tracks one call transfer as a state machine and drives it through bus events. startHardTransfer
 * or startSoftTransfer store the numbers and open the dialer, initiateTransfer sends the request,
 * and reply events from the bus move the state forward or call reset(). For a soft transfer, the
 * reply's host and channel are stored and a Timer polls the call status every 3 s, until a reply,
 * a push event or the poll limit ends it. confirmSoftTransfer and cancelTransfer then send
 * requests that reuse that host and channel. Every state change goes to the TransferListener with
 * a timeout, which is -1 except while connecting.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AbortCallTransferAction;
import com.sydera.myids.service.actions.CallTransferSoftProclet;
import com.sydera.myids.service.actions.ConfirmCallTransferAction;
import com.sydera.myids.service.actions.HardTransferAction;
import com.sydera.myids.service.actions.TransferCallStatusAfterUpAction;
import com.sydera.myids.service.actions.TransferCallStatusAction;
import com.sydera.myids.ui.main.DialerActivity;

import app.log.SecureLog;
import app.contacts.events.Credentials2;
import app.contacts.events.FlagHolder;
import app.contacts.events.KeyValuePair;
import app.contacts.events.NameBundle;
import app.contacts.events.NameParts;
import app.contacts.events.NamedPhone;
import app.contacts.events.PhoneContact;
import app.contacts.events.StringPair;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs one call transfer at a time through TransferState. A transfer starts in a GETTING_NUMBER
 * state while the dialer collects the target and moves to a CONNECTING state once the request is
 * sent. Soft transfers then go to AWAITING_CONFIRM_OR_CANCEL, CONFIRMING or CANCELLING, and
 * reset() returns every path to IDLE. Bus handlers run on the main thread.
 */
public class CallTransferManager {
    public static final int TYPE_HARD = 1;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_SOFT = 3;
    public static final String TRANSFER_TYPE = "TRANSFER_TYPE";
    /**
     * Limit on counted status replies (Ringing, Down or unrecognized) in the first polling phase.
     * With the first poll at 0 ms and one every 3000 ms, 14 counted replies arrive by about 39 s,
     * and the reply after them, near 42 s, triggers cancelTransfer.
     */
    private static final int MAX_STATUS_POLLS = 14;
    private static final int POLL_INTERVAL_MS = 3000;
    private static final String TAG = "CallTransferManager";
    private static final String TO_TRANSFER_NUMBER = "to_transfer_number";
    private static final int TIMEOUT_MS = 3000;
    private Context context;
    private String transferTo;
    private String fromNumber;
    private String toNumber;
    /**
     * Host and channel from a successful soft transfer reply; the status polls, the confirm
     * request and the abort request all send them back.
     */
    private String amiHost;
    private String channel;
    /**
     * Starts at IDLE; only IDLE and the two GETTING_NUMBER states let startTransfer or
     * initiateTransfer go ahead.
     */
    private TransferState state = TransferState.IDLE;
    private TransferListener listener;
    private boolean registered = false;
    /**
     * statusCount and ringing only steer the first polling phase, before an Up status;
     * resetCounters clears both and stops the timer.
     */
    private int statusCount = 0;
    /**
     * Non-null only while a poll task is scheduled; schedulePoll and cancelTimer keep at most one
     * Timer alive at a time.
     */
    private Timer timer = null;
    private boolean ringing = false;

    /**
     * Registers at construction so replies reach this instance; after stopTransfer unregisters it,
     * nothing in this class registers it again.
     */
    public CallTransferManager(Context context) {
        this.context = context;
        registerWithBus();
    }

    /**
     * Calling again while still in a GETTING_NUMBER state passes the gate, so a second start
     * replaces the stored numbers and can switch between hard and soft before initiateTransfer
     * runs. Numbers pass through PhoneUtil.digitsOnly before they are stored.
     */
    private void startTransfer(String fromNumber, String toNumber, TransferState connectionState) {
        SecureLog.infoStrict(TAG, "startTransfer(" + fromNumber + "," + toNumber + "," + connectionState.name() + ")");
        if (this.state != TransferState.IDLE && this.state != TransferState.GETTING_NUMBER_HARD_TRANSFER && this.state != TransferState.GETTING_NUMBER_SOFT_TRANSFER) {
            return;
        }
        this.fromNumber = PhoneUtil.digitsOnly(fromNumber);
        this.toNumber = PhoneUtil.digitsOnly(toNumber);
        // -1 means no timeout; only the two CONNECTING states are given one.
        setState(connectionState, -1);
        launchDialer();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // purge() drops the cancelled task from the queue, and nulling the field lets
            // schedulePoll and a second cancelTimer see that no timer runs.
            timer.purge();
            timer = null;
        }
    }

    private void unregisterFromBus() {
        if (registered) {
            EventBus.getDefault().unregister(this);
            registered = false;
        }
    }

    private void resetCounters() {
        statusCount = 0;
        ringing = false;
        cancelTimer();
    }

    /**
     * Only a GETTING_NUMBER state selects a request; from IDLE neither branch runs. Long.parseLong
     * is evaluated before setState, so a null or non-numeric timeout throws NumberFormatException
     * with the state unchanged and no request sent, though transferTo is already stored.
     */
    private void connectTransfer(String transferTo, String timeout) {
        this.transferTo = transferTo;
        SecureLog.infoRedacted(TAG, "initialize() - transferTo: " + this.transferTo
                + "  fromNumber: " + fromNumber + "  toNumber: " + toNumber);
        if (state == TransferState.GETTING_NUMBER_SOFT_TRANSFER) {
            setState(TransferState.CONNECTING_SOFT_TRANSFER, Long.parseLong(timeout));
            CallTransferSoftProclet.start(fromNumber, toNumber, this.transferTo);
        } else if (state == TransferState.GETTING_NUMBER_HARD_TRANSFER) {
            setState(TransferState.CONNECTING_HARD_TRANSFER, Long.parseLong(timeout));
            HardTransferAction.start(fromNumber, toNumber, this.transferTo);
        }
        // The flag is posted after either branch, or after none.
        FlagHolder flag = new FlagHolder();
        flag.enabled = true;
        EventBus.getDefault().post(flag);
    }

    private void registerWithBus() {
        if (!registered) {
            EventBus.getDefault().register(this);
            registered = true;
        }
    }

    /**
     * The strings become empty rather than null, so getToNumber and getTransferTo return "" after
     * any reset, while before the first transfer they return null.
     */
    private void reset() {
        SecureLog.infoRedacted(TAG, "reset()");
        resetCounters();
        transferTo = "";
        fromNumber = "";
        toNumber = "";
        amiHost = "";
        channel = "";
        setState(TransferState.IDLE, -1);
    }

    /**
     * Delay 0 sends the first poll at once, then one every 3000 ms on the Timer's own thread, not
     * on the main thread where the bus handlers run. The task reads amiHost and transferTo each
     * time it fires.
     */
    private void schedulePoll(TimerTask task) {
        if (timer != null) {
            cancelTimer();
        }
        timer = new Timer();
        // Schedule the task to repeat at a fixed rate
        timer.scheduleAtFixedRate(task, 0, POLL_INTERVAL_MS);
    }

    private void notifyError(int errorId) {
        if (listener != null) {
            listener.onError(errorId);
        }
    }

    private void notifyMessage(int messageId) {
        if (listener != null) {
            listener.onMessage(messageId);
        }
    }

    /**
     * With no listener, the helper's listener is fetched but is not told of this change; it hears
     * from the next setState on. notifyError and notifyMessage fetch none, so without a listener
     * their messages are dropped.
     */
    private void setState(TransferState newState, long timeout) {
        state = newState;
        if (listener != null) {
            listener.onStateChanged(newState, timeout);
        } else {
            listener = MyIDsApplication.getNotificationHelper().listener;
            SecureLog.info(TAG, "setState() - mListener is null");
        }
    }


    private void launchDialer() {
        Intent dialerIntent = new Intent(context, DialerActivity.class);
        dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialerIntent);
    }

    /**
     * Any abort reply, whatever its content, returns to IDLE; this is what ends the CANCELLING
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void abortCallTransferResponse(NameParts response) {
        SecureLog.infoRedacted(TAG, "abortCallTransferResponse() - response: "
                + (response != null ? response.last : ""));
        reset();
    }

    /**
     * Any confirm reply returns to IDLE, which ends the CONFIRMING state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void confirmCallTransferResponse(StringPair response) {
        SecureLog.infoRedacted(TAG, "confirmCallTransferResponse() - response: "
                + (response != null ? response.second : ""));
        reset();
    }

    /**
     * Only a soft transfer that is connecting or awaiting confirmation sends an abort; any other
     * state resets locally. The abort reuses amiHost and channel from onSoftTransferResponse. The
     * state stays CANCELLING until abortCallTransferResponse calls reset().
     */
    public void cancelTransfer() {
        if (state != TransferState.CONNECTING_SOFT_TRANSFER
                && state != TransferState.AWAITING_CONFIRM_OR_CANCEL) {
            reset();
            return;
        }
        // Polling stops before the abort is sent, so no new status request goes out while
        // cancelling.
        resetCounters();
        SecureLog.infoStrict(TAG, "cancelTransfer() - transferTo: " + transferTo
                + "  fromNumber: " + fromNumber + "  toNumber: " + toNumber);
        AbortCallTransferAction.start(fromNumber, amiHost, channel);
        setState(TransferState.CANCELLING, -1);
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Valid only after the target answered, by a push Up or an Up status reply; the state then
     * stays CONFIRMING until confirmCallTransferResponse resets it.
     */
    public void confirmSoftTransfer() {
        if (state != TransferState.AWAITING_CONFIRM_OR_CANCEL) {
            return;
        }
        SecureLog.infoStrict(TAG, "confirmSoftTransfer() - transferTo: " + transferTo
                + "  fromNumber: " + fromNumber + "  toNumber: " + toNumber);
        ConfirmCallTransferAction.startConfirmCallTransfer(fromNumber, amiHost, channel);
        setState(TransferState.CONFIRMING, -1);
    }

    public TransferState getState() {
        return state;
    }

    public String getToNumber() {
        return toNumber;
    }

    public String getTransferTo() {
        return transferTo;
    }

    public boolean isGettingNumber() {
        return state == TransferState.GETTING_NUMBER_HARD_TRANSFER
                || state == TransferState.GETTING_NUMBER_SOFT_TRANSFER;
    }

    public boolean isIdle() {
        return state == TransferState.IDLE;
    }

    /**
     * DIAL_CANCELLED, both CONNECTING states, AWAITING_CONFIRM_OR_CANCEL, CONFIRMING and
     * CANCELLING all count as active.
     */
    public boolean isTransferActive() {
        return state != TransferState.IDLE
                && state != TransferState.GETTING_NUMBER_HARD_TRANSFER
                && state != TransferState.GETTING_NUMBER_SOFT_TRANSFER;
    }

    public boolean isAwaitingConfirm() {
        return state == TransferState.AWAITING_CONFIRM_OR_CANCEL;
    }

    /**
     * Unregisters first, so the response to an abort sent here is not delivered to this instance;
     * reset() returns to IDLE at once instead.
     */
    public void stopTransfer() {
        unregisterFromBus();
        if (isTransferActive()) {
            cancelTransfer();
        }
        reset();
    }

    /**
     * The calls are over: a running transfer is aborted and the helper returns to IDLE, staying
     * on the bus for the next call's transfers.
     */
    public void onAllCallsEnded() {
        if (isTransferActive()) {
            cancelTransfer();
        }
        reset();
    }

    /**
     * Every push event stops status polling first, even one the state then ignores, and a value
     * matching none of the constants does nothing more.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallTransferPushEvent(final KeyValuePair evt) {
        cancelTimer();
        SecureLog.infoRedacted(TAG, "onCallTransferPushEvent(" + evt.value + ")");
        // Up and Ring count only while a soft transfer is connecting; Up moves it to
        // AWAITING_CONFIRM_OR_CANCEL, Ring only sets ringing.
        if (TextUtils.equals(evt.value, CallTransferParser.CallTransferEvents.UP)) {
            if (this.state != TransferState.CONNECTING_SOFT_TRANSFER) {
                return;
            }
            setState(TransferState.AWAITING_CONFIRM_OR_CANCEL, -1);
            notifyMessage(R.string.dialer_transfer_call_connected);
        } else if (TextUtils.equals(evt.value, CallTransferParser.CallTransferEvents.RING)) {
            if (this.state != TransferState.CONNECTING_SOFT_TRANSFER) {
                return;
            }
            ringing = true;
            notifyMessage(R.string.dialer_transfer_call_ringing);
        } else if (TextUtils.equals(evt.value, CallTransferParser.CallTransferEvents.TARGET_HANGUP)) {
            // In both hangup branches a hangup during CANCELLING is left to the abort reply, which
            // resets; in any other non-IDLE state it ends the transfer at once.
            if (this.state == TransferState.CANCELLING || this.state == TransferState.IDLE) {
                return;
            }
            notifyMessage(R.string.dialer_transfer_call_down);
            reset();
        } else if (TextUtils.equals(evt.value, CallTransferParser.CallTransferEvents.TRANSFEREE_HANGUP)) {
            if (this.state == TransferState.CANCELLING || this.state == TransferState.IDLE) {
                return;
            }
            notifyMessage(R.string.dialer_transfer_from_down);
            reset();
        }
    }

    /**
     * A null reply is ignored. Any other reply ends the hard transfer through reset(), on success
     * as well, after reporting an error when password is null or contains "failed".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHardTransferResponse(Credentials2 response) {
        SecureLog.infoRedacted(TAG, "onHardTransferResponse() - response: "
                + (response != null ? response.password : ""));
        if (response != null) {
            if (response.password == null || response.password.contains("failed")) {
                notifyError(com.sydera.emmsdk.R.string.settings_transfer_not_configured);
            }
            reset();
        }
    }

    /**
     * Success needs lastName present without "failed" and both number and label set; number
     * becomes amiHost, label becomes channel, and status polling begins at once. Only a null reply
     * reports an error and resets.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoftTransferResponse(PhoneContact response) {
        SecureLog.infoRedacted(TAG, "onSoftTransferResponse() - response: "
                + (response != null ? response.lastName : ""));
        if (response != null) {
            if (response.lastName != null && !response.lastName.contains("failed")
                    && response.number != null && response.label != null) {
                amiHost = response.number;
                channel = response.label;
                SecureLog.debug(TAG, "onSoftTransferResponse() - ami_host : " + amiHost + " and channel : " + channel);
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        TransferCallStatusAction.startTransferCallStatus(amiHost, transferTo);
                    }
                };
                schedulePoll(task);
            }
        } else {
            notifyError(com.sydera.emmsdk.R.string.settings_transfer_not_configured);
            reset();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransferCallStatusResponse(NamedPhone response) {
        final String UP = "Up";
        final String DOWN = "Down";
        final String RINGING = "Ringing";
        SecureLog.infoRedacted(TAG, "onTransferCallStatusResponse() - count: " + statusCount + " response.status: " + (response != null ? response.phone : ""));

        // Checked before the status is read, so the reply after the 14th counted one cancels
        // whatever it says, even Up.
        if (statusCount == MAX_STATUS_POLLS) {
            resetCounters();
            cancelTransfer();
        } else if (response != null && response.phone != null && response.phone.equals(UP)) {
            resetCounters();
            notifyMessage(R.string.dialer_transfer_call_connected);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    TransferCallStatusAfterUpAction.startTransferCallStatusAfterUp(amiHost, transferTo, "AfterUp");
                }
            };
            schedulePoll(task);
        } else if (response != null && response.phone != null && response.phone.equals(RINGING)) {
            statusCount++;
            ringing = true;
            notifyMessage(R.string.dialer_transfer_call_ringing);
        } else if (response != null && response.phone != null && response.phone.equals(DOWN)) {
            statusCount++;
            ringing = true;
            notifyMessage(R.string.dialer_transfer_call_down);
        } else if (!ringing) {
            statusCount++;
            notifyMessage(R.string.dialer_transfer_call_transferring);
        } else {
            resetCounters();
            cancelTransfer();
        }
    }

    /**
     * Each Up reply repeats the connected message on every poll, and moves the state to
     * AWAITING_CONFIRM_OR_CANCEL only while it is still CONNECTING_SOFT_TRANSFER. Down or an empty
     * status resets; null or any other value keeps polling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransferCallStatusResponseAfterUp(NameBundle response) {
        final String UP = "Up";
        final String DOWN = "Down";
        SecureLog.infoRedacted(TAG, "onTransferCallStatusResponseAfterUp() - response: "
                + (response != null ? response.second : ""));
        if (response != null && response.second != null && response.second.equals(UP)) {
            if (this.state == TransferState.CONNECTING_SOFT_TRANSFER) {
                setState(TransferState.AWAITING_CONFIRM_OR_CANCEL, -1);
            }
            notifyMessage(R.string.dialer_transfer_call_connected);
        } else if (response != null && response.second != null && (response.second.equals(DOWN) || response.second.equals(""))) {
            resetCounters();
            reset();
        }
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    public void startHardTransfer(String fromNumber, String toNumber) {
        startTransfer(fromNumber, toNumber, TransferState.GETTING_NUMBER_HARD_TRANSFER);
    }

    public void startSoftTransfer(String fromNumber, String toNumber) {
        startTransfer(fromNumber, toNumber, TransferState.GETTING_NUMBER_SOFT_TRANSFER);
    }

    /**
     * Uses the same gate as startTransfer(). From IDLE the call passes, but only the flag event
     * is posted.
     */
    public void initiateTransfer(String transferTo, String timeout) {
        if (state != TransferState.IDLE && state != TransferState.GETTING_NUMBER_HARD_TRANSFER
                && state != TransferState.GETTING_NUMBER_SOFT_TRANSFER) {
            return;
        }
        connectTransfer(transferTo, timeout);
    }

    /**
     * Only IDLE and the two GETTING_NUMBER states let a transfer start; isTransferActive treats
     * every other value as active.
     */
    public enum TransferState {
        IDLE,
        DIAL_CANCELLED,
        GETTING_NUMBER_HARD_TRANSFER,
        CONNECTING_HARD_TRANSFER,
        GETTING_NUMBER_SOFT_TRANSFER,
        CONNECTING_SOFT_TRANSFER,
        AWAITING_CONFIRM_OR_CANCEL,
        CONFIRMING,
        CANCELLING
    }

    /**
     * timeout is -1 for every state but the two CONNECTING ones, which get the value parsed in
     * connectTransfer; the other methods receive string resource ids.
     */
    public interface TransferListener {
        void onError(int messageId);

        void onMessage(int messageId);

        void onStateChanged(TransferState newState, long timeout);
    }
}
