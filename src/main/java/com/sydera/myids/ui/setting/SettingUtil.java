/*
 * Static helpers for the settings screens: they map a tapped item to a screen template, open the
 * matching activity with its title and identity id, and react when a setting control changes.
 * Lookup maps filled once in the static initializer chain item to template and template to title.
 * applyControlChange resolves the identity, then opens a screen, keeps sibling checkboxes
 * exclusive, confirms a contacts-source switch or starts forwarding and do-not-disturb services. A
 * separate path builds a support email from app, device and identity details and attaches a log
 * file that prepareLogFile copies from the exception log. Resolving an identity id also stores it
 * in the settings store.
 */
package com.sydera.myids.ui.setting;

import app.valritor.ValritorBuildConfig;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.DoNotDisturbService;
import com.sydera.myids.service.actions.DozeFix;
import com.sydera.myids.service.actions.ForwardingNumberService;
import com.sydera.myids.service.actions.PutSettingsProclet;
import com.sydera.myids.service.actions.SetCallForwardingAction;
import com.sydera.myids.service.actions.SwitchContactProviderAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.AbtUsTermsAndConditionActivity;
import com.sydera.myids.ui.setting.blocklist.IdentityBlockCallersSettings;
import com.sydera.myids.ui.setting.callhandling.IdentityCallHandlingAddNumActivity;
import com.sydera.myids.ui.setting.control.AppProtectionActivity;
import com.sydera.myids.ui.setting.control.item.CheckBoxSettingItem;
import com.sydera.myids.ui.setting.control.item.GrayHeadingSetting;
import com.sydera.myids.ui.setting.control.item.IconSwitchSetting;
import com.sydera.myids.ui.setting.control.item.RadioSettingControl;
import com.sydera.myids.ui.setting.control.item.SettingBase;
import com.sydera.myids.ui.setting.control.item.SettingCheckbox;
import com.sydera.myids.ui.setting.control.item.SwitchSetting;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.RingtoneUtil;
import com.sydera.myids.ui.util.ScheduleUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.logging.LogcatLogger;

