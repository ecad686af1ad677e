/*
 * Tracks phone calls from telephony state broadcasts and keeps a static map of call records keyed
 * by normalized number. onMAMReceive reads the state and works out the far number through a chain
 * of fallbacks, then marks the call as native when the number has no known identity. It dispatches
 * to idle, off-hook and ringing handlers, which create, answer and end records, manage ringtone,
 * vibration and overlay, and hold or unhold SIP calls. EventBus events persist tracked calls when
 * the app ends (restored by the next constructor), remember outbound numbers and end calls seen in
 * the native log. parseTdmPush stores the numbers of a push payload, and onMAMReceive reads them
 * as a fallback far number.
 */
package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.ForegroundBaseService;
import com.sydera.myids.service.TdmCallService;
import com.sydera.myids.service.actions.CallLogService;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.LockScreenController;
import com.sydera.myids.util.NativeContactSync;
import com.sydera.myids.util.NotificationHelper;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ContentContainer;

import app.contacts.events.AppEndingEvent;
import app.contacts.events.EmailEntry;
import app.contacts.events.LabelCount;
import app.contacts.events.OutboundCallEvent;
import app.contact.CallRecord;
import app.contact.Identity;
import app.contact.LookupState;
import app.contact.RelationshipRecord;
import app.contact.SyncState;
import app.log.SecureLog;
import app.sip.account.SipManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All tracking state is static, so every instance of this receiver reads and writes the same map,
 * flags and numbers; only the application reference is per instance.
 */
public class TdmCallReceiver extends MAMBroadcastReceiver {
    private final static String TAG = "TdmCallReceiver";
    /**
     * Removed from a push payload with replaceAll, which reads it as a regular expression; it
     * holds no metacharacters, so it is removed literally wherever it occurs.
     */
    private static final String TDM_CALL_PREFIX = "TDMCALL:";

    private static final String COLON = ":";
    private static final String SEMICOLON = ";";
    /**
     * Identifies call state as offhook, or in call
     */
    public static final int CALL_STATE_OFFHOOK = 2;
    /**
     * An incoming number that contains this marker is cut at the first semicolon, so
     * "5551234;rn=x" becomes "5551234" before normalization.
     */
    private static final String RN_PREFIX = "rn=";
    /**
     * One record per normalized number, so a second broadcast for the same number never adds a
     * duplicate. The map is cleared on idle and on app end. Because it is a HashMap, "the first
     * key" used elsewhere is arbitrary when more than one call is tracked.
     */
    private static HashMap<String, CallRecord> ongoingCalls = new HashMap<String, CallRecord>();
    /**
     * Set by handleOutboundCall and cleared in callEnded; onMAMReceive falls back to it when a
     * broadcast carries no far number.
     */
    private static String lastOutboundNumber;
    /**
     * Stays -1 until the first outbound event and is never reset, so every later handleCall
     * receives the identity of the most recent outbound call.
     */
    private static long lastOutboundIdentity = -1L;
    /**
     * Cached result of getVibrationStatusFromIdentity; it is returned unchanged when an identity
     * fails to load, and it starts as false.
     */
    private static boolean vibrationStatus = false;
    /**
     * Written at the end of each broadcast and only read for logging.
     */
    private static int lastCallState = 0;
    /**
     * -1 means nothing saved; otherwise 1 or 0 holds the system vibrate-when-ringing value read
     * before handlePrivatePhoneRingtone changed it. stopOverlay writes it back.
     */
    private static int savedVibrateSetting = -1;
    /**
     * Identity lookup for the number most recently passed to handlePrivatePhoneRingtone;
     * handleIdle and handleOffHook use its id to decide whether to stop vibration.
     */
    private static LookupState currentCall = null;
    /**
     * Snapshot of active SIP calls taken when the phone goes off-hook; handleSipCalls reads it at
     * idle to restore each call's flag, then clears it.
     */
    private static ArrayList<SyncState> heldSipCalls = new ArrayList<>();
    /**
     * This field and the three below are filled by parseTdmPush and cleared by callEnded, so a
     * later call cannot reuse a stale relationship number as its far number.
     */
    static String relationshipNumber = null;
    static String deviceNumber = null;
    static String guestNumber = null;
    static String myIdNumber = null;
    /**
     * Set when a broadcast's number has no known identity; while set, putCall, handleOffHook and
     * handleIdle skip their call tracking, and handleIdle clears it.
     */
    static boolean nativeCallActive = false;
    /**
     * Static and replaced on each broadcast; it is null until the first broadcast, so getCallState
     * returns -1 and the service and settings helpers fail until then.
     */
    private static Context context;
    private static Identity currentIdentity;
    /**
     * The event handlers act only when this is non-null.
     */
    private MyIDsApplication app = null;

    /**
     * Registers with EventBus before restoring orphaned calls, so events sent after construction
     * reach this instance. Each new instance registers itself again.
     */
    public TdmCallReceiver () {
        app = MyIDsApplication.getInstanceForUi ();
        EventBus.getDefault ().register (this);
        findOrphanedCalls ();
        SecureLog.info (TAG, "The receiver must live!");
    }

