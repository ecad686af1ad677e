/*
 * Fetches the lines and account settings for this device from a remote get-identities call and
 * stores them in GlobalSettings and in Identity rows. startGetIdentities and startUpdateIdentities
 * register an AdkServices instance with BackProcessorService if none is registered, then queue an
 * intent for it. BackProcessorService later calls runAction, which picks the credentials from the
 * intent extras or from stored settings. fetchIdentities then builds the request on the app thread
 * pool and reads the flat response keys such as "sls_num_data[i].field[1]". It posts a
 * ContactDetails2 result on EventBus and starts the organisation-details or relationship-number
 * follow-up. Static fields (updateRequested, sipPassword, currentSlsNumber, pendingReset) carry
 * state between these calls, and balanceDataAndMinutes realigns each line's inbound calling choice
 * with what the server allows.
 */
package com.sydera.myids.service.actions;

import app.valritor.ValritorBuildConfig;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DateUtils;
import com.sydera.myids.util.DateUtils2;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NativeContactSync;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;

import app.log.SecureLog;
import app.ui.callbacks.ActionCallback;
import app.contacts.events.ContactDetails2;
import app.contacts.events.Pair2;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.IdentityConfig;
import app.contacts.provider.ContactsSource;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The action handler that BackProcessorService calls through runAction for ACTION_GET_IDENTITIES.
 * An instance is created only when no handler is registered yet, so one instance can serve many
 * queued intents. Its slsNumber field is overwritten on every pass of the response loop.
 * saveSubscription, called at the end of a successful parse, comes from the superclass.
 */
public class AdkServices extends SaveSubscriptionDataProclet {
    public static String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss.SS";
    public static boolean updateRequested;
    /**
     * Overwritten for every entry the response loop processes, so after a run it holds the device
     * SIP password from the response.
     */
    public static String sipPassword;
    public static String currentSlsNumber;
    private static final String ACTION_GET_IDENTITIES = "com.sydera.myids.service.action.getIdentities";
    private static final String TAG = "GetIdentitiesAction";
    private static boolean pendingReset;
    /**
     * The number of the line entry being parsed. It is reassigned at the start of every loop pass
     * and also copied to currentSlsNumber.
     */
    private String slsNumber = "";
    /**
     * Captured once, when the instance is built. It is read only in findOrCreateIdentity, through
     * isMinutesCall, so a reused handler keeps the settings object it was created with.
     */
    final GlobalSettings userSettings = MyIDsApplication.getMainConfig().getGlobalSettings();

