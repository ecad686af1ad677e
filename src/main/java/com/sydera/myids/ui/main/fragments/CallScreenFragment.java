/*
 * A base screen for one phone call, which subclasses extend. onMAMCreate reads the caller's name,
 * number, photo URI, contact id and identity row id from the arguments, and looks a contact up by
 * number when no id was passed. A subclass sets layoutId and then calls onMAMCreateView, which
 * inflates that layout, hides the app bar, fills in the contact and identity views and registers
 * this fragment as click listener on every control from controlIds present in the layout. onClick
 * sends each control type to a handle method: speaker, mic and hold act on phoneNumber and record
 * the new state in SipCallObserver, while the rest log or do nothing until a subclass overrides
 * them. ProximityManager is started in create, resumed in resume and stopped in destroy, and
 * destroy also closes the contact record and identity.
 */
package com.sydera.myids.ui.main.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.ui.main.view.CallControlView;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.IconDrawables;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ProximityManager;

import app.log.SecureLog;
import app.contact.CallInfo2;
import app.contact.Identity;
import app.contact.ContactRecord;
import app.contact.GenericContact;
import app.contact.CallRecord;
import app.sip.account.SipManager;

import java.util.ArrayList;

public class CallScreenFragment extends MAMFragment implements View.OnClickListener
{
    private static final String TAG   = "CallScreenFragment";

	/**
	 * The layout resource inflated by onMAMCreateView; a subclass must assign it before calling
	 * super.onMAMCreateView.
	 */
	protected int layoutId;
	protected String contactName;
	protected String phoneNumber;
    protected String photoUri;
    /**
     * Holds -1 when no contact is known, both when the argument is missing and when the number
     * lookup finds no contact.
     */
    protected long   contactId;

    protected Identity identity;
	protected ProximityManager callEvents;
    protected TextView identityName;
    protected ImageView identityIcon;
    protected TextView contactNameView;
    protected TextView contactNumberView;
    protected View rootView;
    /**
     * Only non-null controls found in the current layout; it is refilled on each view creation and
     * is the list searched by findControl and setControlsEnabled.
     */
    protected ArrayList<CallControlView> controlViews;
    protected ContactRecord contactInfo;
    protected Context context;
	public CallScreenFragment() {
        controlViews = new ArrayList<>();
    }

