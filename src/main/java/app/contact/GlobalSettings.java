/*
 * Holds the app's global settings as one object whose fields mirror server and stored preference
 * keys, backed by a KeyValueStore that is created on first use. Values arrive three ways: Gson
 * fills the @SerializedName fields, applySetting routes a server key and string value through the
 * setters map built by registerSetters, and loadSettings copies stored entries back into the
 * fields. Many settings have a pair of setters: the plain one updates the field and writes the
 * same key to the store, while the Local variant changes only the in-memory field, so saveSettings
 * or a later plain setter is needed to persist it. A second group of methods has no field at all
 * and reads or writes a store entry directly under its key. setConfiguredWithSetup is the one
 * method that does more than store values, posting first-time setup work to the main thread.
 */
package app.contact;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.onboard.ReOnBoardSyncHandler;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.PreferenceStore;
import com.sydera.myids.util.TypeUtils;
import app.storage.KeyValueStore;
import app.log.SecureLog;
import app.sip.SipService;

import java.util.HashMap;

/**
 * Every constructor calls registerSetters before anything else, so the setters map exists as soon
 * as an instance does; the store handle, by contrast, stays null until the first method that needs
 * it calls getPrefStore, which means building an instance does not touch stored preferences.
 */
public class GlobalSettings {

    /**
     * Same text as the literal tag passed by the SecureLog calls in getDefaultOrgId,
     * clearAskingPermission, clearSecurityPassAndHint and setConfiguredWithSetup, so the class
     * logs under one tag whichever form is used.
     */
    private static final String TAG = "GlobalSettings";
    /**
     * Public name of the store entry that saveAuthToken writes and getPrefAuthToken reads; both of
     * those pass the same text as a literal instead of this constant, so renaming the constant
     * alone would leave them on the old key while outside readers moved to the new one.
     */
    public static final String PREF_AUTH_TOKEN = "PREF_AUTH_TOKEN";
    /**
     * getPrefUserTenant reads through this constant, while savePrefUserTenant writes the same text
     * as a literal; the two spellings must stay identical for a saved tenant to be read back.
     */
    private static final String PREF_USER_TENANT = "PREF_USER_TENANT";

    // Server setting key -> setter that applies and persists the value
    private HashMap<String, SettingSetter> setters;

    @SerializedName("configured")
    private boolean configured;
    @SerializedName("apply_charges")
    private boolean applyCharges;
    /**
     * Arrives through applySetting as a string and is turned into a boolean by
     * TypeUtils.parseBoolean before setCanCreateIdentities stores it; isCanCreateIdentities reads
     * the field, not the store.
     */
    @SerializedName("can_create_identities")
    private boolean canCreateIdentities;
    @SerializedName("company_logo_file")
    private String companyLogoFile;
    @SerializedName("company_title")
    private String companyTitle;
    @SerializedName("currency_local")
    private String currencyLocal;
    @SerializedName("default_ip")
    private String defaultIp;
    @SerializedName("default_org_id")
    private String defaultOrgId;
    /**
     * The one plain boolean flag here that starts as true. loadSettings overwrites it only when
     * enable_tdm_overlay is present in the store, passing false as its fallback, so with an empty
     * store the field stays true. isTdmOverlayEnabled is the reader.
     */
    @SerializedName("enable_tdm_overlay")
    private boolean enableTdmOverlay = true;
    /**
     * Two fallbacks meet here: the setters-map entry hands -1 to TypeUtils.parseIntOrDefault,
     * while loadSettings hands 0 to getIntOrDefault. Whatever the parse yields is both kept and
     * written by setMaxNumberOfIdentities.
     */
    @SerializedName("max_number_of_identities")
    private int maxNumberOfIdentities;
    /**
     * Both setPhoneNumber and setPhoneNumberLocal pass the incoming text through
     * E164NumberUtils.normalizeNumber and then PhoneUtil.digitsOnly before keeping it, so the
     * field holds the transformed number rather than the caller's input. The constructors and
     * loadSettings copy it unchanged.
     */
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("product_logo_file")
    private String productLogoFile;
    @SerializedName("product_title")
    private String productTitle;
    @SerializedName("report_data_usage")
    private boolean reportDataUsage;
    @SerializedName("theme_color")
    private String themeColor;
    /**
     * Starts at -1 before anything is set. The setters-map entry also uses -1L as its parse
     * fallback, but loadSettings passes 0L as the fallback to getLongOrDefault, so the two load
     * paths do not share one default.
     */
    @SerializedName("current_identity")
    private long currentIdentity = -1l;
    /**
     * Kept as an int; applySetting parses it with -1 as the fallback and loadSettings reads it
     * with 0 as the fallback, and the persisting setter writes it with putInt.
     */
    @SerializedName("profile_image")
    private int profileImage;
    /**
     * clearSecurityPassAndHint removes the stored screen_lock_password and password_hint entries
     * but leaves this field and passwordHint as they are, so the getters keep returning the old
     * values and a later saveSettings writes them back.
     */
    @SerializedName("screen_lock_password")
    private String screenLockPassword;
    @SerializedName("password_screen_lock")
    private boolean passwordScreenLock;
    @SerializedName("password_hint")
    private String passwordHint;
    /**
     * Has a persisting setter and a Local variant, and loadSettings and saveSettings handle
     * password_five_attempts_over, but there is no entry for it in the setters map, so
     * applySetting cannot change it.
     */
    @SerializedName("password_five_attempts_over")
    private boolean passwordFiveAttemptsOver;
    @SerializedName("sync_data_via")
    private String syncDataVia;
    @SerializedName("sync_frequency")
    private String syncFrequency;
    @SerializedName("sip_username")
    private String sipUsername;
    @SerializedName("sip_password")
    private String sipPassword;
    @SerializedName("email_password")
    private String emailPassword;
    @SerializedName("myid_token")
    private String myidToken;
    @SerializedName("sms_capable")
    private boolean smsCapable;
    @SerializedName("sip_address")
    private String sipAddress;
    @SerializedName("data_channel")
    private String dataChannel;
    /**
     * Stored with putInt; the setters-map entry falls back to -1 and loadSettings to 0, and
     * setSipRegistrationIntervalLocal updates only this field.
     */
    @SerializedName("sip_registration_interval")
    private int sipRegistrationInterval;
    @SerializedName("wifi_only")
    private boolean wifiOnly;
    @SerializedName("data_reporting")
    private boolean dataReporting;
    @SerializedName("data_reporting_interval")
    private int dataReportingInterval;
    @SerializedName("data_reporting_threshold")
    private int dataReportingThreshold;
    /**
     * The rx and tx counters are longs throughout: applySetting parses them with
     * parseLongOrDefault and -1L, loadSettings reads them with getLongOrDefault and 0L, and
     * setDataRx and setDataTx write them with putLong.
     */
    @SerializedName("data_rx")
    private long dataRx;
    @SerializedName("data_tx")
    private long dataTx;
    @SerializedName("call_with_minutes")
    private boolean callWithMinutes;
    @SerializedName("crash_report")
    private String crashReport;
    @SerializedName("secure_sip")
    private boolean secureSip;
    @SerializedName("secure_http")
    private boolean secureHttp;
    @SerializedName("auth_required")
    private boolean authRequired;
    @SerializedName("primary_line")
    private boolean primaryLine;
    @SerializedName("native_sms_allowed")
    private boolean nativeSmsAllowed;
    @SerializedName("use_adk_identities")
    private boolean useAdkIdentities;
    @SerializedName("photo_uri")
    private String photoUri;
    @SerializedName("email")
    private String email;
    @SerializedName("eap_username")
    private String eapUsername;
    @SerializedName("eap_password")
    private String eapPassword;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("user_address")
    private String userAddress;
    @SerializedName("user_address_2")
    private String userAddress2;
    @SerializedName("user_address_city")
    private String userAddressCity;
    @SerializedName("user_address_state")
    private String userAddressState;
    @SerializedName("user_address_zip")
    private String userAddressZip;
    @SerializedName("user_address_country")
    private String userAddressCountry;
    @SerializedName("is_ringtone_enabled")
    private boolean ringtoneEnabled;
    @SerializedName("sms_reporting")
    private boolean smsReporting;
    @SerializedName("text_color")
    private String textColor;
    @SerializedName("operator_icon")
    private String operatorIcon;
    @SerializedName("about_us_image")
    private String aboutUsImage;
    @SerializedName("customer_care_phone")
    private String customerCarePhone;
    @SerializedName("customer_care_email")
    private String customerCareEmail;
    @SerializedName("device_level_contact_name")
    private String deviceLevelContactName;
    @SerializedName("about_us_color")
    private String aboutUsColor;
    @SerializedName("branded")
    private boolean branded;
    @SerializedName("enable_gcm")
    private boolean enableGcm;
    @SerializedName("enable_vvm")
    private boolean enableVvm;
    @SerializedName("managed")
    private boolean managed;
    @SerializedName("multi_call")
    private boolean multiCall;
    @SerializedName("facebook_link")
    private String facebookLink;
    @SerializedName("linkedin_link")
    private String linkedinLink;
    @SerializedName("youtube_link")
    private String youtubeLink;
    @SerializedName("twitter_link")
    private String twitterLink;
    @SerializedName("dialer_color")
    private String dialerColor;
    @SerializedName("faqs")
    private String faqs;
    @SerializedName("overlay_back_feature")
    private boolean overlayBackFeature;
    @SerializedName("overlay_position")
    private String overlayPosition;
    /**
     * An int written with putInt by setImportFixup; the setters-map entry parses with -1 as
     * fallback, loadSettings reads with 0 as fallback, and setImportFixupLocal skips the store.
     */
    @SerializedName("import_fixup")
    private int importFixup;
    @SerializedName("tdm_sms_enabled")
    private boolean tdmSmsEnabled;
    @SerializedName("call_alert_position")
    private String callAlertPosition;
    @SerializedName("vvm_status")
    private boolean vvmStatus;
    @SerializedName("adk_address")
    private String adkAddress;
    @SerializedName("auth_address")
    private String authAddress;
    @SerializedName("stun_address")
    private String stunAddress;
    /**
     * setVersionCode persists under version_code with putInt, setVersionCodeLocal does not, and
     * the setters-map entry passes -1 as the parse fallback.
     */
    @SerializedName("version_code")
    private int versionCode;
    /**
     * The shutdown byte counters follow the same long handling as dataRx and dataTx: -1L fallback
     * on the applySetting path, 0L fallback in loadSettings, putLong in the persisting setters.
     */
    @SerializedName("bytes_shutdown_rx")
    private long bytesShutdownRx;
    @SerializedName("bytes_shutdown_tx")
    private long bytesShutdownTx;
    @SerializedName("access_code")
    private String accessCode;
    @SerializedName("show_toast_while_onboarding")
    private boolean showToastWhileOnboarding;
    @SerializedName("max_number_of_identities_notified")
    private int maxNumberOfIdentitiesNotified;
    @SerializedName("view_missed_calls")
    private boolean viewMissedCalls;
    @SerializedName("brandings_last_updated")
    private long brandingsLastUpdated;
    /**
     * Starts as an empty string rather than null; loadSettings also passes "" as its fallback when
     * log_url is present, and setLogUrl writes whatever it is given.
     */
    @SerializedName("log_url")
    private String logUrl = "";
    @SerializedName("cellular_only")
    private boolean cellularOnly;
    @SerializedName("e911_tc_flag")
    private boolean e911TcFlag;
    @SerializedName("e911_address")
    private String e911Address;
    @SerializedName("e911_support")
    private boolean e911Support;
    @SerializedName("exchange_server")
    private String exchangeServer;
    @SerializedName("exchange_user")
    private String exchangeUser;
    @SerializedName("exchange_password")
    private String exchangePassword;
    /**
     * Starts as a format string with a single %s slot and is handed out unchanged by
     * getExchangeServerFormat. When the key is present, loadSettings replaces it and passes "" as
     * the fallback, so a stored entry can override this initial value.
     */
    @SerializedName("exchange_server_format")
    private String exchangeServerFormat = "https://%s/ews/exchange.asmx";
    @SerializedName("wifi_only_enabled")
    private boolean wifiOnlyEnabled;
    @SerializedName("client_diagnostics_enabled")
    private boolean clientDiagnosticsEnabled;
    /**
     * A float, the only one in this class. loadSettings reads it with getFloatOrDefault and 3.5f
     * as fallback, while the setters-map entry passes the current field value as the parse
     * fallback rather than a fixed number.
     */
    @SerializedName("mos_threshold")
    private float mosThreshold;
    /**
     * loadSettings uses 10 as the fallback for this count, while the setters-map entry converts
     * the server string with TypeUtils.parseInt and no fallback argument.
     */
    @SerializedName("mos_occurrence_threshold")
    private int mosOccurrenceThreshold;
    @SerializedName("mos_counter")
    private int mosCounter;
    /**
     * The flags from here to importedAllLocalContacts are initialized to false explicitly, which
     * is the same value Java gives an uninitialized boolean field, so the initializers do not
     * change behaviour.
     */
    @SerializedName("needs_upgrade")
    private boolean needsUpgrade = false;
    @SerializedName("asking_permission")
    private boolean askingPermission = false;
    @SerializedName("isAccountNotActive")
    private boolean accountNotActive = false;
    @SerializedName("isAccountSuspended")
    private boolean accountSuspended = false;
    @SerializedName("isImportedAllLocalContacts")
    private boolean importedAllLocalContacts = false;
    /**
     * getAllowGdpr does not read this field; it reads allowGDPR from the store with false as
     * fallback. setAllowGdpr updates both, but setAllowGdprLocal updates only this field, so after
     * it the getter still reports the stored value.
     */
    @SerializedName("allowGDPR") private boolean allowGdpr = false;
    /**
     * Kept as a String, starting as the text "false". getGdprSuspended reads the store instead,
     * with "" as the fallback, so this initializer is not what the getter returns when nothing has
     * been stored.
     */
    @SerializedName("GDPRSuspended") private String gdprSuspended = "false";
    @SerializedName("view_favourate") private boolean viewFavourate;
    @SerializedName("minimum_client_version") private String minimumClientVersion;
    @SerializedName("allowed_application_names") private String allowedApplicationNames;
    /**
     * The setters-map entry for this flag converts the server string with Boolean.valueOf, so only
     * the text true in any letter case sets it; saveSettings does not write
     * exchange_delete_on_server, so only setExchangeDeleteOnServer persists it.
     */
    @SerializedName("exchange_delete_on_server") private boolean exchangeDeleteOnServer;
    /**
     * Like exchangeDeleteOnServer, its setters-map entry uses Boolean.valueOf: "TRUE" gives true,
     * while "1" or "yes" give false.
     */
    @SerializedName("previous_zombi_status") private boolean previousZombiStatus;
    @SerializedName("isVersionOrAppNotSupported") private boolean versionOrAppNotSupported = false;
    @SerializedName("isCertificateNotValid") private boolean certificateNotValid = false;
    @SerializedName("isSMSOnlyClient") private boolean smsOnlyClient;
    @SerializedName("saveLocalCFNumberForSMSOnly") private String saveLocalCfNumberForSmsOnly;
    @SerializedName("isCallForwardingEnabledSMSOnly") private boolean callForwardingEnabledSmsOnly;
    @SerializedName("slsEnable") private boolean slsEnable = false;
    @SerializedName("callForwardingNumber") private String callForwardingNumber;
    @SerializedName("isDbMigrated") private boolean dbMigrated = false;
    @SerializedName("isFreshInstall") private boolean freshInstall = false;
    @SerializedName("isDataSaverModeChanged") private boolean dataSaverModeChanged = false;
    /**
     * Serialized under a key with a hyphen, pending-events. setPendingEvents takes the raw string
     * and parses it with TypeUtils.parseBoolean, and loadSettings reads it back as a boolean.
     */
    @SerializedName("pending-events") private boolean pendingEvents;
    /**
     * Converted from the server string with TypeUtils.parseInt, with no fallback argument, unlike
     * the other int settings that pass -1.
     */
    @SerializedName("e911_status") private int e911Status;
    /**
     * The key fields from here on name store entries that have no serialized field. A few methods
     * read or write through them, while others pass the same text as a literal, so a key changed
     * here must also be changed in the literal that pairs with it.
     */
    private final String usingNewRelationshipAdkKey = "isUsingNewRelationshipADK";
    /**
     * Public, and read through this field by getOneClickAccessCode; this class has no saver for
     * the entry.
     */
    public final String oneClickAccessCodeKey = "oneClickAccessCode";
    /**
     * Public key text; isOneClickWaitAdded reads the same text as a literal rather than through
     * this field.
     */
    public final String oneClickWaitAddedKey ="isOneClickWaitAdded";
    private final String allowZombieKey = "allowZombie";
    private final String onDeviceLangChangeKey = "onDeviceLangChange";
    private final String overDailKey = "overDail";
    /**
     * The plan id list, purchase data, sku data and current plan entries are plain strings kept
     * only in the store, each saved by its own method that returns the store's put result.
     */
    private final String orbicPlanIdListKey = "orbic_plan_id_list";
    private final String orbicPurchaseDataKey = "orbic_purchase_data";
    private final String orbicSkuDataKey = "orbic_sku_data";
    private final String needToUpdateServerOnPlanChangeKey = "needToUpdateServerOnPlanChange";
    private final String orbicCurrentPlanKey = "orbic_current_plan";
    private final String numberDialedKey = "numberDialed";
    private final String prefChangeRequiredKey = "prefChangeRequired";
    private final String lastDialedNumberKey = "LastDialedNumber";
    private final String syncInterruptedKey = "SyncInterrupted";
    /**
     * isCallAppInit reads through this field, while saveCallAppInit writes the literal
     * callAppInit; the two texts must match for the flag to round-trip.
     */
    private final String callAppInitKey = "callAppInit";
    private final String enableGroupMessageKey = "enable_group_message";
    private final String numberOfParticipantsKey = "number_of_participants";
    private final String bemsSyncCompletedKey = "BemsSyncCompleted";
    private final String hideTermsPrivacyPolicyKey = "hide_terms_privacy_policy";
    private final String orgnizationIdKey = "orgnizationId";
    private final String oldDbVerKey = "oldDBVer";
    private final String callContactFixupDoneKey = "CallContactFixupDone";
    private final String vvmContactFixupDoneKey = "VVMContactFixupDone";
    /**
     * isSyncNeeded reads through this field, but saveIsSyncNeeded writes the literal
     * is_sync_needed, including the call made from setConfiguredWithSetup; both spell the same
     * key.
     */
    private final String isSyncNeededKey="is_sync_needed";
    private final String isGetThreadAdkSuccessKey="isGetThreadADKSuccess";
    private final String noOfThreadsKey="noOfThreads";
    private final String externalInvokeAppsKey="external_invoke_apps";
    private final String allowCallHandoverKey = "allow_call_handover";
    private final String popupAckTimeKey = "popupAckTime";
    private final String msgPopupFreqKey = "msgPopupFreq";
    private final String msgPopupWeekDayKey = "msgPopupWeekDay";
    private final String msgPopupDayKey = "msgPopupDay";
    private final String msgPopupMonthKey = "msgPopupMonth";
    private final String msgPopupDateKey = "msgPopupDate";
    private final String msgPopupMessageKey = "msgPopupMessage";
    private final String msgPopupFreqRangeKey = "msgPopupFreqRange";
    private final String serverTimeKey = "serverTime";
    private final String autoDownloadSettingsKey = "autoDownloadSettings";
    private final String maxMmsSizeKey = "maxMMSSize";
    private final String enablePictureMessageKey = "enable_picture_message";
    private final String geo911RetryKey = "geo_911_retry";
    private final String autoDownloadPopUpEnableKey = "isAutoDownloadPopUpEnable";
    private final String enableModernAuthKey = "enable_modern_auth";
    private final String maxApiMsgCountKey = "max_api_msg_count";
    private final String isAlreadyOnBoardKey = "isAlreadyOnBoard";
    private final String imapAddressesKey = "imap_addresses";
    private final String portingNumberKey = "portingNumber";
    private final String enablePortingNumberKey = "enablePortingNumber";
    private final String privateRelationshipNoKey = "privateRelationshipNo";
    /**
     * getGetIdentitiesDate reads through this field, while saveGetIdentitiesDate writes the
     * literal getidentitiesDate.
     */
    private final String getIdentitiesDateKey = "getidentitiesDate";
    private final String pendingVmKey = "X_CAFE_PENDING_VM";
    /**
     * saveMaskedOtp writes through this field and getMaskedOtp reads the literal MASKED_OTP.
     */
    private final String maskedOtpKey = "MASKED_OTP";
    private final String dataOnlyKey = "DATA_ONLY";
    private final String encDnKey = "ENCDN";
    private final String encEmKey = "ENCEM";
    /**
     * saveSmsHash writes through this field and getSmsHash reads the literal SMS_HASH.
     */
    private final String smsHashKey = "SMS_HASH";
    private final String clientTokenKey = "CLIENT_TOKEN";
    private final String minutesCallKey = "MINUTES_CALL";
    /**
     * saveDeferredLink writes through this field and getDeferredLink reads the literal
     * DEFERRED_LINK.
     */
    private final String deferredLinkKey = "DEFERRED_LINK";
    private final String adkFirstNameKey = "ADK_FIRST_NAME";
    private final String deviceNumberKey = "DEVICE_NUMBER";
    private final String invDispKey = "INV_DISP";
    /**
     * saveLclContactDisp writes through this field and isLclContactDisp reads the literal
     * LCL_CONTACT_DISP.
     */
    private final String lclContactDispKey = "LCL_CONTACT_DISP";
    /**
     * Null until getPrefStore first runs; no constructor sets it and the copy constructor does not
     * take it from the source, so each instance opens its own handle.
     */
    private KeyValueStore prefStore;

    /**
     * The no-argument form used when the object is built empty or by Gson: it builds the setters
     * map only, so fields keep their initializers until Gson, loadSettings or the setters fill
     * them.
     */
    public GlobalSettings() {
        registerSetters();
    }

