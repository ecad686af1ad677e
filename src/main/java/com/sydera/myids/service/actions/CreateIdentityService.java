/*
 * Creates a calling identity by sending a create-identity request built from the caller's
 * arguments and the stored global settings, then copying the reply into a new Identity, into
 * global settings and into the in-memory identity list. The two static start methods put their
 * arguments into an Intent as extras, register one shared handler for the action on first use and
 * enqueue the Intent with BackProcessorService. Later, runAction reads the extras back and, only
 * when connected, calls createIdentity, which does all network and database work on the
 * application thread pool. On success the identity is inserted or updated, data-channel tasks
 * start and native contacts may be written; on failure an existing identity and its records are
 * deleted. Both outcomes post a ContactCard and then an EmptyState on the default EventBus.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.IconScreen;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.DateUtils2;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NativeContactSync;
import com.sydera.myids.util.TypeUtils;
import com.sydera.webclientlibrary.UrlRegistry;

import app.branding.AuthSession;
import app.branding.BrandResources;
import app.constants.SharedConstants;
import app.contact.CallRecord;
import app.contact.ContactAvatarHelper;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.IdentityConfig;
import app.contact.IdentityContact;
import app.contact.RelationshipRecord;
import app.contact.Schedule;
import app.contacts.events.ContactCard;
import app.contacts.events.EmptyState;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class CreateIdentityService extends BaseServiceAction {

    /**
     * Serves both as the Intent action and as the key under which the handler is registered, so
     * the start methods and the registered handler must use this exact string.
     */
    private static final String ACTION_CREATE_IDENTITY = "com.sydera.myids.service.action.createIdentity";
    private static final String LOG_TAG = "CreateIdentityService";

    // Obtain a single SIP address field from the response.
    private String getSipAddress(Bundle bundle) {
        // Only the first SIP address of the first device entry is read. A missing key yields null,
        // and that null is then stored as both the identity's and the global SIP address.
        return bundle.getString("device_data[1].sip_address[1]");
    }

    /**
     * Does no work on the calling thread: it captures its arguments in a local Runnable and hands
     * it to the application thread pool, so runAction returns before the request is sent and
     * callers learn the outcome only from the posted events. An id below 1 means a new identity is
     * created; a positive id names an existing row, which is updated on success and deleted on
     * failure.
     */
    private void createIdentity(final long id,
                                final String identity,
                                final String org,
                                final String deviceNumber,
                                final String isSmsCapable,
                                final String otpPin,
                                final String sipPassword,
                                final int icon,
                                final String name,
                                final String webPassword) {

        class CreateIdentityTask implements Runnable {
            @Override
            public void run() {
                // Global settings are read when the task runs, not when it is queued. They supply
                // request fields and also receive most of the reply values.
                final GlobalSettings globalSettings = MyIDsApplication
                        .getMainConfig()
                        .getGlobalSettings();
                final Bundle request = new Bundle();

                // An explicit SIP password wins and the stored one is the fallback. The PIN start
                // method never sets the SIP password extra, so for that flow the fallback is
                // always taken.
                String sip_password = sipPassword;
                if (TextUtils.isEmpty(sip_password)) {
                    sip_password = globalSettings.getSipPassword();
                }

                // Secrets appear in the log only as *** or as an empty string, which records
                // whether each was present.
                SecureLog.infoStrict(LOG_TAG, "createIdentity: identity_id=" + id + " identity=" + identity +
                        " organization=" + org +
                        " device_number=" + deviceNumber +
                        " sms_capable=" + isSmsCapable +
                        " otp=" + (TextUtils.isEmpty(otpPin) ? "" : "***") +
                        " sip_password" + (TextUtils.isEmpty(sipPassword) ? "" : "***") +
                        " icon=" + icon +
                        " name=" + name +
                        " g_sip_password" + (TextUtils.isEmpty(sip_password) ? "" : "***") +
                        "web_password = " + (TextUtils.isEmpty(webPassword) ? "" : "***")
                );

                request.putString("identity", identity);
                // Only one credential is sent, and the OTP PIN is used only when neither source
                // has a SIP password. For example, a PIN flow on a device whose settings already
                // hold a SIP password sends sip_password and leaves the PIN out.
                if (TextUtils.isEmpty(sip_password)) {
                    request.putString("otp", otpPin);
                } else {
                    request.putString("sip_password", sip_password);
                }
                // An empty web password is left out entirely rather than sent blank.
                if (!TextUtils.isEmpty(webPassword)) {
                    request.putString("web_password", webPassword);
                }


                // Boolean settings become literal request strings: secure SIP gives tls and
                // otherwise udp; Wi-Fi only gives data-channel and otherwise
                // data-channel-with-fallback.
                request.putString("sms_capable", globalSettings.isSmsCapable() ? "true" : "false");
                request.putString("transport", globalSettings.isSecureSip() ? "tls" : "udp");
                request.putString("data_channel", globalSettings.isWifiOnly() ? "data-channel" : "data-channel-with-fallback");
                request.putString("device_type", "android");
                request.putString("app_version", "2.31.01");
                request.putString("capabilities", "REGISTER_AFTER_PUSH");
                request.putString("app_type", DeviceUtil.getAppType());

                final String clToken = globalSettings.getClientToken();
                final String encDn = globalSettings.getEncDn();
                final String encEm = globalSettings.getEncEm();

                // A client token replaces organization identification. With a token, neither orgid
                // nor user_name is sent. Without one, orgid is always sent and user_name only when
                // an EAP user name is stored.
                if (!TextUtils.isEmpty(clToken)) {
                    request.putString("cltoken", clToken);
                } else {
                    request.putString("orgid", org);
                    // sending the user name if not empty.
                    final String eapUserName = globalSettings.getEapUsername();
                    if (!TextUtils.isEmpty(eapUserName))
                        request.putString("user_name", eapUserName);
                }

                // The device is identified by precedence: encdn first; else encem, plus
                // call_settings_data_only when the device is data only; else the device number if
                // one was given. At most one of the three is sent.
                if (!TextUtils.isEmpty(encDn)) {
                    request.putString("encdn", encDn);
                } else if (!TextUtils.isEmpty(encEm)) {
                    request.putString("encem", encEm);
                    if (globalSettings.isDataOnly()) {
                        request.putString("call_settings_data_only", "true");
                    }

                } else {
                    if (!TextUtils.isEmpty(deviceNumber)) {
                        request.putString("device_number", deviceNumber);
                    }
                }


                // Receives the finished request bundle, so any field added after this call is not
                // part of what it sees.
                UrlRegistry.getInstance().buildUrl("CREATE_IDENTITY", request);

                // Blocks this pool thread until the reply bundle is returned. Every later read
                // uses indexed keys and takes only the first number entry and the first device
                // entry.
                final Bundle response = BackProcessorService.getRequestHelper().createIdentity(request);
                final ContactCard card = new ContactCard();

                // The return code and the description travel in the card's name fields so EventBus
                // subscribers can read the outcome. A return code of "0" selects the success path;
                // any other value, null included, selects the failure path.
                card.firstName = response.getString("return[1]");
                card.lastName = response.getString("desc[1]");

                // The identity filled in below is the card's own contact object, so the posted
                // card carries the populated identity.
                final Identity newIdentity = card.contact;

                if (TextUtils.equals(card.firstName, "0")) {
                    // Defaults are applied first so that every setter below overrides them. Every
                    // flag whose key is absent or empty keeps its default.
                    DeviceUtil.initDefaults(newIdentity);
                    final String sipUsername;

                    // String.format with index 1 always builds the first entry's key, for example
                    // sls_num_data[1].sls_number[1]. SMS is active only for the exact string
                    // "true", so "TRUE" or a missing value gives false.
                    final String phoneNumber = response.getString(String.format("sls_num_data[%d].sls_number[1]", 1));
                    boolean smsActive = TextUtils.equals("true",
                            response.getString(String.format("sls_num_data[%d].sls_sms_enabled[1]", 1)));
                    newIdentity.setNumber(phoneNumber);
                    newIdentity.setSmsEnabled(smsActive);

                    newIdentity.setMyidVmAccessNumber(response.getString(String.format("sls_num_data[%d].myid_vm_access_number[1]", 1)));
                    final String orgId = response.getString(String.format("sls_num_data[%d].orgid[1]", 1));

                    // This password is overwritten later from global settings, after the reply's
                    // password has been stored there.
                    newIdentity.setSipPassword(response.getString("device_data[1].sip_password[1]"));
                    newIdentity.setSipRegInterval(TypeUtils.parseInt(response.getString("device_data[1].sip_reg_interval[1]")));
                    newIdentity.setSipUsername(response.getString("device_data[1].sip_username[1]"));

                    SharedConstants.enabled = true;
                    // Data-only devices get call mechanism 1 in both directions and dialer minutes
                    // off. All other devices only turn dialer minutes on and keep the default
                    // mechanisms.
                    if (globalSettings.isDataOnly()) {
                        newIdentity.setCallMechanismIn(1L);
                        newIdentity.setCallMechanismOut(1L);
                        newIdentity.setDialerMinutesOn(false);
                    } else {
                        newIdentity.setDialerMinutesOn(true);
                    }

                    // Each call-routing permission follows the same rule: parse the value when it
                    // is present, otherwise keep the initDefaults value and log it. The later
                    // routing and transport choices depend on these inbound flags.
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_data[1]", 1)))) {
                        newIdentity.setInboundCallsAllowData(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_data[1]", 1))));
                    } else {
                        SecureLog.info(LOG_TAG, "identity INBOUND_CALLS_ALLOW_DATA :" + newIdentity.getInboundCallsAllowData());
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_minutes[1]", 1)))) {
                        newIdentity.setInboundCallsAllowMinutes(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_minutes[1]", 1))));
                    } else {
                        SecureLog.info(LOG_TAG, "identity INBOUND_CALLS_ALLOW_MINUTES :" + newIdentity.getInboundCallsAllowMinutes());
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_fallback[1]", 1)))) {
                        newIdentity.setInboundCallsAllowFallback(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].inbound_calls_allow_fallback[1]", 1))));
                    } else {
                        SecureLog.info(LOG_TAG, "identity INBOUND_CALLS_ALLOW_FALLBACK :" + newIdentity.getInboundCallsAllowFallback());
                    }
                    //outbound
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_data[1]", 1)))) {
                        newIdentity.setOutboundCallsAllowData(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_data[1]", 1))));
                    } else {
                        SecureLog.info(LOG_TAG, "identity OUTBOUND_CALLS_ALLOW_DATA :" + newIdentity.getOutboundCallsAllowData());
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_minutes[1]", 1)))) {
                        newIdentity.setOutboundCallsAllowMinutes(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_minutes[1]", 1))));
                    } else {
                        SecureLog.info(LOG_TAG, "identity OUTBOUND_CALLS_ALLOW_MINUTES :" + newIdentity.getOutboundCallsAllowMinutes());
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]", 1)))) {
                        newIdentity.setOutboundCallsAllowChooseOnDialer(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]", 1))));
                    } else {
                        SecureLog.info(LOG_TAG, "identity OUTBOUND_CALLS_ALLOW_CHOOSE_ON_DIALER :" + newIdentity.getOutboundCallsAllowChooseOnDialer());
                    }
                    // The contact permissions use the same rule but log nothing when the key is
                    // absent.
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].contacts_allow_use_native[1]", 1)))) {
                        newIdentity.setContactsAllowUseNative(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].contacts_allow_use_native[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].contacts_allow_import_native[1]", 1)))) {
                        newIdentity.setContactsAllowImportNative(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].contacts_allow_import_native[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].contacts_allow_exchange[1]", 1)))) {
                        newIdentity.setContactsAllowExchange(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].contacts_allow_exchange[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].outbound_calls_hide_tdm[1]", 1)))) {
                        newIdentity.setOutboundCallsHideTdm(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].outbound_calls_hide_tdm[1]", 1))));
                    }

                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_line_name_change[1]", 1)))) {
                        newIdentity.setAllowLineNameChange(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_line_name_change[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_call_forwarding[1]", 1)))) {
                        newIdentity.setAllowCallForwarding(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_call_forwarding[1]", 1))));
                    }

                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_time_of_day_scheduling[1]", 1)))) {
                        newIdentity.setAllowTimeOfDayScheduling(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_time_of_day_scheduling[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_cli_restriction[1]", 1)))) {
                        newIdentity.setAllowCliRestriction(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_cli_restriction[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_broadcast_calling[1]", 1)))) {
                        newIdentity.setAllowBroadcastCalling(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_broadcast_calling[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].vvm_allow_spoken_name_recording[1]", 1)))) {
                        newIdentity.setVvmAllowSpokenNameRecording(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].vvm_allow_spoken_name_recording[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].vvm_allow_custom_greeting_recording[1]", 1)))) {
                        newIdentity.setVvmAllowCustomGreetingRecording(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].vvm_allow_custom_greeting_recording[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].v2t_allow[1]", 1)))) {
                        newIdentity.setV2tAllow(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].v2t_allow[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].number_of_sms_recipients[1]", 1)))) {
                        // Stored as the raw reply string without parsing.
                        newIdentity.setNumberOfSmsRecipients(response.getString(String.format("sls_num_data[%d].number_of_sms_recipients[1]", 1)));
                    }

                    // The server value controls the user's zombie Wi-Fi setting. A value of false
                    // always turns the setting off. A value of true turns it on only when the
                    // previously recorded server status was false. Example: previous false, reply
                    // true, so the setting is saved true and previous becomes true; a later reply
                    // of true then leaves the saved setting as it is.
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", 1)))) {

                        if (!TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", 1)))) {
                            SecureLog.info(LOG_TAG, "First time feature pack Zombi-wifi is disabled, client also disabling the Settings Zombi-wifi ");
                            globalSettings.saveAllowZombie(false);
                        } else if (!globalSettings.isPreviousZombiStatus()) {
                            globalSettings.saveAllowZombie(true);
                        }
                        newIdentity.setAllowZombieWifi(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", 1))));
                        globalSettings.setPreviousZombiStatusLocal(TypeUtils.parseBoolean(
                                response.getString(String.format("sls_num_data[%d].allow_zombie_wifi[1]", 1))));
                    }
                    if (!TextUtils.isEmpty(response.getString(String.format("sls_num_data[%d].allow_blacklist[1]", 1)))) {
                        newIdentity.setAllowBlacklist(TypeUtils.parseBoolean(response.getString(String.format("sls_num_data[%d].allow_blacklist[1]", 1))));
                    }

                    // For inbound calling
                    if (newIdentity.getInboundCallsAllowMinutes()
                            && !newIdentity.getInboundCallsAllowData()) {

                        newIdentity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                        newIdentity.setDefaultInboundCalling("minutes");
                    } else if (!newIdentity.getInboundCallsAllowMinutes() && newIdentity.getInboundCallsAllowData()) {
                        newIdentity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                        newIdentity.setDefaultInboundCalling("data");
                    }

                    MyIDsApplication.setVvmActive(true);

                    // Each popup schedule field is saved trimmed only when present. An absent key
                    // leaves the previously saved value in place.
                    final String frequency = response.getString("sls_num_data[1].message_popup[1].schedule[1].frequency[1]");
                    if (frequency != null) {
                        globalSettings.saveMsgPopupFreq(frequency.trim());
                    }
                    final String weekday = response.getString("sls_num_data[1].message_popup[1].schedule[1].weekday[1]");
                    if (weekday != null) {
                        globalSettings.saveMsgPopupWeekDay(weekday.trim());
                    }
                    final String day = response.getString("sls_num_data[1].message_popup[1].schedule[1].day[1]");
                    if (day != null) {
                        globalSettings.saveMsgPopupDay(day.trim());
                    }
                    final String month = response.getString("sls_num_data[1].message_popup[1].schedule[1].month[1]");
                    if (month != null) {
                        globalSettings.saveMsgPopupMonth(month.trim());
                    }
                    final String popupDate = response.getString("sls_num_data[1].message_popup[1].date[1]");
                    if (popupDate != null) {
                        globalSettings.saveMsgPopupDate(popupDate.trim());
                    }
                    final String message = response.getString("sls_num_data[1].message_popup[1].message[1]");
                    if (message != null) {
                        globalSettings.saveMsgPopupMessage(message.trim());
                    }

                    // The frequency is read back from settings, not from the reply, so a frequency
                    // stored by an earlier create still triggers the next-date step when this
                    // reply has none. Only WEEK, MONTH and YEAR are matched, case-sensitively; any
                    // other value computes nothing.
                    final String msgPopupFreq = globalSettings.getMsgPopupFreq();
                    // To calculate next date for weekly/monthly/yearly

                    if (msgPopupFreq != null) {
                        if (msgPopupFreq.equals("WEEK")) {
                            DateUtils2.computeNextWeekday();
                        }
                        if (msgPopupFreq.equals("MONTH")) {
                            DateUtils2.computeNextMonthlyDate();
                        }
                        if (msgPopupFreq.equals("YEAR")) {
                            DateUtils2.computeNextYearlyDate();
                        }
                    }
                    MyIDsApplication.responseHandled = true;
                    final String sipAddress = getSipAddress(response);
                    newIdentity.setSipAddress(sipAddress);
                    newIdentity.setActive(true);

                    newIdentity.setVoicemailAllowed(TypeUtils.parseBoolean(response.getString("sls_num_data[1].voicemail_allowed[1]")));

                    final boolean vvmEnabled = TypeUtils.parseBoolean(
                            response.getString("sls_num_data[1].vvm_enabled[1]", "false"));
                    newIdentity.setVvmEnabled(vvmEnabled);
                    // When identity rows already exist, voicemail stays enabled globally if either
                    // the reply or the current setting enables it; with no rows, the reply alone
                    // decides. This count runs before the syncContactIdentity or updateById call
                    // below.
                    if (newIdentity.countWhere(null, null) > 0) {
                        globalSettings.setEnableVvmLocal(vvmEnabled | globalSettings.isEnableVvm());
                    } else {
                        globalSettings.setEnableVvmLocal(vvmEnabled);
                    }

                    newIdentity.setCallTransfer(response.getString("sls_num_data[1].allow_call_transfer[1]"));
                    // The organization id is applied only when the reply contains one.
                    if (!TextUtils.isEmpty(orgId)) {
                        newIdentity.setOrgId(Integer.parseInt(orgId));
                    }

                    // 3600 is passed as the fallback for the registration interval, 3.5 for the
                    // MOS threshold and 10 for the MOS occurrence threshold.
                    globalSettings.setSipRegistrationIntervalLocal(
                            TypeUtils.parseIntOrDefault(response.getString("device_data[1].sip_reg_interval[1]"), 3600));
                    // The SIP user name is written to settings and read back through
                    // getSipUsername. That value fills the account user name and the stored SIP
                    // user name only while they are empty, so existing values are kept.
                    sipUsername = response.getString("device_data[1].sip_username[1]");
                    globalSettings.setSipUsernameLocal(sipUsername);
                    final String userName = globalSettings.getSipUsername();

                    if (TextUtils.isEmpty(globalSettings.getUserName()))
                        globalSettings.setUserNameLocal(userName);

                    if (TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getStoredSipUsername())) {
                        MyIDsApplication.getSettingsStore().setStoredSipUsername(userName);
                    }

                    // Global SIP credentials and device capabilities are taken straight from the
                    // first device entry of the reply.
                    globalSettings.setSipPasswordLocal(response.getString("device_data[1].sip_password[1]"));
                    globalSettings.setSipAddressLocal(sipAddress);
                    globalSettings.setWifiOnlyEnabledLocal(TypeUtils.parseBoolean(
                            response.getString("device_data[1].capabilities[1].wifi-only[1]")));

                    globalSettings.setClientDiagnosticsEnabledLocal(TypeUtils.parseBoolean(
                            response.getString("device_data[1].capabilities[1].diagnostics[1]")));

                    globalSettings.setMosThreshold(TypeUtils.parseFloat(
                            response.getString("sls_num_data[1].mos_threshold[1]"), 3.5f));

                    globalSettings.setMosOccurrenceThresholdLocal(TypeUtils.parseIntOrDefault(
                            response.getString("sls_num_data[1].mos_occurrence_threshold[1]"), 10));

                    final String minimumClientVersion = response.getString("device_data[1].capabilities[1].minimum_client_version[1]");
                    final String allowedApplicationNames = response.getString("device_data[1].capabilities[1].allowed_application_names[1]");
                    final String pendingEvents = response.getString("device_data[1].capabilities[1].pending-events[1]");
                    // An empty or missing minimum client version is stored as an empty string.
                    // Allowed application names and pending events are stored as received, null
                    // included.
                    globalSettings.setMinimumClientVersionLocal(TextUtils.isEmpty(minimumClientVersion) ? "" : minimumClientVersion);
                    globalSettings.setAllowedApplicationNamesLocal(allowedApplicationNames);

                    globalSettings.setPendingEventsText(pendingEvents);

                    final String smsCapable = response.getString("device_data[1].sms_capable[1]");
                    if (!TextUtils.isEmpty(smsCapable)) {
                        globalSettings.setSmsCapableLocal(TypeUtils.parseBoolean(smsCapable));
                    }
                    // updateUsername receives the token and the shared settings object before the
                    // next line copies the identity's SIP password back from global settings.
                    final String myidToken = response.getString("device_data[1].myid_token[1]");
                    if (!TextUtils.isEmpty(myidToken)) {
                        updateUsername(myidToken, globalSettings);
                    }
                    // This replaces the password set from the reply earlier, so the identity ends
                    // up with whatever password global settings hold after the steps above.
                    newIdentity.setSipPassword(MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword());
                    final String extInvoke = response.getString(String.format("sls_num_data[1].external_invoke_apps[1]"));
                    // Unlike most fields here, an absent value clears the saved external invoke
                    // apps by saving null instead of keeping the old value.
                    if (!TextUtils.isEmpty(extInvoke)) {
                        SecureLog.infoStrict(LOG_TAG, " external_invoke_apps ==" + extInvoke);
                        globalSettings.saveExternalInvokeApps(extInvoke);
                    } else {
                        globalSettings.saveExternalInvokeApps(null);
                    }

                    final String remoteValue = response.getString(String.format("sls_num_data[1].enable_group_message[1]"));
                    SecureLog.debug(LOG_TAG, " enable_group_message ==" + remoteValue);
                    if (!TextUtils.isEmpty(remoteValue)) {
                        globalSettings.saveEnableGroupMessage(TypeUtils.parseBoolean(remoteValue));
                    }

                    // The participant count, the message count and the MMS size are top-level
                    // keys, not keys under sls_num_data.
                    final String participants = response.getString(String.format("number_of_participants[1]"));
                    SecureLog.debug(LOG_TAG, " enable_group_message ==" + participants);
                    if (!TextUtils.isEmpty(participants)) {
                        globalSettings.saveNumberOfParticipants(TypeUtils.parseInt(participants));
                    }

                    // Any exception while reading or parsing the message count stores 40 instead.
                    try {
                        final String message_chars = response.getString(String.format("max_api_msg_count[1]"));
                        if (!TextUtils.isEmpty(message_chars)) {
                            globalSettings.saveMaxApiMsgCount(TypeUtils.parseInt(message_chars));
                        }
                    } catch (Exception e) {
                        globalSettings.saveMaxApiMsgCount(40);
                    }
                    final String mmsMaxSize = response.getString(String.format("max_mms_size[1]"));
                    SecureLog.debug(LOG_TAG, " MMS_Max_Size ==" + mmsMaxSize);
                    if (!TextUtils.isEmpty(mmsMaxSize)) {
                        globalSettings.saveMaxMmsSize(TypeUtils.parseInt(mmsMaxSize));
                    }

                    final String pictureMessage = response.getString(String.format("sls_num_data[1].enable_picture_message[1]"));
                    SecureLog.debug(LOG_TAG, " Enable_Picture_Message ==" + pictureMessage);
                    if (!TextUtils.isEmpty(pictureMessage)) {
                        globalSettings.saveEnablePictureMessage(TypeUtils.parseBoolean(pictureMessage));
                    }

                    // A parsing failure for this value is logged, and the old setting stays in
                    // place.
                    final String geoRetry = response.getString(String.format("sls_num_data[1].geo_911_retry[1]"));
                    SecureLog.debug(LOG_TAG, "geo_911_retry ==" + geoRetry);
                    if (!TextUtils.isEmpty(geoRetry)) {
                        try {
                            globalSettings.saveGeo911Retry(TypeUtils.parseBoolean(geoRetry));
                        } catch (Exception e) {
                            SecureLog.infoStrict(LOG_TAG, e.getMessage());
                        }
                    }

                    // The list entry is resolved in order: the selected entry, then an entry whose
                    // title matches the new number, then a new default entry that becomes the
                    // selected one. The last step always returns non-null, so the name fallback
                    // below always has an entry.
                    ContactAvatarHelper defaultIdentity = MyIDsApplication.getSelectedEntry();
                    if (defaultIdentity == null)
                        defaultIdentity = findIdentityByNumber(newIdentity.getNumber());
                    if (defaultIdentity == null)
                        defaultIdentity = createDefaultIdentity(newIdentity.getNumber());

                    // An empty name argument takes the entry's account id instead.
                    if (TextUtils.isEmpty(name)) {
                        if (defaultIdentity != null)
                            newIdentity.setName(defaultIdentity.getAccountId());
                    } else {
                        newIdentity.setName(name);
                    }

                    newIdentity.setIcon(icon);
                    // The relationship number fetch starts only for algorithm 1.
                    if (newIdentity.getAlgorithm() == 1) {
                        RelationshipNumberFetcher.startGetRelationshipNumber();
                    }

                    // Wi-Fi-only settings override the inbound mechanism chosen by the routing
                    // step above, setting it to 1.
                    if (globalSettings.isWifiOnly()) {
                        newIdentity.setCallMechanismIn(1L);
                        newIdentity.setWifiOnly(true);
                        newIdentity.setWifiCalling(true);
                    }

                    // The reply's default is overridden: it becomes "data" when e911 support is
                    // enabled and inbound data is allowed, and otherwise "minutes" when inbound
                    // minutes are allowed. Only when neither holds does the server value stand.
                    // Example: e911 true with data allowed gives "data" and transport flag 1; e911
                    // false with minutes allowed gives "minutes" and flag 0.
                    String defaultInboundCalling = response.getString(String.format("sls_num_data[%d].default_inbound_calling[1]", 1));
                    if (TypeUtils.parseBoolean(response.getString("sls_num_data[1].e911_support_enable[1]")) && newIdentity.getInboundCallsAllowData()) {
                        defaultInboundCalling = "data";
                    } else if (newIdentity.getInboundCallsAllowMinutes()) {
                        defaultInboundCalling = "minutes";
                    }

                    // Skipped when no default results, which also keeps a null out of
                    // getTransportFlag. The initialized flag is set before the fix task starts.
                    if (!TextUtils.isEmpty(defaultInboundCalling)) {
                        SecureLog.info("Stuff: ", "Set inbound setting");
                        BackProcessorService.initialized = true;
                        FixDataChannelAction.startFixDataChannel(getTransportFlag(defaultInboundCalling),
                                newIdentity.getNumber(),
                                newIdentity.getWifiOnly(),
                                newIdentity.getSipPassword());
                    }

                    final String defaultOutboundCalling = response.getString(String.format("sls_num_data[%d].default_outbound_calling[1]", 1));
                    // The outbound usage type is applied only when the reply names one.
                    if (!TextUtils.isEmpty(defaultOutboundCalling)) {
                        BackProcessorService.applyUsageType(newIdentity, defaultOutboundCalling);
                    }
                    SecureLog.trace(LOG_TAG, "identityId: " + id);
                    // If the identity does not already exist,
                    // save data to the new identity
                    if (id < 1) {
                        // getRowId is read after syncContactIdentity, so the current-identity
                        // setting takes whatever row id the sync leaves on the object. Settings
                        // are then marked configured and saved.
                        BackProcessorService.syncContactIdentity(newIdentity);

                        globalSettings.setCurrentIdentityLocal(newIdentity.getRowId());
                        globalSettings.setConfiguredWithSetup(true, null);

                        globalSettings.saveSettings();

                    } else {
                        // For an existing identity, the row id is set before updateById so that
                        // later getRowId calls refer to the same row.
                        newIdentity.setRowId(id);
                        newIdentity.updateById(id);
                    }
                    // XOR is true only when exactly one inbound option is allowed, for example
                    // true ^ false. This matches the forced routing above: the identity is saved
                    // again and the data-channel task starts for that row.
                    if (newIdentity.getInboundCallsAllowMinutes() ^ newIdentity.getInboundCallsAllowData()) {
                        newIdentity.updateById(newIdentity.getRowId());
                        SetDataChannelTask.start(newIdentity.getRowId(), true);
                    }

                    //Save Identity Config
                    IdentityConfig newIdentityConfig = new IdentityConfig();
                    // The config is stored under the row id, so this must run after the insert or
                    // update above.
                    newIdentityConfig.saveFromBundle(newIdentity.getRowId(), response, newIdentityConfig);

                    // Uses the stored SIP user name, which the step above may have just filled in.
                    GetDataChannelAction.start(MyIDsApplication.getContext(), MyIDsApplication.getSettingsStore().getStoredSipUsername(), newIdentity.getRowId());
                } else {
                    // Failure cleanup only covers an existing identity. The PIN flow's id defaults
                    // to -1, so a failed first create deletes nothing. The identity row is deleted
                    // and closed before its dependent records are removed.
                    SecureLog.error(LOG_TAG, "createIdentity ERROR: " + card.firstName + " : " + card.lastName);
                    // If there was an error, delete the identity
                    if (id > 0) {
                        newIdentity.deleteById(id);
                        newIdentity.close();
                        deleteIdentityRecords(id);
                    }
                }

                // Both outcomes post the card, so subscribers must check its return code;
                // EmptyState is posted after it.
                EventBus.getDefault().post(card);

                EventBus.getDefault().post(new EmptyState());
                // Native contacts are written only on success and only when no call is in
                // progress, counting both tracked and native calls. The second argument is true
                // when exactly one identities row exists.
                if (TextUtils.equals(card.firstName, "0") && TdmCallReceiver.getOngoingCallCount() == 0 && !TdmCallReceiver.isNativeCallActive()) {
                    if (!MyIDsApplication.getMainConfig().getGlobalSettings().isUsingNewRelationshipAdk()) {
                        NativeContactSync.createNativeContacts(newIdentity, newIdentity.countWhere(null, null) == 1);
                    } else {
                        NativeContactSync.createWorkContact(newIdentity, newIdentity.countWhere(null, null) == 1);
                    }
                    ContactsUtil.addMyIDsContacts(newIdentity);
                }
            }
        }

        // Execution is asynchronous; any exception inside the task stays on the pool thread.
        final CreateIdentityTask task = new CreateIdentityTask();
        MyIDsApplication.getThreadPool().execute(task);
    }

    /**
     * Builds a setup entry with the brand's default identity name and free plan values. If no
     * shared list exists yet, it creates and registers one, then adds the entry and makes it the
     * selected entry, so later selected-entry lookups return it.
     */
    private ContactAvatarHelper createDefaultIdentity(String number) {
        ContactAvatarHelper defaultIdentity = new ContactAvatarHelper(
                MyIDsApplication.getContext(),
                BrandResources.getText(BrandResources.TextType.DEFAULT_IDENTITY_NAME),
                number,
                AuthSession.FREE,
                PlanProfile.FREE,
                IconScreen.SETUP);

        ArrayList<ContactAvatarHelper> ids = MyIDsApplication.getIdentityList();
        if (ids == null) {
            ids = new ArrayList<>();
            MyIDsApplication.setIdentityList(ids);
        }

        ids.add(defaultIdentity);
        MyIDsApplication.setSelectedEntry(defaultIdentity);

        return defaultIdentity;
    }

    /**
     * Deletes call records, identity contacts, relationship records and schedules for the
     * identity, in that order. An exception skips the remaining deletions and is only logged, so
     * the caller never sees it.
     */
    private void deleteIdentityRecords(final long identityId) {
        try {
            final CallRecord callRecord = new CallRecord();
            callRecord.deleteByIdentity(identityId);

            final IdentityContact identityContact = new IdentityContact();
            identityContact.deleteByIdentity(identityId);

            final RelationshipRecord relationshipRecord = new RelationshipRecord();
            relationshipRecord.deleteByIdentity(identityId);

            final Schedule schedule = new Schedule();
            schedule.deleteForIdentity(identityId);
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, "deleteIdentityAssociatedRecords exception : " + e.getMessage());
        }
    }

    /**
     * Returns the first entry whose title matches the number by PhoneNumberUtils.compare, which
     * ignores formatting differences. It returns null when the list is null or no entry matches.
     */
    private ContactAvatarHelper findIdentityByNumber(String number) {
        ContactAvatarHelper defaultIdentity = null;
        if (MyIDsApplication.getIdentityList() == null)
            return null;
        for (ContactAvatarHelper identity : MyIDsApplication.getIdentityList()) {
            if (PhoneNumberUtils.compare(number, identity.getTitle())) {
                defaultIdentity = identity;
                break;
            }
        }
        return defaultIdentity;
    }

    /**
     * "wifi" or "data" gives 1, and any other value, "minutes" included, gives 0. The argument
     * must not be null because equals is called on it.
     */
    private long getTransportFlag(String transport) {
        long flag = 0;

        if (transport.equals("wifi") || transport.equals("data")) {
            flag = 1;
        }
        return flag;
    }

    /**
     * Queues creation with an optional SIP password; pass an id below 1 for a new identity. The
     * web password extra is added only when it is non-empty.
     */
    public static void startCreateIdentity(final long id,
                                           final String identity,
                                           final String org,
                                           final String deviceNumber,
                                           final String isSmsCapable,
                                           final String sipPassword,
                                           final int icon,
                                           final String name,
                                           final String webPassword) {
        final Context context = MyIDsApplication.getContext();

        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.ID", id);
        intent.putExtra("com.sydera.myids.service.extra.NUMBER", identity);
        intent.putExtra("com.sydera.myids.service.extra.ORG", org);
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNumber);
        intent.putExtra("com.sydera.myids.service.extra.SMS_CAPABLE", isSmsCapable);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        intent.putExtra("com.sydera.myids.service.extra.ICON", icon);
        intent.putExtra("com.sydera.myids.service.extra.NAME", name);
        if (!TextUtils.isEmpty(webPassword)) {
            intent.putExtra("com.sydera.myids.service.extra.WEB_PASSWORD", webPassword);
        }
        intent.setAction(ACTION_CREATE_IDENTITY);

        // The handler is registered only if none exists for the action, so an instance that is
        // already registered is kept.
        if (!BackProcessorService.hasHandler(ACTION_CREATE_IDENTITY))
            BackProcessorService.registerHandler(ACTION_CREATE_IDENTITY, new CreateIdentityService());

        BackProcessorService.enqueueAction(context, intent);
    }

    /**
     * Works like startCreateIdentity but carries a PIN and no ID or SIP password extra. runAction
     * therefore reads id -1, which means a new identity, and the task falls back to the stored SIP
     * password; the PIN is sent only when none is stored.
     */
    public static void startCreateIdentityWithPin(final String identity,
                                                  final String org,
                                                  final String deviceNumber,
                                                  final String isSmsCapable,
                                                  final String otpPin,
                                                  final int icon,
                                                  final String name,
                                                  final String webPassword) {
        final Context context = MyIDsApplication.getContext();

        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.NUMBER", identity);
        intent.putExtra("com.sydera.myids.service.extra.ORG", org);
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNumber);
        intent.putExtra("com.sydera.myids.service.extra.SMS_CAPABLE", isSmsCapable);
        intent.putExtra("com.sydera.myids.service.extra.PIN", otpPin);
        intent.putExtra("com.sydera.myids.service.extra.ICON", icon);
        intent.putExtra("com.sydera.myids.service.extra.NAME", name);
        if (!TextUtils.isEmpty(webPassword)) {
            intent.putExtra("com.sydera.myids.service.extra.WEB_PASSWORD", webPassword);
        }
        intent.setAction(ACTION_CREATE_IDENTITY);

        if (!BackProcessorService.hasHandler(ACTION_CREATE_IDENTITY))
            BackProcessorService.registerHandler(ACTION_CREATE_IDENTITY, new CreateIdentityService());

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle intentExtras) {
        // When not connected, nothing happens: no request is sent and no event is posted for this
        // intent.
        if (isConnected()) {
            final long identityId = intentExtras.getLong("com.sydera.myids.service.extra.ID", -1);
            final String identity = intentExtras.getString("com.sydera.myids.service.extra.NUMBER");
            final String organization = intentExtras.getString("com.sydera.myids.service.extra.ORG");
            final String deviceNumber = intentExtras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
            final String isSmsCapable = intentExtras.getString("com.sydera.myids.service.extra.SMS_CAPABLE");
            final String otpPin = intentExtras.getString("com.sydera.myids.service.extra.PIN");
            final String sipPassword = intentExtras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
            // A missing icon extra gives 1, and a missing ID gives -1, which creates a new
            // identity.
            final int icon = intentExtras.getInt("com.sydera.myids.service.extra.ICON", 1);
            final String name = intentExtras.getString("com.sydera.myids.service.extra.NAME");
            final String webPassword = intentExtras.getString("com.sydera.myids.service.extra.WEB_PASSWORD");
            createIdentity(identityId, identity, organization, deviceNumber, isSmsCapable, otpPin, sipPassword, icon, name, webPassword);
        }
    }
}
