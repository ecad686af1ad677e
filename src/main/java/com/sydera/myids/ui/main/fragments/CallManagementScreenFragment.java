package com.sydera.myids.ui.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.ui.main.DialerActivity;
import com.sydera.myids.ui.main.view.CallControlView;
import com.sydera.myids.ui.main.view.NumpadView;
import com.sydera.myids.util.CallTransferManager;
import com.sydera.myids.util.PhoneUtil;

import app.contact.CallRecord;
import app.contact.Identity;
import app.contacts.events.Flags;
import app.contacts.events.ImportedContact;
import app.log.SecureLog;
import app.sip.account.SipManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The ongoing call screen: speaker, mute and hold come from CallScreenFragment; this screen adds
 * the in-call dial pad (DTMF to the far end), transfer, a second call, swap, merge and hang-up, and closes
 * when its own call ends. While shown, it hears the transfers it starts: their messages and errors
 * show as toasts, and Abort and Confirm show while an attended transfer awaits them.
 */
public class CallManagementScreenFragment extends CallScreenFragment
        implements CallTransferManager.TransferListener {
    private static final String TAG = "CallManagementScreenFragment";

    /**
     * Number of the call this screen manages. The SIP observer sets it when a call is placed, and
     * HomeActivity reads it for its "call in progress" bar; it keeps the last value until set
     * again.
     */
    public static String phoneNumber;

    private NumpadView numpad;

    /** The screen that last set itself as the transfer listener. */
    private static CallManagementScreenFragment listeningScreen;

    /**
     * The argument keys are the ones CallScreenFragment.onMAMCreate reads. A null identity is
     * stored as -1.
     */
    public static CallManagementScreenFragment newInstance(
            Identity identity, String contactName, String photoUri, String phoneNumber,
            long contactId) {
        CallManagementScreenFragment fragment = new CallManagementScreenFragment();
        Bundle args = new Bundle();

        args.putString("PhoneNumber", phoneNumber);
        args.putString("ContactName", contactName);
        args.putString("PhotoURI", photoUri);
        args.putLong("Identity", (identity == null ? -1 : identity.getRowId()));
        args.putLong("ContactID", contactId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The inherited instance field holds this screen's number; the static follows it.
        CallManagementScreenFragment.phoneNumber = super.phoneNumber;
        EventBus.getDefault().register(this);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onMAMCreateView, which inflates layoutId.
        layoutId = R.layout.fragment_call_management_screen;
        View view = super.onMAMCreateView(inflater, container, savedInstanceState);

        numpad = (NumpadView) view.findViewById(R.id.ics_numpad);
        if (numpad != null) {
            numpad.setFarNumber(super.phoneNumber);
            numpad.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The screen shown last hears the transfers; Abort and Confirm follow the transfer's state, and Hold
     * its call's hold state (Add call holds the other call without posting it).
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        listeningScreen = this;
        MyIDsApplication.getNotificationHelper().setListener(this);
        onStateChanged(MyIDsApplication.getNotificationHelper().getState(), -1);
        CallRecord call = SipCallObserver.findCall(super.phoneNumber);
        CallControlView hold = findControl(CallControlView.CallControlType.HOLD);
        if (call != null && hold != null) {
            hold.setSelected(call.isOnHold());
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        if (listeningScreen == this) {
            listeningScreen = null;
            MyIDsApplication.getNotificationHelper().clearListener();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onError(int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMessage(int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStateChanged(CallTransferManager.TransferState newState, long timeout) {
        int shown = newState == CallTransferManager.TransferState.AWAITING_CONFIRM_OR_CANCEL ? View.VISIBLE : View.GONE;
        CallControlView abort = findControl(CallControlView.CallControlType.ABORT);
        CallControlView confirm = findControl(CallControlView.CallControlType.CONFIRM);
        if (abort != null) {
            abort.setVisibility(shown);
        }
        if (confirm != null) {
            confirm.setVisibility(shown);
        }
    }

    /**
     * Shows or hides the dial pad; the button stays selected while it is shown.
     */
    @Override
    protected void handleDialPad(CallControlView button) {
        if (numpad == null) {
            return;
        }
        boolean show = numpad.getVisibility() != View.VISIBLE;
        numpad.setVisibility(show ? View.VISIBLE : View.GONE);
        button.setSelected(show);
    }

    /**
     * Blind transfer: the dialer opens, and the number dialed there gets this call
     * (CallTransferManager sends the transfer).
     */
    @Override
    protected void handleHardTransfer(CallControlView button) {
        MyIDsApplication.getNotificationHelper().startHardTransfer(identity.getNumber(), super.phoneNumber);
    }

    /**
     * Attended transfer: as the blind one, but the number dialed is rung first; Confirm hands the
     * call over, Abort keeps it.
     */
    @Override
    protected void handleSoftTransfer(CallControlView button) {
        MyIDsApplication.getNotificationHelper().startSoftTransfer(identity.getNumber(), super.phoneNumber);
    }

    @Override
    protected void handleConfirm(CallControlView button) {
        MyIDsApplication.getNotificationHelper().confirmSoftTransfer();
    }

    @Override
    protected void handleAbort(CallControlView button) {
        MyIDsApplication.getNotificationHelper().cancelTransfer();
    }

    /**
     * The dialer opens for a second call; placing it puts this one on hold.
     */
    @Override
    protected void handleAddCaller(CallControlView button) {
        startActivity(new Intent(getActivity(), DialerActivity.class));
    }

    /**
     * Joins this call and the other one (held or not) in a conference.
     */
    @Override
    protected void handleMerge(CallControlView button) {
        CallRecord other = SipCallObserver.findOtherCall(SipCallObserver.getCalls(true), super.phoneNumber);
        if (other != null) {
            SipManager.mergeCalls(super.phoneNumber, other.getPhoneNumber());
            SipCallObserver.getInstance().updateCallState(super.phoneNumber, false, false);
            SipCallObserver.getInstance().updateCallState(other.getPhoneNumber(), false, false);
        }
    }

    /**
     * Swaps this call and the other one: the active call goes on hold and the held one comes off.
     */
    @Override
    protected void handleSwap(CallControlView button) {
        CallRecord call = SipCallObserver.findCall(super.phoneNumber);
        CallRecord other = SipCallObserver.findOtherCall(SipCallObserver.getCalls(true), super.phoneNumber);
        if (call != null && other != null) {
            CallRecord held = call.isOnHold() ? call : other;
            CallRecord active = held == call ? other : call;
            SipManager.holdCall(active.getPhoneNumber());
            SipManager.unHoldCall(held.getPhoneNumber());
            SipCallObserver.getInstance().updateCallState(active.getPhoneNumber(), true, false);
            SipCallObserver.getInstance().updateCallState(held.getPhoneNumber(), false, false);
        }
    }

    @Override
    protected void handleHangup(CallControlView button) {
        SecureLog.debug(TAG, "handleHangup()");
        SipManager.dismissCall(super.phoneNumber);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    /**
     * The Hold control follows its call's hold state as SipCallObserver posts it (Hold, Swap, Merge on either screen).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void holdChanged(Flags event) {
        CallControlView hold = findControl(CallControlView.CallControlType.HOLD);
        if (hold != null && TextUtils.equals(PhoneUtil.digitsOnly(event.tag), PhoneUtil.digitsOnly(super.phoneNumber))) {
            hold.setSelected(event.enabled);
        }
    }

    /**
     * Closes the screen when its own call ends; another call's end leaves it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void callEnded(ImportedContact event) {
        SecureLog.infoRedacted(TAG, "got call end");
        if (TextUtils.equals(PhoneUtil.digitsOnly(event.name), PhoneUtil.digitsOnly(super.phoneNumber))
                && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }
}
