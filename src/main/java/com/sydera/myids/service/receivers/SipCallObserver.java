/*
 * Tracks the app's SIP calls in static state: a map of call records keyed by SIP URI or number,
 * plus one pending record that a new ring under the same key pushed out of the map. The SIP layer
 * drives it through the instance callbacks. onRinging and onCalling create records, onConnected
 * marks them started, and onCallEnded, onCallReplaced and rejectCall log them and remove them.
 * Those callbacks also switch audio and the ringtone, update the call notification, open call
 * screens on the main thread and post EventBus events. When a call ends, onCallEnded scores its
 * quality (MOS) and sends it through sendLogCdr as a comma-separated CDR string built by
 * buildCdrParams. The static getters let other code read the same records, so a record must be
 * added by onRinging or onCalling before the later callbacks can find it.
 */
package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.OngoingCallService;
import com.sydera.myids.service.actions.CallLogService;
import com.sydera.myids.service.actions.SplitBillingCdrHandler;
import com.sydera.myids.ui.main.CallScreenActivity;
import com.sydera.myids.ui.main.fragments.CallManagementScreenFragment;
import com.sydera.myids.ui.main.fragments.DialerFragment;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.CallDumpAnalyzer;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.DeviceConfiguration;
import com.sydera.myids.util.NetworkBinder;
import com.sydera.myids.util.NotificationHelper;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.splitbilling.SplitBillingDataManager;

import app.log.SecureLog;
import app.contacts.events.Flags;
import app.contacts.events.ImportedContact;
import app.contacts.events.MessageInfo;
import app.contacts.events.OptionEntry;
import app.contact.CallRecord;
import app.contact.CallInfo2;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.sip.account.SipManager;
import app.sip.account.SipCall;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.CallInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * getInstance creates only one instance, but all call state is held in static fields, so the
 * static getters see the same records that the instance callbacks change.
 */
public class SipCallObserver {
    private static SipCallObserver instance;
    private static final String TAG = "SIPCallObserver";