    /**
     * Copies the source's field values into this new instance while building a fresh setters map,
     * whose callbacks refer to this object through GlobalSettings.this, so applySetting on the
     * copy changes the copy. Nothing is written to the store and the source's store handle is not
     * reused.
     */
    public GlobalSettings(final GlobalSettings globalSettings) {
        registerSetters();
        this.configured = globalSettings.configured;
        this.applyCharges = globalSettings.applyCharges;
        this.canCreateIdentities = globalSettings.canCreateIdentities;
        this.companyLogoFile = globalSettings.companyLogoFile;
        this.companyTitle = globalSettings.companyTitle;
        this.currencyLocal = globalSettings.currencyLocal;
        this.defaultIp = globalSettings.defaultIp;
        this.defaultOrgId = globalSettings.defaultOrgId;
        this.enableTdmOverlay = globalSettings.enableTdmOverlay;
        this.maxNumberOfIdentities = globalSettings.maxNumberOfIdentities;
        this.phoneNumber = globalSettings.phoneNumber;
        this.productLogoFile = globalSettings.productLogoFile;
        this.productTitle = globalSettings.productTitle;
        this.reportDataUsage = globalSettings.reportDataUsage;
        this.themeColor = globalSettings.themeColor;
        this.currentIdentity = globalSettings.currentIdentity;
        this.profileImage = globalSettings.profileImage;
        this.screenLockPassword = globalSettings.screenLockPassword;
        this.passwordScreenLock = globalSettings.passwordScreenLock;
        this.passwordHint = globalSettings.passwordHint;
        this.passwordFiveAttemptsOver = globalSettings.passwordFiveAttemptsOver;
        this.syncDataVia = globalSettings.syncDataVia;
        this.syncFrequency = globalSettings.syncFrequency;
        this.sipUsername = globalSettings.sipUsername;
        this.sipPassword = globalSettings.sipPassword;
        this.emailPassword = globalSettings.emailPassword;
        this.myidToken = globalSettings.myidToken;
        this.smsCapable = globalSettings.smsCapable;
        this.sipAddress = globalSettings.sipAddress;
        this.dataChannel = globalSettings.dataChannel;
        this.sipRegistrationInterval = globalSettings.sipRegistrationInterval;
        this.wifiOnly = globalSettings.wifiOnly;
        this.dataReporting = globalSettings.dataReporting;
        this.dataReportingInterval = globalSettings.dataReportingInterval;
        this.dataReportingThreshold = globalSettings.dataReportingThreshold;
        this.dataRx = globalSettings.dataRx;
        this.dataTx = globalSettings.dataTx;
        this.callWithMinutes = globalSettings.callWithMinutes;
        this.crashReport = globalSettings.crashReport;
        this.secureSip = globalSettings.secureSip;
        this.secureHttp = globalSettings.secureHttp;
        this.authRequired = globalSettings.authRequired;
        this.primaryLine = globalSettings.primaryLine;
        this.nativeSmsAllowed = globalSettings.nativeSmsAllowed;
        this.useAdkIdentities = globalSettings.useAdkIdentities;
        this.photoUri = globalSettings.photoUri;
        this.email = globalSettings.email;
        this.eapUsername = globalSettings.eapUsername;
        this.eapPassword = globalSettings.eapPassword;
        this.userName = globalSettings.userName;
        this.userAddress = globalSettings.userAddress;
        this.userAddress2 = globalSettings.userAddress2;
        this.userAddressCity = globalSettings.userAddressCity;
        this.userAddressState = globalSettings.userAddressState;
        this.userAddressZip = globalSettings.userAddressZip;
        this.userAddressCountry = globalSettings.userAddressCountry;
        this.ringtoneEnabled = globalSettings.ringtoneEnabled;
        this.smsReporting = globalSettings.smsReporting;
        this.textColor = globalSettings.textColor;
        this.operatorIcon = globalSettings.operatorIcon;
        this.aboutUsImage = globalSettings.aboutUsImage;
        this.customerCarePhone = globalSettings.customerCarePhone;
        this.customerCareEmail = globalSettings.customerCareEmail;
        this.deviceLevelContactName = globalSettings.deviceLevelContactName;
        this.aboutUsColor = globalSettings.aboutUsColor;
        this.branded = globalSettings.branded;
        this.enableGcm = globalSettings.enableGcm;
        this.enableVvm = globalSettings.enableVvm;
        this.managed = globalSettings.managed;
        this.multiCall = globalSettings.multiCall;
        this.facebookLink = globalSettings.facebookLink;
        this.linkedinLink = globalSettings.linkedinLink;
        this.youtubeLink = globalSettings.youtubeLink;
        this.twitterLink = globalSettings.twitterLink;
        this.dialerColor = globalSettings.dialerColor;
        this.faqs = globalSettings.faqs;
        this.overlayBackFeature = globalSettings.overlayBackFeature;
        this.overlayPosition = globalSettings.overlayPosition;
        this.importFixup = globalSettings.importFixup;
        this.tdmSmsEnabled = globalSettings.tdmSmsEnabled;
        this.callAlertPosition = globalSettings.callAlertPosition;
        this.vvmStatus = globalSettings.vvmStatus;
        this.adkAddress = globalSettings.adkAddress;
        this.authAddress = globalSettings.authAddress;
        this.stunAddress = globalSettings.stunAddress;
        this.versionCode = globalSettings.versionCode;
        this.bytesShutdownRx = globalSettings.bytesShutdownRx;
        this.bytesShutdownTx = globalSettings.bytesShutdownTx;
        this.accessCode = globalSettings.accessCode;
        this.showToastWhileOnboarding = globalSettings.showToastWhileOnboarding;
        this.maxNumberOfIdentitiesNotified = globalSettings.maxNumberOfIdentitiesNotified;
        this.viewMissedCalls = globalSettings.viewMissedCalls;
        this.brandingsLastUpdated = globalSettings.brandingsLastUpdated;
        this.logUrl = globalSettings.logUrl;
        this.cellularOnly = globalSettings.cellularOnly;
        this.e911TcFlag = globalSettings.e911TcFlag;
        this.e911Address = globalSettings.e911Address;
        this.e911Support = globalSettings.e911Support;
        this.e911Status = globalSettings.e911Status;
        this.exchangeServer = globalSettings.exchangeServer;
        this.exchangeUser = globalSettings.exchangeUser;
        this.exchangePassword = globalSettings.exchangePassword;
        this.exchangeServerFormat = globalSettings.exchangeServerFormat;
        this.wifiOnlyEnabled = globalSettings.wifiOnlyEnabled;
        this.clientDiagnosticsEnabled = globalSettings.clientDiagnosticsEnabled;
        this.mosThreshold = globalSettings.mosThreshold;
        this.mosOccurrenceThreshold = globalSettings.mosOccurrenceThreshold;
        this.mosCounter = globalSettings.mosCounter;
        this.needsUpgrade = globalSettings.needsUpgrade;
        this.askingPermission = globalSettings.askingPermission;
        this.accountNotActive = globalSettings.accountNotActive;
        this.importedAllLocalContacts = globalSettings.importedAllLocalContacts;
        this.viewFavourate = globalSettings.viewFavourate;
        this.minimumClientVersion = globalSettings.minimumClientVersion;
        this.allowedApplicationNames = globalSettings.allowedApplicationNames;
        this.exchangeDeleteOnServer = globalSettings.exchangeDeleteOnServer;
        this.previousZombiStatus = globalSettings.previousZombiStatus;
        this.versionOrAppNotSupported = globalSettings.versionOrAppNotSupported;
        this.allowGdpr = globalSettings.allowGdpr;
        this.gdprSuspended = globalSettings.gdprSuspended;
        this.certificateNotValid = globalSettings.certificateNotValid;
        this.smsOnlyClient = globalSettings.smsOnlyClient;
        this.saveLocalCfNumberForSmsOnly = globalSettings.saveLocalCfNumberForSmsOnly;
        this.callForwardingEnabledSmsOnly = globalSettings.callForwardingEnabledSmsOnly;
        this.slsEnable = globalSettings.slsEnable;
        this.callForwardingNumber = globalSettings.callForwardingNumber;
        this.accountSuspended = globalSettings.accountSuspended;
        this.dbMigrated = globalSettings.dbMigrated;
        this.freshInstall = globalSettings.freshInstall;
        this.dataSaverModeChanged = globalSettings.dataSaverModeChanged;
        this.pendingEvents = globalSettings.pendingEvents;
    }

    /**
     * Builds an instance from explicit values in the parameter order shown and writes nothing to
     * the store, so saveSettings is needed to persist the result. clientDiagnosticsEnabled has no
     * parameter here and keeps its initial false.
     */
    public GlobalSettings(final boolean configured, final boolean applyCharges, final boolean canCreateIdentities, final String companyLogoFile, final String companyTitle, final String currencyLocal, final String defaultIp, final String defaultOrgId, final boolean enableTdmOverlay, final int maxNumberOfIdentities, final String phoneNumber, final String productLogoFile, final String productTitle, final boolean reportDataUsage, final String themeColor, final long currentIdentity, final int profileImage, final String screenLockPassword, final boolean passwordScreenLock, final String passwordHint, final boolean passwordFiveAttemptsOver, final String syncDataVia, final String syncFrequency, final String sipUsername, final String sipPassword, final String emailPassword, final String myidToken, final boolean smsCapable, final String sipAddress, final String dataChannel, final int sipRegistrationInterval, final boolean wifiOnly, final boolean dataReporting, final int dataReportingInterval, final int dataReportingThreshold, final long dataRx, final long dataTx, final boolean callWithMinutes, final String crashReport, final boolean secureSip, final boolean secureHttp, final boolean authRequired, final boolean primaryLine, final boolean nativeSmsAllowed, final boolean useAdkIdentities, final String photoUri, final String email, final String eapUsername, final String eapPassword, final String userName, final String userAddress, final String userAddress2, final String userAddressCity, final String userAddressState, final String userAddressZip, final String userAddressCountry, final boolean ringtoneEnabled, final boolean smsReporting, final String textColor, final String operatorIcon, final String aboutUsImage, final String customerCarePhone, final String customerCareEmail, final String deviceLevelContactName, final String aboutUsColor, final boolean branded, final boolean enableGcm, final boolean enableVvm, final boolean managed, final boolean multiCall, final String facebookLink, final String linkedinLink, final String youtubeLink, final String twitterLink, final String dialerColor, final String faqs, final boolean overlayBackFeature, final String overlayPosition, final int importFixup, final boolean tdmSmsEnabled, final String callAlertPosition, final boolean vvmStatus, final String adkAddress, final String authAddress, final String stunAddress, final int versionCode, final long bytesShutdownRx, final long bytesShutdownTx, final String accessCode, final boolean showToastWhileOnboarding, final int maxNumberOfIdentitiesNotified, final boolean viewMissedCalls, final long brandingsLastUpdated, final String logUrl, final boolean cellularOnly, final boolean e911TcFlag, final String e911Address, final boolean e911Support, final int e911Status, final String exchangeServer, final String exchangeUser, final String exchangePassword, final String exchangeServerFormat, final boolean wifiOnlyEnabled, final float mosThreshold, final int mosOccurrenceThreshold, final int mosCounter, final boolean needsUpgrade, final boolean viewFavourate, final boolean askingPermission, final boolean accountNotActive, final String minimumClientVersion, final String allowedApplicationNames, final boolean exchangeDeleteOnServer, final boolean previousZombiStatus, final boolean versionOrAppNotSupported, final boolean allowGdpr, final String gdprSuspended, final boolean certificateNotValid, final boolean smsOnlyClient, final String saveLocalCfNumberForSmsOnly, final boolean callForwardingEnabledSmsOnly, final boolean slsEnable, final String callForwardingNumber, final boolean importedAllLocalContacts, final boolean accountSuspended, final boolean dbMigrated, final boolean freshInstall, final boolean dataSaverModeChanged, final boolean pendingEvents) {
        registerSetters();
        this.configured = configured;
        this.applyCharges = applyCharges;
        this.canCreateIdentities = canCreateIdentities;
        this.companyLogoFile = companyLogoFile;
        this.companyTitle = companyTitle;
        this.currencyLocal = currencyLocal;
        this.defaultIp = defaultIp;
        this.defaultOrgId = defaultOrgId;
        this.enableTdmOverlay = enableTdmOverlay;
        this.maxNumberOfIdentities = maxNumberOfIdentities;
        this.phoneNumber = phoneNumber;
        this.productLogoFile = productLogoFile;
        this.productTitle = productTitle;
        this.reportDataUsage = reportDataUsage;
        this.themeColor = themeColor;
        this.currentIdentity = currentIdentity;
        this.profileImage = profileImage;
        this.screenLockPassword = screenLockPassword;
        this.passwordScreenLock = passwordScreenLock;
        this.passwordHint = passwordHint;
        this.passwordFiveAttemptsOver = passwordFiveAttemptsOver;
        this.syncDataVia = syncDataVia;
        this.syncFrequency = syncFrequency;
        this.sipUsername = sipUsername;
        this.sipPassword = sipPassword;
        this.emailPassword = emailPassword;
        this.myidToken = myidToken;
        this.smsCapable = smsCapable;
        this.sipAddress = sipAddress;
        this.dataChannel = dataChannel;
        this.sipRegistrationInterval = sipRegistrationInterval;
        this.wifiOnly = wifiOnly;
        this.dataReporting = dataReporting;
        this.dataReportingInterval = dataReportingInterval;
        this.dataReportingThreshold = dataReportingThreshold;
        this.dataRx = dataRx;
        this.dataTx = dataTx;
        this.callWithMinutes = callWithMinutes;
        this.crashReport = crashReport;
        this.secureSip = secureSip;
        this.secureHttp = secureHttp;
        this.authRequired = authRequired;
        this.primaryLine = primaryLine;
        this.nativeSmsAllowed = nativeSmsAllowed;
        this.useAdkIdentities = useAdkIdentities;
        this.photoUri = photoUri;
        this.email = email;
        this.eapUsername = eapUsername;
        this.eapPassword = eapPassword;
        this.userName = userName;
        this.userAddress = userAddress;
        this.userAddress2 = userAddress2;
        this.userAddressCity = userAddressCity;
        this.userAddressState = userAddressState;
        this.userAddressZip = userAddressZip;
        this.userAddressCountry = userAddressCountry;
        this.ringtoneEnabled = ringtoneEnabled;
        this.smsReporting = smsReporting;
        this.textColor = textColor;
        this.operatorIcon = operatorIcon;
        this.aboutUsImage = aboutUsImage;
        this.customerCarePhone = customerCarePhone;
        this.customerCareEmail = customerCareEmail;
        this.deviceLevelContactName = deviceLevelContactName;
        this.aboutUsColor = aboutUsColor;
        this.branded = branded;
        this.enableGcm = enableGcm;
        this.enableVvm = enableVvm;
        this.managed = managed;
        this.multiCall = multiCall;
        this.facebookLink = facebookLink;
        this.linkedinLink = linkedinLink;
        this.youtubeLink = youtubeLink;
        this.twitterLink = twitterLink;
        this.dialerColor = dialerColor;
        this.faqs = faqs;
        this.overlayBackFeature = overlayBackFeature;
        this.overlayPosition = overlayPosition;
        this.importFixup = importFixup;
        this.tdmSmsEnabled = tdmSmsEnabled;
        this.callAlertPosition = callAlertPosition;
        this.vvmStatus = vvmStatus;
        this.adkAddress = adkAddress;
        this.authAddress = authAddress;
        this.stunAddress = stunAddress;
        this.versionCode = versionCode;
        this.bytesShutdownRx = bytesShutdownRx;
        this.bytesShutdownTx = bytesShutdownTx;
        this.accessCode = accessCode;
        this.showToastWhileOnboarding = showToastWhileOnboarding;
        this.maxNumberOfIdentitiesNotified = maxNumberOfIdentitiesNotified;
        this.viewMissedCalls = viewMissedCalls;
        this.brandingsLastUpdated = brandingsLastUpdated;
        this.logUrl = logUrl;
        this.cellularOnly = cellularOnly;
        this.e911TcFlag = e911TcFlag;
        this.e911Address = e911Address;
        this.e911Support = e911Support;
        this.e911Status = e911Status;
        this.exchangeServer = exchangeServer;
        this.exchangeUser = exchangeUser;
        this.exchangePassword = exchangePassword;
        this.exchangeServerFormat = exchangeServerFormat;
        this.wifiOnlyEnabled = wifiOnlyEnabled;
        this.mosThreshold = mosThreshold;
        this.mosOccurrenceThreshold = mosOccurrenceThreshold;
        this.mosCounter = mosCounter;
        this.needsUpgrade = needsUpgrade;
        this.viewFavourate = viewFavourate;
        this.askingPermission = askingPermission;
        this.accountNotActive = accountNotActive;
        this.minimumClientVersion = minimumClientVersion;
        this.allowedApplicationNames = allowedApplicationNames;
        this.exchangeDeleteOnServer = exchangeDeleteOnServer;
        this.previousZombiStatus = previousZombiStatus;
        this.versionOrAppNotSupported = versionOrAppNotSupported;
        this.allowGdpr = allowGdpr;
        this.gdprSuspended = gdprSuspended;
        this.certificateNotValid = certificateNotValid;
        this.smsOnlyClient = smsOnlyClient;
        this.saveLocalCfNumberForSmsOnly = saveLocalCfNumberForSmsOnly;
        this.callForwardingEnabledSmsOnly = callForwardingEnabledSmsOnly;
        this.slsEnable = slsEnable;
        this.callForwardingNumber = callForwardingNumber;
        this.importedAllLocalContacts = importedAllLocalContacts;
        this.accountSuspended = accountSuspended;
        this.dbMigrated = dbMigrated;
        this.freshInstall = freshInstall;
        this.dataSaverModeChanged = dataSaverModeChanged;
        this.pendingEvents = pendingEvents;
    }

    /**
     * No field backs this flag: it reads the entry written by saveCallContactFixupDone, which
     * loadSettings and saveSettings do not touch.
     */
    public boolean isCallContactFixupDone() {
        return this.getPrefStore().getBoolean("CallContactFixupDone");
    }

    /**
     * Store-only count, written by saveNumberOfParticipants under number_of_participants.
     */
    public int getNumberOfParticipants() {
        return this.getPrefStore().getInt("number_of_participants");
    }

    /**
     * Reads the flag that saveEnablePictureMessage writes; there is no field for it.
     */
    public boolean isPictureMessageEnabled() {
        return this.getPrefStore().getBoolean("enable_picture_message");
    }

    /**
     * Separate from isWifiOnly: this flag lives under wifi_only_enabled and that one under
     * wifi_only, and each has its own persisting and Local setters.
     */
    public boolean isWifiOnlyEnabled() {
        return this.wifiOnlyEnabled;
    }

    /**
     * Persists as a long under current_identity; the setters-map entry calls this with -1L when
     * parsing falls back, which matches the field's initial value.
     */
    public void setCurrentIdentity(final long currentIdentity) {
        this.currentIdentity = currentIdentity;
        this.getPrefStore().putLong("current_identity", this.currentIdentity);
    }

    /**
     * The persisting variant fed by the setters-map entry through TypeUtils.parseInt;
     * setMosOccurrenceThresholdLocal changes the field without a write.
     */
    public void setMosOccurrenceThreshold(final int mosOccurrenceThreshold) {
        this.mosOccurrenceThreshold = mosOccurrenceThreshold;
        this.getPrefStore().putInt("mos_occurrence_threshold", this.mosOccurrenceThreshold);
    }

    public void setVersionCode(final int versionCode) {
        this.versionCode = versionCode;
        this.getPrefStore().putInt("version_code", this.versionCode);
    }

    /**
     * Field-only counterpart of setDeviceLevelContactName; the stored device_level_contact_name
     * stays as it was until saveSettings or the persisting setter runs.
     */
    public void setDeviceLevelContactNameLocal(final String deviceLevelContactName) {
        this.deviceLevelContactName = deviceLevelContactName;
    }

    public void setMaxNumberOfIdentitiesLocal(final int maxNumberOfIdentities) {
        this.maxNumberOfIdentities = maxNumberOfIdentities;
    }

    /**
     * Returns whatever putInt reports; getServerTime reads the same serverTime entry back.
     */
    public boolean saveServerTime(final int serverTime) {
        return this.getPrefStore().putInt("serverTime", serverTime);
    }

    public boolean isCallForwardingEnabledSmsOnly() {
        return this.callForwardingEnabledSmsOnly;
    }

    /**
     * Store-only text, written by saveImapAddresses under imap_addresses.
     */
    public String getImapAddresses() {
        return this.getPrefStore().getString("imap_addresses");
    }

    public boolean isPortingNumberEnabled() {
        return this.getPrefStore().getBoolean("enablePortingNumber");
    }

    /**
     * Reads the flag saveXCafePendingVm writes; both use X_CAFE_PENDING_VM.
     */
    public boolean isCafePendingVm() {
        return this.getPrefStore().getBoolean("X_CAFE_PENDING_VM");
    }

    public void setCustomerCareEmail(final String customerCareEmail) {
        this.customerCareEmail = customerCareEmail;
        this.getPrefStore().putString("customer_care_email", this.customerCareEmail);
    }

    /**
     * Written with putFloat; loadSettings reads it back with getFloatOrDefault and 3.5f as its
     * fallback.
     */
    public void setMosThreshold(final float mosThreshold) {
        this.mosThreshold = mosThreshold;
        this.getPrefStore().putFloat("mos_threshold", this.mosThreshold);
    }

    public void setViewFavourate(final boolean viewFavourate) {
        this.viewFavourate = viewFavourate;
        this.getPrefStore().putBoolean("view_favourate", this.viewFavourate);
    }

    /**
     * Store-only, with no field, so getDeviceNumber is the way back to this value; saveSettings
     * and loadSettings do not include DEVICE_NUMBER.
     */
    public void setDeviceNumber(final String deviceNumber) {
        this.getPrefStore().putString("DEVICE_NUMBER", deviceNumber);
    }

