/*
 * Incoming-call screen built on CallScreenFragment. newInstance packs the caller details into
 * arguments, and the view wires answer and decline buttons and a contact photo when the id is
 * positive. The fragment stays registered with EventBus from create to destroy, and an
 * ImportedContact event finishes the activity. Each resume keeps the screen on and, if
 * SipCallObserver counts any call, posts an ongoing incoming-call notification; otherwise it
 * finishes and returns to HomeActivity. Answer passes a call-screen bundle to the host's
 * CallListener, while decline dismisses the call and finishes.
 */
package com.sydera.myids.ui.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.util.AppConfig2;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NotificationHelper;

import app.log.SecureLog;
import app.contacts.events.ImportedContact;
import app.contacts.events.OptionEntry;
import app.ui.callbacks.CallListener;
import app.sip.account.SipManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncomingCallNotificationFragment extends CallScreenFragment {
    private static final String TAG =
            "IncCallNotifFragment";

    /**
     * The photoContactName parameter is stored under the "PhotoURI" key.
     */
    public static IncomingCallNotificationFragment newInstance(long identityId,
                                                               String contactName,
                                                               String photoContactName,
                                                               String phoneNumber,
                                                               long nativeContactId) {
        IncomingCallNotificationFragment fragment = new IncomingCallNotificationFragment();

        Bundle args = new Bundle();
        args.putString("PhoneNumber", phoneNumber);
        args.putString("ContactName", contactName);
        args.putString("PhotoURI", photoContactName);
        args.putLong("Identity", identityId);
        args.putLong("ContactID", nativeContactId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only logs; with no thread mode it runs on the posting thread.
     */
    @Subscribe
    public void callConnected(OptionEntry event) {
        SecureLog.infoRedacted(TAG, "got call confirmed");
    }

    /**
     * MAIN thread mode makes finish() run on the UI thread; failures are logged instead of thrown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void callEnded(ImportedContact event) {
        try {
            SecureLog.infoRedacted(TAG, "got call end");
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "callEnded exception: " + e);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        SecureLog.infoRedacted(TAG, "registering bus");
        // Registration spans create to destroy, so events still arrive while the fragment is
        // paused or stopped.
        EventBus.getDefault().register(this);

    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before calling the base method so the value is in place when it runs.
        layoutId = R.layout.fragment_incoming_call_notification;
        View root = super.onMAMCreateView(inflater, container, savedInstanceState);

        View decline = root.findViewById(R.id.ics_call_button_notification_dismiss);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDismissButton(v);
            }
        });

        View answer = root.findViewById(R.id.ics_call_button_notification_answer);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAnswerButton(v);
            }
        });

        CircularImageView icon = (CircularImageView) root.findViewById(R.id.ics_contact_icon);

        // Update icon if contact id is valid
        if (contactId > 0) {
            CallUtil.setPhotoIconForContact(getActivity(), icon, contactId);
        }

        return root;
    }

    @Override
    public void onMAMDestroy() {
        // we are no longer interested in stuff
        super.onMAMDestroy();

        SecureLog.infoRedacted(TAG, "un-registering bus");
        // The keep-screen-on flag set in onMAMResume is cleared here, not on pause, so it stays
        // set while the fragment is paused.
        EventBus.getDefault().unregister(this);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        long count = SipCallObserver.getCallCount();
        SecureLog.debug(TAG, "onResume() call count=" + count);

        // Any active call keeps the screen up and refreshes the notification; zero calls close
        // this screen.
        if (count > 0) {
            // Show incoming call notification

            Bundle args = CallUtil.buildIncomingCallBundle(identity.getId(), phoneNumber,
                    contactName, photoUri, contactId);

            String title;
            // The title falls back to the number when there is no contact name, and flagged
            // numbers show the private-number string instead.
            if (contactName != null) {
                title = contactName;
            } else {
                title = phoneNumber;
            }

            String notificationName = title;

            NotificationHelper helper = NotificationHelper.getInstance();
            if (helper.isFlaggedNumber(phoneNumber)) {
                notificationName =
                        MyIDsApplication.getContext().getString(R.string.private_number);
            }

            boolean playSound = true;
            boolean vibrate = false;

            // Vibrate-only mode swaps sound for vibration unless forceRingtone is set; otherwise
            // sound plays without vibration.
            if (DeviceUtil.isVibrateOnly()
                    && !AppConfig2.forceRingtone) {
                playSound = false;
                vibrate = true;
            }

            // The notification targets this same activity class with the incoming-call bundle.
            helper.sendOngoingNotification(
                    NotificationHelper.NOTIFICATION_TYPE_INCOMING_CALL,
                    R.string.notification_call_incoming,
                    notificationName,
                    getActivity().getClass(),
                    args,
                    identity,
                    playSound, vibrate);
        } else {
            // No active calls. Return to home screen.
            SecureLog.debug(TAG, "No calls. Return to Home.");

            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }

            // CLEAR_TOP brings back an existing HomeActivity and removes activities above it
            // instead of stacking a new copy.
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void handleAnswerButton(View view) {
        SecureLog.debug(TAG, "handleAnswerButton(" + phoneNumber + ")");
        SipManager.answerCall(phoneNumber);

        // Start ongoing call activity
        Bundle args =
                CallUtil.buildCallScreenBundle(identity.getId(), phoneNumber, contactName, photoUri,
                        contactId);

        // The host activity must implement CallListener, otherwise this cast throws
        // ClassCastException.
        CallListener callback = (CallListener) getActivity();
        callback.onCallStarted(args, CallListener.CallType.ONGOING);
    }

    private void handleDismissButton(View view) {
        SecureLog.debug(TAG, "handleDismissButton()");

        // Dismissed. Close activity and end call
        SipManager.dismissCall(phoneNumber);

        if (!getActivity().isFinishing()) {
            getActivity().finish();
        }
    }


}