import app.contacts.provider.ContactsSource;
import app.contacts.provider.SyncInterval;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.core.ContactEditor;
import app.log.SecureLog;
import app.main.VvmApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SettingUtil {

    public static final int DEFAULT_SPAN = 96;
    public static final int MODE_NONE = 0;
    public static final int OPTION_FOUR = 4;
    /**
     * Computed when the class loads: 1440 / (15 * 1) = 96, so it holds the same number as
     * DEFAULT_SPAN.
     */
    public static final int MAX_SPAN = 1440 / (15 * 1);
    public static int pendingIdentityId;
    /** Inbound option that SettingCheckbox brings its three inbound boxes in line with. */
    public static int inboundSetting;
    /**
     * Item-to-template lookup, filled only in the static initializer and read by findTemplate; an
     * item with no entry comes back from findTemplate as SettingTemplate.Undefined.
     */
    static HashMap<SettingItem, SettingTemplate> controlToTemplate;
    /**
     * Template-to-title lookup shared by getTitle and getTitleResId. A template with no entry,
     * such as HelpCenter, gets the generic settings string from both.
     */
    static HashMap<SettingTemplate, Integer> templateToTitleResId;
    /**
     * Maps each of the seven availability day items to its short weekday string; only
     * getAvailabilityDayName reads it.
     */
    static HashMap<SettingItem, Integer> availabilityDayResIds;
    public static final int DEFAULT_SYNC_MINUTES = 15;
    /**
     * Context used by sendLogFiles; together with the four email fields below it holds the
     * arguments that sendLogFiles hands to sendLogEmail.
     */
    private static Context context;
    private static final String TAG = "SettingUtil";
    private static Ringtone ringtone;
    private static String[] emailRecipients;
    private static String ratingValue;
    private static String commentsText;
    private static String emailSubject;

    private static final String SNAPSHOT_LOG_FILE_NAME = "movius_log_snapshot.txt";

    /**
     * Returns null for any item outside the seven day entries, for example IdentityAvailability
     * itself, so a caller must handle a null label.
     */
    public static String getAvailabilityDayName(Context context, SettingItem itemId) {
        Integer resId = availabilityDayResIds.get(itemId);
        return (resId != null) ? context.getResources().getString(resId) : null;
    }

    static {
        // Runs once when the class loads, so all three maps are complete before any static method
        // here can read them; no other code in this class writes to them.
        SecureLog.info(TAG, "TemplateMap is setting with ControlID and TemplateId");
        controlToTemplate = new HashMap<>();
        // Keys and values do not always share a name: AboutUs opens the About template,
        // IdentityText opens IdentityCallsSettings, IdentityTimeZone opens
        // IdentityTimeZoneForBusinessHours and SelectIdentity opens IdentityAdd.
        controlToTemplate.put(SettingItem.ApplicationSettings, SettingTemplate.ApplicationSettings);
        controlToTemplate.put(SettingItem.HelpFAQ, SettingTemplate.HelpFAQ);
        controlToTemplate.put(SettingItem.CustomerCare, SettingTemplate.CustomerCare);
        controlToTemplate.put(SettingItem.HelpCenter, SettingTemplate.HelpCenter);
        controlToTemplate.put(SettingItem.AboutUs, SettingTemplate.About);
        controlToTemplate.put(SettingItem.AppProtection, SettingTemplate.AppProtection);
        controlToTemplate.put(SettingItem.ZombiWifi, SettingTemplate.ZombiWifi);
        controlToTemplate.put(SettingItem.MinutesCallPopup, SettingTemplate.MinutesCallPopup);
        controlToTemplate.put(SettingItem.PersonalProfile, SettingTemplate.PersonalProfile);
        controlToTemplate.put(SettingItem.WifiOnly, SettingTemplate.WifiOnly);
        controlToTemplate.put(SettingItem.ChooseOnDialer, SettingTemplate.ChooseOnDialer);
        controlToTemplate.put(SettingItem.InboundMinutes, SettingTemplate.InboundMinutes);
        controlToTemplate.put(SettingItem.InboundMobileData, SettingTemplate.InboundMobileData);
        controlToTemplate.put(SettingItem.OutboundMinutes, SettingTemplate.OutboundMinutes);
        controlToTemplate.put(SettingItem.OutboundMobileData, SettingTemplate.OutboundMobileData);
        controlToTemplate.put(SettingItem.TryDataOtherwiseMinutes, SettingTemplate.TryDataOtherwiseMinutes);
        controlToTemplate.put(SettingItem.ManageCalls, SettingTemplate.ManageCalls);
        controlToTemplate.put(SettingItem.Security, SettingTemplate.Security);
        controlToTemplate.put(SettingItem.SetScreenLockPassword, SettingTemplate.SetScreenLockPassword);
        controlToTemplate.put(SettingItem.IdentityProfile, SettingTemplate.IdentityProfile);
        controlToTemplate.put(SettingItem.IdentityVM, SettingTemplate.IdentityVM);
        controlToTemplate.put(SettingItem.IdentityCalls, SettingTemplate.IdentityCalls);
        controlToTemplate.put(SettingItem.IdentityContacts, SettingTemplate.IdentityContacts);
        controlToTemplate.put(SettingItem.IdentityText, SettingTemplate.IdentityCallsSettings);
        controlToTemplate.put(SettingItem.IdentityContacts, SettingTemplate.IdentityContacts);
        controlToTemplate.put(SettingItem.IdentityVmRingtone, SettingTemplate.IdentityVMRingtone);
        controlToTemplate.put(SettingItem.IdentityCallRingtone, SettingTemplate.IdentityCallRingtone);
        controlToTemplate.put(SettingItem.IdentitySmsRingtone, SettingTemplate.IdentityTextRingtone);
        controlToTemplate.put(SettingItem.IdentityAdvancedSettings, SettingTemplate.IdentityAdvancedSettings);
        controlToTemplate.put(SettingItem.IdentityAvailability, SettingTemplate.IdentityAvailability);
        controlToTemplate.put(SettingItem.IdentityCallHandling, SettingTemplate.IdentityCallHandling);
        controlToTemplate.put(SettingItem.IdentityCallHandlingAddNumber, SettingTemplate.IdentityCallHandlingAddNumber);
        controlToTemplate.put(SettingItem.IdentityBlockCallers, SettingTemplate.IdentityBlockCallers);
        controlToTemplate.put(SettingItem.E911PersonelInformation, SettingTemplate.E911PersonelInformation);
        controlToTemplate.put(SettingItem.E911EditPersonelInformation, SettingTemplate.E911EditPersonalInformation);
        controlToTemplate.put(SettingItem.E911TermAndCondition, SettingTemplate.E911TermAndCondition);
        controlToTemplate.put(SettingItem.E911NewAddress, SettingTemplate.E911NewAddress);
        controlToTemplate.put(SettingItem.CallFeedBack, SettingTemplate.CallFeedBack);
        controlToTemplate.put(SettingItem.IdentitySyncInterval, SettingTemplate.IdentitySyncInterval);
        controlToTemplate.put(SettingItem.IdentityExchangeCredentials, SettingTemplate.IdentityExchangeCredentials);
        controlToTemplate.put(SettingItem.RunDiagnostics, SettingTemplate.RunDiagnostics);
        controlToTemplate.put(SettingItem.AppDataUsage, SettingTemplate.AppDataUsage);
        controlToTemplate.put(SettingItem.Sounds, SettingTemplate.Sounds);
        controlToTemplate.put(SettingItem.PictureMessaging, SettingTemplate.PictureMessaging);
        controlToTemplate.put(SettingItem.Help, SettingTemplate.Help);
        controlToTemplate.put(SettingItem.GDPRPersonalData, SettingTemplate.GDPRPersonalData);
        controlToTemplate.put(SettingItem.TermsAndPrivacyPolicy, SettingTemplate.TermsAndPrivacyPolicy);
        controlToTemplate.put(SettingItem.PrivacySetting, SettingTemplate.PrivacySetting);
        controlToTemplate.put(SettingItem.IdentityCFSMSOnlyClient, SettingTemplate.IdentityCFSMSOnlyUBS);
        controlToTemplate.put(SettingItem.IdentityTimeZone, SettingTemplate.IdentityTimeZoneForBusinessHours);
        controlToTemplate.put(SettingItem.SelectIdentity, SettingTemplate.IdentityAdd);

        SecureLog.info(TAG, "Title map is setting with the title with templeteId");
        templateToTitleResId = new HashMap<>();
        // Several templates share one title: InboundMinutes and OutboundMinutes both show
        // settings_minutes, and the three E911 address templates all show the personal information
        // title. A few strings come from the emmsdk resource package instead of this app's R.
        templateToTitleResId.put(SettingTemplate.ApplicationSettings, R.string.application_settings);
        templateToTitleResId.put(SettingTemplate.CustomerCare, R.string.contact_support_title);
        templateToTitleResId.put(SettingTemplate.MainSettings, R.string.settings);
        templateToTitleResId.put(SettingTemplate.SetScreenLockPassword, R.string.screen_lock_password);
        templateToTitleResId.put(SettingTemplate.Security, R.string.security);
        templateToTitleResId.put(SettingTemplate.IdentityVM, com.sydera.emmsdk.R.string.settings_voicemail);
        templateToTitleResId.put(SettingTemplate.IdentityVMRingtone, R.string.settings_voicemail_notification);
        templateToTitleResId.put(SettingTemplate.IdentityCalls, R.string.settings_title_sounds);
        templateToTitleResId.put(SettingTemplate.IdentityContacts, R.string.settings_contact_settings);
        templateToTitleResId.put(SettingTemplate.IdentityCallsSettings, R.string.settings_call_settings);
        templateToTitleResId.put(SettingTemplate.About, R.string.about_us);
        templateToTitleResId.put(SettingTemplate.HelpFAQ, R.string.faq);
        templateToTitleResId.put(SettingTemplate.AppProtection, R.string.settings_app_protection);
        templateToTitleResId.put(SettingTemplate.ZombiWifi, R.string.settings_zombi_wifi);
        templateToTitleResId.put(SettingTemplate.WifiOnly, R.string.settings_roaming_guard);
        templateToTitleResId.put(SettingTemplate.ChooseOnDialer, R.string.settings_choose_on_dialer);
        templateToTitleResId.put(SettingTemplate.InboundMinutes, R.string.settings_minutes);
        templateToTitleResId.put(SettingTemplate.InboundMobileData, R.string.settings_mobile_data);
        templateToTitleResId.put(SettingTemplate.OutboundMinutes, R.string.settings_minutes);
        templateToTitleResId.put(SettingTemplate.OutboundMobileData, R.string.settings_mobile_data);
        templateToTitleResId.put(SettingTemplate.TryDataOtherwiseMinutes, R.string.settings_trydata_minutes);
        templateToTitleResId.put(SettingTemplate.ManageCalls, R.string.settings_manage_availability);
        templateToTitleResId.put(SettingTemplate.MinutesCallPopup, R.string.settings_minutes_call_group);
        templateToTitleResId.put(SettingTemplate.IdentityProfile, R.string.settings_personalise_line);
        templateToTitleResId.put(SettingTemplate.IdentityVMRingtone, R.string.settings_voicemail_notification);
        templateToTitleResId.put(SettingTemplate.IdentityCallRingtone, R.string.setting_voip_ringtone);
        templateToTitleResId.put(SettingTemplate.IdentityTextRingtone, R.string.messaging_sms_ringtone);
        templateToTitleResId.put(SettingTemplate.IdentityAdvancedSettings, com.sydera.emmsdk.R.string.advanced_setting_screen_title);
        templateToTitleResId.put(SettingTemplate.IdentityAvailability, com.sydera.emmsdk.R.string.settings_availability);
        templateToTitleResId.put(SettingTemplate.IdentityCallHandling, R.string.settings_identity_extension);
        templateToTitleResId.put(SettingTemplate.IdentityCallHandlingAddNumber, R.string.addnumber_extension_add_numbers_title);
        templateToTitleResId.put(SettingTemplate.IdentityBlockCallers, R.string.identity_block_callers_title);
        templateToTitleResId.put(SettingTemplate.PersonalProfile, R.string.personal_profile);
        templateToTitleResId.put(SettingTemplate.IdentityAdd, R.string.add_new_number);
        templateToTitleResId.put(SettingTemplate.E911PersonelInformation, R.string.enine_personal_information);
        templateToTitleResId.put(SettingTemplate.E911EditPersonalInformation, R.string.enine_personal_information);
        templateToTitleResId.put(SettingTemplate.E911TermAndCondition, R.string.e911_terms_condition);
        templateToTitleResId.put(SettingTemplate.E911NewAddress, R.string.enine_personal_information);
        templateToTitleResId.put(SettingTemplate.CallFeedBack, R.string.call_feedback);
        templateToTitleResId.put(SettingTemplate.IdentitySyncInterval, R.string.sync_intervals);
        templateToTitleResId.put(SettingTemplate.IdentityExchangeCredentials, R.string.exchange_server_settings);
        templateToTitleResId.put(SettingTemplate.RunDiagnostics, R.string.settings_run_diagnostics_label_title);
        templateToTitleResId.put(SettingTemplate.AppDataUsage, R.string.settings_app_data_usage);
        templateToTitleResId.put(SettingTemplate.Sounds, R.string.settings_title_sounds);
        templateToTitleResId.put(SettingTemplate.PictureMessaging, R.string.settings_title_picturemessag);
        templateToTitleResId.put(SettingTemplate.Help, R.string.help);
        templateToTitleResId.put(SettingTemplate.GDPRPersonalData, R.string.gdpr_personal_data);
        templateToTitleResId.put(SettingTemplate.TermsAndPrivacyPolicy, R.string.privacy_policy_str_spannable);
        templateToTitleResId.put(SettingTemplate.PrivacySetting, R.string.privacy_settings);
        templateToTitleResId.put(SettingTemplate.IdentityCFSMSOnlyUBS, R.string.call_forwarding_for_smsonly_title);

        availabilityDayResIds = new HashMap<>();
        availabilityDayResIds.put(SettingItem.IdentityAvailabilityMon, com.sydera.emmsdk.R.string.new_schedule_monday_short);
        availabilityDayResIds.put(SettingItem.IdentityAvailabilityTue, com.sydera.emmsdk.R.string.new_schedule_tuesday_short);
        availabilityDayResIds.put(SettingItem.IdentityAvailabilityWed, com.sydera.emmsdk.R.string.new_schedule_wednesday_short);
        availabilityDayResIds.put(SettingItem.IdentityAvailabilityThu, com.sydera.emmsdk.R.string.new_schedule_thursday_short);
        availabilityDayResIds.put(SettingItem.IdentityAvailabilityFri, com.sydera.emmsdk.R.string.new_schedule_friday_short);
        availabilityDayResIds.put(SettingItem.IdentityAvailabilitySat, com.sydera.emmsdk.R.string.new_schedule_saturday_short);
        availabilityDayResIds.put(SettingItem.IdentityAvailabilitySun, com.sydera.emmsdk.R.string.new_schedule_sunday_short);
    }

    /**
     * Builds one intent for the template and starts it from caller; a null caller makes the call
     * do nothing. The intent first targets the generic SettingActivity with the template, its
     * title text and title resource id as extras, and the switch below replaces the target class
     * and adds IdentityId or other extras per template. Templates with no case, such as Undefined
     * or HelpFAQ, open the generic screen with just those extras. CLEAR_TOP with NEW_TASK brings a
     * running instance of the target forward and closes the activities above it.
     */
    public static void startSettingActivity(SettingActivity caller, SettingTemplate templateId, String value, boolean mTempValue) {
        String callerName = (caller != null) ? caller.getLocalClassName() : "null";
        if (caller != null) {
            SecureLog.info(TAG, "startSettingActivity( caller " + callerName + ", template " + templateId + ", val " + value + " )");
            SecureLog.info(TAG, "Setting screen title, resource id: " + getTitleResId(templateId));
            Integer titleId = getTitleResId(templateId);
            Intent intent = new Intent(caller, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("TemplateId", templateId);
            // The title text and its resource id come from the same lookup with the same fallback,
            // so both extras always name the same string.
            intent.putExtra("Title", getTitle(templateId));
            intent.putExtra("titleResourceID", titleId);
            // Resolved for every template before the switch, even ones that never read it, so
            // resolveIdentityId stores the id in the settings store on each call. Example: value
            // "42" stores and returns 42, while a value that parses to -1 falls back to the stored
            // or active identity.
            long identityId = resolveIdentityId(value);

            switch (templateId) {
                case AppProtection:
                    intent.setClass(caller, AppProtectionActivity.class);
                    break;

                case Security:
                    intent.setClass(caller, SecuritySettingsActivity.class);
                    break;
                case CustomerCare:
                    intent.setClass(caller, CustomerCareSettingActivity.class);
                    break;
                case RunDiagnostics:
                    intent.setClass(caller, RunDiagnosticsActivity.class);
                    break;
                case PrivacySetting:
                    intent.setClass(caller, PrivacySettingsActivity.class);
                    break;
                // All these templates share one activity; the TemplateId extra set above is what
                // tells that activity which section to show.
                case IdentityVM:
                case IdentityCalls:
                case IdentityCallsSettings:
                case WifiOnly:
                case ChooseOnDialer:
                case InboundMinutes:
                case InboundMobileData:
                case OutboundMinutes:
                case OutboundMobileData:
                case TryDataOtherwiseMinutes:
                case IdentityAdvancedSettings:
                    intent.setClass(caller, IdentityCallSettingActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;

                case IdentityContacts:
                    intent.setClass(caller, SettingContactActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;

                case E911TermAndCondition:
                    intent.setClass(caller, E911TCActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;

                case E911NewAddress:
                    intent.setClass(caller, E911NewAddressActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    // ObDataE911Status passes the caller's boolean flag through to the address
                    // screen unchanged.
                    intent.putExtra("ObDataE911Status", mTempValue);
                    break;

                case CallFeedBack:
                    intent.setClass(caller, CallFeedbackActivity.class);
                    break;

                // Only flavors that are neither EMM, restricted nor Valritor get the dedicated
                // credentials screen. The others fall back to the generic SettingActivity with
                // this template.
                case IdentityExchangeCredentials:
                    SecureLog.info(TAG, "IntIdentityExchangeCredentials");
                    if (!"emm".equals(ValritorBuildConfig.FLAVOR) && !"restricted".equals(ValritorBuildConfig.FLAVOR)) {
                        if (!"valritor".equals(ValritorBuildConfig.FLAVOR)) {
                            SecureLog.info(TAG, "Acme flavour");
                            intent.setClass(caller, SettingExchangeActivity.class);
                            intent.putExtra("IdentityId", identityId);
                        } else {
                            SecureLog.info(TAG, "Valritor");
                        }
                    }
                    break;

                case IdentityVMRingtone:
                case IdentityTextRingtone:
                case IdentityCallRingtone:
                    intent.setClass(caller, RingtoneSettingActivity.class);
                    // falls through: ringtone screens also use the list layout
                case IdentitySyncInterval:
                    // Reached by IdentitySyncInterval directly, which keeps the generic
                    // SettingActivity as target, and by the three ringtone templates after their
                    // class change; all of them get the list layout and the identity id.
                    intent.putExtra("LayoutResId", R.layout.setting_lv_activity);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case Sounds:
                    intent.setClass(caller, ManageSoundsActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;

                case AppDataUsage:
                    intent.setClass(caller, AppDataUsageActivity.class);
                    intent.putExtra("LayoutResId", R.layout.settings_data_usage_layout);
                    break;

                case PictureMessaging:
                    intent.setClass(caller, PictureMessageActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case Help:
                    intent.setClass(caller, HelpSettingsActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case ManageCalls:
                    intent.setClass(caller, IdentityManageCallsActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case IdentityAdd:
                    // no IdentityId: the screen fills a new identity, not an existing line
                    intent.setClass(caller, IdentityAddActivity.class);
                    break;
                case IdentityCFSMSOnlyUBS:
                    intent.setClass(caller, CallForwardingForSMSOnlySettingsActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;

                case PersonalProfile:
                    intent.setClass(caller, SettingProfileActivity.class);
                    break;
                case IdentityProfile:
                    intent.setClass(caller, IdentityProfileSettingActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case IdentityAvailability:
                    intent.setClass(caller, SettingAvailActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case IdentityCallHandling:
                    intent.setClass(caller, IdentityExtensionActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case IdentityCallHandlingAddNumber:
                    intent.setClass(caller, IdentityCallHandlingAddNumActivity.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case IdentityBlockCallers:
                    intent.setClass(caller, IdentityBlockCallersSettings.class);
                    intent.putExtra("IdentityId", identityId);
                    break;
                case About:
                    intent.setClass(caller, AboutSettingActivity.class);
                    break;
                // The target here depends on the identity's stored E911 status and address, so the
                // identity row is loaded first and closed once the choice is made.
                case E911PersonelInformation:
                    intent.putExtra("IdentityId", identityId);

                    Identity identity = new Identity();
                    identity.loadById(identityId);
                    int currentStatus = identity.getE911Status();
                    SecureLog.info(TAG, "Current identity E911 status is" + currentStatus);
                    String address = identity.getE911PersonalInfo();

                    // With the flag true, status 0 or 2 goes to the terms screen and any other
                    // status keeps the generic SettingActivity as target. With the flag false,
                    // status 0 or 2 also goes to the terms screen, a null stored address goes to
                    // the new address form, and otherwise the info screen opens. Example: flag
                    // false, status 1, address null gives E911NewAddressActivity.
                    if (mTempValue) {
                        if ((currentStatus == 0) || (currentStatus == 2)) {
                            intent.setClass(caller, E911TCActivity.class);
                            intent.putExtra("ObDataE911Status", mTempValue);
                        }
                    } else {
                        if ((currentStatus == 0) || (currentStatus == 2)) {
                            intent.setClass(caller, E911TCActivity.class);
                            intent.putExtra("ObDataE911Status", mTempValue);
                        } else {
                            if (address == null) {
                                SecureLog.info(TAG, "Address is Null");
                                intent.setClass(caller, E911NewAddressActivity.class);
                            } else {
                                intent.setClass(caller, E911InfoActivity.class);
                            }
                        }
                    }
                    identity.close();
                    break;
                case E911EditPersonalInformation:
                    intent.putExtra("IdentityId", identityId);
                    intent.setClass(caller, E911NewAddressActivity.class);
                    break;
                default:
                    break;
            }
            caller.startActivity(intent);
        }
    }

    /**
     * Turns a stored call mechanism code into the label used in the support email: 0 gives TDM, 1
     * gives SIP, 2 gives BOTH, and any other code is printed as its number, so 5 gives "5". The
     * switch uses the value cast to int, while the default branch prints the original long.
     */
    private static String callModeName(long mode) {

        String outMode;
        switch ((int) mode) {
            case 0:
                outMode = "TDM";
                break;
            case 1:
                outMode = "SIP";
                break;
            case 2:
                outMode = "BOTH";
                break;
            default:
                outMode = "" + mode;
        }

        return outMode;
    }

    /**
     * Uses the static context and email fields, so they must be set before this call; with a null
     * context the log file is still prepared but nothing is sent.
     */
    public static void sendLogFiles() {
        sendLogEmail(context, emailRecipients, ratingValue, commentsText, emailSubject);
    }
    /**
     * Prepares a fresh log file first and stops when prepareLogFile returns null. If a file exists
     * at the returned path, apps for which DeviceUtil.isGoodApp is true hand recipients, body,
     * subject and file to FlavorUtils.onPermissionResult, and all others send an ACTION_SEND
     * intent through a chooser. Any exception in this part, such as FileProvider rejecting the
     * path, is logged and dropped, so the caller sees no error.
     */
    private static void sendLogEmail(final Context context, String[] recipients,
                                                String ratingValue,
                                                String commentsText,
                                                String sublect) {
        String file = prepareLogFile(false);
        if (file == null) {
            SecureLog.warn(TAG, "file is null so cant attach");
            return;
        }

        try {
            if (context != null) {
                File logFile = new File(file);
                if (logFile.exists()) {
                    if (DeviceUtil.isGoodApp()) {
                        SecureLog.info(TAG, "generateLogFile method called for BB app");
                        new FlavorUtils().onPermissionResult(recipients, buildSupportEmailBody(context, ratingValue, commentsText), sublect, logFile);
                    } else {
                        SecureLog.info(TAG, "generateLogFile method called for non BB app");
                        // FileProvider turns the file path into a content URI under this
                        // authority, which has to match a provider declared for the app;
                        // getUriForFile throws IllegalArgumentException for a file outside that
                        // provider's configured paths.
                        Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", logFile);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, sublect);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, buildSupportEmailBody(context, ratingValue, commentsText));
                        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                        // setDataAndType sets the URI and the message/rfc822 type together;
                        // calling setData and setType one after the other would have each clear
                        // what the other set.
                        emailIntent.setDataAndType(path, "message/rfc822");
                        // Lets the chosen mail app read the content URI; setFlags replaces any
                        // flags the intent had before rather than adding to them.
                        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // If starting the chooser throws ActivityNotFoundException, the user
                            // gets a short toast instead of the mail screen.
                            context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.send_email_app_chooser)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(context, R.string.email_clients_none_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    SecureLog.warn(TAG, "file is null so cant attach");
                }
            }
        } catch (Exception e) {
            SecureLog.warn(TAG, "generateLogFile exception : " + e.getMessage());
        }
    }

    /**
     * Builds the support email text in order: an optional star rating, the comments block, app and
     * device details, then one entry per distinct identity number. A null context returns an empty
     * string. An exception after the version lookup stops building, and the text appended so far
     * is returned; the identity cursor is still closed in finally.
     */
    public static String buildSupportEmailBody(Context context, String ratingValue, String commentsText) {
        String body = "";
        if (context != null) {
            String appName = context.getResources().getString(R.string.app_name);
            String app_version_name;
            String app_version_code = "";
            try {
                // If the package lookup throws, the version name and code both stay empty and the
                // version line reads " ()".
                PackageInfo pi = MAMPackageManagement.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
                app_version_name = pi.versionName;
                app_version_code = "" + pi.versionCode;
            } catch (Exception e) {
                app_version_name = "";
            }
            Identity identity = null;
            try {
                String osVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
                String device = Build.MANUFACTURER + " " + Build.MODEL;
                String accessCode = MyIDsApplication.getSettingsStore().getAccessCode();
                // The settings store is tried first and global settings only when it gives
                // nothing; if both give null, the access code line is left out of the body below.
                if (accessCode == null || TextUtils.isEmpty(accessCode)) {
                    accessCode = MyIDsApplication.getMainConfig().getGlobalSettings().getAccessCode();
                }

                // The rating is parsed as a float and cast to int, which drops the fraction: "4.5"
                // gives 4 and four "* " marks, and "0.9" gives 0, an empty star line under the
                // header. A non-numeric rating throws, and the outer catch then returns an empty
                // body because nothing has been appended yet.
                if (!TextUtils.isEmpty(ratingValue)) {
                    int rating = (int) Float.parseFloat(ratingValue);
                    StringBuilder starRating = new StringBuilder();
                    for (int i = 0; i < rating; i++) {
                        starRating.append("* ");
                    }
                    body = "" + context.getResources().getString(R.string.techsupport_email_rating_header) + "\n "
                            + starRating.toString() + "\n \n";
                } else {
                    body = "";
                }

                // Without comments the body gets a header, blank lines and a footer; with comments
                // the text follows a different header and the footer is left out.
                if (TextUtils.isEmpty(commentsText)) {
                    body = body + context.getResources().getString(R.string.techsupport_email_comments_header)
                            + "\n\n\n\n\n" + context.getResources().getString(R.string.techsupport_email_comments_footer)
                            + "\n\n";
                } else {
                    body = body + context.getResources().getString(R.string.techsupport_email_rating_comments_header)
                            + "\n " + commentsText + "\n \n";
                }

                // Each detail line is a label string followed by " : value" and a newline; the
                // device value joins manufacturer and model with a space.
                body = body + context.getResources().getString(R.string.techsupport_email_do_not_remove_info)
                        + "\n\n" + context.getResources().getString(R.string.cc_app_name) + String.format(" : %s\n", appName)
                        + context.getResources().getString(R.string.cc_app_version) + String.format(" : %s\n", app_version_name + " (" + app_version_code + ")")
                        + context.getResources().getString(R.string.cc_os_version) + String.format(" : %s\n", osVersion)
                        + context.getResources().getString(R.string.cc_device) + String.format(" : %s\n", device);

                if (accessCode != null) {
                    body = body + context.getResources().getString(R.string.cc_accessCode) + String.format(" : %s\n", accessCode);
                }

                // The do-while runs only when searchSorted returns true, then keeps advancing the
                // same Identity object with next() until it returns false. A number already in the
                // list is skipped, so two rows sharing a number add one entry.
                identity = new Identity();
                List<String> numbers = new ArrayList<>();
                if (identity.searchSorted(null, null, null)) {
                    do {
                        if (!numbers.contains(identity.getNumber())) {
                            SecureLog.info(TAG, String.valueOf(identity.getRowId()));
                            String number = identity.getNumber();
                            String inCallMechanism = callModeName(identity.getCallMechanismIn());
                            String outCallMechanism = callModeName(identity.getCallMechanismOut());
                            String scheduleString = ScheduleUtil.getScheduleDescription(context, identity.getRowId());
                            // This global flag is read again for each identity and picks between
                            // two entry formats: the forwarded number, or the inbound and outbound
                            // mechanisms with the schedule. In the second format the schedule text
                            // is part of the second %s argument, so it follows the outbound label
                            // and a newline, and an empty schedule adds nothing, not even the
                            // manage-calls heading.
                            if (MyIDsApplication.getMainConfig().getGlobalSettings().isCallForwardingEnabledSmsOnly()) {
                                body = body + context.getResources().getString(R.string.cc_virtual_number) + String.format(" : %s\n", number)
                                        + context.getResources().getString(R.string.call_forwarding_number_cc_eamil) + String.format(" : %s\n", identity.getForwardedNumber());
                            } else {
                                body = body + context.getResources().getString(R.string.cc_virtual_number) + String.format(" : %s\n", number)
                                        + context.getResources().getString(R.string.cc_inbound_outbound_call_mechanism)
                                        + String.format(" : %s / %s\n", inCallMechanism, outCallMechanism + "\n" +
                                                (scheduleString.isEmpty() ? "" : context.getResources().getString(R.string.cc_manage_calls) + "\n" + scheduleString));
                            }

                            numbers.add(identity.getNumber());
                        }
                    } while (identity.next());

                }

            } catch (Exception e) {
                // the body built so far is returned
            } finally {
                if (identity != null) {
                    identity.close();
                }
            }
        }
        return body;
    }

    /**
     * Gives a name of the form /<app name>_<timestamp>.txt, where the timestamp is month-day-year,
     * an underscore, 12-hour time with seconds and an AM or PM marker, colons included. If the app
     * name lookup throws, file stays null and concatenation writes the text "null" in its place;
     * if formatting throws, the bare app name comes back without slash or extension.
     */
    private static String buildLogFileName() {
        String file = null;
        try {
            file = MyIDsApplication.getContext().getResources().getString(R.string.app_name);
            if (file == null) file = "Acme";
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        }
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy_hh:mm:ssa");
            String dateTime = sdf.format(calendar.getTime());
            file = "/" + file + "_" + dateTime + ".txt";
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        }
        return file;
    }

    /**
     * Turns a caller-supplied id string into an identity row id and records it as the current one.
     * An id other than -1 is stored in the settings store and returned. For -1 the identity count
     * decides: with exactly one identity, the active identity id is stored and returned, or
     * returned without storing when it is -1 or less; with zero or several identities, the id
     * already in the settings store is returned. Example: "7" stores and returns 7.
     */
    private static long resolveIdentityId(String value) {
        long id = TypeUtils.parseLong(value);
        String debugStr = "GIFV - ";
        SecureLog.debug(TAG, debugStr + "Id parsed " + id);
        String message;
        if (id == -1) {
            int cntIdentities = new Identity().countWhere(null, null);
            SecureLog.debug(TAG, debugStr + "Id count " + cntIdentities);
            if (cntIdentities != 1) {
                id = MyIDsApplication.getSettingsStore().getIdentityId();
                message = debugStr + "Id from appState ";
            } else {
                id = MyIDsApplication.getActiveIdentityId();
                SecureLog.debug(TAG, debugStr + "Id from getCurrentIdentity " + id);
                if (id <= -1) return id;
                MyIDsApplication.getSettingsStore().setIdentityId(id);
                message = debugStr + "set appState Id ";
            }
        } else {
            MyIDsApplication.getSettingsStore().setIdentityId(id);
            message = debugStr + "set appState Id ";
        }
        SecureLog.debug(TAG, message + id);

        return id;
    }

    /**
     * Assembles the log file and returns its path with "rev" inserted before the last four
     * characters, or null when anything in the try throws. With reset true the fixed debug log
     * name is used and nothing is copied; with reset false a timestamped name from
     * buildLogFileName is used. A report file already at the target path is deleted and recreated
     * empty, so when the delete succeeds the copy starts from an empty file.
     */
    public static String prepareLogFile(boolean reset) {
        String fileName = "";
        String selectFile = null;
        String seconderyReportFile = "movius_debug_log.txt";
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            if (reset) fileName = seconderyReportFile;
            else fileName = buildLogFileName();

            selectFile = LogcatLogger.getLogPath(fileName);
            String crashFile = LogcatLogger.getLogPath("movius_exception_log.txt");

            // The exception log sits under the same LogcatLogger log path as the report; only the
            // report file is deleted and rewritten, the exception log is only read.
            File reportFile = new File(selectFile);
            File crashAggregateFile = new File(crashFile);

            if(reportFile.exists()){
                boolean result = false;
                result = reportFile.delete();
                if(result){
                    boolean status = false;
                    status = reportFile.createNewFile();
                    SecureLog.info(TAG,"createNewFile.." + status+ "...Result of deletion of snapshot file: " + String.valueOf(result));
                }
            }
            if (!reset) {
                if(crashAggregateFile.exists()) {
                    reader = new BufferedReader(new FileReader(crashAggregateFile));
                    writer = new BufferedWriter(new FileWriter(reportFile));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line + "\n");
                    }
                    writer.write("\n");
                    // Closed here on the normal path; the finally block closes them again, which
                    // has no effect on a stream already closed, and also covers a copy loop that
                    // throws part way.
                    reader.close();
                    writer.close();
                }
            }
            // writeLog receives the bare file name, not the full path, and runs for both reset
            // values after any copying.
            LogcatLogger.writeLog("log", fileName, false, true);
        }catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
            // A null path is what makes sendLogEmail stop without attaching anything.
            selectFile = null;
        } finally {
            if (reader!= null) {
                try {
                    reader.close();
                }catch (IOException e) {
                    SecureLog.error(TAG, "IOException :" + e.getMessage());
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                }catch (IOException e) {
                    SecureLog.error(TAG, "IOException :" + e.getMessage());
                }
            }
        }
        // Takes the last four characters as the extension, so a name like report.txt comes back as
        // reportrev.txt. sendLogEmail then checks whether a file exists at this derived path
        // before attaching it.
        if(selectFile != null){
            /*
            * Inserts "rev" before the extension:
            * abc.txt becomes abcrev.txt
            * */
            selectFile = selectFile.substring(0, selectFile.length() - 4) + "rev" + selectFile.substring(selectFile.length() - 4);
        }
        return selectFile;
    }

    /**
     * Reads the identity's SMS ringtone field when ringtoneType is 2, the value of
     * RingtoneManager.TYPE_NOTIFICATION, and its call ringtone field for any other type. When the
     * stored value is empty, the title of the system default for that type is returned; when there
     * is no default either, the empty or null stored value comes back as is.
     */
    public static String getRingtoneName(Context context, Identity identity, int ringtoneType) {
        String ringtonString = null;
        if (ringtoneType == 2) {
            ringtonString = identity.getSmsRingtone();
        } else {
            ringtonString = identity.getCallRingtone();
        }
        if (TextUtils.isEmpty(ringtonString)) {
            Uri systemringtone = RingtoneManager.getActualDefaultRingtoneUri(MyIDsApplication.getContext(), ringtoneType);
            if (systemringtone != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(MyIDsApplication.getContext(), systemringtone);
                ringtonString = ringtone.getTitle(MyIDsApplication.getContext());
            }
        }
        return ringtonString;
    }

    /**
     * Items without a mapping give SettingTemplate.Undefined. startSettingActivity opens that as
     * the generic SettingActivity with the default settings title.
     */
    private static SettingTemplate findTemplate(SettingItem controlId) {
        SettingTemplate templateId = controlToTemplate.get(controlId);
        return (templateId == null ? SettingTemplate.Undefined : templateId);
    }

    /**
     * Both title getters fall back to R.string.settings for a template with no title entry, for
     * example Undefined; this one also resolves the text through the application context.
     */
    public static String getTitle(SettingTemplate templateId) {
        Integer titleId = templateToTitleResId.get(templateId);
        if (titleId == null) titleId = R.string.settings;
        return MyIDsApplication.getContext().getResources().getString(titleId);
    }

    public static Integer getTitleResId(SettingTemplate templateId) {
        Integer titleId = templateToTitleResId.get(templateId);
        if (titleId == null) titleId = R.string.settings;
        return titleId;
    }

    /**
     * Searches depth first in pre-order: the parent itself, then each child's subtree in index
     * order, returning the first view whose control id matches, or null. Every child is cast to
     * SettingBase, so a child of any other view type throws ClassCastException.
     */
    private static View findControl(SettingBase parent, SettingItem controlId) {
        if (parent.getControlId() == controlId) return parent;

        int childCnt = parent.getChildCount();
        for (int i = 0; i < childCnt; i++) {
            SettingBase sub = (SettingBase) parent.getChildAt(i);
            View control = findControl(sub, controlId);
            if (control != null) return control;
        }

        return null;
    }

    /**
     * Inflates with no parent, so root attributes that depend on a parent's LayoutParams are
     * dropped and the returned view is not attached anywhere.
     */
    public static View inflateView(Context context, int resId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(resId, null);
    }

    /**
     * Handles controls that act at once instead of through applyControlChange. For the three
     * ringtone items, value is what gets stored for the identity and stagingValue is the URI
     * string played as a preview, so stagingValue must be non-null because Uri.parse throws on
     * null. The sync interval item only stores value, and the sync-now item restarts the sync
     * service for the activity's identity.
     */
    public static void handleAction(SettingActivity activity, SettingItem controlId, String value, String stagingValue) {
        SecureLog.info(TAG, "handleAction method called with the SettingControlId of::" + controlId);
        switch(controlId){
            case IdentityVmRingtone:
            case IdentitySmsRingtone:
            case IdentityCallRingtone:
                SettingPersist.putIdentitySetting(controlId, activity.getIdentity4(), value);
                if(controlId == SettingItem.IdentityCallRingtone) {
                    SecureLog.info(TAG, "IdentityCallRingtone :" + stagingValue + " key :" + value);
                }

                RingtoneUtil.playRingtone(Uri.parse(stagingValue));
                break;
            case IdentitySyncInterval:
                SettingPersist.putIdentitySetting(controlId, activity.getIdentity4(), value);
                break;
            case IdentitySyncNow:
                FlavorUtils.restartSyncService(MyIDsApplication.getContext(), activity.getIdentity4());
                break;
            default:
                break;
        }
    }

    /**
     * Central reaction to a setting change, dispatched on the item's ordinal. It first makes sure
     * there is an identity id: the activity's id, else one resolved from value when value is
     * non-null, else the active identity. The switch then opens a screen, keeps exclusive
     * checkboxes in step, asks about contact sources or starts forwarding and do-not-disturb
     * updates. Every exception is swallowed, and the activity's identity object is closed in
     * finally on all paths, including after the recursive calls below.
     */
    public static void applyControlChange(SettingActivity activity, SettingItem controlId, String value, boolean mTempValue) {
        Identity id = activity.getIdentity4();
        try {
            long identityId = activity.getIdentityId();
            if (identityId == -1) {
                SecureLog.verbose(TAG, "SettingActivity identity not set. get Id from val");
                // resolveIdentityId also stores the id it finds in the settings store, so this
                // fallback changes the remembered identity as well.
                if(value != null) identityId = resolveIdentityId(value);
                if (identityId == -1) {
                    SecureLog.verbose(TAG, "WARNING!!!!!   SettingActivity identity not set!! using current identity");
                    identityId = MyIDsApplication.getActiveIdentityId();
                    // Only this last fallback reloads id; on the other paths id keeps whatever row
                    // the activity loaded, even when identityId was resolved from value.
                    id.loadById(identityId);
                }
            }

            // Case labels are SettingItem ordinals.
            switch (controlId.ordinal()) {
                case 51:
                case 48:
                case 52:
                case 100:
                case 36:
                case 38:
                case 43:
                case 39:
                case 17:
                case 37:
                case 44:
                case 64:
                case 40:
                case 41:
                case 42:
                case 88:
                case 89:
                case 90:
                case 91:
                case 116:
                case 120:
                case 118: {
                    // These items open their template with the resolved identityId as the value,
                    // so startSettingActivity resolves the same id again and stores it.
                    SecureLog.warn(TAG, "Identity value: " + identityId);
                    SettingTemplate templateId = findTemplate(controlId);
                    startSettingActivity(activity, templateId, String.valueOf(identityId), mTempValue);
                    break;
                }
                case 115:
                    // Started through the application context, so FLAG_ACTIVITY_NEW_TASK is
                    // required; starting an activity from a non-activity context without it
                    // throws.
                    activity.getApplicationContext().startActivity(new Intent(activity, AbtUsTermsAndConditionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case 113:
                case 114:
                    // These two always pass false as the E911 flag, whatever flag the caller gave.
                    startSettingActivity(activity, findTemplate(controlId), value, false);
                    break;
                case 8:
                    // Does nothing until onboarding reports completion.
                    if (MyIDsApplication.getOnboarding().isCompleted()) {
                        startSettingActivity(activity, findTemplate(controlId), value, mTempValue);
                    }
                    break;
                // These pass value unchanged, so startSettingActivity resolves the identity from
                // it as resolveIdentityId describes.
                case 2:
                case 3:
                case 5:
                case 4:
                case 18:
                case 19:
                case 35:
                case 111:
                case 112:
                case 63:
                    startSettingActivity(activity, findTemplate(controlId), value, mTempValue);
                    break;
                case 6: {
                    // A missing switch does nothing. A checked switch opens the template's screen,
                    // and an unchecked one turns the screen-lock password setting off at once
                    // without opening anything.
                    IconSwitchSetting appProtection = (IconSwitchSetting)activity.findControlById(SettingItem.AppProtection);
                    if(appProtection !=null) {
                        if(appProtection.isChecked()) {
                            startSettingActivity(activity, findTemplate(controlId), value, mTempValue);
                        } else {
                            MyIDsApplication.getMainConfig().getGlobalSettings().setPasswordScreenLock(false);
                        }
                    }
                    break;
                }
                case 7: {
                    SwitchSetting switchZWS = (SwitchSetting) activity.findControlById(SettingItem.ZombiWifi);
                    if (switchZWS != null) {
                        // Saves the switch's current checked state; value is not read in this
                        // case.
                        MyIDsApplication.getMainConfig().getGlobalSettings().saveAllowZombie(switchZWS.isChecked());
                    }
                    break;
                }
                case 117: {
                    SwitchSetting gdpr_switch = (SwitchSetting)activity.findControlById(SettingItem.GDPRPersonalData);
                    if(gdpr_switch !=null) {
                        // Stored as text and inverted: a checked switch stores "false" for
                        // suspended, an unchecked one stores "true".
                        MyIDsApplication.getMainConfig().getGlobalSettings().setGdprSuspended(String.valueOf(!gdpr_switch.isChecked()));
                    }
                    break;
                }
                case 9:
                    DozeFix.startPrompt(activity, true);
                    break;
                case 95:
                    if (activity.getIdentity4() != null) {
                        // Passes the identity's current contacts source code, which
                        // switchToExchange records as the previous source before opening the
                        // credentials screen.
                        switchToExchange(activity, controlId, activity.getIdentity4().getContactsUseNative());
                    }
                    break;
                case 10: {
                    SecureLog.info(TAG, "Wifi only for settings" +  id.getNumber());
                    // String.valueOf turns a null value into the text "null" before
                    // TypeUtils.parseBoolean sees it.
                    boolean isChecked = TypeUtils.parseBoolean(String.valueOf(value));
                    // The E911 path applies only when global settings report E911 support and the
                    // flavor is not restricted; otherwise visibility just follows the checked
                    // state. On that path, status 1 or 2 also just updates visibility. For any
                    // other status, checking opens the E911 flow through the recursive call below
                    // without touching visibility, and unchecking shows the call settings again.
                    if(MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support() && !"restricted".equals(ValritorBuildConfig.FLAVOR)) {
                        SecureLog.info(TAG, "Current Client is supporting E911 feature");
                        int currentStatus = id.getE911Status();
                        SecureLog.info(TAG, "Current identity E911 status is" + currentStatus);
                        if ((currentStatus == 1) || (currentStatus == 2)) {
                            SecureLog.info(TAG, "Identity client E911 accepted/declined");
                            SecureLog.info(TAG, "Hide in/out bound calls based on the wifi only status");
                            updateCallSettingVisibility(activity, id, isChecked);
                        } else {
                            SecureLog.info(TAG, "Current identity E911 feature is not Initiated");
                            if (isChecked) {
                                SecureLog.info(TAG, "Wifi only button status is true , we can show E911 t&c page");
                                // This is a recursive call with a null value and a true flag. The
                                // identity comes from the activity or the active identity. Here
                                // the status is neither 1 nor 2, so status 0 reaches the terms
                                // screen in startSettingActivity.
                                applyControlChange(activity, SettingItem.E911PersonelInformation, null, true);
                            } else {
                                SecureLog.info(TAG, "Wifi only button status is false, dont show any next page");
                                SecureLog.info(TAG, "WifiOnly is true, make sure Hide all in/out bound CallSettings");
                                updateCallSettingVisibility(activity, id, isChecked);
                            }
                        }
                    }else {
                        SecureLog.info(TAG, "This Client is not supporting E911 feature");
                        SecureLog.info(TAG, "Hide in/out bound calls based on the wifi only status");
                        updateCallSettingVisibility(activity, id, isChecked);
                    }
                    break;
                }
                case 12: {
                    SecureLog.info(TAG, "handleAction method performating the operation of InboundMinutes and all ");
                    // Clears TryDataOtherwiseMinutes and InboundMobileData when they are checked,
                    // leaving a single inbound choice; a control that is not on screen is skipped.
                    SettingCheckbox itemTryDataOtherwiseMinutes = (SettingCheckbox) activity.findControlById(SettingItem.TryDataOtherwiseMinutes);
                    if (itemTryDataOtherwiseMinutes != null) {
                        if (itemTryDataOtherwiseMinutes.isChecked()) {
                            itemTryDataOtherwiseMinutes.setOtherCheckBox(false);
                            itemTryDataOtherwiseMinutes.setChecked(false);
                        }
                    }
                    SettingCheckbox InboundMobileDataGroup = (SettingCheckbox) activity.findControlById(SettingItem.InboundMobileData);
                    if (InboundMobileDataGroup != null) {
                        if (InboundMobileDataGroup.isChecked()) {
                            InboundMobileDataGroup.setOtherCheckBox(false);
                            InboundMobileDataGroup.setChecked(false);
                        }
                    }
                    break;
                }
                case 13: {
                    SecureLog.info(TAG, "handleAction method performating the operation of InboundMobileData and all ");
                    // With E911 support, InboundMinutes and TryDataOtherwiseMinutes are cleared
                    // only while the status is 0 or 1, and any other status leaves them as they
                    // are. Without support they are always cleared in the same way.
                    if(MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
                        int currentStatus = id.getE911Status();
                        SecureLog.info(TAG, "Current identity E911 status is" + currentStatus);
                        if ((currentStatus == 0) || (currentStatus == 1)) {
                            SettingCheckbox inboundMinutesm = (SettingCheckbox) activity.findControlById(SettingItem.InboundMinutes);
                            if (inboundMinutesm != null) {
                                if (inboundMinutesm.isChecked()) {
                                    inboundMinutesm.setOtherCheckBox(false);
                                    inboundMinutesm.setChecked(false);
                                }
                            }

                            SettingCheckbox itemOutLook = (SettingCheckbox) activity.findControlById(SettingItem.TryDataOtherwiseMinutes);
                            if (itemOutLook != null) {
                                if (itemOutLook.isChecked()) {
                                    itemOutLook.setOtherCheckBox(false);
                                    itemOutLook.setChecked(false);
                                }
                            }
                        }
                    }else {
                        SettingCheckbox inboundMinutesm = (SettingCheckbox) activity.findControlById(SettingItem.InboundMinutes);
                        if (inboundMinutesm != null) {
                            if (inboundMinutesm.isChecked()) {
                                inboundMinutesm.setOtherCheckBox(false);
                                inboundMinutesm.setChecked(false);
                            }
                        }

                        SettingCheckbox itemOutLook = (SettingCheckbox) activity.findControlById(SettingItem.TryDataOtherwiseMinutes);
                        if (itemOutLook != null) {
                            if (itemOutLook.isChecked()) {
                                itemOutLook.setOtherCheckBox(false);
                                itemOutLook.setChecked(false);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    SecureLog.info(TAG, "handleAction method performating the operation of outboundMinutes and all ");

                    // Clears OutboundMobileData and ChooseOnDialer when checked. The outbound
                    // controls are cast to CheckBoxSettingItem and the inbound ones to
                    // SettingCheckbox; a cast that does not match the view's type throws and the
                    // outer catch drops the whole change.
                    CheckBoxSettingItem itemOutboundMobileData = (CheckBoxSettingItem) activity.findControlById(SettingItem.OutboundMobileData);
                    if (itemOutboundMobileData != null) {
                        if (itemOutboundMobileData.isChecked()) {
                            itemOutboundMobileData.setOtherCheckBox(false);
                            itemOutboundMobileData.setChecked(false);
                        }

                    }

                    CheckBoxSettingItem checkBoxSettingItem = (CheckBoxSettingItem) activity.findControlById(SettingItem.ChooseOnDialer);
                    if (checkBoxSettingItem != null) {
                        if (checkBoxSettingItem.isChecked()) {
                            checkBoxSettingItem.setOtherCheckBox(false);
                            checkBoxSettingItem.setChecked(false);
                        }
                    }
                    break;
                }
                case 15: {
                    SecureLog.info(TAG, "handleAction method performating the operation of outboundMobileData and all ");
                    SecureLog.info(TAG, " check the first time config : " + MyIDsApplication.getMainConfig().getGlobalSettings().isFreshInstall());
                    SecureLog.info(TAG, "Check before enableing mobile data,where e911 feature is enabled or not" + MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support());
                    // Without E911 support, OutboundMinutes and ChooseOnDialer are cleared at
                    // once. With support, they are cleared only for status 1 or 2; for any other
                    // status nothing is cleared and the E911 flow opens through a recursive call
                    // with a null value and the flag true.
                    if (!MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
                        SecureLog.info(TAG, "E911 feature is not enabled");
                        CheckBoxSettingItem itemChooseOnDilerMobileData = (CheckBoxSettingItem) activity.findControlById(SettingItem.OutboundMinutes);
                        if (itemChooseOnDilerMobileData != null) {
                            if (itemChooseOnDilerMobileData.isChecked()) {
                                itemChooseOnDilerMobileData.setOtherCheckBox(false);
                                itemChooseOnDilerMobileData.setChecked(false);
                            }

                        }
                        CheckBoxSettingItem chooseCheckBoxSettingItemOl = (CheckBoxSettingItem) activity.findControlById(SettingItem.ChooseOnDialer);
                        if (chooseCheckBoxSettingItemOl != null) {
                            if (chooseCheckBoxSettingItemOl.isChecked()) {
                                chooseCheckBoxSettingItemOl.setOtherCheckBox(false);
                                chooseCheckBoxSettingItemOl.setChecked(false);
                            }
                        }
                    } else {
                        int currentStatus = id.getE911Status();
                        SecureLog.info(TAG, "Current identity E911 status is" + currentStatus);
                        if (((currentStatus == 1) || (currentStatus ==2))) {
                            SecureLog.info(TAG, "E911 feature is successfully enabled last time only , so go ahead with settings operation");
                            CheckBoxSettingItem itemChooseOnDilerMobileData = (CheckBoxSettingItem) activity.findControlById(SettingItem.OutboundMinutes);
                            if (itemChooseOnDilerMobileData != null) {
                                if (itemChooseOnDilerMobileData.isChecked()) {
                                    itemChooseOnDilerMobileData.setOtherCheckBox(false);
                                    itemChooseOnDilerMobileData.setChecked(false);
                                }

                            }
                            CheckBoxSettingItem chooseCheckBoxSettingItemOl = (CheckBoxSettingItem) activity.findControlById(SettingItem.ChooseOnDialer);
                            if (chooseCheckBoxSettingItemOl != null) {
                                if (chooseCheckBoxSettingItemOl.isChecked()) {
                                    chooseCheckBoxSettingItemOl.setOtherCheckBox(false);
                                    chooseCheckBoxSettingItemOl.setChecked(false);
                                }
                            }
                        } else {
                            SecureLog.info(TAG, "E911 support feature still pending please do first e911 support, not activated");
                            applyControlChange(activity, SettingItem.E911PersonelInformation, null, true);
                            SecureLog.info(TAG, "E911 feature is activated just now so please change with go ahead");
                        }
                    }
                    break;
                }
                case 16: {
                    SecureLog.info(TAG, "handleAction method performating the operation of TryDataOtherwiseMinutes and all ");

                    // Both branches clear InboundMinutes and InboundMobileData in the same way;
                    // the E911 branch only adds a status log line.
                    if(MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
                        SecureLog.info(TAG, "Current identity E911 status is" + id.getE911Status());
                        SettingCheckbox itemInboundMinutes = (SettingCheckbox) activity.findControlById(SettingItem.InboundMinutes);
                        if (itemInboundMinutes != null) {
                            if (itemInboundMinutes.isChecked()) {
                                itemInboundMinutes.setOtherCheckBox(false);
                                itemInboundMinutes.setChecked(false);
                            }
                        }

                        SettingCheckbox itemInboundMobileData = (SettingCheckbox) activity.findControlById(SettingItem.InboundMobileData);
                        if (itemInboundMobileData != null) {
                            if (itemInboundMobileData.isChecked()) {
                                itemInboundMobileData.setOtherCheckBox(false);
                                itemInboundMobileData.setChecked(false);
                            }
                        }
                    }else {
                        SecureLog.debug(TAG, "E911 is not supported in device/server");
                        SettingCheckbox itemInboundMinutes = (SettingCheckbox) activity.findControlById(SettingItem.InboundMinutes);
                        if (itemInboundMinutes != null) {
                            if (itemInboundMinutes.isChecked()) {
                                itemInboundMinutes.setOtherCheckBox(false);
                                itemInboundMinutes.setChecked(false);
                            }
                        }

                        SettingCheckbox itemInboundMobileData = (SettingCheckbox) activity.findControlById(SettingItem.InboundMobileData);
                        if (itemInboundMobileData != null) {
                            if (itemInboundMobileData.isChecked()) {
                                itemInboundMobileData.setOtherCheckBox(false);
                                itemInboundMobileData.setChecked(false);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    SecureLog.info(TAG, "handleAction method performating the operation of ChooseOnDialer and all ");
                    // Clears OutboundMinutes and OutboundMobileData when checked, so only one
                    // outbound choice stays selected.
                    CheckBoxSettingItem itemOutboundMinutes = (CheckBoxSettingItem) activity.findControlById(SettingItem.OutboundMinutes);
                    if (itemOutboundMinutes != null) {
                        if (itemOutboundMinutes.isChecked()) {
                            itemOutboundMinutes.setOtherCheckBox(false);
                            itemOutboundMinutes.setChecked(false);
                        }
                    }
                    CheckBoxSettingItem checkOutboundMobileData = (CheckBoxSettingItem) activity.findControlById(SettingItem.OutboundMobileData);
                    if (checkOutboundMobileData != null) {
                        if (checkOutboundMobileData.isChecked()) {
                            checkOutboundMobileData.setOtherCheckBox(false);
                            checkOutboundMobileData.setChecked(false);
                        }
                    }
                    break;
                }
                case 85:
                case 82:
                    // These two items take no action here.
                    break;
                case 73: {
                    // Acts only when the new value and the stored value are both non-empty and
                    // differ; an equal, empty or missing value does nothing. Both are parsed as
                    // ints, so a non-numeric string throws and the outer catch drops it. The
                    // dialog title, message, toast text and buttons are then chosen from the old
                    // and new source codes.
                    if (!TextUtils.isEmpty(value)) {
                        int newValue = Integer.parseInt(value);
                        String prefsValue = SettingPersist.getIdentitySetting(controlId, activity.getIdentity4());

                        if (!TextUtils.isEmpty(prefsValue)) {
                            int prefsIntValue = Integer.parseInt(prefsValue);
                            if (prefsIntValue != newValue) {

                                int titleId = R.string.alert;
                                int messageId = R.string.change_to_exchange_from_local;
                                int localContactsMsgId = R.string.using_native_contacts;

                                // From the first-tested stored source: an Exchange target keeps
                                // the alert title with a device-specific message when
                                // DeviceUtil.isBlackBerryDevice is true, and otherwise switches to
                                // the attention title with the default message; any other target
                                // gets the native-contacts message. Example: Exchange target on a
                                // device where that check is false gives attention,
                                // change_to_exchange_from_local and using_exchange_contacts.
                                if (prefsIntValue == ContactsSource.Movius.getCode()) {
                                    //To Exchange
                                    if (newValue == ContactsSource.Exchange.getCode()) {
                                        if (DeviceUtil.isBlackBerryDevice()) {
                                            messageId = R.string.change_to_blackberry_exchange_from_local_bb;
                                        } else {
                                            titleId = R.string.attention;
                                        }
                                        localContactsMsgId = R.string.using_exchange_contacts;
                                        //To native
                                    } else {
                                        messageId = R.string.change_to_native_contacts_bb;
                                        titleId = R.string.attention;
                                    }
                                    showContactSourceDialog(activity, controlId, newValue, prefsIntValue, titleId, messageId, localContactsMsgId, value, com.sydera.emmsdk.R.string.settings_delete, R.string.contacts_dont_delete_btn);
                                    //From Exchange contacts
                                } else if (prefsIntValue == ContactsSource.Exchange.getCode()) {
                                    // From Exchange: the device check sets a first title and
                                    // message, which the target then refines. A native target
                                    // replaces both with the native-from-Exchange texts; the
                                    // first-tested source uses its own message, with a
                                    // device-specific variant, and the attention title; any other
                                    // target keeps the device-based texts and only sets the
                                    // Exchange toast text.
                                    if (DeviceUtil.isBlackBerryDevice()) {
                                        messageId = R.string.change_to_blackberry_exchange_from_local_bb;
                                    } else {
                                        titleId = R.string.attention;
                                    }

                                    //To native contacts
                                    if (newValue == ContactsSource.Native.getCode()) {
                                        messageId = R.string.change_to_native_contacts_from_exchange;
                                        titleId = R.string.attention;
                                    } else if (newValue != ContactsSource.Movius.getCode()) {
                                        localContactsMsgId = R.string.using_exchange_contacts;
                                    } else {
                                        messageId = R.string.change_to_movius_contacts_from_exchange;
                                        if (DeviceUtil.isBlackBerryDevice()) {
                                            messageId = R.string.change_to_movius_contacts_from_blackberry_exchange;
                                            localContactsMsgId = R.string.using_local_contacts;
                                        } else {
                                            localContactsMsgId = R.string.settings_local_contacts;
                                        }
                                        titleId = R.string.attention;
                                    }

                                    showContactSourceDialog(activity, controlId, newValue, prefsIntValue, titleId, messageId, localContactsMsgId, value, com.sydera.emmsdk.R.string.settings_delete, R.string.contacts_dont_delete_btn);
                                    //From any other source, to exchange
                                } else if (newValue == ContactsSource.Exchange.getCode()) {
                                    showContactSourceDialog(activity, controlId, newValue, prefsIntValue, R.string.use_local_contacts_title,
                                            DeviceUtil.isBlackBerryDevice() ? R.string.change_to_blackberry_exchange_from_local_bb : R.string.change_to_exchange_from_native,
                                            R.string.using_exchange_contacts, value, R.string.settings_ok, R.string.cancel_text);
                                    //to native contacts
                                } else if (newValue == ContactsSource.Native.getCode()) {
                                    showContactSourceDialog(activity, controlId, newValue, prefsIntValue, R.string.attention,
                                            R.string.change_to_native_contacts_bb, R.string.using_native_contacts, value,
                                            com.sydera.emmsdk.R.string.settings_delete, R.string.contacts_dont_delete_btn);
                                } else {
                                    showContactSourceDialog(activity, controlId, newValue, prefsIntValue, R.string.use_local_contacts_title,
                                            R.string.change_to_Local_from_native, R.string.using_local_contacts, value,
                                            R.string.text_ok, R.string.cancel);
                                }
                            }
                        }
                    }
                    break;
                }
                case 47: {
                    SecureLog.info(TAG, "handleAction method performating the operation of Voicemail Greetings ");
                    // Opens greetings only when visual voicemail is enabled, passing the identity
                    // id as text plus the identity's number and its two recording permissions.
                    if(MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm()) {
                        String Identityvalue = id.getNumber();
                        SecureLog.info(TAG, "identity value" + identityId);
                        if (id != null || Identityvalue != null) {
                            VvmApp.getInstance().openGreetings("" + identityId, Identityvalue, id.getVvmAllowSpokenNameRecording(), id.getVvmAllowCustomGreetingRecording());
                        }
                    }
                    break;
                }
                // Do-not-disturb and call forwarding are kept mutually exclusive. Turning DND on
                // first switches forwarding off, both in the saved control state and on the server
                // (a null number clears it). Only a value that Boolean.parseBoolean reads as true
                // turns DND on; an empty or null value means off. setDoNotDisturb runs on every
                // change, on or off.
                case 55: {
                    SecureLog.info(TAG, "handleAction method performating the operation of Do not disturb ");
                    boolean doNotDisturbState = false;
                    if (!TextUtils.isEmpty(value)) {
                        doNotDisturbState = Boolean.parseBoolean(value);
                    }
                    if (doNotDisturbState && id != null) {
                        String forwardingEnabled = SettingPersist.getIdentitySetting(SettingItem.IdentityCallForwarding, id);
                        boolean bcfState = TextUtils.isEmpty(forwardingEnabled) ? false : Boolean.parseBoolean(forwardingEnabled);
                        SecureLog.info(TAG, "bcfState" + bcfState);
                        if (bcfState) {
                            activity.saveControlStateAndSync(SettingItem.IdentityCallForwarding, false);
                            setCallForwarding(activity, null);
                        }
                    }
                    setDoNotDisturb(activity, doNotDisturbState);
                    break;
                }
                case 56: {
                    SecureLog.info(TAG, "handleAction method performating the operation of Call forwarding");
                    // A value that Boolean.parseBoolean reads as true turns forwarding on:
                    // do-not-disturb is first switched off, in the saved control state and on the
                    // server, then a dialog asks for the forwarding number and sends it on save.
                    // Turning forwarding off clears it on the server with an empty number and then
                    // starts ForwardingNumberService for the identity when id is non-null.
                    boolean forwardingState = false;

                    if (!TextUtils.isEmpty(value)) {
                        forwardingState = Boolean.parseBoolean(value);
                    }

                    if (forwardingState) {
                        String doNotDisturbEnabled = SettingPersist.getIdentitySetting(SettingItem.IdentityDoNotDisturb, id);
                        boolean dnd = TextUtils.isEmpty(doNotDisturbEnabled) ? false : Boolean.parseBoolean(doNotDisturbEnabled);
                        if (dnd) {
                            activity.saveControlStateAndSync(SettingItem.IdentityDoNotDisturb, false);
                            setDoNotDisturb(activity, false);
                        }
                        if (activity.getIdentity4() != null) {
                            showCallForwardingDialog(activity, activity.getIdentity4());
                        }
                    } else {
                        setCallForwarding(activity, null);
                        String serverAddress = MyIDsApplication.getSettingsStore().getDeviceNumber();
                        if (id != null) {
                            ForwardingNumberService.start(activity, serverAddress, id.getSipPassword(), id.getNumber());
                        }
                    }

                    break;
                }

                default:
                    SecureLog.info(TAG, "handleAction method performating the operation of default operation ");
                    break;
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            if (id !=null) {
                id.close();
            }
        }
    }


    /**
     * Only IdentitySyncInterval does anything: the identity's Exchange sync interval is turned
     * into its display label, and a non-empty label is sent to PutSettingsProclet as the new value
     * of that control. Every other template is ignored.
     */
    public static void updateSyncInterval(SettingActivity activity, SettingTemplate templateId) {
        switch (templateId) {
            case IdentitySyncInterval:
                Identity identity = activity.getIdentity4();
                String s = SyncInterval.labelFor(MyIDsApplication.getContext(), identity.getExchangeSyncInterval());
                if (!TextUtils.isEmpty(s)) {
                    SettingItem controlId = SettingItem.IdentitySyncInterval;
                    PutSettingsProclet.startSettingChanged(MyIDsApplication.getContext(), controlId, s);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows or hides the six call-routing checkboxes and their two headings together, and does
     * nothing unless all eight controls are on screen. isChecked true hides them all; false shows
     * them and reselects one outbound and one inbound box from the identity's stored mechanisms.
     */
    private static void updateCallSettingVisibility(SettingActivity activity, Identity identity, boolean isChecked) {
        GrayHeadingSetting settingControlMake = (GrayHeadingSetting) activity.findControlById(SettingItem.MakeCallsTitle);
        GrayHeadingSetting settingControlReceive = (GrayHeadingSetting) activity.findControlById(SettingItem.ReceiveCallsTitle);

        SettingCheckbox itemTryDataOtherwiseMinutes = (SettingCheckbox) activity.findControlById(SettingItem.TryDataOtherwiseMinutes);
        SettingCheckbox itemInboundMobileData = (SettingCheckbox) activity.findControlById(SettingItem.InboundMobileData);
        SettingCheckbox itemInboundMinutes = (SettingCheckbox) activity.findControlById(SettingItem.InboundMinutes);
        CheckBoxSettingItem itemOutboundMobileData = (CheckBoxSettingItem) activity.findControlById(SettingItem.OutboundMobileData);
        CheckBoxSettingItem itemChoose = (CheckBoxSettingItem) activity.findControlById(SettingItem.ChooseOnDialer);
        CheckBoxSettingItem itemOutboundMinutes = (CheckBoxSettingItem) activity.findControlById(SettingItem.OutboundMinutes);

        if (itemTryDataOtherwiseMinutes != null && itemInboundMobileData != null && itemInboundMinutes != null
                && itemOutboundMobileData != null && itemChoose != null && itemOutboundMinutes != null &&
                settingControlMake != null && settingControlReceive != null) {
            if(isChecked){
                itemTryDataOtherwiseMinutes.setVisibility(View.GONE);
                itemInboundMobileData.setVisibility(View.GONE);
                itemInboundMinutes.setVisibility(View.GONE);
                itemOutboundMobileData.setVisibility(View.GONE);
                itemChoose.setVisibility(View.GONE);
                itemOutboundMinutes.setVisibility(View.GONE);
                settingControlMake.setVisibility(View.GONE);
                settingControlReceive.setVisibility(View.GONE);

            }else {
                itemTryDataOtherwiseMinutes.setVisibility(View.VISIBLE);
                itemInboundMobileData.setVisibility(View.VISIBLE);
                itemInboundMinutes.setVisibility(View.VISIBLE);
                itemOutboundMobileData.setVisibility(View.VISIBLE);
                itemChoose.setVisibility(View.VISIBLE);
                itemOutboundMinutes.setVisibility(View.VISIBLE);
                settingControlMake.setVisibility(View.VISIBLE);
                settingControlReceive.setVisibility(View.VISIBLE);

                //check the default values selecting in the out bound calls
                if (identity.getCallMechanismOut() == 0L) {
                    SecureLog.info(TAG, "Identity oubound call status is TDM");
                    itemOutboundMinutes.setChecked(true);
                    itemOutboundMobileData.setChecked(false);
                    itemChoose.setChecked(false);
                } else if (identity.getCallMechanismOut() == 1L) {
                    SecureLog.info(TAG, "Identity oubound call status is SIP");
                    itemOutboundMobileData.setChecked(true);
                    itemOutboundMinutes.setChecked(false);
                    itemChoose.setChecked(false);
                } else if (identity.getCallMechanismOut() == 2L) {
                    SecureLog.info(TAG, "Identity oubound call status is BOTH");
                    itemChoose.setChecked(true);
                    itemOutboundMinutes.setChecked(false);
                    itemOutboundMobileData.setChecked(false);
                }

                //Check the default values selecting in the inbound calls
                String inboundState = String.valueOf(SettingPersist.getInboundRouting().fromMechanism(identity.getCallMechanismIn()));

                if (inboundState.equalsIgnoreCase("1")) {
                    SecureLog.info(TAG, "Identity calls InboundMinutes status = " + inboundState);
                    itemInboundMinutes.setChecked(true);
                    itemInboundMobileData.setChecked(false);
                    itemTryDataOtherwiseMinutes.setChecked(false);
                } else if (inboundState.equalsIgnoreCase("0")) {
                    SecureLog.info(TAG, "Identity calls InboundMobileData status = " + inboundState);
                    itemInboundMobileData.setChecked(true);
                    itemInboundMinutes.setChecked(false);
                    itemTryDataOtherwiseMinutes.setChecked(false);
                } else if (inboundState.equalsIgnoreCase("2")) {
                    SecureLog.info(TAG, "Identity calls TryDataOtherwiseMinutes status = " + inboundState);
                    itemTryDataOtherwiseMinutes.setChecked(true);
                    itemInboundMinutes.setChecked(false);
                    itemInboundMobileData.setChecked(false);
                }
            }

        }

    }

    /**
     * Public entry that sends with explicit arguments instead of the static fields that
     * sendLogFiles uses.
     */
    public static void sendLogEmailFor(final Context context, String[] recipients, String ratingValue, String commentsText, String sublect) {
        sendLogEmail(context, recipients, ratingValue, commentsText, sublect);
    }

    private static void setCallForwarding(SettingActivity activity, String number) {
        //mainly, set null for disable call forwarding
        Identity identity = activity.getIdentity4();
        SecureLog.warn(TAG, "setCallForwarding(" + (identity != null ? identity.getName() : null) + " , " + number + ")");

        // Nothing happens without an identity. Otherwise a toast is shown at once, and
        // SetCallForwardingAction gets the identity's number as user name, its SIP password or an
        // empty string when that is null, the value of getDeviceNumber in the server argument, and
        // the forwarding number, with null turned into an empty string.
        if (identity != null) {
            Toast.makeText(MyIDsApplication.getContext(), R.string.setting_call_forward_updating, Toast.LENGTH_LONG).show();
            String currentPassword = identity.getSipPassword() == null ? "" : identity.getSipPassword();
            String SipUsername = identity.getNumber();
            String serverUrl = MyIDsApplication.getSettingsStore().getDeviceNumber();
            if (number == null) {
                number = "";
            }
            SetCallForwardingAction.start(MyIDsApplication.getContext(), serverUrl, currentPassword, SipUsername, number);
        }
    }

    /**
     * Sends the state as the text "true" or "false" together with the identity's row id; with no
     * identity nothing is sent.
     */
    public static void setDoNotDisturb(SettingActivity activity, boolean doNotDisturb) {

        Identity identity = activity.getIdentity4();
        SecureLog.warn(TAG, "setDoNotDisturb( id: " + (identity != null ? identity.getName() : null) + ", state: " + doNotDisturb);
        if (identity != null) {
            String currentPassword = identity.getSipPassword() == null ? "" : identity.getSipPassword();
            String SipUsername = identity.getNumber();
            String serverUrl = MyIDsApplication.getSettingsStore().getDeviceNumber();

            DoNotDisturbService.startSetDoNotDisturb(MyIDsApplication.getContext(), serverUrl, currentPassword, SipUsername, String.valueOf(doNotDisturb), identity.getRowId());
        }
    }

    /**
     * Shows the confirm dialog for a contacts source change, or declines it at once. It declines
     * only when the flavor is emm or restricted, the message is the device-specific Exchange one
     * and there is no connection: a toast is shown and the radio group and stored setting go back
     * to prefsIntValue. Confirming stores value, starts the provider switch for the new source and
     * runs the per-source steps below; cancelling restores the previous source like the declined
     * case.
     */
    private static void showContactSourceDialog(final SettingActivity activity, final SettingItem controlId, final int newValue, final int prefsIntValue, int titleId, int messageId, final int localContactsMsgId, final String value, int positiveButtonText, final int cancelButtonText) {

        final RadioSettingControl radioGroup = (RadioSettingControl) activity.findControlById(SettingItem.IdentityContactsUseGroup);

        if(!("emm".equals(ValritorBuildConfig.FLAVOR) || "restricted".equals(ValritorBuildConfig.FLAVOR))
                || messageId != R.string.change_to_blackberry_exchange_from_local_bb || ConnectivityReceiver.isConnected(MyIDsApplication.getContext())) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(titleId);
            final Identity identity = activity.getIdentity4();
            builder.setMessage(messageId).setCancelable(false).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SettingPersist.putIdentitySetting(controlId, activity.getIdentity4(), value);
                    SwitchContactProviderAction.startSwitchContactProvider(String.valueOf(activity.getIdentityId()), ContactsSource.fromCode(newValue));
                    dialog.dismiss();
                    GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
                    // The imported-all-local-contacts flag is reset on every confirmed switch,
                    // whatever the target source.
                    globalSettings.setImportedAllLocalContacts(false);
                    SecureLog.info(TAG, "Import all contacts source state: " + globalSettings.isImportedAllLocalContacts());
                    // For an Exchange target the steps depend on the flavor. emm and restricted
                    // record the old source, mark the identity as using Exchange with sync state
                    // "0" and save that row before creating and dismissing a ContactEditor for it.
                    // "valritor" starts an Exchange sync when connected and shows a toast
                    // otherwise. Other flavors go through the credential check below.
                    if(newValue == ContactsSource.Exchange.getCode()) {
                        if ("emm".equals(ValritorBuildConfig.FLAVOR) || "restricted".equals(ValritorBuildConfig.FLAVOR))
                        {
                            MyIDsApplication.getSettingsStore().setPreviousContactsSource(prefsIntValue);
                            Identity id = activity.getIdentity4();
                            if (id == null) {
                                return;
                            }

                            id.setContactsUseNative(ContactsSource.Exchange.getCode());
                            id.setExchangeSyncState("0");
                            id.updateById(id.getRowId());
                            ContactEditor contactEditor = new ContactEditor(activity, id, 1);
                            contactEditor.dismiss();

                        } else if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                            if (ConnectivityReceiver.isConnected(MyIDsApplication.getContext())) {
                                FlavorUtils.startExchangeSync(Boolean.TRUE);
                            } else {
                                Toast.makeText(MyIDsApplication.getContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Stored credentials are cleared when at least one of user, password
                            // and server URL is set; after that, any of the three reading empty
                            // sends the user to the credentials screen through switchToExchange
                            // with the old source.
                            if (!(TextUtils.isEmpty(identity.getExchangeUser()) && TextUtils.isEmpty(identity.getExchangePassword()) && TextUtils.isEmpty(identity.getExchangeServerUrl()))) {
                                identity.clearExchangeData();
                            }
                            if (TextUtils.isEmpty(identity.getExchangeUser()) || TextUtils.isEmpty(identity.getExchangePassword()) || TextUtils.isEmpty(identity.getExchangeServerUrl())) {
                                switchToExchange(activity, controlId, prefsIntValue);
                            }
                        }
                    }else if( newValue ==  ContactsSource.Movius.getCode() || newValue ==  ContactsSource.Native.getCode()){
                        // For the other two targets tested here, Exchange is turned off globally,
                        // the identity's Exchange data is cleared and sync is marked as not
                        // needed. When the old source was Exchange, the contacts screen is
                        // reopened for the same identity and this activity finishes.
                        globalSettings.setExchangeEnabled(false);
                        activity.getIdentity4().clearExchangeData();
                        Toast.makeText(activity, localContactsMsgId, Toast.LENGTH_SHORT).show();
                        MyIDsApplication.getMainConfig().getGlobalSettings().saveIsSyncNeeded(false);
                        if(prefsIntValue == ContactsSource.Exchange.getCode()) {
                            startSettingActivity(activity, SettingTemplate.IdentityContacts, String.valueOf(activity.getIdentityId()), false);
                            activity.finish();
                        }
                    }

                }
            }).setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(radioGroup!=null) {
                        // Puts the radio selection and stored value back to the previous source;
                        // both steps are skipped when the group is not on screen.
                        radioGroup.selectControl(ContactsSource.settingForCode(prefsIntValue), true);
                        SettingPersist.putIdentitySetting(controlId, activity.getIdentity4(), Integer.toString(prefsIntValue));
                    }
                    dialog.cancel();
                }
            });
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
            Toast.makeText(MyIDsApplication.getContext(), R.string.unable_to_reach_server_check_netowrk, Toast.LENGTH_SHORT).show();
            radioGroup.selectControl(ContactsSource.settingForCode(prefsIntValue), true);
            SettingPersist.putIdentitySetting(controlId, activity.getIdentity4(), Integer.toString(prefsIntValue));
        }
    }

    /**
     * Records newValue as the previous contacts source, then opens the credentials screen. Only
     * some flavors route that screen to a dedicated activity (see startSettingActivity).
     */
    private static void switchToExchange(final SettingActivity activity, final SettingItem controlId, int newValue) {
        SecureLog.warn(TAG, "exchange Identity value :" + activity.getIdentityId());
        MyIDsApplication.getSettingsStore().setPreviousContactsSource(newValue);
        startSettingActivity(activity, SettingTemplate.IdentityExchangeCredentials, "" + activity.getIdentityId(), false);
    }


    /**
     * Prompts for a forwarding number, prefilled with the one stored for the identity. Save
     * normalizes the text; a dialable result is stored, sent to the server, confirmed by a toast
     * and followed by ForwardingNumberService, while anything else shows an error toast and opens
     * a fresh dialog, since a button click has already closed this one. The dialog is not
     * cancelable, so only its two buttons close it.
     */
    private static void showCallForwardingDialog(final SettingActivity activity, final Identity identity) {

        View entryView = activity.getLayoutInflater().inflate(R.layout.settings_dialog_forwarding_number, null);
        AlertDialog.Builder entryDialogBuilder = new MAMAlertDialogBuilder(activity);
        entryDialogBuilder.setView(entryView);

        final EditText numberField = (EditText) entryView.findViewById(R.id.setting_dialog_phone);
        String processedPhoneNumber = SettingPersist.getIdentitySetting(SettingItem.IdentityCallForwardNumber, identity);

        numberField.setText(processedPhoneNumber);

        entryDialogBuilder.setCancelable(false).
                setPositiveButton(com.sydera.emmsdk.R.string.settings_save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The number is normalized before the dialable check, and it is
                                // the normalized form that gets stored and sent.
                                String processedPhoneNumber = E164NumberUtils.normalizeNumber(numberField.getText().toString());
                                if (E164NumberUtils.isDialable(processedPhoneNumber)) {
                                    SettingPersist.putIdentitySetting(SettingItem.IdentityCallForwardNumber, identity, processedPhoneNumber);
                                    setCallForwarding(activity, processedPhoneNumber);
                                    dialog.dismiss();
                                    Toast.makeText(activity, R.string.setting_forwarding_number_set, Toast.LENGTH_LONG).show();
                                    String serverURL = MyIDsApplication.getSettingsStore().getDeviceNumber();
                                    ForwardingNumberService.start(activity, serverURL, identity.getSipPassword(), identity.getNumber());

                                } else {
                                    Toast.makeText(activity, activity.getResources().getString(R.string.not_a_valid_phone_number), Toast.LENGTH_LONG).show();
                                    showCallForwardingDialog(activity, identity);
                                }
                            }
                        }).
                setNegativeButton(com.sydera.emmsdk.R.string.settings_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        //If cancel the call forwarding scheme, make the switch to False and It should show always turn off state
                        activity.saveControlStateAndSync(SettingItem.IdentityCallForwarding, false);
                        // Besides the switch state, forwarding is cleared on the server with an
                        // empty number and notifyGlobalSettingChanged is told the control is now
                        // false.
                        setCallForwarding(activity, null);
                        SettingPersist.notifyGlobalSettingChanged(SettingItem.IdentityCallForwarding, String.valueOf(false));
                    }
                });


        AlertDialog entryDialog = entryDialogBuilder.create();
        entryDialog.show();

    }

}