    public void setMaxNumberOfIdentitiesNotifiedLocal(final int maxNumberOfIdentitiesNotified) {
        this.maxNumberOfIdentitiesNotified = maxNumberOfIdentitiesNotified;
    }

    /**
     * Unlike saveServerTime, discards putInt's result; getServerValue reads the serverValue entry
     * back.
     */
    public void saveServerValue(final int serverValue) {
        this.getPrefStore().putInt("serverValue", serverValue);
    }

    /**
     * Decides getLoginIdentifier: when true, the SIP user name becomes the login identifier
     * instead of the resolved primary phone. saveDataOnly writes it.
     */
    public boolean isDataOnly() {
        return this.getPrefStore().getBoolean("DATA_ONLY");
    }

    public int getImportFixup() {
        return this.importFixup;
    }

    public String getPortingNumber() {
        return this.getPrefStore().getString("portingNumber");
    }

    public String getYoutubeLink() {
        return youtubeLink;
    }

    public void setCustomerCarePhone(final String customerCarePhone) {
        this.customerCarePhone = customerCarePhone;
        this.getPrefStore().putString("customer_care_phone", this.customerCarePhone);
    }

    public void setMultiCall(final boolean multiCall) {
        this.multiCall = multiCall;
        this.getPrefStore().putBoolean("multi_call", this.multiCall);
    }

    public void setViewMissedCalls(final boolean viewMissedCalls) {
        this.viewMissedCalls = viewMissedCalls;
        this.getPrefStore().putBoolean("view_missed_calls", this.viewMissedCalls);
    }

    public void setClientDiagnosticsEnabledLocal(final boolean clientDiagnosticsEnabled) {
        this.clientDiagnosticsEnabled = clientDiagnosticsEnabled;
    }

    /**
     * Returns the store's put result; getMaxApiMsgCount reads the same max_api_msg_count entry.
     */
    public boolean saveMaxApiMsgCount(final int maxApiMsgCount) {
        return this.getPrefStore().putInt("max_api_msg_count", maxApiMsgCount);
    }

    public void setShowToastWhileOnboardingLocal(final boolean showToastWhileOnboarding) {
        this.showToastWhileOnboarding = showToastWhileOnboarding;
    }

    public boolean isCallWithMinutes() {
        return this.callWithMinutes;
    }

    public boolean isAccountNotActive() {
        return this.accountNotActive;
    }

    /**
     * Store-only flag written by savePrefChangeRequired.
     */
    public boolean isPrefChangeRequired() {
        return this.getPrefStore().getBoolean("prefChangeRequired");
    }

    public boolean isImportedAllLocalContacts() {
        return this.importedAllLocalContacts;
    }

    public void setDataChannel(final String dataChannel) {
        this.dataChannel = dataChannel;
        this.getPrefStore().putString("data_channel", this.dataChannel);
    }

    /**
     * Persisting setter reached from the setters map under myid_token; setMyidTokenLocal leaves
     * the stored value alone.
     */
    public void setMyidToken(final String myidToken) {
        this.myidToken = myidToken;
        this.getPrefStore().putString("myid_token", this.myidToken);
    }

    public void setVvmStatus(final boolean vvmStatus) {
        this.vvmStatus = vvmStatus;
        this.getPrefStore().putBoolean("vvm_status", this.vvmStatus);
    }

    public void setDialerColorLocal(final String dialerColor) {
        this.dialerColor = dialerColor;
    }

    /**
     * Store-only flag under MINUTES_CALL, distinct from the call_with_minutes field handled by
     * setCallWithMinutes; isMinutesCall reads this one.
     */
    public void saveMinutesCall(final boolean minutesCall) {
        this.getPrefStore().putBoolean("MINUTES_CALL", minutesCall);
    }