    public static final int RINGING_MODE = 1;
    /**
     * Holds the record that addIncomingCall pushed out of the map by putting a new record under
     * the same URI. It stays outside the map, but getCallCount and getCalls still include it, and
     * logRejectedCall or onCallEnded can put it back into the map.
     */
    private static CallRecord pendingCall;
    // all calls including held ones - calls on hold will have the onHold value true in CallRecord
    private static HashMap<String, CallRecord> callsByNumber = new HashMap<>();
    /**
     * Set by onCalling to the URI that was dialed; getOutgoingRecipient returns it only while that
     * key is still in callsByNumber.
     */
    private static String outgoingRecipient = null;
    /**
     * Passed unchanged to SplitBillingCdrHandler by sendLogCdr; it is public and not final, so
     * other code can change the value sent with every CDR.
     */
    public static String clientType = "client";
    /**
     * Becomes the sixth comma-separated field of every CDR string built by buildCdrParams, after
     * the roaming flag.
     */
    public static String extraInfo = "";
    /**
     * Lets callbacks that arrive off the main thread post UI work to the main looper; onCallEnded
     * also uses it for a delayed step once every call has ended.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SipCallObserver() {
        // prevent instantiation
    }

    /**
     * Opens the incoming call screen on the main thread.
     */
    private void openIncomingCallScreen(final long identity, final String phoneNumber) {
        SecureLog.infoStrict(TAG, "openIncomingCallScreen" + "(" + identity + "," + phoneNumber + ")");
        MyIDsApplication.getContext();
        // When this already runs on the main looper the screen opens at once; otherwise the same
        // call is queued on mainHandler, so the caller returns before the screen exists.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CallUtil.showIncomingCall(MyIDsApplication.getContext(), identity, phoneNumber);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallUtil.showIncomingCall(MyIDsApplication.getContext(), identity, phoneNumber);
                }
            });
        }
    }

    /**
     * Opens the ongoing call screen on the main thread.
     */
    private void showOngoingCall(final long identity, final String phoneNumber, final long callType) {
        // Uses the same main-thread check as openIncomingCallScreen, so the call screen is always
        // opened from the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CallUtil.openCallScreen(MyIDsApplication.getContext(), identity, phoneNumber);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallUtil.openCallScreen(MyIDsApplication.getContext(), identity, phoneNumber);
                }
            });
        }
    }

    private void addIncomingCall(String senderSipUri, String phoneNumber) {
        SecureLog.infoStrict(TAG, "putIncoming" + "(" + senderSipUri + ", " + phoneNumber + ")");

        // Reads the map size before the new record goes in. Exactly one tracked call means a call
        // is already under way, so the new call takes the ongoing-screen path with no ringtone.
        // Zero tracked calls, or two or more, take the ringing path.
        boolean activeCall = (callsByNumber != null && callsByNumber.size() == 1) ? true : false;
        CallRecord call = new CallRecord();
        call.setSip(true);
        call.setIncoming(true);
        call.setCallType(1);
        call.setPhoneNumber(senderSipUri);
        // The identity is looked up by the plain number, while the record itself is stored and
        // keyed under the SIP URI.
        long identityId = getContactId(phoneNumber);
        call.setIdentity(identityId);
        call.markCreated();
        // HashMap.put returns the record that was already stored under this URI, or null.
        // pendingCall therefore becomes the displaced record, or null. For example, a second ring
        // from the same URI moves the first record into pendingCall.
        pendingCall = callsByNumber.put(senderSipUri, call);

        if (activeCall) {
            SecureLog.infoRedacted(TAG, "Start OngoingCallScreen");
            // The MessageInfo event tells subscribers about the new call: body holds the URI,
            // address holds the number, and the timestamp is set to -1.
            MessageInfo info = new MessageInfo();
            info.body = senderSipUri;
            info.address = phoneNumber;
            info.timestamp = -1L;
            EventBus.getDefault().post(info);

            showIncomingNotification(phoneNumber, senderSipUri);
            showOngoingCall(call.getIdentity(), senderSipUri, call.getCallType());

        } else {
            // On the ringing path the audio stream and the Bluetooth flag are set up before
            // startRingTone is called with the caller's number.
            AuralFeedback.getInstance().setVoipStreamActive(true, 1);
            AuralFeedback.getInstance().setBluetoothOn(HeadphoneControlReceiver.getInstance().isBluetoothConnected());
            SecureLog.infoRedacted(TAG, "Start IncomingCallScreen");
            AuralFeedback.getInstance().startRingTone(phoneNumber);
            showIncomingNotification(phoneNumber, senderSipUri);
            openIncomingCallScreen(call.getIdentity(), senderSipUri);
        }
    }

    /**
     * Records the call that was dialed. If another active call exists, that call is put on hold
     * and its speaker and Bluetooth settings move to the new call.
     */
    private void addOutgoingCall(String recipientSipUri, String phoneNumber, long callType) {
        SecureLog.infoStrict(TAG, "putOutgoing" + "(" + recipientSipUri + ")");
        CallRecord call = new CallRecord();
        call.setSip(true);
        SecureLog.infoStrict(TAG, "Is Sip? " + call.isSip());

        call.setIncoming(false);
        call.setCallType(1);
        call.setPhoneNumber(recipientSipUri);
        // Replaces the fixed type set a few lines above with the callType the caller gave; the
        // long is cast to int.
        call.setCallType((int) callType);

        long identityId = getContactId(phoneNumber);
        call.setIdentity(identityId);
        call.markCreated();

        // Unlike addIncomingCall, this put does not keep the previous record for the same URI;
        // that record is simply lost.
        callsByNumber.put(recipientSipUri, call);

        MyIDsApplication.getContext();
        AuralFeedback.getInstance().setVoipStreamActive(true, 3);

        // getActiveCalls runs after the put, so the new record is already in the list.
        // findOtherCall skips it by comparing both numbers after PhoneUtil.digitsOnly, and it
        // returns null when the new call is the only active one.
        ArrayList<CallRecord> calls = getActiveCalls();
        CallRecord otherCall = findOtherCall(calls, recipientSipUri);
        if (otherCall != null) {
            // the other call is put on hold and its audio routing carries over
            SipManager.holdCall(otherCall.getPhoneNumber());
            otherCall.setOnHold(true);
            if (otherCall.isSpeakerOn()) {
                call.setSpeakerOn(true);
            }
            if (otherCall.isBluetoothOn()) {
                call.setBluetoothOn(true);
            }
        }

        // The screen and the notification follow the hold. The notification gets phoneNumber as
        // the name and the URI as the number, and if phoneNumber is empty it is built from the
        // contact id instead.
        showOngoingCall(getContactId(phoneNumber), recipientSipUri, callType);
        showInProgressNotification(identityId, phoneNumber, recipientSipUri);
    }

    /**
     * Removes a rejected call from the ongoing calls and logs it unless asked not to.
     */
    private void logRejectedCall(String senderSipUri, String phoneNumber, final boolean isDontLog) {
        // A rejected call that was never tracked still gets a record, created and ended at once,
        // so it can be logged.
        CallRecord call;
        // A tracked record is taken out of the map, so the rejected call no longer counts as
        // ongoing or ringing.
        if (callsByNumber != null && callsByNumber.containsKey(senderSipUri)) {
            call = callsByNumber.get(senderSipUri);
            callsByNumber.remove(senderSipUri);
        } else {
            call = new CallRecord();
            call.setSip(true);
            call.setIncoming(true);
            call.setCallType(1);
            call.setPhoneNumber(senderSipUri);
            long identityId = getContactId(phoneNumber);
            call.setIdentity(identityId);
            call.markCreated();
            call.markEnded();
        }
        // If the displaced record belongs to the same URI, it goes back into the map, which
        // restores the call that was there before the rejected ring. A pending record for any
        // other URI is cleared on the next line all the same.
        if (pendingCall != null) {
            if (pendingCall.getPhoneNumber().equals(senderSipUri)) {
                callsByNumber.put(senderSipUri, pendingCall);
            }
        }
        pendingCall = null;
        SecureLog.infoRedacted(TAG, "MLogging the rejected call");

        // With isDontLog the record is still removed from the map, but it is never passed to
        // CallLogService.
        if (isDontLog) {
            SecureLog.info(TAG, "Dont log this call, this just for RunDiagnsostics testing");
        } else {
            CallLogService.startActionLogCall(call);
        }
    }

    /**
     * Returns the shared displaced record, the same value that getCurrentPendingCall returns.
     */
    public static CallRecord getPendingCall() {
        return pendingCall;
    }

    /**
     * Sends a CDR carrying the payload built from the given values; nothing is sent when msg is empty.
     *
     * @param sourcePackage - source application Package name
     * @param appName - source application name
     * @param targetApp - target application
     * @param msg - complete message that wants to be shared
     */
    public static void sendPayloadCdr(String sourcePackage, String appName, String targetApp, String msg) {
        // An empty or null msg sends nothing. Otherwise a new UUID from SipManager names this CDR,
        // which belongs to no call. MOS 0.0 and split value 0 fill the call fields, and passing
        // type null leaves the predicted-MOS field out of the string.
        if (!TextUtils.isEmpty(msg)) {
            String myIDs = MyIDsApplication.getCurrentIdentity().getNumber();
            String callUuid = SipManager.newCallUuid();
            String payload = SipCallObserver.buildPayload(sourcePackage, appName, targetApp, msg);
            SipCallObserver.sendLogCdr(callUuid, 0.0, 0, payload, null, myIDs);
        }
    }

    public static void sendLogCdr(String callIdStr, double mosVal, int splittedCall, String cdrLogString, String type, String myidsNumber) {
        SecureLog.infoStrict(TAG, "sendLogCdr: " + mosVal + ", start -----------------------------------------------------------------------------");
        // Reads the identity's number and SIP password, then closes the identity before anything
        // else runs, so only these two copied strings are used after this point.
        Identity identity = MyIDsApplication.getCurrentIdentity();
        String myIDs = identity.getNumber();
        String password = identity.getSipPassword();
        identity.close();
        // With no identity number there is no value to parse into the CDR, so the method returns
        // without sending.
        if (myIDs == null) {
            SecureLog.error(TAG, "MyIDsNumber is not available\n");
            return;
        }
        String myIDsConnectIp = MyIDsApplication.getSettingsStore().getDeviceNumber();
        long accountId = MyIDsApplication.getActiveIdentityId();
        // Long.parseLong throws NumberFormatException if the number holds characters other than
        // digits and an optional leading sign. sendLogCdr does not catch it; onCallEnded's catch
        // covers its own calls.
        String msg = buildCdrParams(mosVal, Long.parseLong(myIDs), myIDsConnectIp, splittedCall, cdrLogString, type, myidsNumber);
        // Every CDR is sent with type "mos", including the payload-only ones from sendPayloadCdr.
        String type2 = "mos";
        SplitBillingCdrHandler.start(callIdStr, accountId, myIDsConnectIp, password, clientType, type2, myIDs, msg);
        SecureLog.debug(TAG, "sendLogCdr: end -----------------------------------------------------------------------------");
    }

    /**
     * Shows the ongoing call notification for the number in the CallInfo2.
     */
    private static void showCallNotification(CallInfo2 callInfo, int titleId, boolean startingIncoming) {
        // A null CallInfo2 shows no notification.
        if (callInfo == null) {
            return;
        }
        // The bundle is built from the CallInfo2 fields, including the database row id, and is
        // attached to the notification that opens CallScreenActivity.
        Bundle extras = CallUtil.buildCallScreenBundle(callInfo.database.getRowId(), callInfo.number, callInfo.name, callInfo.label, callInfo.contactId);

        String callerName = callInfo.name == null ? callInfo.number : callInfo.name;

        NotificationHelper helper = NotificationHelper.getInstance();
        // For a flagged number the title shows the private_number string instead of the name;
        // startingIncoming is passed on unchanged.
        helper.sendOngoingNotification(NotificationHelper.NOTIFICATION_TYPE_INCOMING_CALL, titleId,
              helper.isFlaggedNumber(callInfo.number) ? MyIDsApplication.getContext().getString(R.string.private_number) : callerName,
                CallScreenActivity.class, extras, callInfo.database, startingIncoming, false);

    }
    /**
     * Tries the exact key first, then the key with every plus removed; for example "+15551234"
     * finds a record stored as "15551234". An empty or null input returns null without reading the
     * map.
     */
    public static CallRecord findCall(String senderSipUri) {
        CallRecord call = null;
        if (!TextUtils.isEmpty(senderSipUri)) {
            String numberTrimmed = senderSipUri.replace("+","");
            if(callsByNumber.containsKey(senderSipUri)){
                call = callsByNumber.get(senderSipUri);
            } else if(callsByNumber.containsKey(numberTrimmed) ){
                call = callsByNumber.get(numberTrimmed);
            } else {
                return null;
            }
        }
        return call;
    }

    public static ArrayList<CallRecord> getActiveCalls() {
        return getCalls(false);
    }

    /**
     * Builds a new list on each call. The map entries come first; pendingCall is added last under
     * the same active-or-held rule, so it can appear even though it is not in the map.
     */
    public static ArrayList<CallRecord> getCalls(boolean includeHeldCalls) {
        ArrayList<CallRecord> calls = new ArrayList<>();
        for (Map.Entry<String, CallRecord> entry : callsByNumber.entrySet()) {
            CallRecord call = entry.getValue();
            if (call.isActive() || includeHeldCalls) {
                // either this call is active or we are asked to include held calls in list
                calls.add(call);
            }
        }
        if (pendingCall != null && (pendingCall.isActive() || includeHeldCalls)) {
            calls.add(pendingCall);
        }

        return calls;
    }

    /**
     * Lists the numbers of active calls only, including pendingCall when it is active.
     */
    public static ArrayList<String> getCallNumbers() {
        ArrayList<CallRecord> calls = getCalls(false);
        ArrayList<String> numbers = new ArrayList<>();
        for (CallRecord call : calls) {
            numbers.add(call.getPhoneNumber());
        }
        return numbers;
    }

    /**
     * Answers only when at least two calls exist, counting held ones and pendingCall; with a
     * single call it returns null even if that call is not held. Otherwise it returns the first
     * record not on hold, and the map part of the order depends on HashMap iteration.
     */
    public static CallRecord getUnheldCall() {
        ArrayList<CallRecord> calls = getCalls(true);
        if (calls != null && calls.size() > 1) {
            for (CallRecord call : calls) {
                if (!call.isOnHold()) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first call whose digits differ from the given URI's digits. With three calls,
     * the one picked from the other two therefore depends on the list order.
     */
    public static CallRecord findOtherCall(ArrayList<CallRecord> calls, String senderSipUri) {
        senderSipUri = PhoneUtil.digitsOnly(senderSipUri);
        for (CallRecord call : calls) {
            if (!TextUtils.equals(PhoneUtil.digitsOnly(call.getPhoneNumber()), senderSipUri)) {
                return call;
            }
        }
        return null;
    }

    /**
     * Returns the first incoming record in the map whose isActive is false; pendingCall is not
     * checked, and outgoing records never match.
     */
    public static CallRecord getOnHoldCall() {
        if (callsByNumber != null) {
            for (Map.Entry<String, CallRecord> entry : callsByNumber.entrySet()) {
                CallRecord call = entry.getValue();
                if (call.isIncoming() && !call.isActive()) {
                    return call;
                }
            }
        }
        return null;
    }

    private static String buildCdrParams(double mosVal, long myids, String myIDsConnectIp, int splittedCall, String cdrLogString, String type, String myidsNumber) {
        String clientType_extraInfoStr;
        String mosStr;
        String dateTime;
        String callerAndEventType;
        String lastCalleeAndRoamingNetworkInfo;
        StringBuilder mosStringbuilder = new StringBuilder();
        // The fixed Locale.US pattern keeps the digits ASCII whatever the device locale is, and Z
        // adds the numeric time zone offset.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        dateTime = df.format(new Date());
        DeviceConfiguration.getDeviceConfiguration();
        TelephonyManager telephonyManager = (TelephonyManager)
                MyIDsApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        String roaming;
        String country;
        String networkOperator;
        // Roaming is written as the literal YES or NO.
        roaming = (telephonyManager.isNetworkRoaming()) ? "YES" : "NO";
        String countryCodeValue = telephonyManager.getNetworkCountryIso();
        // The network's country ISO code becomes a country display name in the default locale. An
        // empty code gives an empty name, and a null code gives an empty string.
        if (countryCodeValue != null) {
            Locale loc = new Locale("", countryCodeValue);
            country = loc.getDisplayCountry();
        } else {
            country = "";
        }
        networkOperator = telephonyManager.getNetworkOperatorName();
        if (!TextUtils.isEmpty(networkOperator)) {
            // Pipe characters in the operator name become semicolons, and the name is trimmed; an
            // empty name is left as it is.
            if (networkOperator.contains("|")) {
                networkOperator = networkOperator.replace("|", ";");
            }

            networkOperator = networkOperator.trim();
        }
        // Network type 1 is written as WiFi, or as cellular when NetworkBinder.isBoundToCellular()
        // is true. Type 2 is written as cellular, and any other value leaves the field empty.
        int network_id = ConnectivityReceiver.getNetworkType(MyIDsApplication.getContext());
        String networkType = "";
        if (network_id == 1) {
            // Check if it is on WiFi or wanted via cellular
            if (NetworkBinder.isBoundToCellular()) {
                networkType = "cellular";
            } else {
                networkType = "WiFi";
            }
        } else if (network_id == 2) {
            networkType = "cellular";
        }
        if (!TextUtils.isEmpty(dateTime)) {
            dateTime = dateTime.trim();
        }
        if (!TextUtils.isEmpty(myIDsConnectIp)) {
            myIDsConnectIp = myIDsConnectIp.trim();
        }
        if (!TextUtils.isEmpty(country)) {
            country = country.trim();
        }
        if (!TextUtils.isEmpty(networkType)) {
            networkType = networkType.trim();
        }
        // Field order: MOS, date, identity number, device number, roaming, extraInfo, country,
        // operator, network type, then cdrLogString (or the literal myIDs when it is empty), then
        // splittedCall. For example, with MOS 3.5, no log string and split 0, the string ends in
        // ",myIDs,0".
        if (!TextUtils.isEmpty(cdrLogString)) {
            callerAndEventType = cdrLogString;
            mosStringbuilder = mosStringbuilder.append(mosVal).append(",").append(dateTime).append(",").append
                    (myids).append(",").append(myIDsConnectIp).append(",").append(roaming).append(",").append
                    (extraInfo).append(",").append(country).append(",").append(networkOperator).append(",").append(networkType).append(",").append(callerAndEventType).append
                    (",");
        } else {
            mosStringbuilder = mosStringbuilder.append(mosVal).append(",").append(dateTime).append(",").append
                    (myids).append(",").append(myIDsConnectIp).append(",").append(roaming).append(",").append
                    (extraInfo).append(",").append(country).append(",").append(networkOperator).append(",").append(networkType).append(",");

            mosStringbuilder = mosStringbuilder.append("myIDs").append(",");
        }


        // type and myidsNumber are added only when they are not empty, so the field count varies.
        // sendPayloadCdr passes type null, which gives one field fewer than the calls in
        // onCallEnded, where the predicted MOS fills that place.
        mosStr = mosStringbuilder.append(splittedCall).toString();
        if (!TextUtils.isEmpty(type)) {
            lastCalleeAndRoamingNetworkInfo = type;
            mosStr += "," + lastCalleeAndRoamingNetworkInfo;
        }
        if (!TextUtils.isEmpty(myidsNumber)) {
            clientType_extraInfoStr = myidsNumber;
            mosStr += "," + clientType_extraInfoStr;
        }

        SecureLog.infoStrict(TAG, "send logcdr params: " + mosStr);
        return mosStr;
    }

    /**
     * showIncomingNotification calls this after the new record is in the map, so a count above one
     * means another call is already tracked.
     */
    public static long getCallCount() {
        long size = callsByNumber.size();
        if (pendingCall != null) {
            // the pending call is not in the map, so it is counted separately
            size++;
        }
        return size;
    }

    /**
     * The number of an incoming call that has not been connected yet, or null.
     */
    public static String getRingingNumber() {
        // Matches incoming records whose getConnected() is 0. pendingCall is not searched, and
        // when several records match, the one returned depends on HashMap iteration order.
        for (CallRecord call : callsByNumber.values()) {
            if (call.isIncoming() && call.getConnected() == 0) {
                return call.getPhoneNumber();
            }
        }
        return null;
    }

    /**
     * Uses the same test as getRingingNumber and counts over the map only, leaving out
     * pendingCall.
     */
    public static long getRingingCallCount() {
        long count = 0;
        for (CallRecord call : callsByNumber.values()) {
            if (call.isIncoming() && call.getConnected() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it changes the tracked calls for
     * every method here.
     */
    public static HashMap<String, CallRecord> getCallMap() { return callsByNumber; }

    /**
     * @param sipUri
     * @return the active identity's ID if sipUri is empty, -1 if the number isn't in our database, its ID if it is
     */
    private long getContactId(String sipUri) {
        // The formatted number is computed before the empty check and used as the second LIKE
        // pattern, so a row stored in either the raw form or the formatted form is found.
        String formattedUri = E164NumberUtils.formatNumber(sipUri);
        long id = -1;
        if (TextUtils.isEmpty(sipUri)) {
            id = MyIDsApplication.getActiveIdentityId();
        } else {
            Identity cursor = new Identity();

            if (cursor.searchSorted("number like ? OR  number like ?", new String[] { sipUri, formattedUri }, null)) {
                cursor.close();
                id = cursor.getId();
            }
        }
        return id;
    }

    /**
     * Returns null once the outgoing call's key has left the map, for example after onCallEnded
     * removes it, or when nothing has been dialed yet.
     */
    public static String getOutgoingRecipient() {
        SecureLog.infoStrict(TAG, "getOutgoingRecipient :" + outgoingRecipient);
        if (callsByNumber.size() > 0 && !TextUtils.isEmpty(outgoingRecipient) && callsByNumber.containsKey(outgoingRecipient)) {
            return outgoingRecipient;
        }
        return null;
    }

    /**
     * Joins the non-empty parts with hyphens after the prefix myIDs. It then adds a short code:
     * two package names map to fixed codes, and any other package adds the app label. The whole
     * string is URL-encoded, so for example spaces become plus signs.
     */
    public static String buildPayload(String appName, String sentFrom, String sentTo, String message) {
        try {
            String payload = "myIDs";
            if (!TextUtils.isEmpty(appName)) {
                payload = payload + "-" + appName;
            }
            if (!TextUtils.isEmpty(sentFrom)) {
                payload = payload + "-" + sentFrom;
            }
            if (!TextUtils.isEmpty(sentTo)) {
                payload = payload + "-" + sentTo;
            }
            if (!TextUtils.isEmpty(message)) {
                payload = payload + "-" + message;
            }
            String packageName = MyIDsApplication.getContext().getPackageName();
            if (!TextUtils.isEmpty(packageName) && packageName.equals("com.sprint.multiline")) {
                payload = payload + "-" + "SML";
            } else if (!TextUtils.isEmpty(packageName) && packageName.equals("com.sydera.movius")) {
                payload = payload + "-" + "MML";
            } else {
                payload = payload + "-" + MyIDsApplication.getContext().getApplicationInfo().loadLabel(MyIDsApplication.getContext().getPackageManager()).toString();
            }
            return URLEncoder.encode(payload, "utf-8");

        } catch (UnsupportedEncodingException ex) {
            SecureLog.info(TAG, "getPayLoad UnsupportedEncodingException: " + ex.getMessage());
        } catch (Exception ex) {
            SecureLog.info(TAG, "getPayLoad Exception: " + ex.getMessage());
        }
        return null;
    }

    public static CallRecord getCurrentPendingCall() {
        return pendingCall;
    }

    /**
     * Creates the single instance the first time it is called and returns that same instance on
     * every later call.
     */
    public static SipCallObserver getInstance() {
        if (instance == null) {
            instance = new SipCallObserver();
        }
        return instance;
    }

    /**
     * Reports the lack of network through ConnectivityReceiver.notifyNoNetwork, naming this class
     * as the source.
     */
    public static void showNoNetworkError(Context context) {
        ConnectivityReceiver.notifyNoNetwork(true, "SIPCallObserver");
    }

    /**
     * Shows the incoming call notification.
     */
    private void showIncomingNotification(String senderSipUri, String phoneNumber) {
        // startingIncoming is true when another call is tracked besides this one, counting
        // pendingCall, because this runs after the new record is put in the map.
        showCallNotification(new CallInfo2(senderSipUri, phoneNumber), R.string.notification_call_incoming, getCallCount() > 1L);
    }

    public static void showInProgressNotification(long contactId, String name, String number) {
        // With an empty name the CallInfo2 is built from the contact id; otherwise it is built
        // from the given name. The number is used either way.
        CallInfo2 callInfo = TextUtils.isEmpty(name) ? new CallInfo2(contactId, number) : new CallInfo2(name, number);

        showCallNotification(callInfo, R.string.notification_call_in_progress, true);
    }

    public void rejectCall(String senderSipUri, String phoneNumber, boolean isDoNotLog) {
        SecureLog.infoStrict(TAG, "rejecting " + senderSipUri);
        logRejectedCall(senderSipUri, phoneNumber, isDoNotLog);
    }

    /**
     * Ends and logs only pendingCall and leaves the map untouched. The ImportedContact event,
     * which carries prevCallId and the call stats, is posted only when a pending record existed.
     */
    public void onCallReplaced(String senderSipUri, String prevCallId, final SipCall call) {
        SecureLog.infoStrict(TAG, "replacedEnded " + prevCallId);
        ImportedContact info = new ImportedContact();
        info.name = prevCallId;
        if (call != null) {
            info.status = call.getCallStats();
        }
        if (pendingCall != null) {
            pendingCall.markEnded();
            SecureLog.infoRedacted(TAG, "replacedEnded - Logging the finished call");
            CallLogService.startActionLogCall(pendingCall);
            info.isPrimary = pendingCall.isIncoming();
            pendingCall = null;
            EventBus.getDefault().post(info);
            // The audio stream is released only when the map is already empty, since a replaced
            // pending call may sit next to calls still tracked.
            if (callsByNumber == null || callsByNumber.size() == 0) {
                AuralFeedback.getInstance().setVoipStreamActive(false, 0);
                SecureLog.infoRedacted(TAG, "replacedEnded - ongoingcall 0 setting the audiomanager mode to : 0");
            }
        }
    }

    public void onRinging(String senderSipUri, String phoneNumber) {
        SecureLog.infoStrict(TAG, "ringing " + senderSipUri);
        addIncomingCall(senderSipUri, phoneNumber);
    }

    /**
     * Stored on the record only. addOutgoingCall reads it later to carry the speaker setting over
     * when this call is put on hold.
     */
    public void setCallSpeaker(String senderSipUri, boolean isSpeaker) {
        if (callsByNumber != null && callsByNumber.size() > 0) {
            CallRecord call = findCall(senderSipUri);
            if (call != null) {
                call.setSpeakerOn(isSpeaker);
            }
        }
    }

    public void setCallBluetooth(String senderSipUri, boolean isBluetooth) {
        if (callsByNumber != null && callsByNumber.size() > 0) {
            CallRecord call = findCall(senderSipUri);
            if (call != null) {
                call.setBluetoothOn(isBluetooth);
            }
        }
    }

    /**
     * senderSipUri is the key the record is stored under and the value remembered as
     * outgoingRecipient. recipientSipUri is used as the phone number for the identity lookup, and
     * conferenceId becomes the record's call type.
     */
    public void onCalling(String recipientSipUri, String senderSipUri, long conferenceId) {
        CallManagementScreenFragment.phoneNumber = senderSipUri;
        SecureLog.infoStrict(TAG, "calling " + senderSipUri);
        outgoingRecipient = senderSipUri;
        getContactId(recipientSipUri);
        // A record is added only when senderSipUri is not already tracked, so a repeated calling
        // callback neither resets the record nor puts the other call on hold again.
        if (callsByNumber == null || (callsByNumber != null && callsByNumber.size() <= 0) || (callsByNumber != null && callsByNumber.size() > 0 && !callsByNumber.containsKey(senderSipUri))) {
            addOutgoingCall(senderSipUri, recipientSipUri, conferenceId);
        }
    }

    public void onConnected(String senderSipUri, String phoneNumber) {
        SecureLog.infoStrict(TAG, "connected " + phoneNumber);

        long contactId = 0;

        if (callsByNumber != null && callsByNumber.size() > 0) {
            // The record is found by phoneNumber, not by senderSipUri, with findCall's
            // plus-stripping fallback.
            CallRecord call = findCall(phoneNumber);
            if (call != null) {
                AuralFeedback.getInstance().setVoipStreamActive(true, 3);
                AuralFeedback.getInstance().stopRingTone();
                call.setAnswered(true);
                call.setCompleted(true);
                call.markStarted();
                // contactId comes from the record only when senderSipUri is empty. That is also
                // the case in which showInProgressNotification builds its CallInfo2 from the id
                // instead of from the name.
                if (TextUtils.isEmpty(senderSipUri)) {
                    contactId = call.getIdentity();
                }
                // Posts an OptionEntry keyed by the connected number, then gives the same number
                // to ConferenceDialHelper.
                final OptionEntry optionEntry = new OptionEntry();
                optionEntry.key = phoneNumber;
                EventBus.getDefault().post(optionEntry);

                ConferenceDialHelper conferenceHelper = ConferenceDialHelper.getInstance();
                conferenceHelper.dialConferenceNumber(phoneNumber);

                call.isIncoming();
            }
            // Runs whenever the map is not empty, even if no record matched, and then passes
            // contactId 0.
            showInProgressNotification(contactId, senderSipUri, phoneNumber);
        }
    }

    public void onCallEnded(String senderSipUri, String phoneNumber, SipCall call_deprecated) {
        try {
            SecureLog.infoStrict(TAG, "ended " + phoneNumber);
            // The number is normalized by E164NumberUtils.extractNumber before the event name is
            // set and before the record is looked up and removed.
            phoneNumber = E164NumberUtils.extractNumber(phoneNumber);
            ImportedContact info = new ImportedContact();
            info.name = phoneNumber;
            final SipCall call = call_deprecated;
            String callUUID = null;
            double mosVal;
            String payload = null;
            // Quality reporting needs the SipCall; when it is null, only the record bookkeeping
            // below runs.
            if (call != null) {
                int cdr = call.getSplittedCall();
                info.status = call.getCallStats();
                if (!TextUtils.isEmpty(call.getCallUuid())) {
                    SecureLog.infoStrict(TAG, "callUUID " + call.getCallUuid());
                    callUUID = call.getCallUuid();
                }
                // MOS is computed and sent only when stats exist and the remote URI does not
                // contain the normalized number.
                if (info.status != null && !call.getRemoteUri().contains(phoneNumber)) {
                    CallInfo callInfo = call.getInfo();
                    GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
                    mosVal = CallDumpAnalyzer.computeMos(info.status);
                    SecureLog.info(TAG, "MOS VALUE - " + mosVal + "Mos Counter - " + globalSettings.getMosCounter());
                    SecureLog.info(TAG, "MOS Threshold - " + (double) globalSettings.getMosThreshold() + "Mos Occurance Threshold - " + globalSettings.getMosOccurrenceThreshold());
                    SecureLog.infoStrict(TAG, "Call total duration :  " + info.status.getDuration());

                    String shareurl;
                    // A payload is built only when media never became ready, DialerFragment has a
                    // map of caller apps, and a last dialed number is stored. The app is looked up
                    // by that number's digits, and the pending callers are cleared afterwards.
                    if (!call.mediaReady && null != DialerFragment.getCallerAppByNumber() && !TextUtils.isEmpty(shareurl = MyIDsApplication.getMainConfig().getGlobalSettings().getLastDialedNumber())) {
                        String sharephone = PhoneUtil.digitsOnly(shareurl);
                        String sharefrom = DialerFragment.getCallerAppByNumber().get(sharephone);
                        String shareto = shareurl;
                        String sharetype = "Call";
                        String shareoutcome = "Success";
                        payload = SipCallObserver.buildPayload(sharefrom, shareto, sharetype, shareoutcome);
                        DialerFragment.clearPendingCallers(null);
                    }
                    // A valid MOS (not -1) at or below the threshold, on a call of nonzero
                    // duration, raises the counter. Each time the counter reaches the occurrence
                    // threshold it resets and flags feedback; for example, threshold 3 flags the
                    // third low call, then the sixth. A threshold of 0 never flags.
                    if (mosVal != -1.0 && (mosVal <= globalSettings.getMosThreshold()) && !info.status.getDuration().equalsIgnoreCase("00h:00m:00s")) {
                        int mosOccuranceThreshold = globalSettings.getMosOccurrenceThreshold();
                        globalSettings.setMosCounter(globalSettings.getMosCounter() + 1);
                        if (mosOccuranceThreshold != 0 && globalSettings.getMosCounter() % mosOccuranceThreshold == 0) {
                            globalSettings.setMosCounter(0);
                            CallScreenActivity.feedbackPending = true;
                        }
                        globalSettings.saveSettings();
                        String predictedMos = String.valueOf(call.getPredictedMos(callInfo));
                        String myids = MyIDsApplication.getCurrentIdentity().getNumber();
                        sendLogCdr(callUUID, mosVal, cdr, payload, predictedMos, myids);
                    } else if (mosVal != -1.0) {
                        String predictedMos = String.valueOf(call.getPredictedMos(callInfo));
                        String myids = MyIDsApplication.getCurrentIdentity().getNumber();
                        sendLogCdr(callUUID, mosVal, cdr, payload, predictedMos, myids);
                    }
                }
            }

            if (callsByNumber != null && callsByNumber.size() > 0) {
                CallRecord record = findCall(phoneNumber);
                if (record != null) {
                    record.markEnded();
                    AuralFeedback.getInstance().stopRingTone();
                    SecureLog.infoRedacted(TAG, "Logging the finished call");

                    CallLogService.startActionLogCall(record);

                    info.isPrimary = record.isIncoming();
                    // Removal must use the key that findCall matched, so the plus is stripped when
                    // the normalized number is not itself a key.
                    if (!callsByNumber.containsKey(phoneNumber)) {
                        phoneNumber = phoneNumber.replace("+","");
                    }
                    callsByNumber.remove(phoneNumber);
                    // When an incoming call ends and a displaced record is waiting, that record
                    // takes the freed key, so it is stored under this phoneNumber rather than
                    // under its own URI.
                    if (pendingCall != null && record.isIncoming()) {
                        callsByNumber.put(phoneNumber, pendingCall);
                        pendingCall = null;
                    }

                    // With no active call left (held ones may remain), speaker and Bluetooth are
                    // turned off and audio is reset. The stream is released only if the map is
                    // empty.
                    if (getActiveCalls().size() == 0) {
                        AuralFeedback.getInstance().setSpeakerphoneOn(false);
                        AuralFeedback.getInstance().setBluetoothOn(false);
                        AuralFeedback.getInstance().resetAudio();
                        if (callsByNumber == null || callsByNumber.size() == 0) {
                            AuralFeedback.getInstance().setVoipStreamActive(false, 0);
                            SecureLog.infoRedacted(TAG, "Endcall - connectedCalls 0 setting the audiomanager mode to : 0");
                        }
                    } else {
                        AuralFeedback.getInstance().resetAudio();
                    }
                } else {
                    SecureLog.infoStrict(TAG, "Unexpected ended number: " + phoneNumber);
                }
            } else {
                // Ending a call while the map is empty still releases the audio stream.
                SecureLog.infoStrict(TAG, "Unexpected no ongoing - number:  " + phoneNumber);
                AuralFeedback.getInstance().setVoipStreamActive(false, 0);
                SecureLog.infoRedacted(TAG, "Endcall - ongoingcall null setting the audiomanager mode to : 0");
            }

            // The ended event is posted on every path that reaches here, whether a record was
            // found or not.
            EventBus.getDefault().post(info);

            if (call != null && call.isNoNetworkError()) {
                SecureLog.infoStrict(TAG, "Calling  noNetworkCallError popup");
                showNoNetworkError(MyIDsApplication.getContext());
            }
            // Full teardown when nothing is tracked: the notification is cancelled and audio focus
            // and the ringtone are released. The notification helper is told after 0.5 s, and
            // OngoingCallService is stopped after 1 s.
            if (callsByNumber == null || (callsByNumber != null && callsByNumber.size() == 0)) {
                NotificationHelper.cancelNotification(NotificationHelper.NOTIFICATION_TYPE_INCOMING_CALL);
                AuralFeedback.getInstance().resetAudio();
                AuralFeedback.getInstance().abandonAudioFocus();
                AuralFeedback.getInstance().stopRingTone();
                AuralFeedback.getInstance().setVoipStreamActive(false, 0);
                SecureLog.infoRedacted(TAG, "Endcall - ongoingcall 0 setting the audiomanager mode to : 0");

                final Context context = MyIDsApplication.getContext();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            Intent intent = new Intent(context, OngoingCallService.class);
                            context.stopService(intent);
                            SecureLog.infoRedacted(TAG, "stopping the OngoingCallService ");
                        }
                    }
                }, 1000);

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyIDsApplication.getNotificationHelper().onAllCallsEnded();
                    }
                }, 500);
            } else if (callsByNumber != null && callsByNumber.size() > 0) {
                // Otherwise the notification moves to one remaining record, taken from the first
                // element in HashMap order, which sets no fixed choice when several remain.
                CallRecord call2 = (CallRecord) callsByNumber.values().toArray()[0];

                showCallNotification(new CallInfo2(call2.getIdentity(), call2.getPhoneNumber()), R.string.notification_call_in_progress, true);
            }
            int network_id = ConnectivityReceiver.getNetworkType(MyIDsApplication.getContext());
            // Network type 2 is the case buildCdrParams writes as cellular; only then is the
            // split-billing data usage marked as checked.
            if (network_id == 2) {
                SplitBillingDataManager.getInstance(MyIDsApplication.getContext()).updateDataUsageChecked(true);
            }

        } catch (Exception ex) {
            // Any exception stops every later step and is only logged, so a failure during MOS
            // reporting also leaves the record in the map.
            SecureLog.error(TAG, "ended exception: " + ex.getMessage());
        }
    }

    public CallRecord getCallByNumber(String senderSipUri) {
        // Normalizes with extractNumber as onCallEnded does, so lookups match keys in the same
        // way, including findCall's plus-stripping fallback.
        String remotePhoneNumber = E164NumberUtils.extractNumber(senderSipUri);
        if (callsByNumber != null && callsByNumber.size() > 0) {
            return findCall(remotePhoneNumber);
        }
        return null;
    }

    public void setCallMuted(String senderSipUri, boolean isMuted) {
        if (callsByNumber != null && callsByNumber.size() > 0) {
            // Looks the record up with findCall's exact-then-plus-stripped rule; an untracked URI
            // changes nothing.
            CallRecord call = findCall(senderSipUri);
            if (call != null) {
                call.setMuted(isMuted);
                SecureLog.debug(TAG, "Call mute state: " + call.isMuted());
            }
        }
    }

    public void updateCallState(String senderSipUri, boolean isOnHold, boolean isLocalHold) {
        if (callsByNumber != null && callsByNumber.size() > 0) {
            CallRecord call = findCall(senderSipUri);
            if (call != null) {
                // The Flags event carries the URI in tag and the hold state in enabled. The
                // local-hold flag is stored on the record but is not sent in the event.
                call.setOnHold(isOnHold);
                Flags flags = new Flags();
                flags.tag = senderSipUri;
                flags.enabled = isOnHold;

                call.setLocalHold(isLocalHold);
                EventBus.getDefault().post(flags);
            }
        }
    }
}