    /**
     * One id list covers every call-screen layout: an id missing from the inflated layout returns
     * null and is skipped, so each layout wires only the buttons it actually has.
     */
    static int[] controlIds = {
            R.id.ics_call_button_speaker,
            R.id.ics_call_button_mic,
            R.id.ics_call_button_dialpad,
            R.id.ics_call_button_pause,
            R.id.ics_call_button_voicemail,
            R.id.ics_call_button_hold,
            R.id.ics_call_button_merge,
            R.id.ics_call_button_add_caller,
            R.id.ics_call_button_forward_call,
            R.id.ics_call_button_transfer_call,
            R.id.ics_call_button_transfer,
            R.id.ics_call_button_message,
            R.id.ics_call_button_hangup,
            R.id.ics_call_button_answer,
            R.id.ics_call_button_pickup,
            R.id.ics_call_button_reject,
            R.id.ics_call_button_remind,
            R.id.ics_call_button_swap,
            R.id.ics_call_add_button,
            R.id.ics_call_abort_transfer,
            R.id.ics_call_confirm_transfer,

    };

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);

        // Kept for later calls that need a Context, such as CallUtil.setUriIcon and
        // getCallerDisplayName.
        context = getActivity();

        GenericContact contact = null;
		try {
			if (getArguments() != null) {
				contactName = getArguments().getString("ContactName");
				phoneNumber = getArguments().getString("PhoneNumber");
                SecureLog.infoStrict(TAG, "Phone Number Set:" + phoneNumber);

                contactId = getArguments().getLong("ContactID", -1);
                // Identity defaults to 0 only when the key is absent; an Identity object is
                // created and loaded whatever the id is.
                long identityId = getArguments().getLong("Identity", 0);
                identity = new Identity();
                identity.loadById(identityId);
                photoUri = getArguments().getString("PhotoURI");

                // An explicit contact id takes priority; the lookup by number, limited to this
                // identity's row id, runs only when no id was given and the number is non-empty.
                if (contactId != -1) {
                    contactInfo = new ContactRecord();
                    contactInfo.setIdentity(contactId);
                } else if (!TextUtils.isEmpty(phoneNumber)) {
                    contact = ContactsUtil.getContactFromNumber(phoneNumber, identity.getRowId());
                    if (contact != null) {
                        contactId = contact.getContactId();
                        contactInfo = new ContactRecord();
                        contactInfo.setIdentity(contactId);
                    }
                }
			}

        } catch (Exception e) {
			// Any failure here is only logged, so fields assigned before the exception keep their
			// values and later ones stay at their defaults.
			SecureLog.error(TAG, "oncreate exception : " + e.getMessage());
		} finally {
            // the looked-up contact is only needed for its id
            if (contact != null) {
                contact.close();
            }
        }

        // Starts even when there were no arguments; each start(this) is paired with stop(this) in
        // onMAMDestroy.
        callEvents = ProximityManager.getInstance(getActivity());
        callEvents.start(this);
    }

    /**
     * Applies the same enabled state to every wired control.
     */
    protected void setControlsEnabled(boolean enable) {
        for(CallControlView control : controlViews) {
            if (control != null) {
                SecureLog.infoRedacted(TAG, "enabling " + control.getControlType());
                control.setEnabled(enable);
            }
        }
    }

    /**
     * Returns the first wired control of the given type, or null when the current layout has none.
     */
    protected CallControlView findControl(CallControlView.CallControlType controlType) {
        CallControlView button = null;
        for(CallControlView control : controlViews) {
            if (control != null &&
                    control.getControlType() == controlType) {
                button = control;
                break;
            }
        }
        return button;
    }

    protected void updateContactDisplay() {
        // With no contact name, the formatted number becomes the name and the separate number line
        // is hidden, so the number is not shown twice.
        if (TextUtils.isEmpty(contactName)) {
            contactName = E164NumberUtils.formatNumber(phoneNumber);
            contactNumberView.setVisibility(View.GONE);
        }

        String canonicalNumber = PhoneUtil.digitsOnly(phoneNumber);
        String name = contactName;


        if (contactNameView != null) {
            // When the record looked up for the digits-only number reports isVisible, the
            // private-number text is shown instead of any name.
            if (Identity.lookupByNumber(canonicalNumber).isVisible) {
                contactNameView.setText(getResources().getString(R.string.private_number));
            } else if (!TextUtils.isEmpty(name) && name.length() > 5) {
                contactNameView.setText(E164NumberUtils.formatNumber(name));
            } else {
                contactNameView.setText(contactName);
            }
        }

        if (contactNumberView != null)
        {
            // The number line stays blank only when the name equals the digits-only number; for
            // example, the name "5551234" with the number "555-1234" gives digits "5551234", they
            // match, and the line is blank.
            if (TextUtils.isEmpty(name) || !TextUtils.equals(name, canonicalNumber)){
                contactNumberView.setText(E164NumberUtils.formatNumber(canonicalNumber));
            } else {
                contactNumberView.setText("");
            }
        }

        // A last fallback: if contactName is still empty (for example, formatting an empty number
        // produced nothing), the name shows the unknown text.
        if (contactNameView != null && TextUtils.isEmpty(contactName)) {
            contactNameView.setText(getResources().getString(R.string.unknown));
        }
    }

    /**
     * Toggles the speaker, and also records the new speaker state on this number's call.
     */
    protected void handleSpeaker(CallControlView button) {
        boolean selected = button.isSelected();
        button.setSelected(!selected);
        AuralFeedback.getInstance().setSpeakerphoneOn(!selected);
        SipCallObserver.getInstance().setCallSpeaker(phoneNumber, !selected);
    }

    /**
     * A default hook that logs an error; handleDialPad, the transfer, confirm and abort hooks
     * behave the same way until a subclass overrides them.
     */
    protected void handleAddCaller(CallControlView button) {
        SecureLog.error(TAG, "No one implemented handleAddCaller");
    }

    protected void handleHold(CallControlView button) {
        boolean selected  = button.isSelected();
        String number = phoneNumber;
        // After the toggle, selected means the call is now on hold.
        selected = !selected;
        button.setSelected(selected);
        if (selected) {
            SipManager.holdCall(number);
        } else {
            SipManager.unHoldCall(number);
        }

        // Records the new hold state in the observer for this number, whether the call was held or
        // released.
        SipCallObserver.getInstance().updateCallState(phoneNumber, selected, false);

    }
    protected void handleMic(CallControlView button) {
        boolean selected  = button.isSelected();
        // After the toggle, selected means the microphone is now muted.
        selected  = !selected;
        button.setSelected(selected);
        SipManager.muteCall(phoneNumber, selected);

        SipCallObserver.getInstance().setCallMuted(phoneNumber, selected);
    }
    protected void handleDialPad(CallControlView button) {
        SecureLog.error(TAG, "No one implemented handleDialPad");
    }
    /**
     * A default hook that does nothing; pickup, hangup, merge, swap, reject, video, message,
     * record and remind are empty in the same way.
     */
    protected void handleReceived(CallControlView button) {
    }
    protected void handleHardTransfer(CallControlView button) {
        SecureLog.error(TAG, "No one implemented handleHardTransfer");
    }
    protected void handleSoftTransfer(CallControlView button) {
        SecureLog.error(TAG, "No one implemented handleSoftTransfer");
    }
    protected void handlePickup(CallControlView button) {
    }

    protected void handleHangup(CallControlView button) {
    }
    protected void handleConfirm(CallControlView button) {
        SecureLog.error(TAG, "No one implemented handleConfirm");
    }
    protected void handleMerge(CallControlView button) {
    }
    protected void handleAbort(CallControlView button) {
        SecureLog.error(TAG, "No one implemented handleAbort");
    }
    protected void handleSwap(CallControlView button) {
    }
    protected void handleReject(CallControlView button) {
    }
    protected void handleVideo(CallControlView button) {
    }
    protected void handleMessage(CallControlView button) {
    }
    protected void handleRecord(CallControlView button) {
    }
    protected void handleRemind(CallControlView button) {
    }

    @Override
	public void onClick(View talkButton) {
        CallControlView button;
        // Clicks from any view that is not a CallControlView are ignored.
        if (talkButton instanceof CallControlView) {
            button = (CallControlView)talkButton;
        } else {
            return;
        }

        SecureLog.debug(TAG, "onClick() - " + button.getControlType().name());

        CallControlView.CallControlType type = button.getControlType();

        // TRANSFER goes to the hard-transfer hook and TRANSFER_CALL to the soft-transfer hook; any
        // type without a case here, such as a control whose type is not listed, does nothing.
        switch (type) {
            case SPEAKER:
                handleSpeaker(button);
                break;
            case MIC:
                handleMic(button);
                break;
            case VIDEO:
                handleVideo(button);
                break;
            case DIALPAD:
                handleDialPad(button);
                break;
            case HOLD:
                handleHold(button);
                break;
            case MERGE:
                handleMerge(button);
                break;
            case RECORD:
                handleRecord(button);
                break;
            case ADD:
                handleAddCaller(button);
                break;
            case REJECT:
                handleReject(button);
                break;
            case SWAP:
                handleSwap(button);
                break;
            case RECEIVED:
                handleReceived(button);
                break;
            case TRANSFER:
                handleHardTransfer(button);
                break;
            case TRANSFER_CALL:
                handleSoftTransfer(button);
                break;
            case PICKUP:
                handlePickup(button);
                break;
            case HANGUP:
                handleHangup(button);
                break;
            case MESSAGE:
                handleMessage(button);
                break;
            case REMIND:
                handleRemind(button);
                break;
            case CONFIRM:
                handleConfirm(button);
                break;
            case ABORT:
                handleAbort(button);
                break;
            default:
                break;
        }
	}

    /**
     * An inner class, so every instance is tied to a fragment. It adapts either a CallRecord, an
     * account plus call ids, or the fragment's own fields into a CallInfo2.
     */
    public class ScreenCallInfo extends CallInfo2 {
        ScreenCallInfo(CallRecord record) {
            super(record);
        }

        ScreenCallInfo(CallScreenFragment fragment) {
            // Builds a separate Identity from the fragment's identity and stores photoUri in
            // label; number, contactId and name are copied straight from the fragment.
            database = new Identity(fragment.identity);
            number = fragment.phoneNumber;
            contactId = fragment.contactId;
            name = fragment.contactName;
            label = fragment.photoUri;
        }

        ScreenCallInfo(String account, String callIds) {
            super(account,callIds);
        }
    }

	@Override
	@Nullable
	public View onMAMCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates whatever layout the subclass placed in layoutId.
        View view = inflater.inflate(layoutId, container, false);
        rootView = view;
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // The app bar and toolbar belong to the activity and are hidden only when present, so the
        // call screen fills the window.
        LinearLayout bar = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        if (bar != null){
            bar.setVisibility(View.GONE);
        }
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null){
            toolbar.setVisibility(View.GONE);
        }

        // show the call screen over the lock screen and wake the display
                getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,

                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		contactNameView = (TextView)view.findViewById(R.id.ics_contact_name);
        contactNumberView = (TextView)view.findViewById(R.id.ics_contact_number);

        // updateContactDisplay uses contactNumberView without its own null check, so it runs only
        // when both views exist.
        if (contactNameView != null && contactNumberView != null) {
            updateContactDisplay();
        }

        // An empty photo URI is replaced with "#" before it is passed to CallUtil.setUriIcon.
        if (TextUtils.isEmpty(photoUri)) {
            photoUri = "#";
        }

        CircularImageView photo = (CircularImageView)view.findViewById(R.id.ics_contact_icon);
		if (photo != null) {
            CallUtil.setUriIcon(context, photo, photoUri, 0);
		}

        identityIcon = (ImageView)view.findViewById(R.id.ics_identity_icon);
        if (identity != null) {
            // The identity's icon value picks a PlanProfile, whose themed drawable is set only
            // when one is returned.
            PlanProfile selection = PlanProfile.fromValue(identity.getIcon());
            Drawable draw = IconDrawables.getIconForTheme(getActivity(), selection, true);

            if (draw != null) {
                identityIcon.setImageDrawable(draw);
            }
        }

        identityName = (TextView)view.findViewById(R.id.ics_identity_name);
        if (identityName != null) {
            identityName.setText(CallUtil.getCallerDisplayName(context, identity));
        }

        // Clearing first keeps controls from an earlier view out of the list when the view is
        // created again.
        controlViews.clear();
        for(int i = 0; i < controlIds.length; ++i) {
            CallControlView button = view.findViewById(controlIds[i]);
            if (button != null) {
                button.setOnClickListener(this);
                controlViews.add(button);
            }
        }

		return rootView;
	}

	@Override
	public void onMAMDestroy() {
		super.onMAMDestroy();

        // Closes the records opened in onMAMCreate; either may be null if that step was skipped or
        // failed.
        if (contactInfo != null) {
            contactInfo.close();
        }
        if (identity != null) {
            identity.close();
        }
        // Matches the start(this) in onMAMCreate.
        callEvents.stop(this);
	}

	@Override
	public void onMAMPause() {
		super.onMAMPause();
	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
        // Restarts proximity handling each time the fragment comes back to the foreground.
        callEvents.resume();
	}
}