    /**
     * Acts only when the onboarding flag allows the overlay and, from API 23 on, the app may draw
     * overlays; it then closes the entry looked up for the number, logging any exception.
     */
    private void startOverlay(final String number, final String name) {
        if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay())
        {
            ContentContainer instance = null;
            try {
                // Settings.canDrawOverlays exists only from API 23, so older versions skip the
                // permission check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays (MyIDsApplication.getContext ()))) {
                    SecureLog.infoStrict (TAG, "startOverlay(" + number + "," + name + ")");
                    instance = ongoingCalls.get (number);
                    if (instance != null) {
                        instance.close ();
                    }
                }
            } catch (Exception ex) {
                SecureLog.error (TAG, "startOverlay exception :" + ex.getMessage ());
            } finally {
                if (instance != null) {
                    instance.close ();
                }
            }
        }
    }


    /**
     * Uses the static context, so it depends on a broadcast having been received first.
     */
    private void stopCallService() {

       Intent intent = new Intent (context, TdmCallService.class);
       context.stopService (intent);
    }


    /**
     * Writes back the system vibrate-when-ringing value saved by handlePrivatePhoneRingtone, then
     * stops the app ringtone; failures are only logged.
     */
    private void stopOverlay(final String number) {

        if (MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ())
        {
            try {
                SecureLog.verbose (TAG, "stopOverlay: vibration=" + savedVibrateSetting);

                // Restore inCallVibrate state
                if (savedVibrateSetting != -1) {
                    SecureLog.verbose (TAG, "stopOverlay: restore system vibrate_while_ringing setting");
                    setVibrateWhenRinging (savedVibrateSetting == 1);
                }
                AuralFeedback.getInstance ().stopRingTone ();
            } catch (Exception e) {
                SecureLog.error (TAG, "stopOverlay: exception: " + e.getMessage ());
            }
        }
    }

    /**
     * Static entry that renames the native contact for a call number. It runs only when the
     * current identity does not hide TDM on outbound calls and the overlay is off. The identity
     * and relationship record are closed in the finally block even when an exception is logged.
     */
    public static void updateNativeCallNumber(String nativeCallNumber){


        Identity _identity = null;
        RelationshipRecord relation = null;
        try {

            _identity = MyIDsApplication.getCurrentIdentity ();


            if (!_identity.getOutboundCallsHideTdm() && !MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                String originalGuestNumber = null;
                // A number with a comma carries two parts: "5551,5552" gives the native number
                // "5551" and the original guest number "5552".
                if (!TextUtils.isEmpty(nativeCallNumber) && nativeCallNumber.contains(","))
                {
                    String[] arr = nativeCallNumber.split(",");
                    nativeCallNumber = arr[0];
                    originalGuestNumber = arr[1];
                    SecureLog.infoStrict(TAG, "updateNativeCnctWithTDMCallNumber - far number got from Overdial number :" + nativeCallNumber);
                    SecureLog.infoStrict(TAG, "Original Guest number got from Overdial number :" + originalGuestNumber);

                }



                String guestNumber = null;
                // The relationship record supplies the guest number stored for the native number
                // and is bound to that number's identity before the contact is renamed.
                relation = new RelationshipRecord ();
                guestNumber = relation.fetchGuestNumber (nativeCallNumber);
                relation.setIdentity (relation.getIdentityOf (nativeCallNumber));
                SecureLog.infoStrict (TAG, "Relationship Guest number :" + guestNumber);
                // For a private call, an offline device uses the guest number carried in the comma
                // string, and skips the update when there was none. An online device uses the
                // relationship's guest number, as non-private calls do.
                if (ContactsUtil.isPrivateCall(nativeCallNumber)) {


                   if(!ConnectivityReceiver.isConnected(MyIDsApplication.getContext())){

                        if (!TextUtils.isEmpty(originalGuestNumber)) {

                            NativeContactSync.updateContactNameForCall (MyIDsApplication.getCurrentIdentity (), nativeCallNumber, originalGuestNumber, true);
                        }
                   }else {
                       Identity activeIdentity = MyIDsApplication.getCurrentIdentity();

                       NativeContactSync.updateContactNameForCall (activeIdentity, nativeCallNumber, guestNumber, true);
                   }

                } else {
                    Identity activeIdentity = MyIDsApplication.getCurrentIdentity ();


                    NativeContactSync.updateContactNameForCall (activeIdentity, nativeCallNumber, guestNumber, true);
                }

            }
        } catch (Exception e){
            SecureLog.error(TAG,"updateNativeCnctWithTDMCallNumber() - Exception: "+e.getMessage ());
        } finally {
            if (_identity != null) {
                _identity.close ();
            }
            if (relation != null) {
                relation.close ();
            }
        }

    }

    /**
     * Does work only when number is null and calls remain. It takes the first value from the map
     * iterator (arbitrary when several exist) and restarts the overlay for that number. A non-null
     * number only logs.
     */
    private void updateOverlay(final String number) {

        if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay ())
        {
            CallRecord call = null;
            try {
                SecureLog.debug (TAG, "updateOverlay(" + number + ") call state " + interpretState (getCallState ()));
                if (number == null && (ongoingCalls.size () > 0)) {
                    Iterator i = ongoingCalls.values ().iterator ();
                    if (i.hasNext ()) {
                        call = (CallRecord) i.next ();
                        startOverlayIfAllowed (call.getPhoneNumber ());
                    }
                }
            } catch (Exception ex) {
                SecureLog.error (TAG, "updateOverlay Error" + ex);
            } finally {
                if (call != null) {
                    call.close ();

                }
            }
        }


    }


    /**
     * Outgoing calls are marked completed here. Incoming calls keep the completed flag set
     * earlier: true when answered in handleOffHook, false when gotLogRecentCall reports a miss.
     * The static numbers are cleared afterwards, and the record is closed in the finally block.
     */
    private void callEnded(CallRecord call, String number) {

        try {
            SecureLog.debug (TAG, "callEnded( " + number + " )");
            if (!call.isIncoming ()) {
                call.setCompleted (true);
            }
            call.markEnded ();
            LookupState state = Identity.lookupByNumber (number);
            // The overlay is stopped when the phone is idle, or when the stored lookup query for
            // the number normalizes to the same number, for example when another line is still
            // active but this call has ended.
            if ((getCallState () == TelephonyManager.CALL_STATE_IDLE) ||
                    ((state != null) && (normalizeNumber (state.query).equals (number)))) {

                if (MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ())
                {
                    stopOverlay (number);

                }
                LockScreenController.extendLockTimeout ();
            }
            // A mismatch is only logged; the record is ended either way.
            if (!TextUtils.equals (call.getPhoneNumber (), number)) {
                SecureLog.warn (TAG, "callEnded() - Unexpected mismatch between number (" + call.getPhoneNumber () + ") and call number " + number);
            }
            // Vibration is stopped only when the number's identity has call vibration enabled.
            if (getVibrationStatusFromIdentity (state.id)) {
                AuralFeedback.getInstance ().stopVibrate ();
            }
            if (AuralFeedback.getInstance ().isRingtonePlaying ()) {
                AuralFeedback.getInstance ().stopRingTone ();
            }
            // With the overlay off, native contacts are refreshed, and the last outbound number, when
            // it is a conference number, is added to the identity's native contact.
            if (!MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ()) {
                NativeContactSync.updateCompleteContactName (MyIDsApplication.getCurrentIdentity ());
                if (!TextUtils.isEmpty (lastOutboundNumber) && ConferenceDialHelper.getInstance ().containsSeparator (lastOutboundNumber)) {
                    NativeContactSync.updateContactNameWithConference (lastOutboundNumber);
                }
            }
            // These are the fallback sources for the far number in onMAMReceive, so clearing them
            // stops the next broadcast without a number from being matched to the call that just
            // ended.
            deviceNumber = null;
            guestNumber = null;
            myIdNumber = null;
            relationshipNumber = null;
            lastOutboundNumber = null;
        } catch (Exception ex) {
            SecureLog.error (TAG, "callEnded Error" + ex);
        } finally {
            if (call != null) {
                call.close ();
            }
        }


    }

    /**
     * Moves calls stored with identity -1 back into the ongoing calls.
     */
    private void findOrphanedCalls() {
        // Restores rows saved with identity -1 by die. Each row is copied, the copy is inserted as
        // a new row and mapped by its E164 number, then the original row is deleted. Two rows with
        // the same number leave only the later copy in the map.
        CallRecord call = new CallRecord ();
        try {
            String query = "calls.identity=?";
            String[] args = {"-1"};
            boolean valid = call.searchSorted (query, args, null);
            while (valid) {
                CallRecord newCallCopy = new CallRecord (call);
                newCallCopy.insert ();
                ongoingCalls.put (call.getE164PhoneNumber (), newCallCopy);
                call.deleteById (call.getRowId ());
                valid = call.next ();
            }

            // The overlay is restored only when exactly one call was recovered, because a single
            // number is unambiguous.
            if (ongoingCalls.size () == 1) {
                String number = (String) ongoingCalls.keySet ().toArray ()[0];
                // Are we in a call
                int state = getCallStateFromContext (app);
                SecureLog.debug (TAG, "findOrphanedCalls() call state " + interpretState (state));
                // -1 means the state could not be read, for example with no TelephonyManager; it
                // is treated like ringing so the overlay comes back.
                if (state == -1 || state == TelephonyManager.CALL_STATE_RINGING) {
                    if (MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ()) {
                        startOverlayIfAllowed (number);
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ();
                }
            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "findOrphanedCalls exception : " + ex.getMessage ());
        } finally {
            call.close ();
        }
    }

    public static long getOngoingCallCount() {
        return ongoingCalls.size ();
    }

    /**
     * Reads the static context, so it returns -1 before the first broadcast.
     */
    public static int getCallState() {
        return getCallStateFromContext (context);
    }

    /**
     * Returns the TelephonyManager state (IDLE 0, RINGING 1, OFFHOOK 2), or -1 when the context is
     * null, no TelephonyManager is available or the call throws.
     */
    public static int getCallStateFromContext(Context context) {
        int newState = -1;
        try {
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    newState = tm.getCallState ();
                }
            }

        } catch (Exception ex) {
            SecureLog.error (TAG, "getCallState1 exception : " + ex.getMessage ());
        }
        return newState;
    }

    /**
     * An EXTRA_STATE string outside the three known values, or a missing extra, falls back to
     * asking TelephonyManager. A null intent, or a state extra whose value is null, throws inside
     * the try and yields -1.
     */
    public static int getCallStateFromIntent(Intent intent) {
        int newState = -1;
        try {
            if (intent.hasExtra (TelephonyManager.EXTRA_STATE)) {
                String stateString = intent.getStringExtra (TelephonyManager.EXTRA_STATE);
                SecureLog.info (TAG, "call state from intent:" + stateString);
                switch (stateString) {
                    case "RINGING":
                        newState = TelephonyManager.CALL_STATE_RINGING;
                        break;
                    case "OFFHOOK":
                        newState = TelephonyManager.CALL_STATE_OFFHOOK;
                        break;
                    case "IDLE":
                        newState = TelephonyManager.CALL_STATE_IDLE;
                        break;
                    default:
                        newState = getCallState ();
                }
            }
            else {
                newState = getCallState ();
            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "getCallState exception : " + ex.getMessage ());
        }
        return newState;
    }

    /**
     * Returns an empty string when nothing is tracked. With several calls, the key returned
     * depends on HashMap order.
     */
    public static String getCurrentOngoingCallNumber() {

        if (ongoingCalls != null && ongoingCalls.size () > 0) {

            return (String) ongoingCalls.keySet ().toArray ()[0];
        }

        return "";
    }

    /**
     * Looks up the relationship's guest number for whatever number getCurrentOngoingCallNumber
     * picks.
     */
    public static String getCurrentOngoingCallGuestNumber() {
        String ongoingCallNumber = getCurrentOngoingCallNumber();
        String guestNumber = new RelationshipRecord().fetchGuestNumber (ongoingCallNumber);
        SecureLog.info(TAG,"tdm getCurrentOngoingCallGuestNumber :" +guestNumber);
        return guestNumber;
    }



    /**
     * Runs at idle. It restores each active SIP call's flag from the off-hook snapshot, matching
     * the snapshot label to the call number without regard to case. It unholds calls whose flag
     * ends up false, shows the in-progress notification for the last call iterated, and clears the
     * snapshot. With no active calls the snapshot is left as it was.
     */
    private void handleSipCalls(int state, String number) {

        try {
            CallRecord call = null;
            ArrayList<CallRecord> callList = SipCallObserver.getActiveCalls ();
            if (callList != null && callList.size () > 0) {
                Iterator iterator = callList.iterator ();
                while (iterator.hasNext ()) {
                    call = (CallRecord) iterator.next ();

                    // A call that was already flagged when the native call started gets true back
                    // from its snapshot and so stays held; one that was held only for the native
                    // call gets false and is resumed.
                    for (SyncState heldCalls : heldSipCalls) {

                        if (call.getPhoneNumber ().equalsIgnoreCase (heldCalls.getLabel ())) {
                            SecureLog.debug (TAG, "handelSIPCalls call.getOnHold() :  " + call.isVoicemail ());
                            SecureLog.debug (TAG, "handelSIPCalls currentCall.ismOnHoldStatus() :  " + heldCalls.getEnabled ());
                            call.setVoicemail (heldCalls.getEnabled ());

                        }
                    }

                    if (!call.isVoicemail ()) {
                        SipManager.unHoldCall (call.getPhoneNumber ());
                        // Marks the VoIP audio stream active again once a SIP call is resumed.
                        AuralFeedback.getInstance ().setVoipStreamActive (true, 3);
                        SecureLog.debug (TAG, "handleIdle(" + state + "," + number + " ) - unhold sip call");

                    }
                    // With exactly two active calls that are both flagged deleted, an EmailEntry
                    // carrying both numbers is posted on the bus.
                    if (callList.size () == 2) {
                        if (callList.get (0).isDeleted () && callList.get (1).isDeleted ()) {
                            EmailEntry emailEntry = new EmailEntry ();
                            emailEntry.address = callList.get (0).getPhoneNumber ();
                            emailEntry.label = callList.get (1).getPhoneNumber ();
                            EventBus.getDefault ().post (emailEntry);
                        }
                    }
                }
                if (call != null) {
                    SipCallObserver.showInProgressNotification (call.getIdentity (), null, call.getPhoneNumber ());

                }

                heldSipCalls.clear ();
            }

        } catch (Exception ex) {
            SecureLog.error (TAG, "handelSIPCalls Error" + ex);
        }
    }

    /**
     * States other than the three telephony states, such as -1 from a failed read, are ignored.
     * Each handler's exception is logged so one failure cannot escape the receiver.
     */
    private void handleCall(int state, String number, long identityId) {

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                try {
                    handleIdle (state, number);
                } catch (Exception ex) {
                    SecureLog.error (TAG, "handleCall Error" + ex);

                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                try {
                    handleOffHook (state, number, identityId);
                } catch (Exception ex) {
                    SecureLog.error (TAG, "handleCall Error" + ex);
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                try {
                    handleRinging(state, number);

                } catch (Exception ex) {
                    SecureLog.error (TAG, "handleCall Error" + ex);

                }
                break;
        }
    }

    /**
     * Ends every tracked call at idle, whatever number the broadcast carried, then restores held
     * SIP calls. While a native call is flagged, the tracked calls are left untouched, and only
     * the flag is cleared.
     */
    private void handleIdle(int state, String number) {
        CallRecord call = null;
        try {
            SecureLog.debug (TAG, "handleIdle(" + state + "," + number + ")");
            if (!isNativeCallActive ()) {
                if (ongoingCalls.size () > 0) {
                    SecureLog.verbose (TAG, "OnGoing HashMap Size >0");

                    // Each tracked call is ended, logged and followed by a service stop. The map
                    // is cleared after the loop instead of removing entries while iterating, which
                    // would break the iterator.
                    Iterator i = ongoingCalls.values ().iterator ();
                    while (i.hasNext ()) {
                        call = (CallRecord) i.next ();
                        callEnded (call, number);
                        CallLogService.startActionLogCall (call);
                        stopCallService();

                    }
                    ongoingCalls.clear ();

                    if (currentCall != null && getVibrationStatusFromIdentity (currentCall.id)) {
                        AuralFeedback.getInstance ().stopVibrate ();

                    }
                }
            }
            // Clearing the flag lets the next non-native call be tracked again.
            if (isNativeCallActive ()) {
                setNativeCallActive (false);
            }
            // SIP calls are restored in both the native and the tracked case, because
            // onNativeOffHookHoldSipCalls holds them in both.
            handleSipCalls (state, number);

        } catch (Exception ex) {
            SecureLog.error (TAG, "handleIdle Error" + ex);

        } finally {

            if (call != null) {
                call.close ();
            }

        }
    }

    /**
     * Off-hook either answers a tracked incoming call or starts tracking an outgoing one. SIP
     * calls are then held in every case, native calls included.
     */
    private void handleOffHook(int state, String number, long identityId) {
        try {


            if (!isNativeCallActive ()) {
                // Despite its name, stopRingingService starts TdmCallService.
                stopRingingService ();
            }
            SecureLog.debug (TAG, "handleOffHook(" + state + "," + number + "," + identityId + " )");
            if (!isNativeCallActive ()) {
                if (ongoingCalls != null && ongoingCalls.size () > 0 && ongoingCalls.containsKey (number)) {
                    CallRecord call = ongoingCalls.get (number);
                    // A tracked incoming call going off-hook was answered: it is marked completed,
                    // stored again, stamped as started, and its ringtone and vibration are
                    // stopped.
                    if (call.isIncoming ()) {
                        call.setCompleted (true);
                        call.insert ();
                        call.markStarted ();
                        AuralFeedback.getInstance ().stopRingTone ();
                        if (currentCall != null && getVibrationStatusFromIdentity (currentCall.id)) {
                            AuralFeedback.getInstance ().stopVibrate ();
                        }
                        if (MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ())
                        {
                            updateOverlay (number);
                        }
                    }
                    if (call != null) {
                        call.close ();

                    }
                } else {
                    // An off-hook number not yet tracked is taken as an outgoing call, recorded
                    // with the identity passed in, which is the last outbound identity.
                    putCall (number, false, identityId, true);
                }
            } else {
                SecureLog.info (TAG, "Native call going on so not handling handleOffHook");

            }

            onNativeOffHookHoldSipCalls (state, number, identityId);


        } catch (Exception ex) {
            SecureLog.error (TAG, "handleOffHook Error" + ex);

        }

    }

    /**
     * Sets up ringtone and vibration for a call on an app identity; numbers whose lookup id is -1
     * are left to the system. Example: ringer mode normal, identity vibration on, incoming call,
     * so the app vibrates; the same call outgoing stops app vibration. A null lookup throws and is
     * only logged.
     */
    private void handlePrivatePhoneRingtone(String number, boolean incoming) {
        AudioManager audioManager;
        boolean isVibrate;
        int ringModeCurrent;
        try {
            SecureLog.verbose (TAG, "handlePrivatePhoneRingtone: number=" + number);

            currentCall = Identity.lookupByNumber (number);
            if (currentCall.id == -1L) {
                SecureLog.verbose (TAG, "handlePrivatePhoneRingtone: native call, dont manipulate ringtone or vibration");
                return;
            }
            audioManager = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
            ringModeCurrent = audioManager.getRingerMode ();
            isVibrate = isVibrateWhenRinging ();
            // The system setting is saved before it may be turned off, so stopOverlay can put it
            // back.
            savedVibrateSetting = isVibrate ? 1 : 0;
            // System vibration is disabled when the identity wants none, so only the app decides
            // whether the phone vibrates.
            if (!getVibrationStatusFromIdentity (currentCall.id)) {
                setVibrateWhenRinging (false);
            }


            SecureLog.verbose (TAG, "audioManager.getRingerMode()=" + ringModeCurrent + " vibration=" +
                    savedVibrateSetting);

            if (ringModeCurrent == AudioManager.RINGER_MODE_SILENT && incoming) {
                AuralFeedback.getInstance ().stopRingTone ();
            }
            if ((getVibrationStatusFromIdentity (currentCall.id)) && incoming && (ringModeCurrent != AudioManager.RINGER_MODE_SILENT)) {
                SecureLog.verbose (TAG, "start app vibration");
                AuralFeedback.getInstance ().vibrate ();

            } else {
                SecureLog.verbose (TAG, "stop app vibration");
                AuralFeedback.getInstance ().stopVibrate ();
            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "handlePrivatePhoneRingtone: exception: " + ex.getMessage ());
        }
    }


    /**
     * Starts tracking a ringing number with identity -1 unless it is already tracked. With nothing
     * tracked and a native call flagged, it returns early; with other calls tracked, putCall
     * itself skips native calls.
     */
    private void handleRinging(int state, String number) {
        if (!isNativeCallActive ()) {
            stopRingingService ();
        }
        try {

            if (ongoingCalls != null && ongoingCalls.size () > 0) {

                if (ongoingCalls.containsKey (number)) {
                    SecureLog.info (TAG, "handleRinging: ongoing number=" + number + "Start Overlay Loop");
                    MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ();
                    return;
                } else {
                    SecureLog.info (TAG, "handleRinging: ongoing number=" + number);
                }
            } else if (isNativeCallActive ()) {

                return;
            } else {
                SecureLog.info (TAG, "handleRinging: not ongoing number=" + number);
            }
            putCall (number, true, -1L, true);

        } catch (Exception ex) {
            SecureLog.error (TAG, "handleRinging Error" + ex);

        }
    }


    private String normalizeNumber(String original) {
        return E164NumberUtils.normalizeNumber (original);
    }

    /**
     * Returns a readable state name for logs only; values outside the three states read as
     * "Unknown: " followed by the number.
     */
    private String interpretState(int state) {
        String number = "I don't know " + state;
        try {

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    number = "CALL_STATE_IDLE";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    number = "CALL_STATE_RINGING";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    number = "CALL_STATE_OFFHOOK";
                    break;
                default:
                    number = "Unknown: " + state;
                    break;
            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "interpretState exception: " + ex.getMessage ());

        }
        return number;
    }

    public static boolean isNativeCallActive() {
        return nativeCallActive;
    }

    /**
     * Only a stored value of 1 counts as enabled; a missing setting is logged and read as false.
     */
    private boolean isVibrateWhenRinging() {

        boolean result = false;
        try {
            int val = Settings.System.getInt (context.getContentResolver (),
                    "vibrate_when_ringing");
            if (val == 1) {
                result = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            SecureLog.error (TAG, "Exception :" + e.getMessage ());


        }
        return result;
    }

    /**
     * Runs on every off-hook. It snapshots and holds active SIP calls, cancels the incoming-call
     * notification when any SIP call exists, and dismisses a ringing SIP call that is not among
     * the active calls.
     */
    private void onNativeOffHookHoldSipCalls(int state, String number, long identityId) {


        if (!isNativeCallActive ()) {
            stopRingingService ();
        }
        SecureLog.debug (TAG, "onNativeOffHookHoldSipCalls(" + state + "," + number + "," + identityId + " )");
        try {
            ArrayList<CallRecord> callList = SipCallObserver.getActiveCalls ();
            heldSipCalls.clear ();
            // if there are active Calls then hold by default
            for (CallRecord call : callList) {
                // The snapshot is taken before the flag is changed, so it records each call's
                // state from before the native call. handleSipCalls restores exactly that state.
                heldSipCalls.add (new SyncState (call));
                if (!call.isVoicemail ()) {
                    SipManager.holdCall (call.getPhoneNumber ());
                    // The voicemail flag set to true here is what handleSipCalls checks before
                    // unholding, and what this loop checks to avoid holding a call twice.
                    call.setVoicemail (true);
                    call.setPinned (true);
                    SecureLog.debug (TAG, "handleOffHook(" + state + "," + number + "," + identityId + " ) - hold sip call");

                }
            }
            if (callList.size () > 0) {
                NotificationHelper.cancelNotification (NotificationHelper.NOTIFICATION_TYPE_INCOMING_CALL);

            }
            String ringingNumber = SipCallObserver.getRingingNumber ();
            if (!TextUtils.isEmpty (ringingNumber) && SipCallObserver.getRingingCallCount () > 0L) {
                SecureLog.debug (TAG, "handleOffHook(" + state + "," + number + "," + identityId + " ) - ringing call - hold sip call***");
                CallRecord ringingCall = SipCallObserver.findCall (ringingNumber);
                if (ringingCall != null && !callList.contains (ringingCall)) {
                    SipManager.dismissCall (ringingCall.getPhoneNumber ());
                    SecureLog.debug (TAG, "handleOffHook(" + state + "," + number + "," + identityId + " ) - end ringing call***");

                }
            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "onNativeOffHookHoldSipCalls Error" + ex);


        }
    }

    /**
     * Static handler for a push payload. A payload without the prefix is ignored, and any
     * exception, including a payload with fewer than four fields, is only logged. The fields are
     * kept in the static numbers so onMAMReceive can use the relationship number when a broadcast
     * has no far number.
     */
    public static void parseTdmPush(String payload) {

        try {

            if (!TextUtils.isEmpty (payload)) {

                if (payload.contains (TDM_CALL_PREFIX)) {

                    SecureLog.verbose (TAG, "parseTdmPush for Incoming call");

                    // Format: TDMCALL:relationshipNumber:deviceNumber:guestNumber:myIdNumber
                    String temp = payload.replaceAll (TDM_CALL_PREFIX, "");


                    // With the prefix removed, "TDMCALL:111:222:333:444" yields relationship 111,
                    // device 222, guest 333 and identity number 444. Fewer than four fields throw
                    // on the missing index.
                    String[] array = temp.split (COLON);

                    if (array != null && array.length > 0) {
                        relationshipNumber = array [ 0 ];
                        deviceNumber = array [ 1 ];
                        guestNumber = array [ 2 ];
                        myIdNumber = array [ 3 ];
                    }


                    SecureLog.infoStrict (TAG,
                            "relationshipNumber : " + relationshipNumber + " deviceNumber : " + deviceNumber
                                    + " guestNumber : " + guestNumber + " myIdNumber : " +
                                    myIdNumber);


                    // The relationship is saved under the active identity before any contact is
                    // changed.
                    RelationshipRecord.saveRelationship (MyIDsApplication.getActiveIdentityId (), relationshipNumber, guestNumber);

                    String formattedNumber;
                    // Another call is already tracked and this guest is not one of the tracked
                    // numbers, so a second TDM call is arriving alongside it.
                    if (ongoingCalls != null && ongoingCalls.size () > 0 && !ongoingCalls.containsKey (guestNumber)) {

                        // Only a relationship number without "+" gets a temporary contact, linked
                        // to the current call's number and guest number; "15551234" becomes
                        // "+15551234".
                        if (!relationshipNumber.contains ("+")) {


                            formattedNumber = "+" + relationshipNumber;

                            SecureLog.verbose (TAG,
                                    "parseTdmPush for Incoming call - there is already an ongoing TDM CALL ");

                            NativeContactSync.createTempContact (formattedNumber, guestNumber, true,
                                    getCurrentOngoingCallNumber (), getCurrentOngoingCallGuestNumber ());

                        }


                        // The label is always written with a "+" form of the number, whether or
                        // not the payload had one.
                        if (!relationshipNumber.contains ("+")) {
                            SecureLog.verbose (TAG, "parseTdmPush() - TDM Relationship number not contains +");

                            formattedNumber = "+" + relationshipNumber;

                        } else {
                            SecureLog.verbose (TAG, "TparseTdmPush() - DM Relationship number contains +");

                            formattedNumber = relationshipNumber;
                        }

                        ContactsUtil.updateRelationshipLabel(formattedNumber,guestNumber);

                    } else {


                        // With no other call tracked, or with this guest already tracked, the
                        // current identity's native contact is renamed instead of creating a
                        // temporary one.
                        Identity _identity = MyIDsApplication.getCurrentIdentity ();


                        SecureLog.infoStrict (TAG,
                                "relationshipNumber : " + relationshipNumber + " deviceNumber : " + deviceNumber
                                        + " guestNumber : " + guestNumber + " myIdNumber : "
                                        + myIdNumber);


                        if (!relationshipNumber.contains ("+")) {
                            SecureLog.verbose (TAG, "TDM Relationship number not contains +");

                            formattedNumber = "+" + relationshipNumber;

                            ContactsUtil.updateRelationshipLabel(formattedNumber,guestNumber);
                        } else {
                            SecureLog.verbose (TAG, "TDM Relationship number contains +");

                            ContactsUtil.updateRelationshipLabel(relationshipNumber,guestNumber);
                            formattedNumber = relationshipNumber;
                        }

                        NativeContactSync.updateContactNameForCall (_identity, formattedNumber, guestNumber, false);

                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error (TAG, "parseTdmPush() - Exception: " + e.getMessage ());

        }


    }


    /**
     * Undoes the constructor's EventBus registration.
     */
    private void unregister() {


        EventBus.getDefault ().unregister (this);

    }


    /**
     * Records a new call unless a native call is flagged. An empty number or one already tracked
     * adds no record. A new record sets up ringtone and vibration, then is stored with call type 2
     * and the given identity. The overlay request runs whenever start is true.
     */
    private void putCall(String number, boolean incoming, long identityId, boolean start) {
        CallRecord call = null;
        try {
            if (!isNativeCallActive ()) {
                SecureLog.info (TAG, "putCall: number=" + number + " incoming=" + incoming + "startOverlay= " + start);

                if (!TextUtils.isEmpty (number)) {
                    if (!ongoingCalls.containsKey (number)) {

                        handlePrivatePhoneRingtone (number, incoming);

                        call = new CallRecord ();

                        call.setIdentity (identityId);
                        call.setIncoming (incoming);
                        call.setCallType (2);
                        call.setPhoneNumber (number);
                        call.insert ();
                        ongoingCalls.put (number, call);
                    }
                }

                if (start) {
                    startOverlayIfAllowed (number);
                }
            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "putCall exception: " + ex.getMessage ());

        } finally {

            if (call != null) {
                call.close ();
            }
        }
    }


    public static void setNativeCallActive(boolean nativeCallActive) {
        TdmCallReceiver.nativeCallActive = nativeCallActive;
    }

    /**
     * Writes the system vibrate-when-ringing setting when below API 23, or when the app may write
     * system settings; otherwise it does nothing. Exceptions are logged without detail.
     */
    private void setVibrateWhenRinging(final boolean vibrateWhenRinging) {


        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite (context))) {

                Settings.System.putInt (context.getContentResolver (), "vibrate_when_ringing",
                        vibrateWhenRinging ? 1 : 0);
            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "Exception in settingsVibrateRinging");

        }
    }



    /**
     * Starts TdmCallService through ForegroundBaseService.startServiceAsync; the ringing, off-hook
     * and SIP-hold paths call it when no native call is flagged.
     */
    private void stopRingingService() {
        ForegroundBaseService.startServiceAsync (context, TdmCallService.class);
    }

    /**
     * Every overlay start goes through this onboarding check before startOverlay repeats it.
     */
    private void startOverlayIfAllowed(String phoneNumber) {


        if (MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ())
        {
            startOverlay (phoneNumber, null);

        }


    }

    /**
     * On app end, every tracked call is stored with identity -1 and the map is cleared, so
     * findOrphanedCalls in the next receiver can restore them. On API 27 and later the native flag
     * is also cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void die(AppEndingEvent event) {
        CallRecord call = null;
        try {
            if (app != null) {
                SecureLog.info (TAG, "App ending, the receiver must die!");
                if (ongoingCalls != null) {
                    Iterator i = ongoingCalls.values ().iterator ();
                    while (i.hasNext ()) {
                        call = (CallRecord) i.next ();
                        call.setIdentity (-1L);
                        call.insert ();
                    }
                    ongoingCalls.clear ();

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {

                        if (isNativeCallActive ()) {
                            setNativeCallActive (false);

                        }
                    }

                }

            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "App ending, Exception: " + ex);
        } finally {
            if (call != null) {
                call.close ();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize ();

    }

    /**
     * Ends a call that the native call log reports. The overlay stop runs first, whether or not
     * the number is tracked. A call is ended here only when more than one is tracked, so a single
     * call is left for handleIdle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotLogRecentCall(LabelCount _lastLabelCount) {

        CallRecord call = null;
        try {
            if (app != null) {
                SecureLog.info (TAG, "Got missed call from native call log: " + _lastLabelCount.label + " type: " + _lastLabelCount.count);
                SecureLog.verbose (TAG, "ongoing.size(): " + ongoingCalls.size ());
                String num = normalizeNumber (_lastLabelCount.label);
                SecureLog.debug (TAG, " num =" + num);
                SecureLog.debug (TAG, " ongoing.containsKey(number) =" + ongoingCalls.containsKey (num));
                if (MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ())
                {
                    stopOverlay (num);

                }
                synchronized (ongoingCalls) {
                    // The reported number must be one of several tracked calls; it is marked not
                    // completed, ended, logged and removed, and the others keep running.
                    if ((ongoingCalls.size () > 1) && (ongoingCalls.containsKey (num))) {
                        SecureLog.info (TAG, "Found missed call: " + num);
                        call = ongoingCalls.get (num);
                        call.setCompleted (false);
                        callEnded (call, num);
                        CallLogService.startActionLogCall (call);
                        stopCallService();

                        ongoingCalls.remove (num);
                        if (MyIDsApplication.getOnboarding ().shouldShowTdmOverlay ())
                        {
                            // Passing null makes updateOverlay pick one of the remaining calls and
                            // restart the overlay for it.
                            updateOverlay (null);
                        }

                    }
                }
            }
        } catch (Exception ex) {
            SecureLog.info (TAG, "gotLogRecentCall exception: " + ex);

        } finally {
            if (call != null) {
                call.close ();

            }
        }
    }

    /**
     * Remembers the number and identity of the last outbound call.
     *
     * @param call the outbound call event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleOutboundCall(OutboundCallEvent call) {
        if (app != null) {
            SecureLog.info (TAG, "Calling Out: " + call.number + " from " + call.from);
            lastOutboundNumber = normalizeNumber (call.number);
            // onMAMReceive passes this identity to every handleCall, so the off-hook for the
            // dialed number is recorded under it.
            lastOutboundIdentity = call.identityId;

            AuralFeedback.getInstance ().stopVibrate ();
        }
    }

    /**
     * Loads the identity by id and caches its call vibration setting. When loading fails, as for
     * an unknown id such as -1, the previous cached value is returned instead.
     */
    public boolean getVibrationStatusFromIdentity(long identityId) {

        Identity identity = new Identity ();
        try {
            if (identity.loadById (identityId)) {
                vibrationStatus = identity.getCallVibration ();
                identity.close ();

            }
        } catch (Exception ex) {
            SecureLog.error (TAG, "getVibrationStatusFromIdentity: exception: " + ex.getMessage ());
        } finally {
            identity.close ();

        }
        return vibrationStatus;
    }

    @Override
    public void onMAMReceive(Context context, Intent data) {

        SecureLog.debug (TAG, "onReceive()");


        try {
            // The static context is set first because getCallState, the service helpers and the
            // settings helpers all read it.
            this.context = context;
            int newState = getCallStateFromIntent (data);


            String callState = interpretState (newState);
            String number = null;
            String farnumber = null;

            // The first source is the phone-number extra; an empty default keeps the next check
            // simple.
            if(data.getExtras ()!=null){
                farnumber = data.getExtras ().getString("android.intent.extra.PHONE_NUMBER","");
                SecureLog.debug(TAG,"farNumber from Extras: "+farnumber);
            }

            // The second source is the incoming-number extra, cut at the first semicolon when it
            // carries the marker.
            if (TextUtils.isEmpty(farnumber)){
                farnumber = data.getStringExtra (TelephonyManager.EXTRA_INCOMING_NUMBER);
                SecureLog.debug(TAG,"farNumber from EXTRA_INCOMING_NUMBER: "+farnumber);
                if (!TextUtils.isEmpty(farnumber)) {

                    if (farnumber.contains (RN_PREFIX)) {

                        String[] extraParams = farnumber.split (SEMICOLON);
                        if (extraParams.length > 1) {

                            farnumber = extraParams [ 0 ];

                            SecureLog.debug (TAG,
                                    "farNumber from EXTRA_INCOMING_NUMBER with extra Value rn . value after removing that extra character : " + farnumber);

                        }
                    }

                }

            }

            // Further fallbacks in order: the relationship number from the last push, then the
            // last outbound number, then the only tracked call. With two or more tracked calls
            // this last fallback leaves the number empty.
            if(TextUtils.isEmpty(farnumber) && !TextUtils.isEmpty(relationshipNumber)) {

                farnumber = relationshipNumber;
                SecureLog.warn(TAG,"far number empty!! using TdmrelationshipNumber as far number :" + farnumber);
            }
            if (TextUtils.isEmpty (farnumber)) {

                SecureLog.warn (TAG, "far number empty!! using last outgoing :" + lastOutboundNumber);
                farnumber = lastOutboundNumber;

            }


            if (TextUtils.isEmpty (farnumber)) {
                if(ongoingCalls.size() == 1){

                    farnumber = (String) ongoingCalls.keySet ().toArray ()[ 0 ];

                }
                SecureLog.warn (TAG, "far number empty!! using ongoing 0th :" + farnumber);
            }


            // The chosen number is normalized so it matches the keys used in the call map.
            number = normalizeNumber(farnumber);


            if (!TextUtils.isEmpty(number))
            {
                // An overdial number "5551,5552" keeps only the far part "5551".
                if(number.contains(","))
                {
                    String farNumber       = null;
                    String originalGuestNum = null;
                    String[] arr = number.split(",");
                    farNumber = arr[0];
                    originalGuestNum = arr[1];
                    SecureLog.warn(TAG,"far number got from Overdial number :" + farNumber);
                    SecureLog.warn(TAG,"Original Guest number got from Overdial number :" + originalGuestNum);
                    number=farNumber;
                }
            }


            // A number with a known identity is replaced by the stored, normalized number, so
            // later map lookups use the same key as when the call was put. Any other number marks
            // the call as native, and putCall, handleIdle and handleOffHook read that flag.
            LookupState state = Identity.lookupByNumber (number);
            if (state != null && (state.id != -1L)) {
                number = normalizeNumber (state.query);
            } else {
                //possibly indicates a native call
                setNativeCallActive (true);
                SecureLog.info (TAG, "Native Call going on - set the native call flag true");

            }

            SecureLog.debug (TAG, "PhoneState " + callState + "   far no:" + number + " last outbound: " + lastOutboundNumber + " last state: " + interpretState (lastCallState));

            // An idle broadcast is handled even with an empty number, because handleIdle ends
            // every tracked call rather than the one matching the number.
            if (newState == TelephonyManager.CALL_STATE_IDLE) {
                SecureLog.debug (TAG, "PhoneState state: " + callState);

                handleIdle (newState, number);

            } else {
                // Ringing and off-hook need a number to find or create a record; without one they
                // are handled only on the path below.
                if (!TextUtils.isEmpty (number)) {
                    SecureLog.debug (TAG, "PhoneState state: " + callState + " farnumber is available");
                    handleCall (newState, number, lastOutboundIdentity);


                } else {
                    SecureLog.info (TAG, "Phone State " + callState + " received without a number");

                    // On API 27 and later a missing number is still handled: the call is flagged
                    // native, and the configured private relationship number, turned into a
                    // string, is used as its number.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {

                        SecureLog.info (TAG, "Running in 9.0 and up devices so even if farnumber is NULL we need to handle the call");
                        if (TextUtils.isEmpty (number)) {

                                setNativeCallActive (true);
                                SecureLog.info (TAG, "Running in 9.0 and up devices so even if farnumber is NULL so assigning private number");
                                number = "" + MyIDsApplication.getMainConfig().getInitialConfig().getPrivateRelationshipNo();
                                handleCall (newState, number, lastOutboundIdentity);


                            }
                        }
                }
            }
            // Stored only for the next broadcast's log line; an exception above skips this update.
            lastCallState = newState;

        } catch (Exception ex) {
            SecureLog.error (TAG, "OnReceive Error" + ex);


        }


    }





}