    public static void startGetIdentities(Context context, String deviceNum, String email, String otpPin, String purchaseData) {
        SecureLog.info(TAG, "StartActionGetIdentities");
        GlobalSettings mainSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
        updateRequested = true;
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_GET_IDENTITIES);
        // runAction uses the PIN extra to choose its branch. When the PIN is null, every other
        // extra except purchase data is ignored and stored credentials are used instead.
        intent.putExtra("com.sydera.myids.service.extra.PIN", otpPin);
        // The number is stripped to digits unless this is Valritor with a stored email, or the
        // account is data-only.
        if (!"valritor".equals(ValritorBuildConfig.FLAVOR) || TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) {
            if (!mainSettings.isDataOnly())
                deviceNum = PhoneUtil.digitsOnly(deviceNum);
        }
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNum);
        // The receipt extra is added only when it is non-empty. Otherwise runAction leaves
        // purchaseData null, and fetchIdentities omits "subscriptions" on the first-time valritor
        // path.
        if (!TextUtils.isEmpty(purchaseData)) {
            intent.putExtra("com.sydera.myids.service.extra.PURCHASE_DATA", purchaseData);
            SecureLog.infoStrict(TAG, "PurchaseData  : " + purchaseData);
        }
        intent.putExtra("com.sydera.myids.service.extra.EMAIL", email);
        // Registration happens only once, so later calls reuse the first registered instance and
        // its fields.
        if (!BackProcessorService.hasHandler(ACTION_GET_IDENTITIES)) {
            BackProcessorService.registerHandler(ACTION_GET_IDENTITIES, new AdkServices());
        }
        // Queueing failures are only logged, so the caller gets no signal and no result event is
        // posted for this request.
        try {
            BackProcessorService.enqueueAction(context, intent);
        } catch (Exception ex) {
            SecureLog.error(TAG, ex.getMessage());
        }
    }

    /**
     * Queues a refresh with no extras, so runAction takes the stored-credentials branch: the saved
     * device number, email and SIP password. Unlike startGetIdentities, it does not set
     * updateRequested.
     */
    public static void startUpdateIdentities(Context context) {
        SecureLog.info(TAG, "StartActionUpdateIdentities");
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_GET_IDENTITIES);
        if (!BackProcessorService.hasHandler(ACTION_GET_IDENTITIES)) {
            BackProcessorService.registerHandler(ACTION_GET_IDENTITIES, new AdkServices());
        }
        try {
            BackProcessorService.enqueueAction(context, intent);
        } catch (Exception ex) {
            SecureLog.error(TAG, ex.getMessage());
        }
    }

    /**
     * Passes the SIP, ADK, auth, STUN and IMAP addresses now held in settings to initGeoServers.
     * It runs after the response loop, so it sees any address this response stored and the earlier
     * values for any it omitted.
     */
    private void saveIdentity(GlobalSettings mainSettings) {
        MyIDsApplication.getHelper().initGeoServers(
                mainSettings.getSipAddress(), mainSettings.getAdkAddress(),
                mainSettings.getAuthAddress(), mainSettings.getStunAddress(),
                mainSettings.getImapAddresses());
    }

    /**
     * Creates or refreshes the device contact for a line. The whole update is skipped while any
     * call is ongoing or a native call is active, and nothing here retries it later. getContactIds
     * returns the raw contact id first and the contact id second; a raw id above zero means the
     * contact already exists.
     */
    public static void updateWorkContact(Identity identity, String methodName) {
        SecureLog.info(TAG, "updateWorkContactOnSuccess called from + " + methodName);
        try {
            SecureLog.debug(TAG, "TdmCallReceiver.getCallCount(): " + TdmCallReceiver.getOngoingCallCount());
            if (TdmCallReceiver.getOngoingCallCount() == 0 && !TdmCallReceiver.isNativeCallActive()) {
                Pair<Long, Long> pair = NativeContactSync.getContactIds(identity);
                long rawContactId = pair.first;
                long contactId = pair.second;
                if (rawContactId > 0) {
                    SecureLog.debug(TAG, "Native contact present so updating the name and labels ");
                    NativeContactSync.updateCompleteContactName(identity);
                } else {
                    SecureLog.debug(TAG, "Native contact not present so creating it ");
                    // The new-relationship setting chooses between two creation methods. Only the
                    // newer one receives a default flag.
                    if (!MyIDsApplication.getMainConfig().getGlobalSettings().isUsingNewRelationshipAdk()) {
                        NativeContactSync.createNativeContacts(identity, true);
                    } else {
                        SecureLog.debug(TAG, "creating native contact using new method. ");
                        // The contact is marked as default only when countWhere with no filter
                        // returns exactly 1.
                        boolean isdefault = (identity.countWhere(null, null) == 1) ? true : false;
                        NativeContactSync.createWorkContact(identity, isdefault);
                    }
                }
                // Runs in both branches, after the device contact has been created or updated.
                ContactsUtil.addMyIDsContacts(identity);
                if (identity != null) {
                    identity.close();
                }
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "updateWorkContact exception :" + ex.getMessage());
        }
    }

    /**
     * Walks every row the Identity cursor yields from get() and runs balanceDataAndMinutes on
     * each. A NumberFormatException stops the walk and is printed. Other exceptions propagate, but
     * the finally block still closes the cursor.
     */
    public static void processPendingIdentities() {
        Identity pendingList = new Identity();
        try {
            if (pendingList.get()) {
                do {
                    balanceDataAndMinutes(pendingList);
                } while (pendingList.next());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            pendingList.close();
        }
    }

    /**
     * Realigns a line's inbound choice with its permissions. Only the first matching branch
     * applies. Mechanism 1 goes with "data" and 0 with "minutes". Example: mechanism 1, default
     * "data", data not allowed, minutes allowed. Branch one fails because minutes are allowed, and
     * branch two sets mechanism 0 and "minutes", persists the row and starts SetDataChannelTask.
     * When no branch matches, the method returns without starting the task.
     */
    public static void balanceDataAndMinutes(final Identity pendingList) {
        final Object lock = new Object();
        synchronized (lock) {
            long rowId;
            // Branches one and two look at the stored default string. Branches three and four look
            // at the numeric mechanism, so a row whose string and mechanism disagree can still be
            // corrected.
            if (!pendingList.getInboundCallsAllowMinutes() && !TextUtils.isEmpty(pendingList.getDefaultInboundCalling()) &&
                    pendingList.getDefaultInboundCalling().equalsIgnoreCase("minutes")) {
                pendingList.setCallMechanismIn(1);
                pendingList.setDefaultInboundCalling("data");
                pendingList.updateById(pendingList.getRowId());
                rowId = pendingList.getRowId();
            } else if (!pendingList.getInboundCallsAllowData() && !TextUtils.isEmpty(pendingList.getDefaultInboundCalling()) &&
                    pendingList.getDefaultInboundCalling().equalsIgnoreCase("data")) {
                pendingList.setCallMechanismIn(0);
                pendingList.setDefaultInboundCalling("minutes");
                pendingList.updateById(pendingList.getRowId());
                rowId = pendingList.getRowId();
            } else if (pendingList.getCallMechanismIn() == 1 && !pendingList.getInboundCallsAllowData()) {
                pendingList.setCallMechanismIn(0);
                pendingList.setDefaultInboundCalling("minutes");
                pendingList.updateById(pendingList.getRowId());
                rowId = pendingList.getRowId();
            } else if (pendingList.getCallMechanismIn() == 0 && !pendingList.getInboundCallsAllowMinutes()) {
                pendingList.setCallMechanismIn(1);
                pendingList.setDefaultInboundCalling("data");
                pendingList.updateById(pendingList.getRowId());
                rowId = pendingList.getRowId();
            } else if (!pendingList.getInboundCallsAllowData() && !pendingList.getInboundCallsAllowFallback() && pendingList.getInboundCallsAllowMinutes()) {
                pendingList.setCallMechanismIn(0);
                pendingList.setDefaultInboundCalling("minutes");
                pendingList.setWifiOnly(false);
                pendingList.updateById(pendingList.getRowId());
                rowId = pendingList.getRowId();
            } else {
                return;
            }

            // Reached only after one branch has persisted a change. The row id is taken after
            // updateById, so the task works on the updated row.
            SetDataChannelTask.start(rowId, true);
        }
    }

    /**
     * True only when Exchange is the sole contacts source the server permits: native import off,
     * native use off, Exchange on.
     */
    private boolean isExchangeIdentity(Identity identity) {
        return !identity.getContactsAllowImportNative() &&
                !identity.getContactsAllowUseNative() && identity.getContactsAllowExchange();
    }

    /**
     * True when the line's current contacts source is one the server no longer permits: the Native
     * code with native use off, the code paired with native import while import is off, or the
     * Exchange code while Exchange is off. fetchIdentities then picks a replacement source.
     */
    private boolean isTypeEnabled(Identity identity) {
        return ((identity.getContactsUseNative() == ContactsSource.Native.getCode()) &&
                !identity.getContactsAllowUseNative()) ||
                ((identity.getContactsUseNative() == ContactsSource.Movius.getCode()) &&
                        !identity.getContactsAllowImportNative()) ||
                ((identity.getContactsUseNative() == ContactsSource.Exchange.getCode()) &&
                        !identity.getContactsAllowExchange());
    }

    /**
     * Looks up a line by number. When searchSorted reports a match, none of the defaults below are
     * applied, so an existing line keeps its stored mechanisms. A new line is seeded from
     * DeviceUtil.initDefaults and the server's default strings.
     */
    private Identity findOrCreateIdentity(String sls,
                                          String defaultOutbondCalling, String defaultInboundCalling,
                                          String outboundCallsAllowChooseOnDialer) {
        String[] args = new String[1];
        args[0] = sls;
        Identity identity = new Identity();

        if (identity.searchSorted("number=?", args, null)) {
            identity.close();
        } else {

            DeviceUtil.initDefaults(identity);

            // Choose-on-dialer or the user's minutes-call setting forces outbound mechanism 2, and
            // then the outbound default string is not stored. Otherwise "wifi" and "data" map to 1
            // and "minutes" maps to 0. Any other non-empty string leaves the initDefaults
            // mechanism but is still stored as the default.
            if ((!TextUtils.isEmpty(outboundCallsAllowChooseOnDialer) && TypeUtils.parseBoolean(outboundCallsAllowChooseOnDialer)) || userSettings.isMinutesCall()) {
                identity.setCallMechanismOut(2);
            } else if (!TextUtils.isEmpty(defaultOutbondCalling)) {
                switch (defaultOutbondCalling) {
                    case "wifi":
                    case "data":
                        identity.setCallMechanismOut(1);
                        break;
                    case "minutes":
                        identity.setCallMechanismOut(0);
                        break;
                }
                identity.setDefaultOutboundCalling(defaultOutbondCalling);
            }

            if (!TextUtils.isEmpty(defaultInboundCalling)) {
                switch (defaultInboundCalling) {
                    case "wifi":
                    case "data":
                        identity.setCallMechanismIn(1);
                        break;
                    case "minutes":
                        identity.setCallMechanismIn(0);
                        break;
                }
                identity.setDefaultInboundCalling(defaultInboundCalling);
                pendingReset = true;
            }
        }
        return identity;
    }

    /**
     * Returns at once. The request, response parsing and follow-up calls all run in
     * IdentitiesRunnable on the app thread pool, and the parameters are captured as effectively
     * final values.
     */
    private void fetchIdentities(String deviceNum, final String email,
                                 String pin, final String savedPassword, final String receiptData) {
        // A local class, so run() can read the method parameters and the enclosing instance's
        // fields and helpers (slsNumber, findOrCreateIdentity, saveSubscription).
        class IdentitiesRunnable implements Runnable {
            @Override
            public void run() {

                final GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
                Bundle request = new Bundle();
                request.putString("app_type", DeviceUtil.getAppType());
                request.putString("device_type", "android");
                request.putString("app_version", "2.31.01");
                request.putString("capabilities", "REGISTER_AFTER_PUSH");

                int myidsCount = 1;

                // First-time Valritor setup sends the base64-encoded receipt instead of credentials,
                // and only when the receipt is non-empty. myidsCount 0 marks this path for the org
                // check below.
                if ("valritor".equals(ValritorBuildConfig.FLAVOR) && !MyIDsApplication.getMainConfig().getGlobalSettings().isConfigured()) {
                    request.putString("app", "com.sydera.multilineforintune");
                    String recDataStr = encodeBase64(receiptData);
                    myidsCount = 0;
                    if (!TextUtils.isEmpty(receiptData))
                        request.putString("subscriptions", recDataStr);
                } else {

                    // An OTP login sends the PIN as "otp". Otherwise the saved SIP password goes
                    // as "sip_password", which is null when the PIN extra was present but null.
                    request.putString(pin != null ? "otp" : "sip_password", pin != null ? pin : savedPassword);

                    // The email identifies the user only for an OTP login with an email. Otherwise
                    // the first non-empty value wins: device number, then the stored encdn, then
                    // the stored encem.
                    if (pin != null && !TextUtils.isEmpty(email)) {
                        request.putString("email_id", email);
                    } else {
                        String myEncIds = settings.getEncDn();
                        String myEncEm = settings.getEncEm();

                        if (!TextUtils.isEmpty(deviceNum)) {
                            // With a saved password, the stored SIP username is sent instead of
                            // deviceNum. This is the refresh case from runAction's
                            // stored-credentials branch.
                            request.putString("device_number", TextUtils.isEmpty(savedPassword) ? deviceNum : settings.getSipUsername());
                        } else if (!TextUtils.isEmpty(myEncIds)) {
                            request.putString("encdn", myEncIds);
                        } else if (!TextUtils.isEmpty(myEncEm)) {
                            request.putString("encem", myEncEm);
                        }
                    }

                }
                // The response bundle uses flat string keys with 1-based indexes. Every later read
                // tolerates a missing key, either by checking for null or empty or by using a
                // default.
                Bundle response = BackProcessorService.getRequestHelper().getIdentities(request);

                ContactDetails2 result = new ContactDetails2();
                // Records whether this run was an OTP login, so subscribers of the result event
                // can tell a login apart from a refresh.
                if (pin != null) {
                    result.enabled = true;
                } else {
                    result.enabled = false;
                }

                // The ContactDetails2 fields are reused to carry status: name holds the return
                // code, phone the description and email the exception text. A return code of "0"
                // means success.
                result.name = response.getString("return[1]");
                result.phone = response.getString("desc[1]");
                result.email = response.getString("exception[1]");
                SecureLog.info(TAG, "Get Identities ADK response Return: " + result.name);
                boolean needToDownloadBrandings;
                // Any non-"0" return code takes the error path. If configuration was already
                // loaded, VVM is switched off and the current line's contacts source is reset to
                // Unknown and synced. The code then continues to saveSettings, the result post and
                // the relationship-number fetch, with no branding download.
                if (!TextUtils.equals(result.name, "0")) {
                    SecureLog.error(TAG, "getIdentity ERROR: " + result.name + " : " + result.phone + " : " + result.email);
                    if (MyIDsApplication.isConfigurationLoaded()) {
                        MyIDsApplication.setVvmActive(false);
                        final Identity identity = MyIDsApplication.getCurrentIdentity();
                        identity.setContactsUseNative(ContactsSource.Unknown.getCode());
                        BackProcessorService.syncContactIdentity(identity);
                    }
                    needToDownloadBrandings = false;
                } else {
                    // A new SimpleDateFormat is created on each run, which keeps this
                    // worker-thread code from sharing a formatter instance.
                    String pattern = DATE_FORMAT;
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                    String currentDate = sdf.format(Calendar.getInstance().getTime());
                    SecureLog.infoStrict(TAG, " The current Date is : " + currentDate);
                    settings.saveGetIdentitiesDate(currentDate);
                    String savedDefaultOrgId = settings.getDefaultOrgId();
                    // The org id is read from the first entry only. It goes into the result so
                    // that subscribers of the mismatch event can see it.
                    String orgDataValue = response.getString(String.format("sls_num_data[%d].orgid[1]", 1));
                    result.organization = orgDataValue;
                    SecureLog.info(TAG, "ord id value :" + orgDataValue);

                    // This applies only to a configured Valritor install, because myidsCount is 0 on
                    // the first-time Valritor path. Returning here skips saveSettings and the
                    // relationship-number fetch below. The suspended and prefix exits skip them
                    // the same way.
                    if ("valritor".equals(ValritorBuildConfig.FLAVOR) && myidsCount != 0 && !savedDefaultOrgId.equals(orgDataValue)) {
                        MyIDsApplication.getMainConfig().getGlobalSettings().setVersionOrAppNotSupportedLocal(true);
                        EventBus.getDefault().post(result);
                        return;
                    }

                    // Checked on the first entry before anything else is stored. A suspended
                    // account sets the local flag and posts the result with return code "0", which
                    // skips all other settings and the loop.
                    if (response.containsKey(String.format("sls_num_data[%d].sls_number[1]", 1)) && !TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].suspended[1]", 1)))) {
                        boolean accountSuspended = TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].suspended[1]", 1)));
                        if (accountSuspended) {
                            MyIDsApplication.getMainConfig().getGlobalSettings().setAccountSuspendedLocal(accountSuspended);
                            EventBus.getDefault().post(result);
                            return;
                        }
                    }

                    // Missing or unparseable values fall back to 3600, the default passed to
                    // parseIntOrDefault.
                    settings.setSipRegistrationIntervalLocal(TypeUtils.parseIntOrDefault(
                            response.getString("device_data[1].sip_reg_interval[1]"), 3600));

                    // The trimmed SIP username is written to three places: the SIP username, the
                    // user name in settings and the settings store. A null value leaves all three
                    // unchanged.
                    String strUserName = response.getString("device_data[1].sip_username[1]");
                    if (strUserName != null) {
                        settings.setSipUsernameLocal(strUserName.trim());
                        settings.setUserNameLocal(strUserName.trim());
                        MyIDsApplication.getSettingsStore().setUserName(strUserName.trim());
                    } else {
                        SecureLog.info(TAG, "SIP Username is null");
                    }

                    String strPassword = response.getString("device_data[1].sip_password[1]");
                    if (strPassword != null) {
                        settings.setSipPasswordLocal(strPassword.trim());
                    } else {
                        SecureLog.info(TAG, "SIP Password is null");
                    }

                    // The token always goes into the result. Only outside Valritor does it also
                    // update the username.
                    String strMyIdToken = response.getString("device_data[1].myid_token[1]");
                    if (!TextUtils.isEmpty(strMyIdToken)) {
                        result.note = strMyIdToken;
                        if (!"valritor".equals(ValritorBuildConfig.FLAVOR))
                            BaseServiceAction.updateUsername(strMyIdToken, settings);
                    }

                    String strStun = response.getString("device_data[1].stun_address[1]");
                    if (strStun != null) {
                        settings.setStunAddressLocal(strStun.trim());
                    } else {
                        SecureLog.info(TAG, "STUN Address is null");
                    }

                    String adkAddress = response.getString("device_data[1].adk_address[1]");
                    if (adkAddress != null) {
                        settings.setAdkAddressLocal(adkAddress.trim());
                    } else {
                        SecureLog.info(TAG, "ADK address is null");
                    }
                    // Uses an emptiness check rather than a null check, so an empty IMAP value
                    // also keeps the stored addresses.
                    String strImap = response.getString("device_data[1].imap_address[1]");
                    if (!TextUtils.isEmpty(strImap)) {
                        settings.saveImapAddresses(strImap.trim());
                    } else {
                        SecureLog.info(TAG, "ADK address is null");
                    }

                    // Each message-popup schedule field from the first entry is stored trimmed
                    // when present. A missing field keeps the value saved by an earlier response.
                    String frequency = response.getString("sls_num_data[1].message_popup[1].schedule[1].frequency[1]");
                    if (frequency != null) {
                        settings.saveMsgPopupFreq(frequency.trim());
                    } else {
                        SecureLog.info(TAG, "Message popup frequency is null");
                    }

                    String msgPopupWeekDay = response.getString("sls_num_data[1].message_popup[1].schedule[1].weekday[1]");
                    if (msgPopupWeekDay != null) {
                        settings.saveMsgPopupWeekDay(msgPopupWeekDay.trim());
                    } else {
                        SecureLog.info(TAG, "MsgPopupWeekDay is null");
                    }

                    String msgPopupDay = response.getString("sls_num_data[1].message_popup[1].schedule[1].day[1]");
                    if (msgPopupDay != null) {
                        settings.saveMsgPopupDay(msgPopupDay.trim());
                    } else {
                        SecureLog.info(TAG, "MsgPopupDay is null");
                    }

                    String msgPopupMonth = response.getString("sls_num_data[1].message_popup[1].schedule[1].month[1]");
                    if (msgPopupMonth != null) {
                        settings.saveMsgPopupMonth(msgPopupMonth.trim());
                    } else {
                        SecureLog.info(TAG, "MsgPopupMonth is null");
                    }
                    String msgPopupDate = response.getString("sls_num_data[1].message_popup[1].date[1]");
                    if (msgPopupDate != null) {
                        settings.saveMsgPopupDate(msgPopupDate.trim());
                        // Converts the stored popup date, just written above, into minutes until
                        // that date and saves the result as the server time.
                        int timeInMins = DateUtils2.minutesUntil(settings.getMsgPopupDate());
                        settings.saveServerTime(timeInMins);

                    } else {
                        SecureLog.info(TAG, "MsgPopupDate is null");
                    }

                    // The network-unreachable flag is set from the popup message alone: present
                    // clears it, absent sets it.
                    String msgPopupMessage = response.getString("sls_num_data[1].message_popup[1].message[1]");
                    if (msgPopupMessage != null) {
                        AlertUtil.networkUnreachable = false;
                        settings.saveMsgPopupMessage(msgPopupMessage.trim());
                    } else {
                        AlertUtil.networkUnreachable = true;
                        SecureLog.info(TAG, "MsgPopupMessage is null");
                    }

                    // The frequency is read back from settings, so a value saved by an earlier
                    // response still drives the next-date computation when this response omits it.
                    // Only the exact uppercase "WEEK", "MONTH" and "YEAR" trigger a computation.
                    String Frequency = settings.getMsgPopupFreq();
                    if (Frequency != null) {
                        if (Frequency.equals("WEEK")) {
                            DateUtils2.computeNextWeekday();
                        }
                        if (Frequency.equals("MONTH")) {
                            DateUtils2.computeNextMonthlyDate();

                        }
                        if (Frequency.equals("YEAR")) {
                            DateUtils2.computeNextYearlyDate();

                        }
                    } else {
                        SecureLog.info(TAG, "Frequency is null");
                    }

                    settings.setAuthAddressLocal(
                            response.getString("device_data[1].auth_address[1]", settings.getAdkAddress()));

                    int maxApiMsgCount = settings.getMaxNumberOfIdentities();
                    int maxIdentities = maxApiMsgCount;

                    if (response.containsKey("number_of_ids_allowed[1]")) {
                        maxIdentities = TypeUtils.parseIntOrDefault(
                                response.getString("number_of_ids_allowed[1]"), 1);
                        settings.setMaxNumberOfIdentitiesLocal(maxIdentities);
                        if (maxApiMsgCount > maxIdentities) {
                            settings.setMaxNumberOfIdentitiesNotifiedLocal(maxIdentities);
                            maxApiMsgCount = maxIdentities;
                        }
                    }

                    // Unlike most fields here, an absent or empty list clears the stored value by
                    // saving null.
                    String externalInvokeApps = response.getString("sls_num_data[1].external_invoke_apps[1]");
                    if (!TextUtils.isEmpty(externalInvokeApps)) {
                        SecureLog.infoStrict(TAG, " external_invoke_apps ==" + externalInvokeApps);
                        settings.saveExternalInvokeApps(externalInvokeApps);
                    } else {
                        settings.saveExternalInvokeApps(null);
                    }

                    String isGroupEnabled = response.getString("sls_num_data[1].enable_group_message[1]");
                    SecureLog.debug(TAG, " enable_group_message ==" + isGroupEnabled);
                    if (!TextUtils.isEmpty(isGroupEnabled)) {
                        boolean isEnabled = TypeUtils.parseBoolean(isGroupEnabled);
                        settings.saveEnableGroupMessage(isEnabled);
                    } else
                        SecureLog.info(TAG, "Group message enabled state s empty");

                    // The participant count is parsed with parseInt. Any failure propagates out of
                    // run(), because these top-level reads have no local catch.
                    String enableGroupMessageSize = response.getString("number_of_participants[1]");
                    SecureLog.debug(TAG, " enable_group_message size  ==" + enableGroupMessageSize);
                    if (!TextUtils.isEmpty(enableGroupMessageSize))
                        settings.saveNumberOfParticipants(TypeUtils.parseInt(enableGroupMessageSize));
                    else
                        SecureLog.info(TAG, "Group message participant size is empty");

                    String MMS_Max_Size = response.getString("max_mms_size[1]");
                    SecureLog.debug(TAG, " MMS_Max_Size ==" + MMS_Max_Size);
                    if (!TextUtils.isEmpty(MMS_Max_Size)) {
                        int maxSize = TypeUtils.parseInt(MMS_Max_Size);
                        settings.saveMaxMmsSize(maxSize);
                    }

                    String Enable_Picture_Message = response.getString("sls_num_data[1].enable_picture_message[1]");
                    SecureLog.debug(TAG, " Enable_Picture_Message ==" + Enable_Picture_Message);
                    if (!TextUtils.isEmpty(Enable_Picture_Message)) {
                        boolean isEnabled = TypeUtils.parseBoolean(Enable_Picture_Message);
                        settings.saveEnablePictureMessage(isEnabled);
                    }
                    // A parse failure of the retry flag is only logged, and the stored value stays
                    // as it was.
                    String REMOVE_RETRYDATE = response.getString("sls_num_data[1].geo_911_retry[1]");
                    SecureLog.debug(TAG, "geo_911_retry ==" + REMOVE_RETRYDATE);
                    if (!TextUtils.isEmpty(REMOVE_RETRYDATE)) {
                        try {
                            boolean isEnabled = TypeUtils.parseBoolean(REMOVE_RETRYDATE);
                            settings.saveGeo911Retry(isEnabled);
                        } catch (Exception e) {
                            SecureLog.infoStrict(TAG, e.getMessage());
                        }
                    }
                    // Used only for logging the elapsed time between the last e911 call and the
                    // server's current time. A missing or non-numeric current_time throws a
                    // NumberFormatException, which the catch logs.
                    String fieldE911_last_called = response.getString("sls_num_data[1].e911_last_called[1]");
                    String current_time = response.getString("current_time[1]");
                    if (!TextUtils.isEmpty(fieldE911_last_called)) {
                        try {
                            Date currentDate1 = DateUtils.toDate(Long.parseLong(current_time));
                            Date lastCallTime = DateUtils.toDate(Long.parseLong(fieldE911_last_called));
                            DateUtils.logElapsed(lastCallTime, currentDate1);
                        } catch (Exception e) {
                            SecureLog.infoStrict(TAG, e.getMessage());
                        }
                    }

                    String isGdprEnable = response.getString("gdpr_compliant[1]");
                    SecureLog.debug(TAG, " GDPR gdpr Compliant Status ==" + isGdprEnable);
                    if (!TextUtils.isEmpty(isGdprEnable)) {
                        boolean isGdprEnabled = TypeUtils.parseBoolean(isGdprEnable);
                        settings.setAllowGdpr(isGdprEnabled);

                    } else {
                        SecureLog.info(TAG, "GDPR complaint status is empty");
                    }

                    String isgdprSuspended = response.getString("gdpr_deferred[1]");
                    SecureLog.debug(TAG, " Is GDPR allowed accepted deferred = " + isgdprSuspended);

                    if (!TextUtils.isEmpty(isgdprSuspended)) {
                        settings.setGdprSuspended(isgdprSuspended);
                    } else {
                        settings.setGdprSuspended("");
                    }


                    // The hide-terms value comes from the server only when GDPR is not allowed.
                    // With GDPR allowed, false is stored whatever the server sends.
                    if (!TextUtils.isEmpty(response.getString("hide_terms_privacy_policy[1]"))) {
                        boolean isEULA = TypeUtils.parseBoolean(response.getString("hide_terms_privacy_policy[1]"));
                        if (settings.getAllowGdpr()) {
                            settings.saveHideTermsPrivacyPolicy(false);
                        } else {
                            settings.saveHideTermsPrivacyPolicy(isEULA);
                        }
                        SecureLog.infoStrict(TAG, "EULA ... :" + isEULA);
                    }


                    settings.setMaxNumberOfIdentitiesNotifiedLocal(maxApiMsgCount);
                    String strSipAddress = response.getString("device_data[1].sip_address[1]");
                    settings.setSipAddressLocal(strSipAddress);
                    String strSmsCapable = response.getString("device_data[1].sms_capable[1]");
                    if (!TextUtils.isEmpty(strSmsCapable)) {
                        // Only a value starting with lowercase "t" counts as capable, so "true"
                        // gives true, while "True" and "false" give false.
                        settings.setSmsCapableLocal(strSmsCapable.startsWith("t"));
                    }

                    String strDeviceType = response.getString("device_data[1].device_type[1]");
                    // A "prefix" device type aborts the run. A sticky alert event is posted, the
                    // result is rewritten to "-2" with "BAD SERVER CONFIG", and the method returns
                    // before the loop, saveSettings and the follow-up fetches.
                    if ("prefix".equals(strDeviceType)) {
                        Pair2 event = new Pair2();
                        event.left = MyIDsApplication.getContext().getResources().getString(R.string.configuration_title);
                        event.right = String.format(MyIDsApplication.getContext().getResources().
                                        getString(R.string.server_prefix_config),
                                MyIDsApplication.getContext().getResources().getString(R.string.alert));
                        EventBus.getDefault().postSticky(event);
                        result.name = "-2";
                        result.phone = "BAD SERVER CONFIG";
                        EventBus.getDefault().post(result);
                        return;
                    }

                    int i = 1;
                    boolean isVvm = false;
                    Identity identity;
                    needToDownloadBrandings = false;
                    // Entries are read from index 1 upward while a sls_number key exists. The loop
                    // stops at the first missing index, so a gap hides all later entries.
                    while (response.containsKey(String.format("sls_num_data[%d].sls_number[1]", i))) {
                        slsNumber = response.getString(String.format("sls_num_data[%d].sls_number[1]", i));
                        String strDefaultOutbondCalling = response.getString(String.format("sls_num_data[%d].default_outbound_calling[1]", i));
                        String strDefaultInboundCalling = response.getString(String.format("sls_num_data[%d].default_inbound_calling[1]", i));
                        String outboundCallsAllowChooseOnDialer = response.getString(String.format("sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]", i));
                        // The first entry's e911 flag applies to every entry. When it is set, the
                        // inbound default passed to findOrCreateIdentity is forced to "data",
                        // which only affects lines created now.
                        boolean e911Support = TypeUtils.parseBoolean(response.getString("sls_num_data[1].e911_support_enable[1]"));
                        if (e911Support) {
                            strDefaultInboundCalling = "data";
                        }

                        identity = findOrCreateIdentity(slsNumber, strDefaultOutbondCalling, strDefaultInboundCalling, outboundCallsAllowChooseOnDialer);
                        try {
                            String displayName;
                            // An existing name is kept. A line without a name gets the FREE plan
                            // name, with its index added after the first entry, so the third entry
                            // becomes the plan name followed by " 3".
                            if (!TextUtils.isEmpty(identity.getName())) {
                                displayName = identity.getName();
                            } else {
                                displayName = PlanProfile.FREE.getName();
                                if (i > 1)
                                    displayName += " " + i;
                            }
                            identity.setName(displayName);
                            identity.setNumber(slsNumber);
                            // SMS is enabled only by the exact lowercase string "true".
                            identity.setSmsEnabled(TextUtils.equals("true", response.getString(String.format("sls_num_data[%d].sls_sms_enabled[1]", i))));
                            identity.setMyidVmAccessNumber(response.getString(String.format("sls_num_data[%d].myid_vm_access_number[1]", i)));
                            identity.setSipPassword(response.getString("device_data[1].sip_password[1]"));
                            identity.setSipRegInterval(TypeUtils.parseInt(response.getString("device_data[1].sip_reg_interval[1]")));
                            identity.setSipUsername(response.getString("device_data[1].sip_username[1]"));
                            //VVM: populate from server
                            identity.setDoNotDisturb(!TypeUtils.parseBoolean(response.getString("sls_num_data[1].sls_enable[1]")));
                            identity.setVoicemailAllowed(TypeUtils.parseBoolean(response.getString("sls_num_data[1].voicemail_allowed[1]")));
                            boolean vvmEnabled = TypeUtils.parseBoolean(response.getString("sls_num_data[1].vvm_enabled[1]"));
                            identity.setVvmEnabled(vvmEnabled);
                            // isVvm is OR-ed across entries, so the global VVM setting becomes
                            // true once any processed entry has VVM enabled and stays true for
                            // later ones.
                            isVvm |= vvmEnabled;
                            settings.setEnableVvmLocal(isVvm);

                            String pendingEvents = response.getString("device_data[1].capabilities[1].pending-events[1]");
                            if (!TextUtils.isEmpty(pendingEvents)) {
                                settings.setPendingEventsText(pendingEvents);
                            }

                            // A forwarding number is kept only when it is non-empty and sls_enable
                            // is true. Every other case clears both the number and the
                            // call-forward flag.
                            if (TextUtils.isEmpty(response.getString("sls_num_data[1].forwarding_number[1]"))) {
                                identity.setForwardedNumber(null);
                                identity.setCallForward(false);
                            } else {
                                boolean isCallForwarded;
                                if (!TypeUtils.parseBoolean(response.getString("sls_num_data[1].sls_enable[1]"))) {
                                    identity.setForwardedNumber(null);
                                    isCallForwarded = false;
                                } else {
                                    identity.setForwardedNumber(response.getString("sls_num_data[1].forwarding_number[1]"));
                                    isCallForwarded = true;
                                }
                                identity.setCallForward(isCallForwarded);
                            }

                            AdkServices.sipPassword = response.getString("device_data[1].sip_password[1]");
                            AdkServices.currentSlsNumber = slsNumber;

                            // With GDPR allowed, a stored "" plus a server value of "true" stores
                            // "true". A stored "false" instead posts the GDPR alert dismissal to
                            // the main looper, because the alert is UI and this runs on a pool
                            // thread.
                            if (settings.getAllowGdpr()) {
                                if (settings.getGdprSuspended() != null) {
                                    String strSlsSuspended = response.getString(String.format("sls_num_data[1].gdpr_suspended[1]", i));
                                    if (settings.getGdprSuspended().equals("") && !TextUtils.isEmpty(strSlsSuspended) && strSlsSuspended.equals("true")) {
                                        settings.setGdprSuspended(strSlsSuspended);
                                        SecureLog.info(TAG, "GDPR suspended state is true, user has rejected GDPR");
                                    } else if (!settings.getGdprSuspended().equals("")) {
                                        if (settings.getGdprSuspended().equals("false")) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertUtil.dismissGdprAlertFromResponse();
                                                }
                                            });
                                        }
                                    } else {
                                        SecureLog.info(TAG, "GDPR suspended state is empty, admin has enabled GDPR for first time");
                                    }

                                }
                            }
                            // Each permission flag from here on is overwritten only when its key
                            // is non-empty. An absent key keeps the line's stored value, and for
                            // the call-routing flags that kept value is logged.
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_data[1]", i)))) {
                                identity.setInboundCallsAllowData(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_data[1]", i))));
                            } else {
                                SecureLog.info(TAG, "identity INBOUND_CALLS_ALLOW_DATA :" + identity.getInboundCallsAllowData());

                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_minutes[1]", i)))) {
                                identity.setInboundCallsAllowMinutes(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_minutes[1]", i))));
                            } else {
                                SecureLog.info(TAG, "identity INBOUND_CALLS_ALLOW_MINUTES :" + identity.getInboundCallsAllowMinutes());

                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_fallback[1]", i)))) {
                                identity.setInboundCallsAllowFallback(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_fallback[1]", i))));
                            } else {
                                SecureLog.info(TAG, "identity INBOUND_CALLS_ALLOW_FALLBACK :" + identity.getInboundCallsAllowFallback());

                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_data[1]", i)))) {
                                identity.setOutboundCallsAllowData(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_data[1]", i))));
                            } else {
                                SecureLog.info(TAG, "identity OUTBOUND_CALLS_ALLOW_DATA :" + identity.getOutboundCallsAllowData());

                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_minutes[1]", i)))) {
                                identity.setOutboundCallsAllowMinutes(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_minutes[1]", i))));
                            } else {
                                SecureLog.info(TAG, "identity OUTBOUND_CALLS_ALLOW_MINUTES :" + identity.getOutboundCallsAllowMinutes());

                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]", i)))) {
                                identity.setOutboundCallsAllowChooseOnDialer(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]", i))));
                            } else {
                                SecureLog.info(TAG, "identity OUTBOUND_CALLS_ALLOW_CHOOSE_ON_DIALER :" + identity.getOutboundCallsAllowChooseOnDialer());

                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].contacts_allow_use_native[1]", i)))) {
                                identity.setOutboundCallsAllowChooseOnDialer(TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]", i))) ? identity.getOutboundCallsAllowChooseOnDialer() : TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]", i))));
                                identity.setContactsAllowUseNative(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].contacts_allow_use_native[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].contacts_allow_import_native[1]", i)))) {
                                identity.setContactsAllowImportNative(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].contacts_allow_import_native[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].contacts_allow_exchange[1]", i)))) {
                                identity.setContactsAllowExchange(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].contacts_allow_exchange[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_hide_tdm[1]", i)))) {
                                identity.setOutboundCallsHideTdm(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_hide_tdm[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_line_name_change[1]", i)))) {
                                identity.setAllowLineNameChange(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_line_name_change[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_call_forwarding[1]", i)))) {
                                identity.setAllowCallForwarding(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_call_forwarding[1]", i))));
                            }

                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_time_of_day_scheduling[1]", i)))) {
                                identity.setAllowTimeOfDayScheduling(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_time_of_day_scheduling[1]", i))));
                            }
                            // Each entry that carries a suspended value also overwrites the global
                            // suspended flag, so the last such entry decides it.
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].suspended[1]", i)))) {
                                boolean accountSuspended = TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].suspended[1]", i)));
                                identity.setSuspended(accountSuspended);
                                MyIDsApplication.getMainConfig().getGlobalSettings().setAccountSuspendedLocal(accountSuspended);
                            }

                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_cli_restriction[1]", i)))) {
                                identity.setAllowCliRestriction(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_cli_restriction[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_broadcast_calling[1]", i)))) {
                                identity.setAllowBroadcastCalling(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_broadcast_calling[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].vvm_allow_spoken_name_recording[1]", i)))) {
                                identity.setVvmAllowSpokenNameRecording(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].vvm_allow_spoken_name_recording[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].vvm_allow_custom_greeting_recording[1]", i)))) {
                                identity.setVvmAllowCustomGreetingRecording(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].vvm_allow_custom_greeting_recording[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].v2t_allow[1]", i)))) {
                                identity.setV2tAllow(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].v2t_allow[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].number_of_sms_recipients[1]", i)))) {
                                identity.setNumberOfSmsRecipients(response.getString(String.format("sls_num_data[%d].number_of_sms_recipients[1]", i)));
                            }

                            // A server value of false turns the user's setting off. A value of
                            // true turns it on only when the previous server status was false, so
                            // a user's own choice survives when the server value has not changed.
                            // The new server status is then recorded for the next comparison.
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", i)))) {
                                if (!TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", i)))) {
                                    SecureLog.info(TAG, "First time feature pack Zombi-wifi is disabled, client also disabling the Settings Zombi-wifi ");
                                    settings.saveAllowZombie(false);
                                } else {
                                    if (settings.isPreviousZombiStatus() == false)
                                        settings.saveAllowZombie(true);
                                }
                                identity.setAllowZombieWifi(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", i))));
                                settings.setPreviousZombiStatusLocal(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", i))));
                            }
                            if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_blacklist[1]", i)))) {
                                identity.setAllowBlacklist(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_blacklist[1]", i))));
                            }

                            // On valritor, a non-empty email from the response is saved and the
                            // forced data-only flags are applied. The forced flags take effect
                            // only if the settings store holds an email, as
                            // setEmailIdentityCallSettings checks.
                            if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                                String response1 = response.getString("email_id[1]");
                                SecureLog.debug(TAG, " email ==" + response1);
                                if (!TextUtils.isEmpty(response1)) {
                                    settings.setEmail(response1);
                                }
                                if (!TextUtils.isEmpty(response1))
                                    setEmailIdentityCallSettings(identity);
                            }

                            // Balancing runs after all permission flags and the valritor override
                            // are set, so it judges the final flags for this entry.
                            balanceDataAndMinutes(identity);
                            DeviceUtil.getAppType();
                            // When exactly one inbound route is allowed, the line is pinned to it:
                            // minutes only maps 1 through the inbound routing setting to a
                            // mechanism and stores "minutes", data only maps 0 and stores "data".
                            // Each change is persisted and starts SetDataChannelTask. When both or
                            // neither are allowed, nothing changes.
                            if (identity.getInboundCallsAllowMinutes()) {
                                if (!identity.getInboundCallsAllowData()) {
                                    identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                                    identity.setDefaultInboundCalling("minutes");
                                    identity.updateById(identity.getRowId());
                                    SetDataChannelTask.start(identity.getRowId(), true);
                                }
                            } else {
                                if (!identity.getInboundCallsAllowMinutes()) {
                                    if (identity.getInboundCallsAllowData()) {
                                        identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                                        identity.setDefaultInboundCalling("data");
                                        identity.updateById(identity.getRowId());
                                        SetDataChannelTask.start(identity.getRowId(), true);
                                    }
                                }
                            }

                            // With configuration loaded, the contacts source becomes Native only
                            // when both native import and Exchange are disallowed, and Unknown
                            // otherwise. VVM is switched off as well.
                            if (MyIDsApplication.isConfigurationLoaded()) {
                                identity.setContactsUseNative(
                                        (!identity.getContactsAllowImportNative() && !identity.getContactsAllowExchange()) ?
                                                ContactsSource.Native.getCode() : ContactsSource.Unknown.getCode());
                                MyIDsApplication.setVvmActive(false);
                            }

                            // When the chosen source is no longer permitted, the replacement is
                            // Unknown if native import is off and either the line is not
                            // Exchange-only or the app is neither dual-mode nor standalone.
                            // Otherwise the replacement is the other source code. The
                            // overlay-shown flag is also raised.
                            if (isTypeEnabled(identity)) {
                                int contactsUseNative = !identity.getContactsAllowImportNative() &&
                                        (!isExchangeIdentity(identity) ||
                                                !(MyIDsApplication.getMainConfig().getInitialConfig().isDualMode() ||
                                                        MyIDsApplication.getMainConfig().getInitialConfig().isStandalone())) ?
                                        ContactsSource.Unknown.getCode() :
                                        ContactsSource.Movius.getCode();
                                MyIDsApplication.setOverlayShown(true);
                                identity.setContactsUseNative(contactsUseNative);
                            }

                            // Only a saved, non-empty default org id that differs from this
                            // entry's orgid triggers an update and a branding download. A
                            // non-numeric orgid throws here, and the outer catch then skips the
                            // rest of this entry. Later entries compare against the id just
                            // persisted.
                            String savedeDeOrgId = settings.getDefaultOrgId();
                            String orgData = response.getString(String.format("sls_num_data[%d].orgid[1]", i));
                            if (!TextUtils.isEmpty(savedeDeOrgId) && !savedeDeOrgId.equals(orgData)) {
                                identity.setOrgId(Integer.parseInt(orgData));
                                settings.setDefaultOrgIdAndPersist(orgData);
                                needToDownloadBrandings = true;
                            }


                            // A parse failure stores 40. An absent value leaves the stored count
                            // as it was.
                            try {
                                String MAX_API_MSG_COUNT = response.getString("max_api_msg_count[1]");
                                if (!TextUtils.isEmpty(MAX_API_MSG_COUNT)) {
                                    int countAPI = TypeUtils.parseInt(MAX_API_MSG_COUNT);
                                    settings.saveMaxApiMsgCount(countAPI);


                                }
                            } catch (Exception ex) {
                                int countAPI = 40;
                                settings.saveMaxApiMsgCount(countAPI);
                            }

                            try {
                                String orgnizationId = response.getString(String.format("sls_num_data[%d].organization_id[1]", i));
                                if (!TextUtils.isEmpty(orgnizationId)) {
                                    settings.saveOrgnizationId(orgnizationId);
                                }
                            } catch (Exception ex) {
                                SecureLog.debug(TAG, "orgnizationId not found");
                            }
                            // A branding timestamp newer than the stored one requests a download.
                            // Each entry overwrites the stored time, so with several entries the
                            // second is compared against the first entry's time.
                            String brandingsLastUpdated = response.getString(String.format("sls_num_data[%d].brandings_last_updated[1]", i));
                            long brandingsUnixTime = TypeUtils.parseDateTime(brandingsLastUpdated);
                            SecureLog.info(TAG, "getIdentity globalSettingTime:brandingsUnixTime = " + settings.getBrandingsLastUpdated() + ":" + brandingsUnixTime);
                            if (settings.getBrandingsLastUpdated() < brandingsUnixTime) {
                                needToDownloadBrandings = true;
                            }
                            settings.setBrandingsLastUpdatedLocal(brandingsUnixTime);

                            // Defaults to 3.5 when the first entry's MOS threshold is missing or
                            // unparseable.
                            float mosThreshold = TypeUtils.parseFloat(response.getString("sls_num_data[1].mos_threshold[1]"), 3.5f);
                            settings.setMosThreshold(mosThreshold);

                            int mosOccuranceCount = TypeUtils.parseInt(response.getString("sls_num_data[1].mos_occurrence_threshold[1]"));
                            settings.setMosOccurrenceThreshold(mosOccuranceCount);
                            identity.setSipAddress(strSipAddress);
                            // Wi-Fi only lines use data wherever data calling is allowed
                            if (identity.getWifiOnly()) {
                                String defaultInBoundCalling = response.getString(String.format("sls_num_data[%d].default_inbound_calling[1]", i));
                                SecureLog.info(TAG, "getDefault inbound calls status: " + defaultInBoundCalling);
                                if (identity.getInboundCallsAllowData()) {
                                    identity.setDefaultInboundCalling("data");
                                } else if (!TextUtils.isEmpty(defaultInBoundCalling)) {
                                    identity.setDefaultInboundCalling(defaultInBoundCalling);
                                }

                                String defaultOutBoundCalling = response.getString(String.format("sls_num_data[%d].default_outbound_calling[1]", i));
                                SecureLog.info(TAG, "getDefault outbound calls status: " + defaultOutBoundCalling);
                                if (identity.getOutboundCallsAllowData()) {
                                    identity.setDefaultOutboundCalling("data");
                                } else if (!TextUtils.isEmpty(defaultOutBoundCalling)) {
                                    identity.setDefaultOutboundCalling(defaultOutBoundCalling);
                                    BackProcessorService.applyUsageType(identity, defaultOutBoundCalling);
                                }
                            } else {
                                if (needsInboundReset(identity)) {
                                    String defaultInBoundCalling = response.getString(String.format("sls_num_data[%d].default_inbound_calling[1]", i));
                                    SecureLog.info(TAG, "getDefault inbound calls status no wifi: " + defaultInBoundCalling);
                                    if (!TextUtils.isEmpty(defaultInBoundCalling)) {
                                        identity.setDefaultInboundCalling(defaultInBoundCalling);
                                        identity.updateById(identity.getRowId());
                                        // An inbound reset is persisted and starts
                                        // SetDataChannelTask with false. An outbound reset is
                                        // persisted and applied through applyUsageType instead.
                                        SetDataChannelTask.start(identity.getRowId(), false);
                                    }
                                }
                                if (needsOutboundReset(identity)) {
                                    String defaultOutBoundCalling = response.getString(String.format("sls_num_data[%d].default_outbound_calling[1]", i));
                                    SecureLog.info(TAG, "getDefault outbound calls status no wifi: " + defaultOutBoundCalling);
                                    if (!TextUtils.isEmpty(defaultOutBoundCalling)) {
                                        identity.setDefaultOutboundCalling(defaultOutBoundCalling);
                                        identity.updateById(identity.getRowId());
                                        BackProcessorService.applyUsageType(identity, defaultOutBoundCalling);
                                    }
                                }
                            }
                            identity.setCallTransfer(
                                    response.getString("sls_num_data[1].allow_call_transfer[1]"));

                            // The line is synced before and after the pending data-channel task
                            // starts, so the task starts on a row that is already synced and the
                            // second sync runs after it has been started.
                            BackProcessorService.syncContactIdentity(identity);
                            if (pendingReset) {
                                SetDataChannelTask.start(identity.getRowId(), false);
                                pendingReset = false;
                            }
                            BackProcessorService.syncContactIdentity(identity);

                            result.items.add(identity);

                            // Stores the per-line configuration from the whole response bundle
                            // under this line's row id.
                            IdentityConfig config = new IdentityConfig();
                            config.saveFromBundle(identity.getRowId(), response, config);
                        } catch (Exception e) {
                            SecureLog.error(TAG, "getIdentity ERROR: " + e.getMessage());
                        } finally {
                            i++;
                            if (identity != null) {
                                identity.close();
                            }
                        }
                    }
                    // Call forwarding for SMS-only clients is only ever switched on here, and only
                    // for standalone installs.
                    if (!settings.isCallForwardingEnabledSmsOnly() && MyIDsApplication.getMainConfig().getInitialConfig().isStandalone()) {
                        settings.setCallForwardingEnabledSmsOnlyLocal(TypeUtils.parseBoolean(response.getString("sls_num_data[1].call_forwarding_required_while_onboard[1]")));
                    }
                    // The SMS-only mode is decided once: only on a standalone install that is not
                    // yet configured, and never cleared here.
                    if (settings.isSmsOnlyClient()) {
                        SecureLog.info(TAG, "SMS only client is already true");
                    } else if (MyIDsApplication.getMainConfig().getInitialConfig().isStandalone()) {
                        if (!settings.isConfigured()) {
                            boolean isSmsOnly = TypeUtils.parseBoolean(response.getString("sls_num_data[1].sms_only[1]"));
                            settings.setSmsOnlyClientLocal(isSmsOnly);
                        }
                    }
                    settings.setWifiOnlyEnabledLocal(TypeUtils.parseBoolean(
                            response.getString("device_data[1].capabilities[1].wifi-only[1]")));
                    settings.setClientDiagnosticsEnabledLocal(TypeUtils.parseBoolean(
                            response.getString("device_data[1].capabilities[1].diagnostics[1]")));
                    // e911 support is stored from the first entry only for installs that are not
                    // standalone.
                    if (!MyIDsApplication.getMainConfig().getInitialConfig().isStandalone()) {
                        settings.setE911SupportLocal(TypeUtils.parseBoolean(
                                response.getString("sls_num_data[1].e911_support_enable[1]")));
                    }

                    // At least one parsed line marks the app configured. An SMS-only client on a
                    // requested update is the exception: with call forwarding for SMS-only on, it
                    // only clears updateRequested and stays unconfigured.
                    if (result.items.size() > 0 && settings != null) {
                        //Don't update configured value as true For SMS Only Client.
                        if (updateRequested && settings.isSmsOnlyClient()) {
                            if (settings.isCallForwardingEnabledSmsOnly()) {
                                updateRequested = false;
                            } else {
                                settings.setConfiguredWithSetup(true, pin);
                            }
                            SecureLog.info(TAG, "This is SMS Only client, don't set congifure value as true here");
                        } else {
                            settings.setConfiguredWithSetup(true, pin);
                        }
                    }
                    // The minimum version is cleared to "" when absent. The allowed application
                    // names keep their stored value when absent.
                    final String minimumClientVersion = response.getString("device_data[1].capabilities[1].minimum_client_version[1]");
                    String allowedApplicationNames = response.getString("device_data[1].capabilities[1].allowed_application_names[1]");

                    if (!TextUtils.isEmpty(minimumClientVersion))
                        settings.setMinimumClientVersionLocal(minimumClientVersion);
                    else
                        settings.setMinimumClientVersionLocal("");

                    if (!TextUtils.isEmpty(allowedApplicationNames))
                        settings.setAllowedApplicationNamesLocal(allowedApplicationNames);

                    String[] myArray = DeviceUtil.splitList(MyIDsApplication.getMainConfig().getGlobalSettings().getAllowedApplicationNames());
                    // isAllowed is true when the stored list splits to a non-null array that does
                    // not contain the lowercase stripped application id.
                    Boolean isAllowed = myArray != null && !Arrays.asList(myArray).contains(DeviceUtil.getStrippedApplicationId().toLowerCase());

                    // The check runs on the main looper. The alert is dismissed only when the
                    // minimum version is supported and isAllowed is false.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceUtil.isVersionSupported(minimumClientVersion) && !isAllowed) {
                                AlertUtil.dismissAlert();
                            }
                        }
                    });

                    // Runs only on the success path that reaches the end of the loop.
                    saveIdentity(settings);
                    saveSubscription(response);

                }
                // Reached by the error path and by the full success path. The org-mismatch,
                // suspended and prefix returns skip these settings writes, the result post and the
                // follow-up fetches.
                SecureLog.debug(TAG, "IsSuspended Value: " + settings.getGdprSuspended());
                settings.saveSettings();
                EventBus.getDefault().post(result);
                // A branding download first fetches organisation details and starts the
                // relationship-number fetch from the callback. Without a download, that fetch
                // starts at once. In both cases it is skipped while a home refresh is pending.
                if (needToDownloadBrandings) {
                    ActionCallback actionCallback = new ActionCallback() {
                        @Override
                        public void onDone() {
                            SecureLog.info(TAG, "getIdentities - IBrandingCallback onresult ");
                            if (!HomeActivity.refreshPending)
                                RelationshipNumberFetcher.startGetRelationshipNumber();
                        }
                    };
                    OrgDetailsAction.startGetOrgDetails(null, settings.getDefaultOrgId(),
                            settings.getDefaultIp(), actionCallback);
                } else {
                    if (!HomeActivity.refreshPending)
                        RelationshipNumberFetcher.startGetRelationshipNumber();
                }
            }
        }

        // The runnable holds references to the parameters and this instance until the pool runs
        // it, and run() uses those references.
        IdentitiesRunnable runnable = new IdentitiesRunnable();
        MyIDsApplication.getThreadPool().execute(runnable);
    }

    /**
     * True when the inbound mechanism is one the server now forbids: 2 needs fallback, 0 needs
     * minutes, 1 needs data. For example, mechanism 2 with fallback disallowed returns true, and
     * any other mechanism value returns false.
     */
    private boolean needsInboundReset(Identity identity) {
        return (identity.getCallMechanismIn() == 2 &&
                !identity.getInboundCallsAllowFallback()) ||
                (identity.getCallMechanismIn() == 0 &&
                        !identity.getInboundCallsAllowMinutes()) ||
                (identity.getCallMechanismIn() == 1 &&
                        !identity.getInboundCallsAllowData());
    }

    /**
     * The outbound counterpart: 2 needs choose-on-dialer, 0 needs minutes, 1 needs data. Other
     * mechanism values never ask for a reset.
     */
    private boolean needsOutboundReset(Identity identity) {
        return (identity.getCallMechanismOut() == 2 &&
                !identity.getOutboundCallsAllowChooseOnDialer()) ||
                (identity.getCallMechanismOut() == 0 &&
                        !identity.getOutboundCallsAllowMinutes()) ||
                (identity.getCallMechanismOut() == 1 &&
                        !identity.getOutboundCallsAllowData());
    }

    /**
     * Forces data-only calling in both directions when this is Valritor and the settings store holds
     * an email. The loop calls it before balanceDataAndMinutes, so the balancing sees the forced
     * flags. The check reads the email from the settings store, not the value just written by
     * settings.setEmail.
     */
    public static void setEmailIdentityCallSettings(Identity identity) {
        try {

            if ("valritor".equals(ValritorBuildConfig.FLAVOR) && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) {

                identity.setInboundCallsAllowData(true);
                identity.setInboundCallsAllowFallback(false);
                identity.setInboundCallsAllowMinutes(false);
                identity.setOutboundCallsAllowChooseOnDialer(false);
                identity.setOutboundCallsAllowData(true);
                identity.setOutboundCallsAllowMinutes(false);
                identity.setDefaultInboundCalling("data");
                identity.setDefaultOutboundCalling("data");
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "setEmailIdentityCallSettings exception:" + ex.getMessage());
        }
    }

    /**
     * Called by BackProcessorService for each queued intent. Any alert is dismissed first. Without
     * a connection the request is only logged and dropped, with no retry and no result event.
     */
    @Override
    public void runAction(Bundle params) {
        AlertUtil.dismissAlert();
        if (BaseServiceAction.isConnected()) {
            SecureLog.info(TAG, "Call Get Identities ADK here , Internet connection will be available");
            String deviceNum = null;
            String pin = null;
            String email = null;
            String savedPassword = null;
            String purchaseData = null;

            // A missing PIN, including a null bundle, selects the stored device number, email and
            // SIP password. A PIN selects the intent extras, and then no saved password is sent.
            if (params == null || params.getString("com.sydera.myids.service.extra.PIN") == null) {
                deviceNum = MyIDsApplication.getSettingsStore().getDeviceNumber();
                email = MyIDsApplication.getSettingsStore().getUserEmail();
                savedPassword = MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword();
            } else {
                deviceNum = params.getString("com.sydera.myids.service.extra.DEVICE_NUM");
                pin = params.getString("com.sydera.myids.service.extra.PIN");
                email = params.getString("com.sydera.myids.service.extra.EMAIL");
            }

            // The purchase receipt is read in both branches, so a refresh intent that carries
            // receipt data still passes it along.
            if (params != null && params.getString("com.sydera.myids.service.extra.PURCHASE_DATA") != null) {
                purchaseData = params.getString("com.sydera.myids.service.extra.PURCHASE_DATA");
            }
            fetchIdentities(deviceNum, email, pin, savedPassword, purchaseData);
        } else {
            SecureLog.info(TAG, "There is no internet connection");

        }
    }

}