    public void setSipAddressLocal(final String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public boolean isCanCreateIdentities() {
        return this.canCreateIdentities;
    }

    public boolean isAccountSuspended() {
        return this.accountSuspended;
    }

    public boolean isPreviousZombiStatus() {
        return this.previousZombiStatus;
    }

    /**
     * Store-only string, written by saveSyncTime under syncTime.
     */
    public String getSyncTime() {
        return this.getPrefStore().getString("syncTime");
    }

    public void setDataReporting(final boolean dataReporting) {
        this.dataReporting = dataReporting;
        this.getPrefStore().putBoolean("data_reporting", this.dataReporting);
    }

    public void setNativeSmsAllowed(final boolean nativeSmsAllowed) {
        this.nativeSmsAllowed = nativeSmsAllowed;
        this.getPrefStore().putBoolean("native_sms_allowed", this.nativeSmsAllowed);
    }

    public void setWifiOnly(final boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        this.getPrefStore().putBoolean("wifi_only", this.wifiOnly);
    }

    public void setE911AddressLocal(final String e911Address) {
        this.e911Address = e911Address;
    }

    /**
     * Returns the put result; isModernAuthEnabled reads the same enable_modern_auth entry.
     */
    public boolean saveModernAuthEnabled(final boolean modernAuthEnabled) {
        return this.getPrefStore().putBoolean("enable_modern_auth", modernAuthEnabled);
    }

    public void setSipPasswordLocal(final String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public boolean isCellularOnly() {
        return this.cellularOnly;
    }

    public boolean isCertificateNotValid() {
        return this.certificateNotValid;
    }

    public boolean isPrimaryLine() {
        return this.primaryLine;
    }

    public String getAllowedApplicationNames() {
        return this.allowedApplicationNames;
    }

    public void setDataReportingInterval(final int dataReportingInterval) {
        this.dataReportingInterval = dataReportingInterval;
        this.getPrefStore().putInt("data_reporting_interval", this.dataReportingInterval);
    }

    public void setNeedsUpgrade(final boolean needsUpgrade) {
        this.needsUpgrade = needsUpgrade;
        this.getPrefStore().putBoolean("needs_upgrade", this.needsUpgrade);
    }

    /**
     * Reached from the setters map for wifi_only_enabled; it does not touch the separate wifi_only
     * entry.
     */
    public void setWifiOnlyEnabled(final boolean wifiOnlyEnabled) {
        this.wifiOnlyEnabled = wifiOnlyEnabled;
        this.getPrefStore().putBoolean("wifi_only_enabled", this.wifiOnlyEnabled);
    }

    public void setE911StatusLocal(final int e911Status) {
        this.e911Status = e911Status;
    }

    /**
     * Writes the PREF_AUTH_TOKEN entry by its literal text; getPrefAuthToken reads it the same
     * way.
     */
    public void saveAuthToken(final String authToken) {
        this.getPrefStore().putString("PREF_AUTH_TOKEN", authToken);
    }

    public void setSipRegistrationIntervalLocal(final int sipRegistrationInterval) {
        this.sipRegistrationInterval = sipRegistrationInterval;
    }

    /**
     * Store-only string written by saveClientToken.
     */
    public String getClientToken() {
        return this.getPrefStore().getString("CLIENT_TOKEN");
    }

    /**
     * Reads the literal isOneClickWaitAdded, the same text held in oneClickWaitAddedKey.
     */
    public boolean isOneClickWaitAdded() {
        return this.getPrefStore().getBoolean("isOneClickWaitAdded");
    }

    /**
     * Store-only long written by savePrivateRelationshipNo with putLong.
     */
    public long getPrivateRelationshipNo() {
        return this.getPrefStore().getLong("privateRelationshipNo");
    }

    public String getMinimumClientVersion() {
        return this.minimumClientVersion;
    }

    public void setDataReportingThreshold(final int dataReportingThreshold) {
        this.dataReportingThreshold = dataReportingThreshold;
        this.getPrefStore().putInt("data_reporting_threshold", this.dataReportingThreshold);
    }

    /**
     * Store-only flag; isOnDeviceLangChange reads the same onDeviceLangChange entry.
     */
    public void saveOnDeviceLangChange(final boolean onDeviceLangChange) {
        this.getPrefStore().putBoolean("onDeviceLangChange", onDeviceLangChange);
    }

    public void setYoutubeLink(final String youtubeLink) {
        this.youtubeLink = youtubeLink;
        this.getPrefStore().putString("youtube_link", this.youtubeLink);
    }

    public void setE911SupportLocal(final boolean e911Support) {
        this.e911Support = e911Support;
    }

    public void setMosCounterLocal(final int mosCounter) {
        this.mosCounter = mosCounter;
    }

    public void setSipUsernameLocal(final String sipUsername) {
        this.sipUsername = sipUsername;
    }

    public String getCompanyLogoFile() {
        return this.companyLogoFile;
    }

    public boolean isAskingPermission() {
        return this.askingPermission;
    }

    public String getProductLogoFile() {
        return this.productLogoFile;
    }

    /**
     * One of the message-popup entries, stored as text by saveMsgPopupFreqRange.
     */
    public String getMsgPopupFreqRange() {
        return this.getPrefStore().getString("msgPopupFreqRange");
    }

    /**
     * Persisting setter for the rx counter, called from the setters map with -1L when the server
     * text does not parse.
     */
    public void setDataRx(final long dataRx) {
        this.dataRx = dataRx;
        this.getPrefStore().putLong("data_rx", this.dataRx);
    }

    public void setOperatorIcon(final String operatorIcon) {
        this.operatorIcon = operatorIcon;
        this.getPrefStore().putString("operator_icon", this.operatorIcon);
    }

    /**
     * Removes the numberDialed entry and returns the store's remove result; saveNumberDialed and
     * getNumberDialed work on the same key.
     */
    public boolean clearNumberDialed() {
        return this.getPrefStore().remove("numberDialed");
    }

    public void setE911TcFlagLocal(final boolean e911TcFlag) {
        this.e911TcFlag = e911TcFlag;
    }

    public void setMosOccurrenceThresholdLocal(final int mosOccurrenceThreshold) {
        this.mosOccurrenceThreshold = mosOccurrenceThreshold;
    }

    public void setSlsEnableLocal(final boolean slsEnable) {
        this.slsEnable = slsEnable;
    }

    public String getCompanyTitle() {
        return this.companyTitle;
    }

    public boolean isRingtoneEnabled() {
        return this.ringtoneEnabled;
    }

    public String getProductTitle() {
        return this.productTitle;
    }

    /**
     * Store-only flag written by saveAllowZombie.
     */
    public boolean isAllowZombie() {
        return this.getPrefStore().getBoolean("allowZombie");
    }

    public void setDataTx(final long dataTx) {
        this.dataTx = dataTx;
        this.getPrefStore().putLong("data_tx", this.dataTx);
    }

    /**
     * saveOverDail writes, getOverDail reads and clearOverDail removes the same overDail entry.
     */
    public void saveOverDail(final String overDail) {
        this.getPrefStore().putString("overDail", overDail);
    }

    public boolean clearOverDail() {
        return this.getPrefStore().remove("overDail");
    }

    /**
     * Store-only string under ENCDN; getEncDn reads it back.
     */
    public void saveEncDn(final String encDn) {
        this.getPrefStore().putString("ENCDN", encDn);
    }

    public void setMosThresholdLocal(final float mosThreshold) {
        this.mosThreshold = mosThreshold;
    }

    public void setSmsCapableLocal(final boolean smsCapable) {
        this.smsCapable = smsCapable;
    }

    public boolean isConfigured() {
        return this.configured;
    }

    /**
     * Passes "" as the fallback, unlike most store getters in this class, which call getString
     * with no fallback.
     */
    public String getLastDialedNumber() {
        return this.getPrefStore().getStringOrDefault("LastDialedNumber", "");
    }

    public int getProfileImage() {
        return this.profileImage;
    }

    public boolean isSettingsReady() {
        return true;
    }

    /**
     * Persisting setter reached from the setters map for default_ip; setDefaultIpLocal skips the
     * store.
     */
    public void setDefaultIp(final String defaultIp) {
        this.defaultIp = defaultIp;
        this.getPrefStore().putString("default_ip", this.defaultIp);
    }

    public void setOverlayBackFeature(final boolean overlayBackFeature) {
        this.overlayBackFeature = overlayBackFeature;
        this.getPrefStore().putBoolean("overlay_back_feature", this.overlayBackFeature);
    }

    public void saveAdkFirstName(final String adkFirstName) {
        this.getPrefStore().putString("ADK_FIRST_NAME", adkFirstName);
    }

    public void saveEncEm(final String encEm) {
        this.getPrefStore().putString("ENCEM", encEm);
    }

    /**
     * The acknowledgement time is saved as text, not a number, and getPopupAckTime returns it the
     * same way.
     */
    public void savePopupAckTime(final String popupAckTime) {
        this.getPrefStore().putString("popupAckTime", popupAckTime);
    }

    public void setSmsReportingLocal(final boolean smsReporting) {
        this.smsReporting = smsReporting;
    }

    public String getCrashReport() {
        return this.crashReport;
    }

    public String getLinkedinLink() {
        return this.linkedinLink;
    }

    public boolean isReportDataUsage() {
        return this.reportDataUsage;
    }

    /**
     * Store-only flag written by saveAlreadyOnBoard.
     */
    public boolean isAlreadyOnBoard() {
        return this.getPrefStore().getBoolean("isAlreadyOnBoard");
    }

    /**
     * Persists default_org_id; setDefaultOrgIdAndPersist calls this after assigning the same
     * field, and getDefaultOrgId reads it back with a log line.
     */
    public void setDefaultOrgId(final String defaultOrgId) {
        this.defaultOrgId = defaultOrgId;
        this.getPrefStore().putString("default_org_id", this.defaultOrgId);
    }

    public void setOverlayPosition(final String overlayPosition) {
        this.overlayPosition = overlayPosition;
        this.getPrefStore().putString("overlay_position", this.overlayPosition);
    }

    public void setAboutUsColorLocal(final String aboutUsColor) {
        this.aboutUsColor = aboutUsColor;
    }

    public void setEapPasswordLocal(final String eapPassword) {
        this.eapPassword = eapPassword;
    }

    /**
     * The message-popup schedule is kept as separate string entries for frequency, range, week
     * day, day, month, date and message, each with its own save and get; nothing in this class
     * checks them against each other.
     */
    public void saveMsgPopupDate(final String msgPopupDate) {
        this.getPrefStore().putString("msgPopupDate", msgPopupDate);
    }

    public void setStunAddressLocal(final String stunAddress) {
        this.stunAddress = stunAddress;
    }

    public String getCurrencyLocal() {
        return this.currencyLocal;
    }

    public String getLogUrl() {
        return this.logUrl;
    }

    public String getSmsHash() {
        return this.getPrefStore().getString("SMS_HASH");
    }

    public boolean isDataSaverModeChanged() {
        return this.dataSaverModeChanged;
    }

    public void setDeviceLevelContactName(final String deviceLevelContactName) {
        this.deviceLevelContactName = deviceLevelContactName;
        this.getPrefStore().putString("device_level_contact_name", this.deviceLevelContactName);
    }

    public void setPasswordFiveAttemptsOver(final boolean passwordFiveAttemptsOver) {
        this.passwordFiveAttemptsOver = passwordFiveAttemptsOver;
        this.getPrefStore().putBoolean("password_five_attempts_over", this.passwordFiveAttemptsOver);
    }

    public void setAboutUsImageLocal(final String aboutUsImage) {
        this.aboutUsImage = aboutUsImage;
    }

    public void setEapUsernameLocal(final String eapUsername) {
        this.eapUsername = eapUsername;
    }

    public void saveMsgPopupDay(final String msgPopupDay) {
        this.getPrefStore().putString("msgPopupDay", msgPopupDay);
    }

    /**
     * Stores the current plan text and returns the store's put result; getOrbicCurrentPlan reads
     * it back and clearOrbicData does not remove it.
     */
    public boolean saveOrbicCurrentPlan(final String s) {
        return this.getPrefStore().putString("orbic_current_plan", s);
    }

    /**
     * Returns -1 if nothing has set it since construction and loadSettings found no
     * current_identity entry.
     */
    public long getCurrentIdentity() {
        return this.currentIdentity;
    }

    /**
     * Store-only int written by saveMaxMmsSize under maxMMSSize.
     */
    public int getMaxMmsSize() {
        return this.getPrefStore().getInt("maxMMSSize");
    }

    public boolean isSmsOnlyClient() {
        return this.smsOnlyClient;
    }

    public boolean isDbMigrated() {
        return this.dbMigrated;
    }

    /**
     * Persisting setter used by the setters map; setClientDiagnosticsEnabledLocal updates the
     * field only.
     */
    public void setClientDiagnosticsEnabled(final boolean clientDiagnosticsEnabled) {
        this.clientDiagnosticsEnabled = clientDiagnosticsEnabled;
        this.getPrefStore().putBoolean("client_diagnostics_enabled", this.clientDiagnosticsEnabled);
    }

    public void setPasswordHint(final String passwordHint) {
        this.passwordHint = passwordHint;
        this.getPrefStore().putString("password_hint", this.passwordHint);
    }

    public void setAccessCodeLocal(final String accessCode) {
        this.accessCode = accessCode;
    }

    public void setEmailPasswordLocal(final String emailPassword) {
        this.emailPassword = emailPassword;
    }

    public void saveMsgPopupFreq(final String msgPopupFreq) {
        this.getPrefStore().putString("msgPopupFreq", msgPopupFreq);
    }

    public void setSyncDataViaLocal(final String syncDataVia) {
        this.syncDataVia = syncDataVia;
    }

    public String getCustomerCareEmail() {
        return this.customerCareEmail;
    }

    public boolean isManaged() {
        return this.managed;
    }

    // Created lazily on first access
    public KeyValueStore getPrefStore() {
        // Every store-backed method goes through this accessor, so the handle is built the first
        // time any of them runs, whether that is a getter, a setter or loadSettings.
        if (this.prefStore == null) {
            // The handle wraps the preferences from PreferenceStore.getSecurePreferences together
            // with the application class's getOnDemandValue; both are fetched once, here, and the
            // cached handle is reused afterwards.
            this.prefStore = new KeyValueStore(PreferenceStore.getSecurePreferences(), MyIDsApplication.getOnDemandValue());
        }
        return this.prefStore;
    }

    public String getCallForwardingNumber() {
        return this.callForwardingNumber;
    }

    public void setDialerColor(final String dialerColor) {
        this.dialerColor = dialerColor;
        this.getPrefStore().putString("dialer_color", this.dialerColor);
    }

    public void setPasswordScreenLock(final boolean passwordScreenLock) {
        this.passwordScreenLock = passwordScreenLock;
        this.getPrefStore().putBoolean("password_screen_lock", this.passwordScreenLock);
    }

    public void setAdkAddressLocal(final String adkAddress) {
        this.adkAddress = adkAddress;
    }

    public void setEnableGcmLocal(final boolean enableGcm) {
        this.enableGcm = enableGcm;
    }

    public void saveMsgPopupMessage(final String msgPopupMessage) {
        this.getPrefStore().putString("msgPopupMessage", msgPopupMessage);
    }

    public void setSyncFrequencyLocal(final String syncFrequency) {
        this.syncFrequency = syncFrequency;
    }

    public String getCustomerCarePhone() {
        return this.customerCarePhone;
    }

    public String getMaskedOtp() {
        return this.getPrefStore().getString("MASKED_OTP");
    }

    public String getSaveLocalCfNumberForSmsOnly() {
        return this.saveLocalCfNumberForSmsOnly;
    }

    public boolean isFreshInstall() {
        return this.freshInstall;
    }

    /**
     * Persisting setter reached from the setters map for e911_address; setE911AddressLocal keeps
     * the change in memory.
     */
    public void setE911Address(final String e911Address) {
        this.e911Address = e911Address;
        this.getPrefStore().putString("e911_address", this.e911Address);
    }

    /**
     * Parses the same string twice with TypeUtils.parseBoolean, once for the field and once for
     * the store, so both end with the same boolean; setPendingEventsText and the setters-map entry
     * both arrive here.
     */
    public void setPendingEvents(final String pendingEvents) {
        this.pendingEvents = TypeUtils.parseBoolean(pendingEvents);
        this.getPrefStore().putBoolean("pending-events", TypeUtils.parseBoolean(pendingEvents));
    }

    /**
     * Store-only flag under allow_call_handover.
     */
    public void saveAllowCallHandover(final boolean allowCallHandover) {
        this.getPrefStore().putBoolean("allow_call_handover", allowCallHandover);
    }

    public void setEnableTdmOverlayLocal(final boolean enableTdmOverlay) {
        this.enableTdmOverlay = enableTdmOverlay;
    }

    public void saveMsgPopupMonth(final String msgPopupMonth) {
        this.getPrefStore().putString("msgPopupMonth", msgPopupMonth);
    }

    /**
     * Returns the put result; isSyncInterrupted reads the same SyncInterrupted entry.
     */
    public boolean saveSyncInterrupted(final boolean syncInterrupted) {
        return this.getPrefStore().putBoolean("SyncInterrupted", syncInterrupted);
    }

    public String getDataChannel() {
        return this.dataChannel;
    }

    public int getMaxNumberOfIdentities() {
        return this.maxNumberOfIdentities;
    }

    public String getScreenLockPassword() {
        return this.screenLockPassword;
    }

    /**
     * Reads allowGDPR from the store with false as fallback instead of the field, and boxes the
     * result as a Boolean.
     */
    public Boolean getAllowGdpr() {
        return this.getPrefStore().getBooleanOrDefault("allowGDPR", false);
    }

    /**
     * Persisting setter fed by TypeUtils.parseInt from the setters map; setE911StatusLocal skips
     * the store.
     */
    public void setE911Status(final int e911Status) {
        this.e911Status = e911Status;
        this.getPrefStore().putInt("e911_status", this.e911Status);
    }

    public void setPhoneNumber(final String phoneNumber) {
        // Normalization runs first and digit stripping second, and the result, not the raw
        // argument, is what both the field and the phone_number entry receive.
        this.phoneNumber = PhoneUtil.digitsOnly(E164NumberUtils.normalizeNumber(phoneNumber));
        this.getPrefStore().putString("phone_number", this.phoneNumber);
    }

    /**
     * Returns the put result; isAlreadyOnBoard reads the same isAlreadyOnBoard entry.
     */
    public boolean saveAlreadyOnBoard(final boolean alreadyOnBoard) {
        return this.getPrefStore().putBoolean("isAlreadyOnBoard", alreadyOnBoard);
    }

    public void setEnableVvmLocal(final boolean enableVvm) {
        this.enableVvm = enableVvm;
    }

    public void saveMsgPopupWeekDay(final String msgPopupWeekDay) {
        this.getPrefStore().putString("msgPopupWeekDay", msgPopupWeekDay);
    }

    public void setTdmSmsEnabledLocal(final boolean tdmSmsEnabled) {
        this.tdmSmsEnabled = tdmSmsEnabled;
    }

    public boolean isDataReporting() {
        return this.dataReporting;
    }

    public int getMaxNumberOfIdentitiesNotified() {
        return this.maxNumberOfIdentitiesNotified;
    }

    public boolean isSecureHttp() {
        return this.secureHttp;
    }

    /**
     * Reads GDPRSuspended from the store with "" as fallback, so setGdprSuspendedLocal has no
     * effect on what this returns.
     */
    public String getGdprSuspended() {
        return this.getPrefStore().getStringOrDefault("GDPRSuspended", "");
    }

    public void setE911Support(final boolean e911Support) {
        this.e911Support = e911Support;
        this.getPrefStore().putBoolean("e911_support", this.e911Support);
    }

    public void setPhotoUri(final String photoUri) {
        this.photoUri = photoUri;
        this.getPrefStore().putString("photo_uri", this.photoUri);
    }

    public void setApplyChargesLocal(final boolean applyCharges) {
        this.applyCharges = applyCharges;
    }

    public void setExchangePasswordLocal(final String exchangePassword) {
        this.exchangePassword = exchangePassword;
    }

    public void setMultiCallLocal(final boolean multiCall) {
        this.multiCall = multiCall;
    }

    public void setTextColorLocal(final String textColor) {
        this.textColor = textColor;
    }

    public int getDataReportingInterval() {
        return this.dataReportingInterval;
    }

    /**
     * Store-only int saved by saveMaxApiMsgCount.
     */
    public int getMaxApiMsgCount() {
        return this.getPrefStore().getInt("max_api_msg_count");
    }

    public boolean isSecureSip() {
        return this.secureSip;
    }

    public boolean isGroupMessageEnabled() {
        return this.getPrefStore().getBoolean("enable_group_message");
    }

    public void setE911TcFlag(final boolean e911TcFlag) {
        this.e911TcFlag = e911TcFlag;
        this.getPrefStore().putBoolean("e911_tc_flag", this.e911TcFlag);
    }

    public void setPreviousZombiStatus(final boolean previousZombiStatus) {
        this.previousZombiStatus = previousZombiStatus;
        this.getPrefStore().putBoolean("previous_zombi_status", this.previousZombiStatus);
    }

    public void setAuthAddressLocal(final String authAddress) {
        this.authAddress = authAddress;
    }

    public void setExchangeServerLocal(final String exchangeServer) {
        this.exchangeServer = exchangeServer;
    }

    public void setMyidTokenLocal(final String myidToken) {
        this.myidToken = myidToken;
    }

    public void setThemeColorLocal(final String themeColor) {
        this.themeColor = themeColor;
    }

    public int getDataReportingThreshold() {
        return this.dataReportingThreshold;
    }

    /**
     * Reads MINUTES_CALL from the store, not the call_with_minutes field that isCallWithMinutes
     * returns.
     */
    public boolean isMinutesCall() {
        return this.getPrefStore().getBoolean("MINUTES_CALL");
    }

    /**
     * Store-only int saved by saveServerTime.
     */
    public int getServerTime() {
        return this.getPrefStore().getInt("serverTime");
    }

    public boolean isHideTermsPrivacyPolicy() {
        return this.getPrefStore().getBoolean("hide_terms_privacy_policy");
    }

    public void setEapPassword(final String eapPassword) {
        this.eapPassword = eapPassword;
        this.getPrefStore().putString("eap_password", this.eapPassword);
    }

    public void setPrimaryLine(final boolean primaryLine) {
        this.primaryLine = primaryLine;
        this.getPrefStore().putBoolean("primary_line", this.primaryLine);
    }

    public void setAuthRequiredLocal(final boolean authRequired) {
        this.authRequired = authRequired;
    }

    public void setExchangeServerFormatLocal(final String exchangeServerFormat) {
        this.exchangeServerFormat = exchangeServerFormat;
    }

    public void setNativeSmsAllowedLocal(final boolean nativeSmsAllowed) {
        this.nativeSmsAllowed = nativeSmsAllowed;
    }

    public boolean saveNoOfThreads(final int noOfThreads) {
        return this.getPrefStore().putInt("noOfThreads", noOfThreads);
    }

    public long getDataRx() {
        return this.dataRx;
    }

    /**
     * Store-only flag saved by saveModernAuthEnabled.
     */
    public boolean isModernAuthEnabled() {
        return this.getPrefStore().getBoolean("enable_modern_auth");
    }

    public int getServerValue() {
        return this.getPrefStore().getInt("serverValue");
    }

    /**
     * Store-only flag saved by saveInvDisp under INV_DISP.
     */
    public boolean isInvDisp() {
        return this.getPrefStore().getBoolean("INV_DISP");
    }

    public void setEapUsername(final String eapUsername) {
        this.eapUsername = eapUsername;
        this.getPrefStore().putString("eap_username", this.eapUsername);
    }

    public void setProductLogoFile(final String productLogoFile) {
        this.productLogoFile = productLogoFile;
        this.getPrefStore().putString("product_logo_file", this.productLogoFile);
    }

    public void saveAutoDownloadSettings(final int autoDownloadSettings) {
        this.getPrefStore().putInt("autoDownloadSettings", autoDownloadSettings);
    }

    public void setExchangeUserLocal(final String exchangeUser) {
        this.exchangeUser = exchangeUser;
    }

    /**
     * Returns the put result; isNeedToUpdateServerOnPlanChange reads the same entry.
     */
    public boolean saveNeedToUpdateServerOnPlanChange(final boolean needToUpdateServerOnPlanChange) {
        return this.getPrefStore().putBoolean("needToUpdateServerOnPlanChange", needToUpdateServerOnPlanChange);
    }

    public void setTwitterLinkLocal(final String twitterLink) {
        this.twitterLink = twitterLink;
    }

    public long getDataTx() {
        return this.dataTx;
    }

    /**
     * Reads the entry saveAuthToken writes; there is no field for the token.
     */
    public String getPrefAuthToken() {
        return this.getPrefStore().getString("PREF_AUTH_TOKEN");
    }

    public boolean isShowToastWhileOnboarding() {
        return this.showToastWhileOnboarding;
    }

    public boolean isLclContactDisp() {
        return this.getPrefStore().getBoolean("LCL_CONTACT_DISP");
    }

    public void setEmail(final String email) {
        this.email = email;
        this.getPrefStore().putString("email", this.email);
    }

    public void setProductTitle(final String productTitle) {
        this.productTitle = productTitle;
        this.getPrefStore().putString("product_title", this.productTitle);
    }

    public boolean saveAutoDownloadPopUpEnable(final boolean autoDownloadPopUpEnable) {
        return this.getPrefStore().putBoolean("isAutoDownloadPopUpEnable", autoDownloadPopUpEnable);
    }

    /**
     * Writes the literal PREF_USER_TENANT; getPrefUserTenant reads it through the constant of the
     * same text.
     */
    public void savePrefUserTenant(final String prefUserTenant)  {
        this.getPrefStore().putString("PREF_USER_TENANT", prefUserTenant);
    }

    public void setNeedsUpgradeLocal(final boolean needsUpgrade) {
        this.needsUpgrade = needsUpgrade;
    }

    public void setUseAdkIdentitiesLocal(final boolean useAdkIdentities) {
        this.useAdkIdentities = useAdkIdentities;
    }

    public String getDefaultIp() {
        return this.defaultIp;
    }

    public int getMosCounter() {
        return this.mosCounter;
    }

    public String getSipAddress() {
        return this.sipAddress;
    }

    public boolean isSlsEnable() {
        return this.slsEnable;
    }

    public void setEmailPassword(final String emailPassword) {
        this.emailPassword = emailPassword;
        this.getPrefStore().putString("email_password", this.emailPassword);
    }

    public void setProfileImage(final int profileImage) {
        this.profileImage = profileImage;
        this.getPrefStore().putInt("profile_image", this.profileImage);
    }

    public boolean saveBemsSyncCompleted(final boolean bemsSyncCompleted) {
        return this.getPrefStore().putBoolean("BemsSyncCompleted", bemsSyncCompleted);
    }

    public boolean saveExternalInvokeApps(final String externalInvokeApps) {
        return this.getPrefStore().putString("external_invoke_apps", externalInvokeApps);
    }

    public boolean saveNumberDialed(final String numberDialed) {
        return this.getPrefStore().putString("numberDialed", numberDialed);
    }

    public void setUserAddressLocal(final String userAddress) {
        this.userAddress = userAddress;
    }

    public String getDefaultOrgId() {
        // Logs the value through SecureLog.info on every call before returning the field.
        SecureLog.info("GlobalSettings", "getDefaultOrgId value :" + this.defaultOrgId);
        return this.defaultOrgId;
    }

    public int getMosOccurrenceThreshold() {
        return this.mosOccurrenceThreshold;
    }

    public String getSipPassword() {
        return this.sipPassword;
    }

    /**
     * Reads the literal isUsingNewRelationshipADK, the same text as usingNewRelationshipAdkKey;
     * saveUsingNewRelationshipAdk writes it.
     */
    public boolean isUsingNewRelationshipAdk() {
        return this.getPrefStore().getBoolean("isUsingNewRelationshipADK");
    }

    public void setEnableGcm(final boolean enableGcm) {
        this.enableGcm = enableGcm;
        this.getPrefStore().putBoolean("enable_gcm", this.enableGcm);
    }

    public void setReportDataUsage(final boolean reportDataUsage) {
        this.reportDataUsage = reportDataUsage;
        this.getPrefStore().putBoolean("report_data_usage", this.reportDataUsage);
    }

    public void setBrandedLocal(final boolean branded) {
        this.branded = branded;
    }

    public void setFacebookLinkLocal(final String facebookLink) {
        this.facebookLink = facebookLink;
    }

    /**
     * Returns the put result; getOldDbVer reads oldDBVer back.
     */
    public boolean saveOldDbVer(final int oldDbVer) {
        return this.getPrefStore().putInt("oldDBVer", oldDbVer);
    }

    public void setUserAddress2Local(final String userAddress2) {
        this.userAddress2 = userAddress2;
    }

    /**
     * Store-only string saved by saveDeferredLink through deferredLinkKey.
     */
    public String getDeferredLink() {
        return this.getPrefStore().getString("DEFERRED_LINK");
    }

    public float getMosThreshold() {
        return this.mosThreshold;
    }

    public int getSipRegistrationInterval() {
        return this.sipRegistrationInterval;
    }

    public boolean isVersionOrAppNotSupported() {
        return this.versionOrAppNotSupported;
    }

    public void setEnableTdmOverlay(final boolean enableTdmOverlay) {
        this.enableTdmOverlay = enableTdmOverlay;
        this.getPrefStore().putBoolean("enable_tdm_overlay", this.enableTdmOverlay);
    }

    /**
     * Persisting setter for slsEnable, reached from the setters map; setSlsEnableLocal only
     * changes the field.
     */
    public void setSlsEnable(final boolean slsEnable) {
        this.slsEnable = slsEnable;
        this.getPrefStore().putBoolean("slsEnable", this.slsEnable);
    }

    public void setBrandingsLastUpdatedLocal(final long brandingsLastUpdated) {
        this.brandingsLastUpdated = brandingsLastUpdated;
    }

    public void setFaqsLocal(final String faqs) {
        this.faqs = faqs;
    }

    public void setOperatorIconLocal(final String operatorIcon) {
        this.operatorIcon = operatorIcon;
    }

    public void setUserAddressCityLocal(final String userAddressCity) {
        this.userAddressCity = userAddressCity;
    }

    public String getDeviceLevelContactName() {
        return this.deviceLevelContactName;
    }

    public String getPopupAckTime() {
        return this.getPrefStore().getString("popupAckTime");
    }

    public String getSipUsername() {
        return this.sipUsername;
    }

    public boolean isNeedToUpdateServerOnPlanChange() {
        return this.getPrefStore().getBoolean("needToUpdateServerOnPlanChange");
    }

    public void setEnableVvm(final boolean enableVvm) {
        this.enableVvm = enableVvm;
        this.getPrefStore().putBoolean("enable_vvm", this.enableVvm);
    }

    /**
     * Persists under isSMSOnlyClient; the setters-map entry of the same key calls this after
     * parseBoolean.
     */
    public void setSmsOnlyClient(final boolean smsOnlyClient) {
        this.smsOnlyClient = smsOnlyClient;
        this.getPrefStore().putBoolean("isSMSOnlyClient", this.smsOnlyClient);
    }

    public void setBytesShutdownRxLocal(final long bytesShutdownRx) {
        this.bytesShutdownRx = bytesShutdownRx;
    }

    public void setCallForwardingNumberLocal(final String callForwardingNumber) {
        this.callForwardingNumber = callForwardingNumber;
    }

    /**
     * Returns the put result; clearOrbicPlanIdList removes this entry, while clearOrbicData leaves
     * it.
     */
    public boolean saveOrbicPlanIdList(final String s) {
        return this.getPrefStore().putString("orbic_plan_id_list", s);
    }

    public void setUserAddressCountryLocal(final String userAddressCountry) {
        this.userAddressCountry = userAddressCountry;
    }

    public String getDeviceNumber() {
        return this.getPrefStore().getString("DEVICE_NUMBER");
    }

    public String getMsgPopupDate() {
        return this.getPrefStore().getString("msgPopupDate");
    }

    public boolean isSmsCapable() {
        return this.smsCapable;
    }

    public boolean isOnDeviceLangChange() {
        return this.getPrefStore().getBoolean("onDeviceLangChange");
    }

    public void setExchangeDeleteOnServer(final boolean exchangeDeleteOnServer) {
        this.exchangeDeleteOnServer = exchangeDeleteOnServer;
        this.getPrefStore().putBoolean("exchange_delete_on_server", this.exchangeDeleteOnServer);
    }

    /**
     * Persists under saveLocalCFNumberForSMSOnly, the key the setters map and loadSettings also
     * use.
     */
    public void setSaveLocalCfNumberForSmsOnly(final String saveLocalCfNumberForSmsOnly) {
        this.saveLocalCfNumberForSmsOnly = saveLocalCfNumberForSmsOnly;
        this.getPrefStore().putString("saveLocalCFNumberForSMSOnly", this.saveLocalCfNumberForSmsOnly);
    }

    public void setBytesShutdownTxLocal(final long bytesShutdownTx) {
        this.bytesShutdownTx = bytesShutdownTx;
    }

    /**
     * Changes only the field; getGdprSuspended reads the store, so the change is not visible
     * through it until setGdprSuspended or saveSettings writes the entry.
     */
    public void setGdprSuspendedLocal(final String gdprSuspended) {
        this.gdprSuspended = gdprSuspended;
    }

    public boolean saveOrbicPurchaseData(final String s) {
        return this.getPrefStore().putString("orbic_purchase_data", s);
    }

    public void setUserAddressStateLocal(final String userAddressState) {
        this.userAddressState = userAddressState;
    }

    /**
     * Store-only flag saved by saveIsGetThreadAdkSuccess.
     */
    public boolean isGetThreadAdkSuccess() {
        return this.getPrefStore().getBoolean("isGetThreadADKSuccess");
    }

    public boolean isClientDiagnosticsEnabled() {
        return this.clientDiagnosticsEnabled;
    }

    public String getMsgPopupDay() {
        return this.getPrefStore().getString("msgPopupDay");
    }

    public boolean isSmsReporting() {
        return this.smsReporting;
    }

    public void registerSetters() {
        // Replaces any existing map, so calling registerSetters again discards the earlier
        // callbacks instead of adding to them.
        this.setters = new HashMap<String, SettingSetter>();
        this.setters.put("configured", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // Calls setConfigured, not setConfiguredWithSetup, so a server value of true for
                // configured persists the flag but starts none of the first-time setup work.
                GlobalSettings.this.setConfigured(TypeUtils.parseBoolean(value));
            }
        });
        // Boolean entries convert with TypeUtils.parseBoolean, except exchange_delete_on_server
        // and previous_zombi_status, which use Boolean.valueOf.
        this.setters.put("apply_charges", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setApplyCharges(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("can_create_identities", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCanCreateIdentities(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("company_logo_file", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCompanyLogoFile(value);
            }
        });
        this.setters.put("company_title", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCompanyTitle(value);
            }
        });
        this.setters.put("currency_local", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCurrencyLocal(value);
            }
        });
        this.setters.put("default_ip", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDefaultIp(value);
            }
        });
        this.setters.put("default_org_id", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDefaultOrgId(value);
            }
        });
        this.setters.put("enable_tdm_overlay", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setEnableTdmOverlay(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("max_number_of_identities", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // parseIntOrDefault gets -1 as its fallback; for example "5" gives
                // setMaxNumberOfIdentities(5), which stores 5 under max_number_of_identities.
                GlobalSettings.this.setMaxNumberOfIdentities(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("phone_number", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // The raw server number goes to setPhoneNumber, which normalizes it and keeps only
                // digits before storing.
                GlobalSettings.this.setPhoneNumber(value);
            }
        });
        this.setters.put("product_logo_file", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setProductLogoFile(value);
            }
        });
        this.setters.put("product_title", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setProductTitle(value);
            }
        });
        this.setters.put("report_data_usage", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setReportDataUsage(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("theme_color", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setThemeColor(value);
            }
        });
        this.setters.put("current_identity", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // The long fallback -1L matches the field's initial value for current_identity.
                GlobalSettings.this.setCurrentIdentity(TypeUtils.parseLongOrDefault(value, -1L));
            }
        });
        this.setters.put("profile_image", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setProfileImage(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("screen_lock_password", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setScreenLockPassword(value);
            }
        });
        this.setters.put("password_screen_lock", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setPasswordScreenLock(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("password_hint", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setPasswordHint(value);
            }
        });
        this.setters.put("sync_data_via", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSyncDataVia(value);
            }
        });
        this.setters.put("sync_frequency", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSyncFrequency(value);
            }
        });
        this.setters.put("sip_username", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSipUsername(value);
            }
        });
        this.setters.put("sip_password", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSipPassword(value);
            }
        });
        this.setters.put("email_password", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setEmailPassword(value);
            }
        });
        this.setters.put("myid_token", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setMyidToken(value);
            }
        });
        this.setters.put("sms_capable", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSmsCapable(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("sip_address", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSipAddress(value);
            }
        });
        this.setters.put("data_channel", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDataChannel(value);
            }
        });
        this.setters.put("sip_registration_interval", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // The int entries below use -1 as the parse fallback, apart from e911_status,
                // mos_occurrence_threshold and mos_counter, which call parseInt with no fallback.
                GlobalSettings.this.setSipRegistrationInterval(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("wifi_only", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setWifiOnly(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("data_reporting", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDataReporting(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("data_reporting_interval", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDataReportingInterval(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("data_reporting_threshold", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDataReportingThreshold(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("data_rx", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // Counters arrive as text and are parsed to longs with -1L as the fallback before
                // being stored with putLong.
                GlobalSettings.this.setDataRx(TypeUtils.parseLongOrDefault(value, -1L));
            }
        });
        this.setters.put("data_tx", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDataTx(TypeUtils.parseLongOrDefault(value, -1L));
            }
        });
        this.setters.put("call_with_minutes", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCallWithMinutes(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("crash_report", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCrashReport(value);
            }
        });
        this.setters.put("secure_sip", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSecureSip(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("secure_http", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSecureHttp(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("auth_required", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAuthRequired(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("primary_line", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setPrimaryLine(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("native_sms_allowed", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setNativeSmsAllowed(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("use_adk_identities", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setUseAdkIdentities(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("photo_uri", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setPhotoUri(value);
            }
        });
        this.setters.put("email", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setEmail(value);
            }
        });
        this.setters.put("eap_username", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setEapUsername(value);
            }
        });
        this.setters.put("eap_password", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setEapPassword(value);
            }
        });
        this.setters.put("user_name", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // Calls the persisting setUserName; setUserNameLocal is the field-only route.
                GlobalSettings.this.setUserName(value);
            }
        });
        this.setters.put("user_address", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setUserAddress(value);
            }
        });
        this.setters.put("user_address_2", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setUserAddress2(value);
            }
        });
        this.setters.put("user_address_city", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setUserAddressCity(value);
            }
        });
        this.setters.put("user_address_state", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setUserAddressState(value);
            }
        });
        this.setters.put("user_address_zip", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setUserAddressZip(value);
            }
        });
        this.setters.put("user_address_country", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setUserAddressCountry(value);
            }
        });
        this.setters.put("is_ringtone_enabled", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setRingtoneEnabled(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("sms_reporting", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSmsReporting(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("text_color", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setTextColor(value);
            }
        });
        this.setters.put("operator_icon", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setOperatorIcon(value);
            }
        });
        this.setters.put("about_us_image", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAboutUsImage(value);
            }
        });
        this.setters.put("customer_care_phone", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCustomerCarePhone(value);
            }
        });
        this.setters.put("customer_care_email", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCustomerCareEmail(value);
            }
        });
        this.setters.put("device_level_contact_name", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDeviceLevelContactName(value);
            }
        });
        this.setters.put("about_us_color", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAboutUsColor(value);
            }
        });
        this.setters.put("branded", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setBranded(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("enable_gcm", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setEnableGcm(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("enable_vvm", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setEnableVvm(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("managed", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setManaged(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("multi_call", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setMultiCall(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("facebook_link", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setFacebookLink(value);
            }
        });
        this.setters.put("linkedin_link", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setLinkedinLink(value);
            }
        });
        this.setters.put("youtube_link", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setYoutubeLink(value);
            }
        });
        this.setters.put("twitter_link", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setTwitterLink(value);
            }
        });
        this.setters.put("dialer_color", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDialerColor(value);
            }
        });
        this.setters.put("faqs", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setFaqs(value);
            }
        });
        this.setters.put("overlay_back_feature", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setOverlayBackFeature(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("overlay_position", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setOverlayPosition(value);
            }
        });
        this.setters.put("import_fixup", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setImportFixup(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("tdm_sms_enabled", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setTdmSmsEnabled(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("call_alert_position", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCallAlertPosition(value);
            }
        });
        this.setters.put("vvm_status", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setVvmStatus(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("adk_address", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAdkAddress(value);
            }
        });
        this.setters.put("auth_address", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAuthAddress(value);
            }
        });
        this.setters.put("stun_address", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setStunAddress(value);
            }
        });
        this.setters.put("version_code", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setVersionCode(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("bytes_shutdown_rx", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setBytesShutdownRx(TypeUtils.parseLongOrDefault(value, -1L));
            }
        });
        this.setters.put("bytes_shutdown_tx", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setBytesShutdownTx(TypeUtils.parseLongOrDefault(value, -1L));
            }
        });
        this.setters.put("access_code", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAccessCode(value);
            }
        });
        this.setters.put("show_toast_while_onboarding", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setShowToastWhileOnboarding(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("max_number_of_identities_notified", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setMaxNumberOfIdentitiesNotified(TypeUtils.parseIntOrDefault(value, -1));
            }
        });
        this.setters.put("view_missed_calls", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setViewMissedCalls(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("brandings_last_updated", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setBrandingsLastUpdated(TypeUtils.parseLongOrDefault(value, -1L));
            }
        });
        this.setters.put("log_url", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setLogUrl(value);
            }
        });
        this.setters.put("cellular_only", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCellularOnly(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("e911_tc_flag", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setE911TcFlag(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("e911_address", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setE911Address(value);
            }
        });
        this.setters.put("e911_support", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setE911Support(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("e911_status", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // parseInt is called without a fallback argument here, unlike the -1 entries
                // above.
                GlobalSettings.this.setE911Status(TypeUtils.parseInt(value));
            }
        });
        this.setters.put("exchange_server", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setExchangeServer(value);
            }
        });
        this.setters.put("exchange_user", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setExchangeUser(value);
            }
        });
        this.setters.put("exchange_password", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setExchangePassword(value);
            }
        });
        this.setters.put("exchange_server_format", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setExchangeServerFormat(value);
            }
        });
        this.setters.put("wifi_only_enabled", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setWifiOnlyEnabled(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("client_diagnostics_enabled", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setClientDiagnosticsEnabled(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("mos_threshold", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // The fallback is the current threshold, so a server string that parseFloat cannot
                // use leaves the stored threshold at its present value instead of resetting it.
                GlobalSettings.this.setMosThreshold(TypeUtils.parseFloat(value, GlobalSettings.this.mosThreshold));
            }
        });
        this.setters.put("mos_occurrence_threshold", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // Like e911_status, converted with parseInt and no fallback.
                GlobalSettings.this.setMosOccurrenceThreshold(TypeUtils.parseInt(value));
            }
        });
        this.setters.put("mos_counter", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setMosCounter(TypeUtils.parseInt(value));
            }
        });
        this.setters.put("needs_upgrade", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setNeedsUpgrade(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("view_favourate", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setViewFavourate(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("asking_permission", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAskingPermission(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("isAccountNotActive", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAccountNotActive(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("isImportedAllLocalContacts", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setImportedAllLocalContacts(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("minimum_client_version", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setMinimumClientVersion(value);
            }
        });
        this.setters.put("allowed_application_names", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAllowedApplicationNames(value);
            }
        });
        this.setters.put("exchange_delete_on_server", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // Boolean.valueOf gives true only for the text true in any case and false for
                // anything else, including null; the result is unboxed for
                // setExchangeDeleteOnServer.
                GlobalSettings.this.setExchangeDeleteOnServer(Boolean.valueOf(value));
            }
        });
        this.setters.put("previous_zombi_status", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // Same Boolean.valueOf conversion as exchange_delete_on_server, so "1" sets the
                // flag to false.
                GlobalSettings.this.setPreviousZombiStatus(Boolean.valueOf(value));
            }
        });
        this.setters.put("isVersionOrAppNotSupported", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setVersionOrAppNotSupported(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("allowGDPR", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAllowGdpr(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("GDPRSuspended", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // Passed through as text; setGdprSuspended stores the string unchanged.
                GlobalSettings.this.setGdprSuspended(value);
            }
        });
        this.setters.put("isCertificateNotValid", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCertificateNotValid(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("isSMSOnlyClient", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSmsOnlyClient(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("saveLocalCFNumberForSMSOnly", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSaveLocalCfNumberForSmsOnly(value);
            }
        });
        this.setters.put("isCallForwardingEnabledSMSOnly", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCallForwardingEnabledSmsOnly(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("slsEnable", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setSlsEnable(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("callForwardingNumber", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setCallForwardingNumber(value);
            }
        });
        this.setters.put("isAccountSuspended", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setAccountSuspended(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("isDbMigrated", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDbMigrated(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("isFreshInstall", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setFreshInstall(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("isDataSaverModeChanged", new SettingSetter() {
            @Override
            public void apply(final String value) {
                GlobalSettings.this.setDataSaverModeChanged(TypeUtils.parseBoolean(value));
            }
        });
        this.setters.put("pending-events", new SettingSetter() {
            @Override
            public void apply(final String value) {
                // The raw string goes to setPendingEvents, which does its own parsing.
                GlobalSettings.this.setPendingEvents(value);
            }
        });
    }

    /**
     * Persisting setter used by the setters map; setExchangePasswordLocal keeps the change in
     * memory only.
     */
    public void setExchangePassword(final String exchangePassword) {
        this.exchangePassword = exchangePassword;
        this.getPrefStore().putString("exchange_password", this.exchangePassword);
    }

    /**
     * Persisting setter; clearSecurityPassAndHint removes the same store entry without touching
     * the field.
     */
    public void setScreenLockPassword(final String screenLockPassword) {
        this.screenLockPassword = screenLockPassword;
        this.getPrefStore().putString("screen_lock_password", this.screenLockPassword);
    }

    public void setCallAlertPositionLocal(final String callAlertPosition) {
        this.callAlertPosition = callAlertPosition;
    }

    public boolean saveIsGetThreadAdkSuccess(final boolean isGetThreadAdkSuccess) {
        return this.getPrefStore().putBoolean("isGetThreadADKSuccess", isGetThreadAdkSuccess);
    }

    public boolean saveOrbicSkuData(final String s) {
        return this.getPrefStore().putString("orbic_sku_data", s);
    }

    public void setUserAddressZipLocal(final String userAddressZip) {
        this.userAddressZip = userAddressZip;
    }

    public boolean isSyncNeeded() {
        // Reads through isSyncNeededKey, the same text that saveIsSyncNeeded writes as a literal.
        return this.getPrefStore().getBoolean(isSyncNeededKey);
    }

    public String getDialerColor() {
        return this.dialerColor;
    }

    public String getMsgPopupFreq() {
        return this.getPrefStore().getString("msgPopupFreq");
    }

    public String getStunAddress() {
        return this.stunAddress;
    }

    public void setAboutUsColor(final String aboutUsColor) {
        this.aboutUsColor = aboutUsColor;
        this.getPrefStore().putString("about_us_color", this.aboutUsColor);
    }

    public void setExchangeServer(final String exchangeServer) {
        this.exchangeServer = exchangeServer;
        this.getPrefStore().putString("exchange_server", this.exchangeServer);
    }

    public void setSecureHttp(final boolean secureHttp) {
        this.secureHttp = secureHttp;
        this.getPrefStore().putBoolean("secure_http", this.secureHttp);
    }

    /**
     * Writes the literal callAppInit; isCallAppInit reads it through callAppInitKey.
     */
    public boolean saveCallAppInit(final boolean callAppInit) {
        return this.getPrefStore().putBoolean("callAppInit", callAppInit);
    }

    /**
     * Writes the literal getidentitiesDate; getGetIdentitiesDate reads it through
     * getIdentitiesDateKey.
     */
    public void saveGetIdentitiesDate(final String identitiesDate) {
        this.getPrefStore().putString("getidentitiesDate", identitiesDate);
    }

    public boolean saveOrgnizationId(final String orgnizationId) {
        return this.getPrefStore().putString("orgnizationId", orgnizationId);
    }

    public void setUserNameLocal(final String userName) {
        this.userName = userName;
    }

    /**
     * Removes the sku and purchase entries, in that order, and leaves the plan id list and current
     * plan entries in place. It returns true whatever the two removals report.
     */
    public boolean clearOrbicData() {
        this.clearOrbicSkuData();
        this.clearOrbicPurchaseData();
        return true;
    }

    public String getE911Address() {
        return this.e911Address;
    }

    public String getMsgPopupMessage() {
        return this.getPrefStore().getString("msgPopupMessage");
    }

    public String getOrbicCurrentPlan() {
        return this.getPrefStore().getString("orbic_current_plan");
    }

    public void setAboutUsImage(final String aboutUsImage) {
        this.aboutUsImage = aboutUsImage;
        this.getPrefStore().putString("about_us_image", this.aboutUsImage);
    }

    /**
     * Persists the format string; loadSettings reads it back with "" as fallback when the key is
     * present.
     */
    public void setExchangeServerFormat(final String exchangeServerFormat) {
        this.exchangeServerFormat = exchangeServerFormat;
        this.getPrefStore().putString("exchange_server_format", this.exchangeServerFormat);
    }

    public void setSecureSip(final boolean secureSip) {
        this.secureSip = secureSip;
        this.getPrefStore().putBoolean("secure_sip", this.secureSip);
    }

    public boolean saveCallContactFixupDone(final boolean callContactFixupDone) {
        return this.getPrefStore().putBoolean("CallContactFixupDone", callContactFixupDone);
    }

    public boolean saveNumberOfParticipants(final int numberOfParticipants) {
        return this.getPrefStore().putInt("number_of_participants", numberOfParticipants);
    }

    public void setOverlayBackFeatureLocal(final boolean overlayBackFeature) {
        this.overlayBackFeature = overlayBackFeature;
    }

    public void saveUsingNewRelationshipAdk(final boolean usingNewRelationshipAdk) {
        this.getPrefStore().putBoolean("isUsingNewRelationshipADK", usingNewRelationshipAdk);
    }

    /**
     * Removes only the plan id list entry and returns the store's remove result.
     */
    public boolean clearOrbicPlanIdList() {
        return this.getPrefStore().remove("orbic_plan_id_list");
    }

    public boolean isGeo911Retry() {
        return this.getPrefStore().getBoolean("geo_911_retry");
    }

    public String getMsgPopupMonth() {
        return this.getPrefStore().getString("msgPopupMonth");
    }

    public String getSyncDataVia() {
        return this.syncDataVia;
    }

    public void setAccessCode(final String accessCode) {
        this.accessCode = accessCode;
        this.getPrefStore().putString("access_code", this.accessCode);
    }

    public void setExchangeUser(final String exchangeUser) {
        this.exchangeUser = exchangeUser;
        this.getPrefStore().putString("exchange_user", this.exchangeUser);
    }

    public void applySetting(final String key, final String value) {
        // The null check guards the map, and containsKey means an unknown key does nothing at all.
        // For example, applySetting with wifi_only and "true" calls setWifiOnly(true), which sets
        // the field and writes wifi_only to the store.
        if (this.setters != null && this.setters.containsKey(key)) {
            this.setters.get(key).apply(value);
        }
    }

    public void setCallForwardingEnabledSmsOnlyLocal(final boolean callForwardingEnabledSmsOnly) {
        this.callForwardingEnabledSmsOnly = callForwardingEnabledSmsOnly;
    }

    public boolean saveHideTermsPrivacyPolicy(final boolean hideTermsPrivacyPolicy) {
        return this.getPrefStore().putBoolean("hide_terms_privacy_policy", hideTermsPrivacyPolicy);
    }

    public void setOverlayPositionLocal(final String overlayPosition) {
        this.overlayPosition = overlayPosition;
    }

    public boolean saveVvmContactFixupDone(final boolean vvmContactFixupDone) {
        return this.getPrefStore().putBoolean("VVMContactFixupDone", vvmContactFixupDone);
    }

    /**
     * Removes the purchase data entry and returns the store's remove result; clearOrbicData calls
     * this after clearing the sku data.
     */
    public boolean clearOrbicPurchaseData() {
        return this.getPrefStore().remove("orbic_purchase_data");
    }

    public boolean isE911Support() {
        return this.e911Support;
    }

    public String getMsgPopupWeekDay() {
        return this.getPrefStore().getString("msgPopupWeekDay");
    }

    public String getSyncFrequency() {
        return this.syncFrequency;
    }

    public void setAdkAddress(final String adkAddress) {
        this.adkAddress = adkAddress;
        this.getPrefStore().putString("adk_address", this.adkAddress);
    }

    public void setFacebookLink(final String facebookLink) {
        this.facebookLink = facebookLink;
        this.getPrefStore().putString("facebook_link", this.facebookLink);
    }

    public void setShowToastWhileOnboarding(final boolean showToastWhileOnboarding) {
        this.showToastWhileOnboarding = showToastWhileOnboarding;
        this.getPrefStore().putBoolean("show_toast_while_onboarding", this.showToastWhileOnboarding);
    }

    /**
     * Store-only flag that isDataOnly reads and getLoginIdentifier depends on.
     */
    public void saveDataOnly(final boolean dataOnly) {
        this.getPrefStore().putBoolean("DATA_ONLY", dataOnly);
    }

    public boolean saveImapAddresses(final String imapAddresses) {
        return this.getPrefStore().putString("imap_addresses", imapAddresses);
    }

    public void setPasswordFiveAttemptsOverLocal(final boolean passwordFiveAttemptsOver) {
        this.passwordFiveAttemptsOver = passwordFiveAttemptsOver;
    }

    public void setVersionCodeLocal(final int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean clearOrbicSkuData() {
        return this.getPrefStore().remove("orbic_sku_data");
    }

    public boolean isE911TcFlag() {
        return this.e911TcFlag;
    }

    public boolean isMultiCall() {
        return this.multiCall;
    }

    public boolean isSyncInterrupted() {
        return this.getPrefStore().getBoolean("SyncInterrupted");
    }

    /**
     * Updates the field and the allowGDPR entry together, so getAllowGdpr, which reads the store,
     * sees the new value.
     */
    public void setAllowGdpr(final boolean allowGdpr) {
        this.allowGdpr = allowGdpr;
        this.getPrefStore().putBoolean("allowGDPR", this.allowGdpr);
    }

    public void setFaqs(final String faqs) {
        this.faqs = faqs;
        this.getPrefStore().putString("faqs", this.faqs);
    }

    public void setSipAddress(final String sipAddress) {
        this.sipAddress = sipAddress;
        this.getPrefStore().putString("sip_address", this.sipAddress);
    }

    public void setCallWithMinutesLocal(final boolean callWithMinutes) {
        this.callWithMinutes = callWithMinutes;
    }

    public void setImportFixupLocal(final int importFixup) {
        this.importFixup = importFixup;
    }

    public void setPasswordHintLocal(final String passwordHint) {
        this.passwordHint = passwordHint;
    }

    public void setViewFavourateLocal(final boolean viewFavourate) {
        this.viewFavourate = viewFavourate;
    }

    /**
     * Removes the stored asking_permission entry but leaves the field, so isAskingPermission keeps
     * its value until the field is reset, and a later saveSettings writes it back.
     */
    public void clearAskingPermission() {
        this.getPrefStore().remove("asking_permission");
        SecureLog.info("GlobalSettings", "clearPermissionAskingStatus() - Cleared");
    }

    public int getE911Status() {
        return this.e911Status;
    }

    public String getMyidToken() {
        return this.myidToken;
    }

    public boolean isTdmSmsEnabled() {
        return this.tdmSmsEnabled;
    }

    public void setAllowedApplicationNames(final String allowedApplicationNames) {
        this.allowedApplicationNames = allowedApplicationNames;
        this.getPrefStore().putString("allowed_application_names", this.allowedApplicationNames);
    }

    public void setCallForwardingNumber(final String callForwardingNumber) {
        this.callForwardingNumber = callForwardingNumber;
        this.getPrefStore().putString("callForwardingNumber", this.callForwardingNumber);
    }

    public void setSipPassword(final String sipPassword) {
        this.sipPassword = sipPassword;
        this.getPrefStore().putString("sip_password", this.sipPassword);
    }

    public void setCanCreateIdentitiesLocal(final boolean canCreateIdentities) {
        this.canCreateIdentities = canCreateIdentities;
    }

    public void setImportedAllLocalContactsLocal(final boolean importedAllLocalContacts) {
        this.importedAllLocalContacts = importedAllLocalContacts;
    }

    public void setPasswordScreenLockLocal(final boolean passwordScreenLock) {
        this.passwordScreenLock = passwordScreenLock;
    }

    public void setViewMissedCallsLocal(final boolean viewMissedCalls) {
        this.viewMissedCalls = viewMissedCalls;
    }

    /**
     * Removes both stored entries and logs, but the passwordHint and screenLockPassword fields
     * keep their values; setScreenLockPasswordLocal and setPasswordHintLocal would be needed to
     * clear them in memory.
     */
    public void clearSecurityPassAndHint() {
        this.getPrefStore().remove("password_hint");
        this.getPrefStore().remove("screen_lock_password");
        SecureLog.info("GlobalSettings", "clearSecurityPassAndHint() - Cleared.");
    }

    public String getEncDn() {
        return this.getPrefStore().getString("ENCDN");
    }

    public boolean isNativeSmsAllowed() {
        return this.nativeSmsAllowed;
    }

    public String getTextColor() {
        return this.textColor;
    }

    public boolean saveAllowZombie(final boolean allowZombie) {
        return this.getPrefStore().putBoolean("allowZombie", allowZombie);
    }

    /**
     * Stores the argument as given and also keeps it in the field.
     */
    public void setGdprSuspended(final String gdprSuspended) {
        this.gdprSuspended = gdprSuspended;
        this.getPrefStore().putString("GDPRSuspended", gdprSuspended);
    }

    public void setSipRegistrationInterval(final int sipRegistrationInterval) {
        this.sipRegistrationInterval = sipRegistrationInterval;
        this.getPrefStore().putInt("sip_registration_interval", this.sipRegistrationInterval);
    }

    public void setCellularOnlyLocal(final boolean cellularOnly) {
        this.cellularOnly = cellularOnly;
    }

    public void saveInvDisp(final boolean invDisp) {
        this.getPrefStore().putBoolean("INV_DISP", invDisp);
    }

    /**
     * Delegates to setPendingEvents, so the string is parsed and stored as a boolean.
     */
    public void setPendingEventsText(final String pendingEventsText) {
        this.setPendingEvents(pendingEventsText);
    }

    public void setVvmStatusLocal(final boolean vvmStatus) {
        this.vvmStatus = vvmStatus;
    }

    public String getAdkFirstName() {
        return this.getPrefStore().getString("ADK_FIRST_NAME");
    }

    public String getEncEm() {
        return this.getPrefStore().getString("ENCEM");
    }

    public boolean isNeedsUpgrade() {
        return this.needsUpgrade;
    }

    public String getThemeColor() {
        return this.themeColor;
    }

    public void setApplyCharges(final boolean applyCharges) {
        this.applyCharges = applyCharges;
        this.getPrefStore().putBoolean("apply_charges", this.applyCharges);
    }

    public void setImportFixup(final int importFixup) {
        this.importFixup = importFixup;
        this.getPrefStore().putInt("import_fixup", this.importFixup);
    }

    public void setSipUsername(final String sipUsername) {
        this.sipUsername = sipUsername;
        this.getPrefStore().putString("sip_username", this.sipUsername);
    }

    public void saveClientToken(final String clientToken) {
        this.getPrefStore().putString("CLIENT_TOKEN", clientToken);
    }

    public void setAccountNotActiveLocal(final boolean accountNotActive) {
        this.accountNotActive = accountNotActive;
    }

    public void setPhoneNumberLocal(final String phoneNumber) {
        // Applies the same normalization and digit stripping as setPhoneNumber but writes nothing
        // to the store.
        this.phoneNumber = PhoneUtil.digitsOnly(E164NumberUtils.normalizeNumber(phoneNumber));
    }

    public void setWifiOnlyLocal(final boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public String getAboutUsColor() {
        return this.aboutUsColor;
    }

    public String getEapPassword() {
        return this.eapPassword;
    }

    public String getNumberDialed() {
        return this.getPrefStore().getString("numberDialed");
    }

    public int getNoOfThreads() {
        return this.getPrefStore().getInt("noOfThreads");
    }

    public void setAuthAddress(final String authAddress) {
        this.authAddress = authAddress;
        this.getPrefStore().putString("auth_address", this.authAddress);
    }

    /**
     * Persists under isImportedAllLocalContacts, the key the setters map and loadSettings also
     * use.
     */
    public void setImportedAllLocalContacts(final boolean importedAllLocalContacts) {
        this.importedAllLocalContacts = importedAllLocalContacts;
        this.getPrefStore().putBoolean("isImportedAllLocalContacts", this.importedAllLocalContacts);
    }

    public void setSmsCapable(final boolean smsCapable) {
        this.smsCapable = smsCapable;
        this.getPrefStore().putBoolean("sms_capable", this.smsCapable);
    }

    public void setCompanyLogoFileLocal(final String companyLogoFile) {
        this.companyLogoFile = companyLogoFile;
    }

    public void setAccountSuspendedLocal(final boolean accountSuspended) {
        this.accountSuspended = accountSuspended;
    }

    public void setPhotoUriLocal(final String photoUri) {
        this.photoUri = photoUri;
    }

    public void setWifiOnlyEnabledLocal(final boolean wifiOnlyEnabled) {
        this.wifiOnlyEnabled = wifiOnlyEnabled;
    }

    public String getAboutUsImage() {
        return this.aboutUsImage;
    }

    public String getEapUsername() {
        return this.eapUsername;
    }

    public int getOldDbVer() {
        return this.getPrefStore().getInt("oldDBVer");
    }

    public String getTwitterLink() {
        return this.twitterLink;
    }

    public void setAuthRequired(final boolean authRequired) {
        this.authRequired = authRequired;
        this.getPrefStore().putBoolean("auth_required", this.authRequired);
    }

    public void setAccountNotActive(final boolean accountNotActive) {
        this.accountNotActive = accountNotActive;
        this.getPrefStore().putBoolean("isAccountNotActive", this.accountNotActive);
    }

    public void setSmsReporting(final boolean smsReporting) {
        this.smsReporting = smsReporting;
        this.getPrefStore().putBoolean("sms_reporting", this.smsReporting);
    }

    public void setCompanyTitleLocal(final String companyTitle) {
        this.companyTitle = companyTitle;
    }

    public void setAskingPermissionLocal(final boolean askingPermission) {
        this.askingPermission = askingPermission;
    }

    public boolean saveEnablePictureMessage(final boolean enablePictureMessage) {
        return this.getPrefStore().putBoolean("enable_picture_message", enablePictureMessage);
    }

    public boolean saveXCafePendingVm(final boolean xCafePendingVm) {
        return this.getPrefStore().putBoolean("X_CAFE_PENDING_VM", xCafePendingVm);
    }

    public String getAccessCode() {
        return this.accessCode;
    }

    public String getEmail() {
        return this.email;
    }

    public String getOneClickAccessCode() {
        // Reads through the public oneClickAccessCodeKey field.
        return this.getPrefStore().getString(this.oneClickAccessCodeKey);
    }

    public boolean isUseAdkIdentities() {
        return this.useAdkIdentities;
    }

    /**
     * Store-only int under totalCount; getTotalCount reads it back.
     */
    public void saveTotalCount(final int totalCount) {
        this.getPrefStore().putInt("totalCount", totalCount);
    }

    public void setAccountSuspended(final boolean accountSuspended) {
        this.accountSuspended = accountSuspended;
        this.getPrefStore().putBoolean("isAccountSuspended", this.accountSuspended);
    }

    public void setStunAddress(final String stunAddress) {
        this.stunAddress = stunAddress;
        this.getPrefStore().putString("stun_address", this.stunAddress);
    }

    public void setConfiguredWithSetup(final boolean newConfigured, final String defaultOrgId) {
        // Keeps the previous value so the transition test below can see it. This method writes
        // nothing to the store, unlike setConfigured.
        final boolean configured = this.configured;
        this.configured = newConfigured;
        // Only the switch to configured triggers the follow-up setup, run on the main thread
        if (!configured && newConfigured) {
            // Handler.post queues the work for the main thread even when the caller is already on
            // it, so this method returns before any of the setup runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Identity identity = null;
                    try {
                        // An empty or null defaultOrgId skips the identity and sync steps, but the
                        // SIP stack start and finalInit below still run.
                        if (!TextUtils.isEmpty(defaultOrgId)) {
                            identity = new Identity();
                            // searchSorted is called with three null arguments; when it returns
                            // true, the identity's sync state is set to "1" and written back by
                            // its row id.
                            if (identity.searchSorted(null, null, null)) {
                                identity.setExchangeSyncState("1");
                                identity.updateById(identity.getRowId());
                            }
                            // The is_sync_needed flag is written before the re-onboard handler is
                            // asked to start, and it is set even when searchSorted returned false.
                            saveIsSyncNeeded(true);
                            ReOnBoardSyncHandler.getInstance().startSyncIfRequired();
                        }
                        // Starts the SIP stack with a reason text and true, then calls finalInit
                        // on the application's UI instance; both run for any defaultOrgId.
                        SipService.getInstance().startSipStack("GlobalSettings setConfigured", true);
                        MyIDsApplication.getInstanceForUi().finalInit();
                    } catch (Exception ex) {
                        SecureLog.error("GlobalSettings", "setConfigured handler exception: " + ex.getMessage());
                    } finally {
                        // identity is still null when defaultOrgId was empty or the constructor
                        // threw, so close runs only for an Identity that was created, whether or
                        // not an exception followed.
                        if (identity != null) {
                            identity.close();
                        }
                    }
                }
            });
        }
    }

    public void setCertificateNotValidLocal(final boolean certificateNotValid) {
        this.certificateNotValid = certificateNotValid;
    }

    public boolean saveEnablePortingNumber(final boolean enablePortingNumber) {
        return this.getPrefStore().putBoolean("enablePortingNumber", enablePortingNumber);
    }

    public void setYoutubeLinkLocal(final String youtubeLink) {
        this.youtubeLink = youtubeLink;
    }

    public String getAdkAddress() {
        return this.adkAddress;
    }

    public String getEmailPassword() {
        return this.emailPassword;
    }

    public String getOperatorIcon() {
        return this.operatorIcon;
    }

    public String getUserAddress() {
        return this.userAddress;
    }

    public void setBranded(final boolean branded) {
        this.branded = branded;
        this.getPrefStore().putBoolean("branded", this.branded);
    }

    public void setAskingPermission(final boolean askingPermission) {
        this.askingPermission = askingPermission;
        this.getPrefStore().putBoolean("asking_permission", this.askingPermission);
    }

    public void setSyncDataVia(final String syncDataVia) {
        this.syncDataVia = syncDataVia;
        this.getPrefStore().putString("sync_data_via", this.syncDataVia);
    }

    public void setCrashReportLocal(final String crashReport) {
        this.crashReport = crashReport;
    }

    public void setDataSaverModeChangedLocal(final boolean dataSaverModeChanged) {
        this.dataSaverModeChanged = dataSaverModeChanged;
    }

    public void savePortingNumber(final String portingNumber) {
        this.getPrefStore().putString("portingNumber", portingNumber);
    }

    public boolean saveGeo911Retry(final boolean geo911Retry) {
        return this.getPrefStore().putBoolean("geo_911_retry", geo911Retry);
    }

    public boolean isApplyCharges() {
        return this.applyCharges;
    }

    public boolean isEnableGcm() {
        return this.enableGcm;
    }

    public String getOrbicPlanIdList() {
        return this.getPrefStore().getString("orbic_plan_id_list");
    }

    public String getUserAddress2() {
        return this.userAddress2;
    }

    public void setBrandingsLastUpdated(final long brandingsLastUpdated) {
        this.brandingsLastUpdated = brandingsLastUpdated;
        this.getPrefStore().putLong("brandings_last_updated", this.brandingsLastUpdated);
    }

    public void setCertificateNotValid(final boolean certificateNotValid) {
        this.certificateNotValid = certificateNotValid;
        this.getPrefStore().putBoolean("isCertificateNotValid", this.certificateNotValid);
    }

    public void setSyncFrequency(final String syncFrequency) {
        this.syncFrequency = syncFrequency;
        this.getPrefStore().putString("sync_frequency", this.syncFrequency);
    }

    /**
     * The field-only setter for currencyLocal; its persisting counterpart is setCurrencyLocal,
     * whose name ends in Local only because the field's name does.
     */
    public void setCurrencyCodeLocal(final String currencyLocal) {
        this.currencyLocal = currencyLocal;
    }

    public void setDbMigratedLocal(final boolean dbMigrated) {
        this.dbMigrated = dbMigrated;
    }

    public boolean savePrefChangeRequired(final boolean prefChangeRequired) {
        return this.getPrefStore().putBoolean("prefChangeRequired", prefChangeRequired);
    }

    public void saveSyncTime(final String syncTime) {
        this.getPrefStore().putString("syncTime", syncTime);
    }

    public String getAuthAddress() {
        return this.authAddress;
    }

    /**
     * Reader for enableTdmOverlay, which starts as true.
     */
    public boolean isTdmOverlayEnabled() {
        return this.enableTdmOverlay;
    }

    public String getOrbicPurchaseData() {
        return this.getPrefStore().getString("orbic_purchase_data");
    }

    public String getUserAddressCity() {
        return this.userAddressCity;
    }

    public void setBytesShutdownRx(final long bytesShutdownRx) {
        this.bytesShutdownRx = bytesShutdownRx;
        this.getPrefStore().putLong("bytes_shutdown_rx", this.bytesShutdownRx);
    }

    /**
     * Writes the argument itself to the store; it equals the field value just set, so both agree.
     */
    public void setDataSaverModeChanged(final boolean dataSaverModeChanged) {
        this.dataSaverModeChanged = dataSaverModeChanged;
        this.getPrefStore().putBoolean("isDataSaverModeChanged", dataSaverModeChanged);
    }

    public void setTdmSmsEnabled(final boolean tdmSmsEnabled) {
        this.tdmSmsEnabled = tdmSmsEnabled;
        this.getPrefStore().putBoolean("tdm_sms_enabled", this.tdmSmsEnabled);
    }

    public void setCurrentIdentityLocal(final long currentIdentity) {
        this.currentIdentity = currentIdentity;
    }

    public void setFreshInstallLocal(final boolean freshInstall) {
        this.freshInstall = freshInstall;
    }

    public void setPrimaryLineLocal(final boolean primaryLine) {
        this.primaryLine = primaryLine;
    }

    public void setAllowedApplicationNamesLocal(final String allowedApplicationNames) {
        // Rejects null, empty and the literal text null in any case; for example "NULL" leaves the
        // field as it was, while "app1" replaces it. Nothing is written to the store.
        if (!TextUtils.isEmpty(allowedApplicationNames) && !allowedApplicationNames.equalsIgnoreCase("null")) {
            this.allowedApplicationNames = allowedApplicationNames;
        }
    }

    public boolean isAuthRequired() {
        return this.authRequired;
    }

    public boolean isEnableVvm() {
        return this.enableVvm;
    }

    public String getOrbicSkuData() {
        return this.getPrefStore().getString("orbic_sku_data");
    }

    public String getUserAddressCountry() {
        return this.userAddressCountry;
    }

    public void setBytesShutdownTx(final long bytesShutdownTx) {
        this.bytesShutdownTx = bytesShutdownTx;
        this.getPrefStore().putLong("bytes_shutdown_tx", this.bytesShutdownTx);
    }

    public void setDbMigrated(final boolean dbMigrated) {
        this.dbMigrated = dbMigrated;
        this.getPrefStore().putBoolean("isDbMigrated", dbMigrated);
    }

    public void setTextColor(final String textColor) {
        this.textColor = textColor;
        this.getPrefStore().putString("text_color", this.textColor);
    }

    public void setCustomerCareEmailLocal(final String customerCareEmail) {
        this.customerCareEmail = customerCareEmail;
    }

    public void setAllowGdprLocal(final boolean allowGdpr) {
        this.allowGdpr = allowGdpr;
    }

    /**
     * Written with putLong; getPrivateRelationshipNo reads it with getLong.
     */
    public boolean savePrivateRelationshipNo(final long privateRelationshipNo) {
        return this.getPrefStore().putLong("privateRelationshipNo", privateRelationshipNo);
    }

    public void setVersionOrAppNotSupportedLocal(final boolean versionOrAppNotSupported) {
        this.versionOrAppNotSupported = versionOrAppNotSupported;
    }

    public int getAutoDownloadSettings() {
        return this.getPrefStore().getInt("autoDownloadSettings");
    }

    public boolean isExchangeDeleteOnServer() {
        return this.exchangeDeleteOnServer;
    }

    public String getOrgnizationId() {
        return this.getPrefStore().getString("orgnizationId");
    }

    public String getUserAddressState() {
        return this.userAddressState;
    }

    public void setCallAlertPosition(final String callAlertPosition) {
        this.callAlertPosition = callAlertPosition;
        this.getPrefStore().putString("call_alert_position", this.callAlertPosition);
    }

    public void setFreshInstall(final boolean freshInstall) {
        this.freshInstall = freshInstall;
        this.getPrefStore().putBoolean("isFreshInstall", freshInstall);
    }

    public void setThemeColor(final String themeColor) {
        this.themeColor = themeColor;
        this.getPrefStore().putString("theme_color", this.themeColor);
    }

    public void setCustomerCarePhoneLocal(final String customerCarePhone) {
        this.customerCarePhone = customerCarePhone;
    }

    public boolean saveEnableGroupMessage(final boolean enableGroupMessage) {
        return this.getPrefStore().putBoolean("enable_group_message", enableGroupMessage);
    }

    public void setProductLogoFileLocal(final String productLogoFile) {
        this.productLogoFile = productLogoFile;
    }

    public void setMinimumClientVersionLocal(final String minimumClientVersion) {
        this.minimumClientVersion = minimumClientVersion;
    }

    public boolean isAutoDownloadPopUpEnable() {
        return this.getPrefStore().getBoolean("isAutoDownloadPopUpEnable");
    }

    public String getExchangePassword() {
        return this.exchangePassword;
    }

    public String getOverDail() {
        return this.getPrefStore().getString("overDail");
    }

    public String getUserAddressZip() {
        return this.userAddressZip;
    }

    public void setCallForwardingEnabledSmsOnly(final boolean callForwardingEnabledSmsOnly) {
        this.callForwardingEnabledSmsOnly = callForwardingEnabledSmsOnly;
        this.getPrefStore().putBoolean("isCallForwardingEnabledSMSOnly", this.callForwardingEnabledSmsOnly);
    }

    public void setRingtoneEnabled(final boolean ringtoneEnabled) {
        this.ringtoneEnabled = ringtoneEnabled;
        this.getPrefStore().putBoolean("is_ringtone_enabled", this.ringtoneEnabled);
    }

    public void setTwitterLink(final String twitterLink) {
        this.twitterLink = twitterLink;
        this.getPrefStore().putString("twitter_link", this.twitterLink);
    }

    public void setDataChannelLocal(final String dataChannel) {
        this.dataChannel = dataChannel;
    }

    public void setRingtoneEnabledLocal(final boolean ringtoneEnabled) {
        this.ringtoneEnabled = ringtoneEnabled;
    }

    public void setProductTitleLocal(final String productTitle) {
        this.productTitle = productTitle;
    }

    public void saveMsgPopupFreqRange(final String msgPopupFreqRange) {
        this.getPrefStore().putString("msgPopupFreqRange", msgPopupFreqRange);
    }

    public boolean isBemsSyncCompleted() {
        return this.getPrefStore().getBoolean("BemsSyncCompleted");
    }

    public String getExchangeServer() {
        return this.exchangeServer;
    }

    public boolean isOverlayBackFeature() {
        return this.overlayBackFeature;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setCallWithMinutes(final boolean callWithMinutes) {
        this.callWithMinutes = callWithMinutes;
        this.getPrefStore().putBoolean("call_with_minutes", this.callWithMinutes);
    }

    public void setVersionOrAppNotSupported(final boolean versionOrAppNotSupported) {
        this.versionOrAppNotSupported = versionOrAppNotSupported;
        this.getPrefStore().putBoolean("isVersionOrAppNotSupported", this.versionOrAppNotSupported);
    }

    public void setUseAdkIdentities(final boolean useAdkIdentities) {
        this.useAdkIdentities = useAdkIdentities;
        this.getPrefStore().putBoolean("use_adk_identities", this.useAdkIdentities);
    }

    public void setDataReportingLocal(final boolean dataReporting) {
        this.dataReporting = dataReporting;
    }

    /**
     * Writes the literal is_sync_needed, which isSyncNeeded reads through isSyncNeededKey;
     * setConfiguredWithSetup calls this with true.
     */
    public boolean saveIsSyncNeeded(final boolean isSyncNeeded) {
        return this.getPrefStore().putBoolean("is_sync_needed", isSyncNeeded);
    }

    public void setProfileImageLocal(final int profileImage) {
        this.profileImage = profileImage;
    }

    public void setPreviousZombiStatusLocal(final boolean previousZombiStatus) {
        this.previousZombiStatus = previousZombiStatus;
    }

    public int getTotalCount() {
        return this.getPrefStore().getInt("totalCount");
    }

    public String getExchangeServerFormat() {
        return this.exchangeServerFormat;
    }

    public String getOverlayPosition() {
        return this.overlayPosition;
    }

    // Data-only accounts log in with the SIP user name
    public String getLoginIdentifier() {
        if (this.isDataOnly()) {
            return this.getSipUsername();
        }
        // Otherwise the identifier comes from the settings store's resolvePrimaryPhone, not from
        // this object's phoneNumber field.
        return MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
    }

    public void setCanCreateIdentities(final boolean canCreateIdentities) {
        this.canCreateIdentities = canCreateIdentities;
        this.getPrefStore().putBoolean("can_create_identities", this.canCreateIdentities);
    }

    public void setLinkedinLink(final String linkedinLink) {
        this.linkedinLink = linkedinLink;
        this.getPrefStore().putString("linkedin_link", this.linkedinLink);
    }

    public void setUserAddress(final String userAddress) {
        this.userAddress = userAddress;
        this.getPrefStore().putString("user_address", this.userAddress);
    }

    public void setDataReportingIntervalLocal(final int dataReportingInterval) {
        this.dataReportingInterval = dataReportingInterval;
    }

    public boolean saveLastDialedNumber(final String lastDialedNumber) {
        return this.getPrefStore().putString("LastDialedNumber", lastDialedNumber);
    }

    public void setReportDataUsageLocal(final boolean reportDataUsage) {
        this.reportDataUsage = reportDataUsage;
    }

    /**
     * Restores fields from the store, one key at a time. Each field is overwritten only when its
     * key is present, so a missing key leaves the field at its current value, which may be an
     * initializer or something set earlier. The fallback passed to each OrDefault call is handed
     * to the store along with the key.
     */
    public void loadSettings() {
        // Every field read here goes through getPrefStore, so calling loadSettings is enough to
        // open the store.
        if (this.getPrefStore().contains("configured")) {
            this.configured = this.getPrefStore().getBooleanOrDefault("configured", false);
        }
        if (this.getPrefStore().contains("apply_charges")) {
            this.applyCharges = this.getPrefStore().getBooleanOrDefault("apply_charges", false);
        }
        if (this.getPrefStore().contains("can_create_identities")) {
            this.canCreateIdentities = this.getPrefStore().getBooleanOrDefault("can_create_identities", false);
        }
        if (this.getPrefStore().contains("company_logo_file")) {
            this.companyLogoFile = this.getPrefStore().getStringOrDefault("company_logo_file", "");
        }
        if (this.getPrefStore().contains("company_title")) {
            this.companyTitle = this.getPrefStore().getStringOrDefault("company_title", "");
        }
        if (this.getPrefStore().contains("currency_local")) {
            this.currencyLocal = this.getPrefStore().getStringOrDefault("currency_local", "");
        }
        if (this.getPrefStore().contains("default_ip")) {
            this.defaultIp = this.getPrefStore().getStringOrDefault("default_ip", "");
        }
        if (this.getPrefStore().contains("default_org_id")) {
            this.defaultOrgId = this.getPrefStore().getStringOrDefault("default_org_id", "");
        }
        if (this.getPrefStore().contains("enable_tdm_overlay")) {
            // With enable_tdm_overlay absent, the field keeps its initial true; the false fallback
            // here is handed to the store only when the key exists.
            this.enableTdmOverlay = this.getPrefStore().getBooleanOrDefault("enable_tdm_overlay", false);
        }
        if (this.getPrefStore().contains("max_number_of_identities")) {
            this.maxNumberOfIdentities = this.getPrefStore().getIntOrDefault("max_number_of_identities", 0);
        }
        if (this.getPrefStore().contains("phone_number")) {
            this.phoneNumber = this.getPrefStore().getStringOrDefault("phone_number", "");
        }
        if (this.getPrefStore().contains("product_logo_file")) {
            this.productLogoFile = this.getPrefStore().getStringOrDefault("product_logo_file", "");
        }
        if (this.getPrefStore().contains("product_title")) {
            this.productTitle = this.getPrefStore().getStringOrDefault("product_title", "");
        }
        if (this.getPrefStore().contains("report_data_usage")) {
            this.reportDataUsage = this.getPrefStore().getBooleanOrDefault("report_data_usage", false);
        }
        if (this.getPrefStore().contains("theme_color")) {
            this.themeColor = this.getPrefStore().getStringOrDefault("theme_color", "");
        }
        if (this.getPrefStore().contains("current_identity")) {
            // The fallback here is 0L, while the field starts at -1 and the setters map falls back
            // to -1L.
            this.currentIdentity = this.getPrefStore().getLongOrDefault("current_identity", 0L);
        }
        if (this.getPrefStore().contains("profile_image")) {
            this.profileImage = this.getPrefStore().getIntOrDefault("profile_image", 0);
        }
        if (this.getPrefStore().contains("screen_lock_password")) {
            this.screenLockPassword = this.getPrefStore().getStringOrDefault("screen_lock_password", "");
        }
        if (this.getPrefStore().contains("password_screen_lock")) {
            this.passwordScreenLock = this.getPrefStore().getBooleanOrDefault("password_screen_lock", false);
        }
        if (this.getPrefStore().contains("password_hint")) {
            this.passwordHint = this.getPrefStore().getStringOrDefault("password_hint", "");
        }
        if (this.getPrefStore().contains("password_five_attempts_over")) {
            this.passwordFiveAttemptsOver = this.getPrefStore().getBooleanOrDefault("password_five_attempts_over", false);
        }
        if (this.getPrefStore().contains("sync_data_via")) {
            this.syncDataVia = this.getPrefStore().getStringOrDefault("sync_data_via", "");
        }
        if (this.getPrefStore().contains("sync_frequency")) {
            this.syncFrequency = this.getPrefStore().getStringOrDefault("sync_frequency", "");
        }
        if (this.getPrefStore().contains("sip_username")) {
            this.sipUsername = this.getPrefStore().getStringOrDefault("sip_username", "");
        }
        if (this.getPrefStore().contains("sip_password")) {
            this.sipPassword = this.getPrefStore().getStringOrDefault("sip_password", "");
        }
        if (this.getPrefStore().contains("email_password")) {
            this.emailPassword = this.getPrefStore().getStringOrDefault("email_password", "");
        }
        if (this.getPrefStore().contains("myid_token")) {
            this.myidToken = this.getPrefStore().getStringOrDefault("myid_token", "");
        }
        if (this.getPrefStore().contains("sms_capable")) {
            this.smsCapable = this.getPrefStore().getBooleanOrDefault("sms_capable", false);
        }
        if (this.getPrefStore().contains("sip_address")) {
            this.sipAddress = this.getPrefStore().getStringOrDefault("sip_address", "");
        }
        if (this.getPrefStore().contains("data_channel")) {
            this.dataChannel = this.getPrefStore().getStringOrDefault("data_channel", "");
        }
        if (this.getPrefStore().contains("sip_registration_interval")) {
            this.sipRegistrationInterval = this.getPrefStore().getIntOrDefault("sip_registration_interval", 0);
        }
        if (this.getPrefStore().contains("wifi_only")) {
            this.wifiOnly = this.getPrefStore().getBooleanOrDefault("wifi_only", false);
        }
        if (this.getPrefStore().contains("data_reporting")) {
            this.dataReporting = this.getPrefStore().getBooleanOrDefault("data_reporting", false);
        }
        if (this.getPrefStore().contains("data_reporting_interval")) {
            this.dataReportingInterval = this.getPrefStore().getIntOrDefault("data_reporting_interval", 0);
        }
        if (this.getPrefStore().contains("data_reporting_threshold")) {
            this.dataReportingThreshold = this.getPrefStore().getIntOrDefault("data_reporting_threshold", 0);
        }
        if (this.getPrefStore().contains("data_rx")) {
            this.dataRx = this.getPrefStore().getLongOrDefault("data_rx", 0L);
        }
        if (this.getPrefStore().contains("data_tx")) {
            this.dataTx = this.getPrefStore().getLongOrDefault("data_tx", 0L);
        }
        if (this.getPrefStore().contains("call_with_minutes")) {
            this.callWithMinutes = this.getPrefStore().getBooleanOrDefault("call_with_minutes", false);
        }
        if (this.getPrefStore().contains("crash_report")) {
            this.crashReport = this.getPrefStore().getStringOrDefault("crash_report", "");
        }
        if (this.getPrefStore().contains("secure_sip")) {
            this.secureSip = this.getPrefStore().getBooleanOrDefault("secure_sip", false);
        }
        if (this.getPrefStore().contains("secure_http")) {
            this.secureHttp = this.getPrefStore().getBooleanOrDefault("secure_http", false);
        }
        if (this.getPrefStore().contains("auth_required")) {
            this.authRequired = this.getPrefStore().getBooleanOrDefault("auth_required", false);
        }
        if (this.getPrefStore().contains("primary_line")) {
            this.primaryLine = this.getPrefStore().getBooleanOrDefault("primary_line", false);
        }
        if (this.getPrefStore().contains("native_sms_allowed")) {
            this.nativeSmsAllowed = this.getPrefStore().getBooleanOrDefault("native_sms_allowed", false);
        }
        if (this.getPrefStore().contains("use_adk_identities")) {
            this.useAdkIdentities = this.getPrefStore().getBooleanOrDefault("use_adk_identities", false);
        }
        if (this.getPrefStore().contains("photo_uri")) {
            this.photoUri = this.getPrefStore().getStringOrDefault("photo_uri", "");
        }
        if (this.getPrefStore().contains("email")) {
            this.email = this.getPrefStore().getStringOrDefault("email", "");
        }
        if (this.getPrefStore().contains("eap_username")) {
            this.eapUsername = this.getPrefStore().getStringOrDefault("eap_username", "");
        }
        if (this.getPrefStore().contains("eap_password")) {
            this.eapPassword = this.getPrefStore().getStringOrDefault("eap_password", "");
        }
        if (this.getPrefStore().contains("user_name")) {
            this.userName = this.getPrefStore().getStringOrDefault("user_name", "");
        }
        if (this.getPrefStore().contains("user_address")) {
            this.userAddress = this.getPrefStore().getStringOrDefault("user_address", "");
        }
        if (this.getPrefStore().contains("user_address_2")) {
            this.userAddress2 = this.getPrefStore().getStringOrDefault("user_address_2", "");
        }
        if (this.getPrefStore().contains("user_address_city")) {
            this.userAddressCity = this.getPrefStore().getStringOrDefault("user_address_city", "");
        }
        if (this.getPrefStore().contains("user_address_state")) {
            this.userAddressState = this.getPrefStore().getStringOrDefault("user_address_state", "");
        }
        if (this.getPrefStore().contains("user_address_zip")) {
            this.userAddressZip = this.getPrefStore().getStringOrDefault("user_address_zip", "");
        }
        if (this.getPrefStore().contains("user_address_country")) {
            this.userAddressCountry = this.getPrefStore().getStringOrDefault("user_address_country", "");
        }
        if (this.getPrefStore().contains("is_ringtone_enabled")) {
            this.ringtoneEnabled = this.getPrefStore().getBooleanOrDefault("is_ringtone_enabled", false);
        }
        if (this.getPrefStore().contains("sms_reporting")) {
            this.smsReporting = this.getPrefStore().getBooleanOrDefault("sms_reporting", false);
        }
        if (this.getPrefStore().contains("text_color")) {
            this.textColor = this.getPrefStore().getStringOrDefault("text_color", "");
        }
        if (this.getPrefStore().contains("operator_icon")) {
            this.operatorIcon = this.getPrefStore().getStringOrDefault("operator_icon", "");
        }
        if (this.getPrefStore().contains("about_us_image")) {
            this.aboutUsImage = this.getPrefStore().getStringOrDefault("about_us_image", "");
        }
        if (this.getPrefStore().contains("customer_care_phone")) {
            this.customerCarePhone = this.getPrefStore().getStringOrDefault("customer_care_phone", "");
        }
        if (this.getPrefStore().contains("customer_care_email")) {
            this.customerCareEmail = this.getPrefStore().getStringOrDefault("customer_care_email", "");
        }
        if (this.getPrefStore().contains("device_level_contact_name")) {
            this.deviceLevelContactName = this.getPrefStore().getStringOrDefault("device_level_contact_name", "");
        }
        if (this.getPrefStore().contains("about_us_color")) {
            this.aboutUsColor = this.getPrefStore().getStringOrDefault("about_us_color", "");
        }
        if (this.getPrefStore().contains("branded")) {
            this.branded = this.getPrefStore().getBooleanOrDefault("branded", false);
        }
        if (this.getPrefStore().contains("enable_gcm")) {
            this.enableGcm = this.getPrefStore().getBooleanOrDefault("enable_gcm", false);
        }
        if (this.getPrefStore().contains("enable_vvm")) {
            this.enableVvm = this.getPrefStore().getBooleanOrDefault("enable_vvm", false);
        }
        if (this.getPrefStore().contains("managed")) {
            this.managed = this.getPrefStore().getBooleanOrDefault("managed", false);
        }
        if (this.getPrefStore().contains("multi_call")) {
            this.multiCall = this.getPrefStore().getBooleanOrDefault("multi_call", false);
        }
        if (this.getPrefStore().contains("facebook_link")) {
            this.facebookLink = this.getPrefStore().getStringOrDefault("facebook_link", "");
        }
        if (this.getPrefStore().contains("linkedin_link")) {
            this.linkedinLink = this.getPrefStore().getStringOrDefault("linkedin_link", "");
        }
        if (this.getPrefStore().contains("youtube_link")) {
            this.youtubeLink = this.getPrefStore().getStringOrDefault("youtube_link", "");
        }
        if (this.getPrefStore().contains("twitter_link")) {
            this.twitterLink = this.getPrefStore().getStringOrDefault("twitter_link", "");
        }
        if (this.getPrefStore().contains("dialer_color")) {
            this.dialerColor = this.getPrefStore().getStringOrDefault("dialer_color", "");
        }
        if (this.getPrefStore().contains("faqs")) {
            this.faqs = this.getPrefStore().getStringOrDefault("faqs", "");
        }
        if (this.getPrefStore().contains("overlay_back_feature")) {
            this.overlayBackFeature = this.getPrefStore().getBooleanOrDefault("overlay_back_feature", false);
        }
        if (this.getPrefStore().contains("overlay_position")) {
            this.overlayPosition = this.getPrefStore().getStringOrDefault("overlay_position", "");
        }
        if (this.getPrefStore().contains("import_fixup")) {
            this.importFixup = this.getPrefStore().getIntOrDefault("import_fixup", 0);
        }
        if (this.getPrefStore().contains("tdm_sms_enabled")) {
            this.tdmSmsEnabled = this.getPrefStore().getBooleanOrDefault("tdm_sms_enabled", false);
        }
        if (this.getPrefStore().contains("call_alert_position")) {
            this.callAlertPosition = this.getPrefStore().getStringOrDefault("call_alert_position", "");
        }
        if (this.getPrefStore().contains("vvm_status")) {
            this.vvmStatus = this.getPrefStore().getBooleanOrDefault("vvm_status", false);
        }
        if (this.getPrefStore().contains("adk_address")) {
            this.adkAddress = this.getPrefStore().getStringOrDefault("adk_address", "");
        }
        if (this.getPrefStore().contains("auth_address")) {
            this.authAddress = this.getPrefStore().getStringOrDefault("auth_address", "");
        }
        if (this.getPrefStore().contains("stun_address")) {
            this.stunAddress = this.getPrefStore().getStringOrDefault("stun_address", "");
        }
        if (this.getPrefStore().contains("version_code")) {
            this.versionCode = this.getPrefStore().getIntOrDefault("version_code", 0);
        }
        if (this.getPrefStore().contains("bytes_shutdown_rx")) {
            this.bytesShutdownRx = this.getPrefStore().getLongOrDefault("bytes_shutdown_rx", 0L);
        }
        if (this.getPrefStore().contains("bytes_shutdown_tx")) {
            this.bytesShutdownTx = this.getPrefStore().getLongOrDefault("bytes_shutdown_tx", 0L);
        }
        if (this.getPrefStore().contains("access_code")) {
            this.accessCode = this.getPrefStore().getStringOrDefault("access_code", "");
        }
        if (this.getPrefStore().contains("show_toast_while_onboarding")) {
            this.showToastWhileOnboarding = this.getPrefStore().getBooleanOrDefault("show_toast_while_onboarding", false);
        }
        if (this.getPrefStore().contains("max_number_of_identities_notified")) {
            this.maxNumberOfIdentitiesNotified = this.getPrefStore().getIntOrDefault("max_number_of_identities_notified", 0);
        }
        if (this.getPrefStore().contains("view_missed_calls")) {
            this.viewMissedCalls = this.getPrefStore().getBooleanOrDefault("view_missed_calls", false);
        }
        if (this.getPrefStore().contains("brandings_last_updated")) {
            this.brandingsLastUpdated = this.getPrefStore().getLongOrDefault("brandings_last_updated", 0L);
        }
        if (this.getPrefStore().contains("log_url")) {
            this.logUrl = this.getPrefStore().getStringOrDefault("log_url", "");
        }
        if (this.getPrefStore().contains("cellular_only")) {
            this.cellularOnly = this.getPrefStore().getBooleanOrDefault("cellular_only", false);
        }
        if (this.getPrefStore().contains("e911_tc_flag")) {
            this.e911TcFlag = this.getPrefStore().getBooleanOrDefault("e911_tc_flag", false);
        }
        if (this.getPrefStore().contains("e911_address")) {
            this.e911Address = this.getPrefStore().getStringOrDefault("e911_address", "");
        }
        if (this.getPrefStore().contains("e911_support")) {
            this.e911Support = this.getPrefStore().getBooleanOrDefault("e911_support", false);
        }
        if (this.getPrefStore().contains("e911_status")) {
            this.e911Status = this.getPrefStore().getIntOrDefault("e911_status", 0);
        }
        if (this.getPrefStore().contains("exchange_server")) {
            this.exchangeServer = this.getPrefStore().getStringOrDefault("exchange_server", "");
        }
        if (this.getPrefStore().contains("exchange_user")) {
            this.exchangeUser = this.getPrefStore().getStringOrDefault("exchange_user", "");
        }
        if (this.getPrefStore().contains("exchange_password")) {
            this.exchangePassword = this.getPrefStore().getStringOrDefault("exchange_password", "");
        }
        if (this.getPrefStore().contains("exchange_server_format")) {
            // Replaces the initial format string whenever exchange_server_format is stored, with
            // "" as the fallback.
            this.exchangeServerFormat = this.getPrefStore().getStringOrDefault("exchange_server_format", "");
        }
        if (this.getPrefStore().contains("wifi_only_enabled")) {
            this.wifiOnlyEnabled = this.getPrefStore().getBooleanOrDefault("wifi_only_enabled", false);
        }
        if (this.getPrefStore().contains("client_diagnostics_enabled")) {
            this.clientDiagnosticsEnabled = this.getPrefStore().getBooleanOrDefault("client_diagnostics_enabled", false);
        }
        if (this.getPrefStore().contains("mos_threshold")) {
            // 3.5f is the fallback handed to getFloatOrDefault when mos_threshold is stored.
            this.mosThreshold = this.getPrefStore().getFloatOrDefault("mos_threshold", 3.5f);
        }
        if (this.getPrefStore().contains("mos_occurrence_threshold")) {
            // 10 is the fallback for mos_occurrence_threshold, the only non-zero int fallback in
            // this method.
            this.mosOccurrenceThreshold = this.getPrefStore().getIntOrDefault("mos_occurrence_threshold", 10);
        }
        if (this.getPrefStore().contains("mos_counter")) {
            this.mosCounter = this.getPrefStore().getIntOrDefault("mos_counter", 0);
        }
        if (this.getPrefStore().contains("needs_upgrade")) {
            this.needsUpgrade = this.getPrefStore().getBooleanOrDefault("needs_upgrade", false);
        }
        if (this.getPrefStore().contains("asking_permission")) {
            this.askingPermission = this.getPrefStore().getBooleanOrDefault("asking_permission", false);
        }
        if (this.getPrefStore().contains("isAccountNotActive")) {
            this.accountNotActive = this.getPrefStore().getBooleanOrDefault("isAccountNotActive", false);
        }
        if (this.getPrefStore().contains("isImportedAllLocalContacts")) {
            this.importedAllLocalContacts = this.getPrefStore().getBooleanOrDefault("isImportedAllLocalContacts", false);
        }
        if (this.getPrefStore().contains("view_favourate")) {
            this.viewFavourate = this.getPrefStore().getBooleanOrDefault("view_favourate", false);
        }
        if (this.getPrefStore().contains("minimum_client_version")) {
            this.minimumClientVersion = this.getPrefStore().getStringOrDefault("minimum_client_version", "");
        }
        if (this.getPrefStore().contains("allowed_application_names")) {
            this.allowedApplicationNames = this.getPrefStore().getStringOrDefault("allowed_application_names", "");
        }
        if (this.getPrefStore().contains("exchange_delete_on_server")) {
            // exchange_delete_on_server is read here, though saveSettings does not write it; its
            // stored value comes from setExchangeDeleteOnServer.
            this.exchangeDeleteOnServer = this.getPrefStore().getBooleanOrDefault("exchange_delete_on_server", false);
        }
        if (this.getPrefStore().contains("previous_zombi_status")) {
            this.previousZombiStatus = this.getPrefStore().getBooleanOrDefault("previous_zombi_status", false);
        }
        if (this.getPrefStore().contains("isVersionOrAppNotSupported")) {
            this.versionOrAppNotSupported = this.getPrefStore().getBooleanOrDefault("isVersionOrAppNotSupported", false);
        }
        if (this.getPrefStore().contains("allowGDPR")) {
            // Fills the field, but getAllowGdpr reads the store directly, so this mainly matters
            // for saveSettings writing the value back.
            this.allowGdpr = this.getPrefStore().getBooleanOrDefault("allowGDPR", false);
        }
        if (this.getPrefStore().contains("GDPRSuspended")) {
            // "" is the fallback here, while the field's initializer is the text "false".
            this.gdprSuspended = this.getPrefStore().getStringOrDefault("GDPRSuspended", "");
        }
        if (this.getPrefStore().contains("isCertificateNotValid")) {
            this.certificateNotValid = this.getPrefStore().getBooleanOrDefault("isCertificateNotValid", false);
        }
        if (this.getPrefStore().contains("isSMSOnlyClient")) {
            this.smsOnlyClient = this.getPrefStore().getBooleanOrDefault("isSMSOnlyClient", false);
        }
        if (this.getPrefStore().contains("saveLocalCFNumberForSMSOnly")) {
            this.saveLocalCfNumberForSmsOnly = this.getPrefStore().getStringOrDefault("saveLocalCFNumberForSMSOnly", "");
        }
        if (this.getPrefStore().contains("isCallForwardingEnabledSMSOnly")) {
            this.callForwardingEnabledSmsOnly = this.getPrefStore().getBooleanOrDefault("isCallForwardingEnabledSMSOnly", false);
        }
        if (this.getPrefStore().contains("slsEnable")) {
            this.slsEnable = this.getPrefStore().getBooleanOrDefault("slsEnable", false);
        }
        if (this.getPrefStore().contains("callForwardingNumber")) {
            this.callForwardingNumber = this.getPrefStore().getStringOrDefault("callForwardingNumber", "");
        }
        if (this.getPrefStore().contains("isAccountSuspended")) {
            this.accountSuspended = this.getPrefStore().getBooleanOrDefault("isAccountSuspended", false);
        }
        if (this.getPrefStore().contains("isDbMigrated")) {
            this.dbMigrated = this.getPrefStore().getBooleanOrDefault("isDbMigrated", false);
        }
        if (this.getPrefStore().contains("isFreshInstall")) {
            this.freshInstall = this.getPrefStore().getBooleanOrDefault("isFreshInstall", false);
        }
        if (this.getPrefStore().contains("isDataSaverModeChanged")) {
            this.dataSaverModeChanged = this.getPrefStore().getBooleanOrDefault("isDataSaverModeChanged", false);
        }
        if (this.getPrefStore().contains("pending-events")) {
            // pending-events is read back as a boolean, the type setPendingEvents stores.
            this.pendingEvents = this.getPrefStore().getBooleanOrDefault("pending-events", false);
        }
    }

    public boolean isBranded() {
        return this.branded;
    }

    public String getExchangeUser() {
        return this.exchangeUser;
    }

    public boolean isPasswordFiveAttemptsOver() {
        return this.passwordFiveAttemptsOver;
    }

    public boolean isVvmContactFixupDone() {
        // Store-only flag written by saveVvmContactFixupDone.
        return this.getPrefStore().getBoolean("VVMContactFixupDone");
    }

    public void setCellularOnly(final boolean cellularOnly) {
        this.cellularOnly = cellularOnly;
        this.getPrefStore().putBoolean("cellular_only", this.cellularOnly);
    }

    public void setLogUrl(final String logUrl) {
        this.logUrl = logUrl;
        this.getPrefStore().putString("log_url", this.logUrl);
    }

    public void setUserAddress2(final String userAddress2) {
        this.userAddress2 = userAddress2;
        this.getPrefStore().putString("user_address_2", this.userAddress2);
    }

    public void setDataReportingThresholdLocal(final int dataReportingThreshold) {
        this.dataReportingThreshold = dataReportingThreshold;
    }

    public void setLinkedinLinkLocal(final String linkedinLink) {
        this.linkedinLink = linkedinLink;
    }

    public void saveSmsHash(final String smsHash) {
        // Writes through smsHashKey; getSmsHash reads the same SMS_HASH text as a literal.
        this.getPrefStore().putString(smsHashKey, smsHash);
    }

    /**
     * Writes every field listed below to the store under its key, overwriting stored values with
     * whatever is in memory, including fields changed only by Local setters or loaded by Gson. It
     * is the counterpart of loadSettings, though exchange_delete_on_server is not written here.
     */
    public void saveSettings() {
        // configured is written first, like the rest, one put per field.
        this.getPrefStore().putBoolean("configured", this.configured);
        this.getPrefStore().putBoolean("apply_charges", this.applyCharges);
        this.getPrefStore().putBoolean("can_create_identities", this.canCreateIdentities);
        this.getPrefStore().putString("company_logo_file", this.companyLogoFile);
        this.getPrefStore().putString("company_title", this.companyTitle);
        this.getPrefStore().putString("currency_local", this.currencyLocal);
        this.getPrefStore().putString("default_ip", this.defaultIp);
        this.getPrefStore().putString("default_org_id", this.defaultOrgId);
        this.getPrefStore().putBoolean("enable_tdm_overlay", this.enableTdmOverlay);
        this.getPrefStore().putInt("max_number_of_identities", this.maxNumberOfIdentities);
        this.getPrefStore().putString("phone_number", this.phoneNumber);
        this.getPrefStore().putString("product_logo_file", this.productLogoFile);
        this.getPrefStore().putString("product_title", this.productTitle);
        this.getPrefStore().putBoolean("report_data_usage", this.reportDataUsage);
        this.getPrefStore().putString("theme_color", this.themeColor);
        this.getPrefStore().putLong("current_identity", this.currentIdentity);
        this.getPrefStore().putInt("profile_image", this.profileImage);
        this.getPrefStore().putString("screen_lock_password", this.screenLockPassword);
        this.getPrefStore().putBoolean("password_screen_lock", this.passwordScreenLock);
        this.getPrefStore().putString("password_hint", this.passwordHint);
        this.getPrefStore().putBoolean("password_five_attempts_over", this.passwordFiveAttemptsOver);
        this.getPrefStore().putString("sync_data_via", this.syncDataVia);
        this.getPrefStore().putString("sync_frequency", this.syncFrequency);
        this.getPrefStore().putString("sip_username", this.sipUsername);
        this.getPrefStore().putString("sip_password", this.sipPassword);
        this.getPrefStore().putString("email_password", this.emailPassword);
        this.getPrefStore().putString("myid_token", this.myidToken);
        this.getPrefStore().putBoolean("sms_capable", this.smsCapable);
        this.getPrefStore().putString("sip_address", this.sipAddress);
        this.getPrefStore().putString("data_channel", this.dataChannel);
        this.getPrefStore().putInt("sip_registration_interval", this.sipRegistrationInterval);
        this.getPrefStore().putBoolean("wifi_only", this.wifiOnly);
        this.getPrefStore().putBoolean("data_reporting", this.dataReporting);
        this.getPrefStore().putInt("data_reporting_interval", this.dataReportingInterval);
        this.getPrefStore().putInt("data_reporting_threshold", this.dataReportingThreshold);
        this.getPrefStore().putLong("data_rx", this.dataRx);
        this.getPrefStore().putLong("data_tx", this.dataTx);
        this.getPrefStore().putBoolean("call_with_minutes", this.callWithMinutes);
        this.getPrefStore().putString("crash_report", this.crashReport);
        this.getPrefStore().putBoolean("secure_sip", this.secureSip);
        this.getPrefStore().putBoolean("secure_http", this.secureHttp);
        this.getPrefStore().putBoolean("auth_required", this.authRequired);
        this.getPrefStore().putBoolean("primary_line", this.primaryLine);
        this.getPrefStore().putBoolean("native_sms_allowed", this.nativeSmsAllowed);
        this.getPrefStore().putBoolean("use_adk_identities", this.useAdkIdentities);
        this.getPrefStore().putString("photo_uri", this.photoUri);
        this.getPrefStore().putString("email", this.email);
        this.getPrefStore().putString("eap_username", this.eapUsername);
        this.getPrefStore().putString("eap_password", this.eapPassword);
        this.getPrefStore().putString("user_name", this.userName);
        this.getPrefStore().putString("user_address", this.userAddress);
        this.getPrefStore().putString("user_address_2", this.userAddress2);
        this.getPrefStore().putString("user_address_city", this.userAddressCity);
        this.getPrefStore().putString("user_address_state", this.userAddressState);
        this.getPrefStore().putString("user_address_zip", this.userAddressZip);
        this.getPrefStore().putString("user_address_country", this.userAddressCountry);
        this.getPrefStore().putBoolean("is_ringtone_enabled", this.ringtoneEnabled);
        this.getPrefStore().putBoolean("sms_reporting", this.smsReporting);
        this.getPrefStore().putString("text_color", this.textColor);
        this.getPrefStore().putString("operator_icon", this.operatorIcon);
        this.getPrefStore().putString("about_us_image", this.aboutUsImage);
        this.getPrefStore().putString("customer_care_phone", this.customerCarePhone);
        this.getPrefStore().putString("customer_care_email", this.customerCareEmail);
        this.getPrefStore().putString("device_level_contact_name", this.deviceLevelContactName);
        this.getPrefStore().putString("about_us_color", this.aboutUsColor);
        this.getPrefStore().putBoolean("branded", this.branded);
        this.getPrefStore().putBoolean("enable_gcm", this.enableGcm);
        this.getPrefStore().putBoolean("enable_vvm", this.enableVvm);
        this.getPrefStore().putBoolean("managed", this.managed);
        this.getPrefStore().putBoolean("multi_call", this.multiCall);
        this.getPrefStore().putString("facebook_link", this.facebookLink);
        this.getPrefStore().putString("linkedin_link", this.linkedinLink);
        this.getPrefStore().putString("youtube_link", this.youtubeLink);
        this.getPrefStore().putString("twitter_link", this.twitterLink);
        this.getPrefStore().putString("dialer_color", this.dialerColor);
        this.getPrefStore().putString("faqs", this.faqs);
        this.getPrefStore().putBoolean("overlay_back_feature", this.overlayBackFeature);
        this.getPrefStore().putString("overlay_position", this.overlayPosition);
        this.getPrefStore().putInt("import_fixup", this.importFixup);
        this.getPrefStore().putBoolean("tdm_sms_enabled", this.tdmSmsEnabled);
        this.getPrefStore().putString("call_alert_position", this.callAlertPosition);
        this.getPrefStore().putBoolean("vvm_status", this.vvmStatus);
        this.getPrefStore().putString("adk_address", this.adkAddress);
        this.getPrefStore().putString("auth_address", this.authAddress);
        this.getPrefStore().putString("stun_address", this.stunAddress);
        this.getPrefStore().putInt("version_code", this.versionCode);
        this.getPrefStore().putLong("bytes_shutdown_rx", this.bytesShutdownRx);
        this.getPrefStore().putLong("bytes_shutdown_tx", this.bytesShutdownTx);
        this.getPrefStore().putString("access_code", this.accessCode);
        this.getPrefStore().putBoolean("show_toast_while_onboarding", this.showToastWhileOnboarding);
        this.getPrefStore().putInt("max_number_of_identities_notified", this.maxNumberOfIdentitiesNotified);
        this.getPrefStore().putBoolean("view_missed_calls", this.viewMissedCalls);
        this.getPrefStore().putLong("brandings_last_updated", this.brandingsLastUpdated);
        this.getPrefStore().putString("log_url", this.logUrl);
        this.getPrefStore().putBoolean("cellular_only", this.cellularOnly);
        this.getPrefStore().putBoolean("e911_tc_flag", this.e911TcFlag);
        this.getPrefStore().putString("e911_address", this.e911Address);
        this.getPrefStore().putBoolean("e911_support", this.e911Support);
        this.getPrefStore().putInt("e911_status", this.e911Status);
        this.getPrefStore().putString("exchange_server", this.exchangeServer);
        this.getPrefStore().putString("exchange_user", this.exchangeUser);
        this.getPrefStore().putString("exchange_password", this.exchangePassword);
        this.getPrefStore().putString("exchange_server_format", this.exchangeServerFormat);
        this.getPrefStore().putBoolean("wifi_only_enabled", this.wifiOnlyEnabled);
        this.getPrefStore().putBoolean("client_diagnostics_enabled", this.clientDiagnosticsEnabled);
        this.getPrefStore().putFloat("mos_threshold", this.mosThreshold);
        this.getPrefStore().putInt("mos_occurrence_threshold", this.mosOccurrenceThreshold);
        this.getPrefStore().putInt("mos_counter", this.mosCounter);
        this.getPrefStore().putBoolean("needs_upgrade", this.needsUpgrade);
        this.getPrefStore().putBoolean("asking_permission", this.askingPermission);
        this.getPrefStore().putBoolean("isAccountNotActive", this.accountNotActive);
        this.getPrefStore().putBoolean("isImportedAllLocalContacts", this.importedAllLocalContacts);
        this.getPrefStore().putBoolean("view_favourate", this.viewFavourate);
        this.getPrefStore().putString("minimum_client_version", this.minimumClientVersion);
        this.getPrefStore().putString("allowed_application_names", this.allowedApplicationNames);
        // previous_zombi_status follows allowed_application_names directly;
        // exchange_delete_on_server has no line here.
        this.getPrefStore().putBoolean("previous_zombi_status", this.previousZombiStatus);
        this.getPrefStore().putBoolean("isVersionOrAppNotSupported", this.versionOrAppNotSupported);
        this.getPrefStore().putBoolean("allowGDPR", this.allowGdpr);
        this.getPrefStore().putString("GDPRSuspended", this.gdprSuspended);
        this.getPrefStore().putBoolean("isCertificateNotValid", this.certificateNotValid);
        this.getPrefStore().putBoolean("isSMSOnlyClient", this.smsOnlyClient);
        this.getPrefStore().putString("saveLocalCFNumberForSMSOnly", this.saveLocalCfNumberForSmsOnly);
        this.getPrefStore().putBoolean("isCallForwardingEnabledSMSOnly", this.callForwardingEnabledSmsOnly);
        this.getPrefStore().putBoolean("slsEnable", this.slsEnable);
        this.getPrefStore().putString("callForwardingNumber", this.callForwardingNumber);
        this.getPrefStore().putBoolean("isAccountSuspended", this.accountSuspended);
        this.getPrefStore().putBoolean("isDbMigrated", this.dbMigrated);
        this.getPrefStore().putBoolean("isFreshInstall", this.freshInstall);
        this.getPrefStore().putBoolean("isDataSaverModeChanged", this.dataSaverModeChanged);
        // The boolean pendingEvents is written with putBoolean, matching how setPendingEvents
        // stores it.
        this.getPrefStore().putBoolean("pending-events", this.pendingEvents);
    }

    public long getBrandingsLastUpdated() {
        return this.brandingsLastUpdated;
    }

    public String getPrefUserTenant() {
        // Reads through PREF_USER_TENANT; savePrefUserTenant writes the same text as a literal.
        return this.getPrefStore().getString(PREF_USER_TENANT);
    }

    public String getPasswordHint() {
        return this.passwordHint;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public void setCompanyLogoFile(final String companyLogoFile) {
        this.companyLogoFile = companyLogoFile;
        this.getPrefStore().putString("company_logo_file", this.companyLogoFile);
    }

    public void setManaged(final boolean managed) {
        this.managed = managed;
        this.getPrefStore().putBoolean("managed", this.managed);
    }

    public void setUserAddressCity(final String userAddressCity) {
        this.userAddressCity = userAddressCity;
        this.getPrefStore().putString("user_address_city", this.userAddressCity);
    }

    public void setDataRxLocal(final long dataRx) {
        this.dataRx = dataRx;
    }

    public void saveLclContactDisp(final boolean lclContactDisp) {
        // Writes through lclContactDispKey; isLclContactDisp reads the same text as a literal.
        this.getPrefStore().putBoolean(lclContactDispKey, lclContactDisp);
    }

    public void setSmsOnlyClientLocal(final boolean smsOnlyClient) {
        this.smsOnlyClient = smsOnlyClient;
    }

    public long getBytesShutdownRx() {
        return this.bytesShutdownRx;
    }

    public String getExternalInvokeApps() {
        return this.getPrefStore().getString("external_invoke_apps");
    }

    public boolean isPasswordScreenLock() {
        return this.passwordScreenLock;
    }

    public boolean isViewFavourate() {
        return this.viewFavourate;
    }

    public void setCompanyTitle(final String companyTitle) {
        this.companyTitle = companyTitle;
        this.getPrefStore().putString("company_title", this.companyTitle);
    }

    public void setMaxNumberOfIdentities(final int maxNumberOfIdentities) {
        this.maxNumberOfIdentities = maxNumberOfIdentities;
        this.getPrefStore().putInt("max_number_of_identities", this.maxNumberOfIdentities);
    }

    public void setUserAddressCountry(final String userAddressCountry) {
        this.userAddressCountry = userAddressCountry;
        this.getPrefStore().putString("user_address_country", this.userAddressCountry);
    }

    public void setDataTxLocal(final long dataTx) {
        this.dataTx = dataTx;
    }

    public void setLogUrlLocal(final String logUrl) {
        this.logUrl = logUrl;
    }

    public void setSaveLocalCfNumberForSmsOnlyLocal(final String saveLocalCfNumberForSmsOnly) {
        this.saveLocalCfNumberForSmsOnly = saveLocalCfNumberForSmsOnly;
    }

    public long getBytesShutdownTx() {
        return this.bytesShutdownTx;
    }

    public String getFacebookLink() {
        return this.facebookLink;
    }

    /**
     * Returns the parsed boolean, not the string setPendingEvents received.
     */
    public boolean isPendingEvents() {
        return this.pendingEvents;
    }

    public boolean isViewMissedCalls() {
        return this.viewMissedCalls;
    }

    public void setConfigured(final boolean configured) {
        // Persisting setter used by the setters map; unlike setConfiguredWithSetup, it starts no
        // setup work when the value turns true.
        this.configured = configured;
        this.getPrefStore().putBoolean("configured", this.configured);
    }

    public void setMaxNumberOfIdentitiesNotified(final int maxNumberOfIdentitiesNotified) {
        this.maxNumberOfIdentitiesNotified = maxNumberOfIdentitiesNotified;
        this.getPrefStore().putInt("max_number_of_identities_notified", this.maxNumberOfIdentitiesNotified);
    }

    public void setUserAddressState(final String userAddressState) {
        this.userAddressState = userAddressState;
        this.getPrefStore().putString("user_address_state", this.userAddressState);
    }

    public void setDefaultIpLocal(final String defaultIp) {
        this.defaultIp = defaultIp;
    }

    public boolean saveMaxMmsSize(final int maxMmsSize) {
        return this.getPrefStore().putInt("maxMMSSize", maxMmsSize);
    }

    public void setScreenLockPasswordLocal(final String screenLockPassword) {
        this.screenLockPassword = screenLockPassword;
    }

    public String getCallAlertPosition() {
        return this.callAlertPosition;
    }

    public String getFaqs() {
        return this.faqs;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public boolean isVvmStatus() {
        return this.vvmStatus;
    }

    public void setCrashReport(final String crashReport) {
        this.crashReport = crashReport;
        this.getPrefStore().putString("crash_report", this.crashReport);
    }

    public void setMinimumClientVersion(final String minimumClientVersion) {
        this.minimumClientVersion = minimumClientVersion;
        this.getPrefStore().putString("minimum_client_version", this.minimumClientVersion);
    }

    public void setUserAddressZip(final String userAddressZip) {
        this.userAddressZip = userAddressZip;
        this.getPrefStore().putString("user_address_zip", this.userAddressZip);
    }

    public void setDefaultOrgIdAndPersist(final String defaultOrgId) {
        // Assigns the field and then calls setDefaultOrgId, which assigns it again and persists
        // it, so the result is the same as calling setDefaultOrgId alone.
        this.defaultOrgId = defaultOrgId;
        this.setDefaultOrgId(defaultOrgId);
    }

    public void setManagedLocal(final boolean managed) {
        this.managed = managed;
    }

    public void setSecureHttpLocal(final boolean secureHttp) {
        this.secureHttp = secureHttp;
    }

    public boolean isCallAppInit() {
        // Reads through callAppInitKey; saveCallAppInit writes the same text as a literal.
        return this.getPrefStore().getBoolean(callAppInitKey);
    }

    public String getGetIdentitiesDate() {
        // Reads through getIdentitiesDateKey; saveGetIdentitiesDate writes getidentitiesDate as a
        // literal.
        return this.getPrefStore().getString(getIdentitiesDateKey);
    }

    public String getPhotoUri() {
        return this.photoUri;
    }

    public boolean isWifiOnly() {
        return this.wifiOnly;
    }

    /**
     * Persisting setter for the currencyLocal field, reached from the setters map for
     * currency_local; setCurrencyCodeLocal is the field-only variant.
     */
    public void setCurrencyLocal(final String currencyLocal) {
        this.currencyLocal = currencyLocal;
        this.getPrefStore().putString("currency_local", this.currencyLocal);
    }

    public void setMosCounter(final int mosCounter) {
        this.mosCounter = mosCounter;
        this.getPrefStore().putInt("mos_counter", this.mosCounter);
    }

    public void setUserName(final String userName) {
        this.userName = userName;
        this.getPrefStore().putString("user_name", this.userName);
    }

    public void saveDeferredLink(final String deferredLink) {
        // Writes through deferredLinkKey; getDeferredLink reads DEFERRED_LINK as a literal.
        this.getPrefStore().putString(deferredLinkKey, deferredLink);
    }

    public void saveMaskedOtp(final String maskedOtp) {
        // Writes through maskedOtpKey; getMaskedOtp reads MASKED_OTP as a literal.
        this.getPrefStore().putString(maskedOtpKey, maskedOtp);
    }

    public void setSecureSipLocal(final boolean secureSip) {
        this.secureSip = secureSip;
    }

    /**
     * Callback type for the setters map: each registered instance receives the raw server string
     * and converts it before calling a setter.
     */
    private interface SettingSetter
    {
        void apply(final String value);
    }
    // Flags that exist only in the store, read and written under these keys.

    public String getSessionKey() {
        // Store-only string; setSessionKey writes the same SESSION_KEY entry.
        return this.getPrefStore().getString("SESSION_KEY");
    }

    public void setSessionKey(final String sessionKey) {
        this.getPrefStore().putString("SESSION_KEY", sessionKey);
    }

    public boolean isLockPending() {
        // Store-only flag under lock_pending; setLockPending writes it.
        return this.getPrefStore().getBoolean("lock_pending");
    }

    public void setLockPending(final boolean lockPending) {
        this.getPrefStore().putBoolean("lock_pending", lockPending);
    }

    public boolean isLocalContactPushShown() {
        // Store-only flag under local_contact_push_shown; setLocalContactPushShown writes it.
        return this.getPrefStore().getBoolean("local_contact_push_shown");
    }

    public void setLocalContactPushShown(final boolean localContactPushShown) {
        this.getPrefStore().putBoolean("local_contact_push_shown", localContactPushShown);
    }

    public boolean isWhatsAppSupported() {
        // Inverts the stored disabled flag that the disabled setter below writes, so storing true
        // there makes this return false.
        return !this.getPrefStore().getBoolean("whatsapp_disabled");
    }

    public int getSetupState() {
        // Store-only int under setup_state.
        return this.getPrefStore().getInt("setup_state");
    }

    public boolean isDialerTabFirst() {
        return this.getPrefStore().getBoolean("dialer_tab_first");
    }

    public boolean isInboundCallsDisabled() {
        return this.getPrefStore().getBoolean("inbound_calls_disabled");
    }

    public boolean isLbsRequired() {
        return this.getPrefStore().getBoolean("lbs_required");
    }

    public boolean isNcmEnabled() {
        return this.getPrefStore().getBoolean("ncm_enabled");
    }

    public boolean isServiceProviderSuspended() {
        return this.getPrefStore().getBoolean("service_provider_suspended");
    }

    public boolean isMyIdsDevice() {
        // Store-only flag under myids_device; like the flags around it, it has no field and is not
        // handled by loadSettings or saveSettings.
        return this.getPrefStore().getBoolean("myids_device");
    }

    public boolean isReadOnly() {
        // Reads contacts_read_only from the store.
        return this.getPrefStore().getBoolean("contacts_read_only");
    }

    public boolean hidesPhonePermission() {
        return this.getPrefStore().getBoolean("hide_phone_permission");
    }

    public boolean isE911Restricted() {
        return this.getPrefStore().getBoolean("e911_restricted");
    }

    public boolean isOnlineMode() {
        // The online and hybrid mode flags are two separate store entries, exchange_online_mode
        // and exchange_hybrid_mode, read independently.
        return this.getPrefStore().getBoolean("exchange_online_mode");
    }

    public boolean isHybridMode() {
        return this.getPrefStore().getBoolean("exchange_hybrid_mode");
    }

    public boolean isFavoritesDisabled() {
        return this.getPrefStore().getBoolean("favorites_disabled");
    }

    public boolean isSubscriptionEnabled() {
        return this.getPrefStore().getBoolean("subscription_enabled");
    }

    public boolean isPlus1Enabled() {
        return this.getPrefStore().getBoolean("plus1_enabled");
    }

    public boolean isDualMode() {
        return this.getPrefStore().getBoolean("dual_mode");
    }

    public boolean isOrbicSelectStateEnabled() {
        return this.getPrefStore().getBoolean("orbic_select_state_enabled");
    }

    public boolean isStandalone() {
        return this.getPrefStore().getBoolean("standalone");
    }

    public boolean isSubtypeEnabled() {
        return this.getPrefStore().getBoolean("subtype_enabled");
    }

    public boolean isAllowAniDisabled() {
        return this.getPrefStore().getBoolean("allow_ani_disabled");
    }

    public boolean isContactSyncDisabled() {
        return this.getPrefStore().getBoolean("contact_sync_disabled");
    }

    public boolean isContactImportDisabled() {
        return this.getPrefStore().getBoolean("contact_import_disabled");
    }

    public boolean isIconOverride() {
        return this.getPrefStore().getBoolean("icon_override");
    }

    public boolean isNotificationsRestricted() {
        return this.getPrefStore().getBoolean("notifications_restricted");
    }

    public boolean useManagedEmail() {
        return this.getPrefStore().getBoolean("use_managed_email");
    }

    public boolean isPermissionSkipped() {
        return this.getPrefStore().getBoolean("permission_skipped");
    }

    public boolean isExpired() {
        // Store-only flag under expired.
        return this.getPrefStore().getBoolean("expired");
    }

    public boolean isSessionEnabled() {
        return this.getPrefStore().getBoolean("session_enabled");
    }

    public void setCallScreenShown(final boolean callScreenShown) {
        // Store-only flag under call_screen_shown.
        this.getPrefStore().putBoolean("call_screen_shown", callScreenShown);
    }

    public void setIncomingCallShown(final boolean incomingCallShown) {
        this.getPrefStore().putBoolean("incoming_call_shown", incomingCallShown);
    }

    public void setExchangeSignInRequired(final boolean exchangeSignInRequired) {
        // Store-only flag under exchange_sign_in_required.
        this.getPrefStore().putBoolean("exchange_sign_in_required", exchangeSignInRequired);
    }

    public void setWhatsAppDisabled(final boolean whatsAppDisabled) {
        // Writes the flag that isWhatsAppSupported reads and inverts.
        this.getPrefStore().putBoolean("whatsapp_disabled", whatsAppDisabled);
    }

    public boolean isFavoritesSupported() {
        return this.getPrefStore().getBoolean("favorites_supported");
    }

    public void setExchangeEnabled(final boolean exchangeEnabled) {
        // Store-only flag under exchange_enabled.
        this.getPrefStore().putBoolean("exchange_enabled", exchangeEnabled);
    }
}
