/*
 * Holds one row of the identities table as a mutable object and converts it between three forms:
 * JSON keys through the Gson annotations, cursor columns read by position in bindCurrent, and
 * ContentValues built by canUpdate and canDelete. Each setter records the column key it touches in
 * the inherited validColumns set before assigning. canUpdate refuses to build values while that
 * set is empty, so a change must pass through a setter to be written. The static lookups strip a
 * dialled number to its digits and test it against an identity's numeric range with rangeCheck.
 * When that range is unset, extendedRangeCheck searches the native contact relation map instead,
 * and both report through a LookupState whose id, query and flags they fill in.
 */
package app.contact;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import app.contacts.provider.ContactSortOrder;
import app.country.CountryInfo;
import app.log.SecureLog;

import com.google.gson.annotations.SerializedName;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.NativeContactSync;
import com.sydera.myids.util.PhoneNumberFormatter;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;

import java.util.HashMap;

/**
 * Every constructor hands the identities URI to the base class, so searches, counts and updates
 * made through an instance all run against that one table.
 */
public class Identity extends ContentContainer {
    /**
     * Log tag passed to each SecureLog call in this class, including those in the static lookup
     * helpers.
     */
    private static final String TAG = "Identity";
    /**
     * Has no serialized name and is not read by bindCurrent, not put by canUpdate or canDelete,
     * and not copied by the copy constructor or copyFrom, so its value lives only on this
     * instance.
     */
    private String pictureMessagePath;

    /**
     * Row key. bindCurrent reads it from position 0, while canUpdate and canDelete never put it as
     * a value. On a match the lookups copy it into LookupState.id, and clearExchangeData writes
     * back only when it is above zero.
     */
    @SerializedName("_id")
    private long rowId;

    /**
     * copyFrom does not copy this from its source; it always sets it to the PlanProfile.FREE
     * value.
     */
    @SerializedName("icon")
    private int icon;

    @SerializedName("color")
    private int color;

    @SerializedName("name")
    private String name;

    /**
     * Matched with number=? by the String constructor and countWithPhoneNumber, which compare the
     * stored text exactly, so the form saved here decides which spelling of a number finds the
     * row.
     */
    @SerializedName("number")
    private String number;

    @SerializedName("call_mechanism_in")
    private long callMechanismIn;

    /**
     * Raw stored outbound value; getOutboundMechanism replaces a stored 2 according to
     * dialerMinutesOn before callers see it.
     */
    @SerializedName("call_mechanism_out")
    private long callMechanismOut;

    /**
     * rangeCheck compares numbers against the range only when this equals 1. With any other value
     * and valid bounds, no match is made and the contact-map check is not tried either.
     */
    @SerializedName("algorithm")
    private long algorithm;

    @SerializedName("data_channel")
    private long dataChannel;

    /**
     * Together with rangeEnd, this bounds the identity's number block. Both must be above zero for
     * rangeCheck to take the numeric path. The decimal string of this value also sets the tail
     * width and supplies the prefix that is put back onto a matched query.
     */
    @SerializedName("range_start")
    private long rangeStart;

    /**
     * Inclusive upper bound of the block; it is split to the same tail width as rangeStart before
     * it is compared.
     */
    @SerializedName("range_end")
    private long rangeEnd;

    /**
     * rangeCheck sets isLocked when the rebuilt full query, prefix included, parses to this value.
     * A value holding only the national tail therefore never matches a query that carries a
     * prefix.
     */
    @SerializedName("full_indicator")
    private long fullIndicator;

    /**
     * Size of the block at the start of the range that rangeCheck flags as dirty. With 5, the
     * numbers from start to start+4 qualify; with zero or less, none do.
     */
    @SerializedName("reserved_count")
    private int reservedCount;

    /**
     * The defaults of 20 here and 80 below hold for a fresh object and for Gson input that lacks
     * the key, because Gson builds through the no-argument constructor. bindCurrent, the full
     * constructor and both copy paths overwrite them.
     */
    @SerializedName("low_water_mark")
    private int lowWaterMark = 20;

    @SerializedName("high_water_mark")
    private int highWaterMark = 80;

    @SerializedName("server_ip")
    private String serverIp;

    @SerializedName("org_id")
    private int orgId;

    @SerializedName("sms_enabled")
    private boolean smsEnabled;

    @SerializedName("sip_username")
    private String sipUsername;

    @SerializedName("sip_password")
    private String sipPassword;

    @SerializedName("sip_reg_interval")
    private int sipRegInterval;

    @SerializedName("sip_address")
    private String sipAddress;

    @SerializedName("myid_vm_access_number")
    private String myidVmAccessNumber;

    @SerializedName("inbound_path")
    private String inboundPath;

    @SerializedName("outbound_path")
    private String outboundPath;

    @SerializedName("tui_password")
    private String tuiPassword;

    @SerializedName("sms_capable")
    private boolean smsCapable;

    @SerializedName("myid_token")
    private String myidToken;

    @SerializedName("vvm_token")
    private String vvmToken;

    @SerializedName("call_waiting")
    private boolean callWaiting;

    @SerializedName("call_recording")
    private boolean callRecording;

    @SerializedName("call_conferencing")
    private boolean callConferencing;

    @SerializedName("call_ringtone")
    private String callRingtone;

    @SerializedName("call_vibration")
    private boolean callVibration;

    @SerializedName("block_caller_id")
    private boolean blockCallerId;

    @SerializedName("vm_to_text")
    private boolean vmToText;

    @SerializedName("vm_ringtone")
    private String vmRingtone;

    @SerializedName("vm_vibration")
    private boolean vmVibration;

    @SerializedName("sms_ringtone")
    private String smsRingtone;

    @SerializedName("sms_vibration")
    private boolean smsVibration;

    @SerializedName("call_transfer")
    private String callTransfer;

    @SerializedName("vm_active")
    private boolean vmActive;

    @SerializedName("vm_sound")
    private String vmSound;

    @SerializedName("vm_greeting")
    private String vmGreeting;

    @SerializedName("wifi_calling")
    private boolean wifiCalling;

    @SerializedName("routing_fallback")
    private String routingFallback;

    @SerializedName("vm_sync_when_mobile")
    private boolean vmSyncWhenMobile;

    @SerializedName("vm_download_when_roaming")
    private boolean vmDownloadWhenRoaming;

    @SerializedName("vm_download_when_wifi")
    private boolean vmDownloadWhenWifi;

    @SerializedName("vm_download_when_mobile")
    private boolean vmDownloadWhenMobile;

    @SerializedName("call_forward")
    private boolean callForward;

    @SerializedName("do_not_disturb")
    private boolean doNotDisturb;

    @SerializedName("forwarded_number")
    private String forwardedNumber;

    @SerializedName("network_fallback")
    private boolean networkFallback;

    @SerializedName("profile_photo")
    private String profilePhoto;

    @SerializedName("active")
    private boolean active;

    @SerializedName("wifi_only")
    private boolean wifiOnly;

    @SerializedName("voicemail_allowed")
    private boolean voicemailAllowed;

    @SerializedName("vvm_enabled")
    private boolean vvmEnabled;

    @SerializedName("native_contacts_imported")
    private boolean nativeContactsImported;

    /**
     * Besides its own column, this decides what getOutboundMechanism returns when callMechanismOut
     * is 2: true gives 0 and false gives 1.
     */
    @SerializedName("dialer_minutes_on")
    private boolean dialerMinutesOn;

    /**
     * Read back by getStatusText and written by setTimezone, and persisted under imap_user_name.
     */
    @SerializedName("imap_user_name")
    private String imapUserName;

    /**
     * Backs getEmail and setEmail, and is persisted under imap_password.
     */
    @SerializedName("imap_password")
    private String imapPassword;

    /**
     * setStatusText stores into this field and marks vvm_server_address.
     */
    @SerializedName("vvm_server_address")
    private String vvmServerAddress;

    /**
     * Backs getNickname, getDisplayName and setNickname; all three use the vvm_app_state column.
     */
    @SerializedName("vvm_app_state")
    private String vvmAppState;

    /**
     * setSoundEnabled writes this field and marks vvm_sync_first_time.
     */
    @SerializedName("vvm_sync_first_time")
    private boolean vvmSyncFirstTime;

    /**
     * isVerified and isPremium both return this field, and setVerified writes it.
     */
    @SerializedName("vvm_sms_first_time")
    private boolean vvmSmsFirstTime;

    /**
     * getAvatarPath and setAvatarPath read and write this field under the vvm_sender_number
     * column.
     */
    @SerializedName("vvm_sender_number")
    private String vvmSenderNumber;

    /**
     * setLastSeen writes this field and getLastSeenTime reads it; it is persisted as a long under
     * imap_port.
     */
    @SerializedName("imap_port")
    private long imapPort;

    @SerializedName("enable_tdm_sms")
    private boolean enableTdmSms;

    @SerializedName("contacts_use_native")
    private int contactsUseNative;

    /**
     * Holds a ContactSortOrder integer value, set either directly or from the enum overload.
     * copyFrom resets it to SORT_DEFAULT, as it does the display-order field below.
     */
    @SerializedName("contacts_sort_method")
    private int contactsSortMethod;

    @SerializedName("contacts_display_order_method")
    private int contactsDisplayOrderMethod;

    /**
     * May hold a bare host or a full URL; getExchangeServerUrl tells the two apart when it builds
     * the address.
     */
    @SerializedName("exchange_server")
    private String exchangeServer;

    @SerializedName("exchange_user")
    private String exchangeUser;

    @SerializedName("exchange_password")
    private String exchangePassword;

    @SerializedName("e911_status")
    private int e911Status;

    @SerializedName("e911_personal_info")
    private String e911PersonalInfo;

    /**
     * copyFrom sets this to 0 rather than copying it.
     */
    @SerializedName("exchange_sync_interval")
    private long exchangeSyncInterval;

    @SerializedName("availability_schedule")
    private String availabilitySchedule;

    /**
     * Held as text; clearExchangeData sets it to the string "0" rather than to an empty string.
     */
    @SerializedName("exchange_sync_state")
    private String exchangeSyncState;

    @SerializedName("exchange_sync_time")
    private String exchangeSyncTime;

    @SerializedName("exchange_modern_auth")
    private boolean exchangeModernAuth;

    /**
     * The only field that bindCurrent finds by column name rather than by fixed position.
     */
    @SerializedName("e911_24hrs_enable")
    private boolean e911TwentyFourHrsEnable;

    @SerializedName("inbound_calls_allow_data")
    private boolean inboundCallsAllowData;

    @SerializedName("inbound_calls_allow_minutes")
    private boolean inboundCallsAllowMinutes;

    @SerializedName("inbound_calls_allow_fallback")
    private boolean inboundCallsAllowFallback;

    /**
     * The oubound_ spelling is the key shared by this annotation, canUpdate, canDelete and the
     * matching setter. Renaming it in only one of these places would split the JSON mapping from
     * the column mapping.
     */
    @SerializedName("oubound_calls_allow_data")
    private boolean outboundCallsAllowData;

    @SerializedName("oubound_calls_allow_minutes")
    private boolean outboundCallsAllowMinutes;

    @SerializedName("oubound_calls_allow_choose_on_dialer")
    private boolean outboundCallsAllowChooseOnDialer;

    @SerializedName("contacts_allow_use_native")
    private boolean contactsAllowUseNative;

    @SerializedName("contacts_allow_import_native")
    private boolean contactsAllowImportNative;

    @SerializedName("contacts_allow_exchange")
    private boolean contactsAllowExchange;

    @SerializedName("outbound_calls_hide_tdm")
    private boolean outboundCallsHideTdm;

    @SerializedName("allow_line_name_change")
    private boolean allowLineNameChange;

    @SerializedName("allow_call_forwarding")
    private boolean allowCallForwarding;

    @SerializedName("allow_time_of_day_scheduling")
    private boolean allowTimeOfDayScheduling;

    @SerializedName("allow_cli_restriction")
    private boolean allowCliRestriction;

    @SerializedName("allow_broadcast_calling")
    private boolean allowBroadcastCalling;

    @SerializedName("vvm_allow_spoken_name_recording")
    private boolean vvmAllowSpokenNameRecording;

    @SerializedName("vvm_allow_custom_greeting_recording")
    private boolean vvmAllowCustomGreetingRecording;

    @SerializedName("v2t_allow")
    private boolean v2tAllow;

    /**
     * Kept as text even though the name suggests a count; bindCurrent reads it with getString and
     * canUpdate puts it with putString.
     */
    @SerializedName("number_of_sms_recipients")
    private String numberOfSmsRecipients;

    @SerializedName("allow_zombie_wifi")
    private boolean allowZombieWifi;

    @SerializedName("allow_blacklist")
    private boolean allowBlacklist;

    /**
     * Serialized as broadcast_extensions but written to the database under broadcast_extension,
     * the key that canUpdate, canDelete and setBroadcastExtensions all use.
     */
    @SerializedName("broadcast_extensions")
    private String broadcastExtensions;

    /**
     * Serialized with extensions_ in the key but stored under extension_sequential_numbers by
     * canUpdate, canDelete and its setter.
     */
    @SerializedName("extensions_sequential_numbers")
    private String extensionsSequentialNumbers;

    @SerializedName("last_message_time")
    private String lastMessageTime;

    @SerializedName("default_outbound_calling")
    private String defaultOutboundCalling;

    @SerializedName("default_inbound_calling")
    private String defaultInboundCalling;

    /**
     * Serialized as business_hours_timezone but stored under business_hours_time_zone by
     * canUpdate, canDelete and its setter.
     */
    @SerializedName("business_hours_timezone")
    private String businessHoursTimezone;

    @SerializedName("suspended")
    private boolean suspended;

    /**
     * Empty identity
     */
    public Identity() {
        // No row is loaded, and fields keep Java defaults apart from the two water marks.
        // lookupByNumber starts from this form before it searches.
        super(IdentitiesContentProvider.IdentitiesContract.identitiesUri);
    }

    public Identity(long rowId) {
        // The base class must be set up with the table URI before loadById runs, which is why
        // super comes first here as in every constructor.
        super(IdentitiesContentProvider.IdentitiesContract.identitiesUri);
        loadById(rowId);
    }

    /**
     * Full Identity table constructor
     */
    public Identity(long rowId, int icon, int color, String name, String number, long callMechanismIn,
                    long callMechanismOut, long algorithm, long dataChannel, long rangeStart, long rangeEnd,
                    int reservedCount, int lowWaterMark, int highWaterMark, long fullIndicator,
                    String serverIp, int orgId, boolean smsEnabled, String sipUsername, String sipPassword,
                    int sipRegInterval, String sipAddress, String myidVmAccessNumber, String inboundPath,
                    String outboundPath, String tuiPassword, boolean smsCapable, String myidToken, String vvmToken,
                    boolean callWaiting, boolean callRecording, boolean callConferencing, String callRingtone,
                    boolean callVibration, boolean blockCallerId, boolean vmToText, String vmRingtone,
                    boolean vmVibration, String smsRingtone, boolean smsVibration, String callTransfer,
                    boolean vmActive, String vmSound, String vmGreeting, boolean wifiCalling,
                    String routingFallback, boolean vmSyncWhenMobile, boolean vmDownloadWhenRoaming,
                    boolean vmDownloadWhenWifi, boolean vmDownloadWhenMobile, boolean callForward,
                    boolean doNotDisturb, String forwardedNumber, boolean networkFallback,
                    String profilePhoto, boolean active, boolean wifiOnly, boolean voicemailAllowed,
                    boolean vvmEnabled, boolean nativeContactsImported, boolean dialerMinutesOn,
                    String imapUserName, String imapPassword, String vvmServerAddress, String vvmAppState,
                    boolean vvmSyncFirstTime, boolean vvmSmsFirstTime, String vvmSenderNumber, long imapPort,
                    boolean enableTdmSms, int contactsUseNative, int contactsSortMethod,
                    int contactsDisplayOrderMethod, String exchangeServer, String exchangeUser,
                    String exchangePassword, int e911Status, String e911PersonalInfo,
                    long exchangeSyncInterval, String availabilitySchedule, String exchangeSyncState,
                    String exchangeSyncTime, boolean inboundCallsAllowData, boolean inboundCallsAllowMinutes,
                    boolean inboundCallsAllowFallback, boolean outboundCallsAllowData,
                    boolean outboundCallsAllowMinutes, boolean outboundCallsAllowChooseOnDialer,
                    boolean contactsAllowUseNative, boolean contactsAllowImportNative,
                    boolean contactsAllowExchange, boolean allowLineNameChange,
                    boolean allowCallForwarding, boolean allowTimeOfDayScheduling, boolean allowCliRestriction,
                    boolean allowBroadcastCalling, boolean vvmAllowSpokenNameRecording,
                    boolean vvmAllowCustomGreetingRecording, boolean v2tAllow,
                    String numberOfSmsRecipients, boolean allowZombieWifi, boolean allowBlacklist,
                    String broadcastExtensions, String extensionsSequentialNumbers, String lastMessageTime,
                    String defaultOutboundCalling, String defaultInboundCalling,
                    String businessHoursTimezone, boolean suspended, boolean exchangeModernAuth,
                    boolean outboundCallsHideTdm, boolean e911TwentyFourHrsEnable) {
        // Parameter order does not follow field order. reservedCount, lowWaterMark and
        // highWaterMark come before fullIndicator, and exchangeModernAuth, outboundCallsHideTdm
        // and e911TwentyFourHrsEnable close the list, so callers must match positions carefully.
        // Fields are assigned directly, so no column is marked and canUpdate returns false until a
        // setter runs.
        super(IdentitiesContentProvider.IdentitiesContract.identitiesUri);
        this.rowId = rowId;
        this.icon = icon;
        this.color = color;
        this.name = name;
        this.number = number;
        this.callMechanismIn = callMechanismIn;
        this.callMechanismOut = callMechanismOut;
        this.algorithm = algorithm;
        this.dataChannel = dataChannel;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.fullIndicator = fullIndicator;
        this.reservedCount = reservedCount;
        this.lowWaterMark = lowWaterMark;
        this.highWaterMark = highWaterMark;
        this.serverIp = serverIp;
        this.orgId = orgId;
        this.smsEnabled = smsEnabled;
        this.sipUsername = sipUsername;
        this.sipPassword = sipPassword;
        this.sipRegInterval = sipRegInterval;
        this.sipAddress = sipAddress;
        this.myidVmAccessNumber = myidVmAccessNumber;
        this.inboundPath = inboundPath;
        this.outboundPath = outboundPath;
        this.tuiPassword = tuiPassword;
        this.smsCapable = smsCapable;
        this.myidToken = myidToken;
        this.vvmToken = vvmToken;
        this.callWaiting = callWaiting;
        this.callRecording = callRecording;
        this.callConferencing = callConferencing;
        this.callRingtone = callRingtone;
        this.callVibration = callVibration;
        this.blockCallerId = blockCallerId;
        this.vmToText = vmToText;
        this.vmRingtone = vmRingtone;
        this.vmVibration = vmVibration;
        this.smsRingtone = smsRingtone;
        this.smsVibration = smsVibration;
        this.callTransfer = callTransfer;
        this.vmActive = vmActive;
        this.vmSound = vmSound;
        this.vmGreeting = vmGreeting;
        this.wifiCalling = wifiCalling;
        this.routingFallback = routingFallback;
        this.vmSyncWhenMobile = vmSyncWhenMobile;
        this.vmDownloadWhenRoaming = vmDownloadWhenRoaming;
        this.vmDownloadWhenWifi = vmDownloadWhenWifi;
        this.vmDownloadWhenMobile = vmDownloadWhenMobile;
        this.callForward = callForward;
        this.doNotDisturb = doNotDisturb;
        this.forwardedNumber = forwardedNumber;
        this.networkFallback = networkFallback;
        this.profilePhoto = profilePhoto;
        this.active = active;
        this.wifiOnly = wifiOnly;
        this.voicemailAllowed = voicemailAllowed;
        this.vvmEnabled = vvmEnabled;
        this.nativeContactsImported = nativeContactsImported;
        this.dialerMinutesOn = dialerMinutesOn;
        this.imapUserName = imapUserName;
        this.imapPassword = imapPassword;
        this.vvmServerAddress = vvmServerAddress;
        this.vvmAppState = vvmAppState;
        this.vvmSyncFirstTime = vvmSyncFirstTime;
        this.vvmSmsFirstTime = vvmSmsFirstTime;
        this.vvmSenderNumber = vvmSenderNumber;
        this.imapPort = imapPort;
        this.enableTdmSms = enableTdmSms;
        this.contactsUseNative = contactsUseNative;
        this.contactsSortMethod = contactsSortMethod;
        this.contactsDisplayOrderMethod = contactsDisplayOrderMethod;
        this.exchangeServer = exchangeServer;
        this.exchangeUser = exchangeUser;
        this.exchangePassword = exchangePassword;
        this.e911Status = e911Status;
        this.e911PersonalInfo = e911PersonalInfo;
        this.exchangeSyncInterval = exchangeSyncInterval;
        this.availabilitySchedule = availabilitySchedule;
        this.exchangeSyncState = exchangeSyncState;
        this.exchangeSyncTime = exchangeSyncTime;
        this.exchangeModernAuth = exchangeModernAuth;
        this.e911TwentyFourHrsEnable = e911TwentyFourHrsEnable;
        this.inboundCallsAllowData = inboundCallsAllowData;
        this.inboundCallsAllowMinutes = inboundCallsAllowMinutes;
        this.inboundCallsAllowFallback = inboundCallsAllowFallback;
        this.outboundCallsAllowData = outboundCallsAllowData;
        this.outboundCallsAllowMinutes = outboundCallsAllowMinutes;
        this.outboundCallsAllowChooseOnDialer = outboundCallsAllowChooseOnDialer;
        this.contactsAllowUseNative = contactsAllowUseNative;
        this.contactsAllowImportNative = contactsAllowImportNative;
        this.contactsAllowExchange = contactsAllowExchange;
        this.allowLineNameChange = allowLineNameChange;
        this.allowCallForwarding = allowCallForwarding;
        this.allowTimeOfDayScheduling = allowTimeOfDayScheduling;
        this.allowCliRestriction = allowCliRestriction;
        this.allowBroadcastCalling = allowBroadcastCalling;
        this.vvmAllowSpokenNameRecording = vvmAllowSpokenNameRecording;
        this.vvmAllowCustomGreetingRecording = vvmAllowCustomGreetingRecording;
        this.v2tAllow = v2tAllow;
        this.numberOfSmsRecipients = numberOfSmsRecipients;
        this.allowZombieWifi = allowZombieWifi;
        this.allowBlacklist = allowBlacklist;
        this.broadcastExtensions = broadcastExtensions;
        this.extensionsSequentialNumbers = extensionsSequentialNumbers;
        this.lastMessageTime = lastMessageTime;
        this.defaultOutboundCalling = defaultOutboundCalling;
        this.defaultInboundCalling = defaultInboundCalling;
        this.businessHoursTimezone = businessHoursTimezone;
        this.suspended = suspended;
        this.outboundCallsHideTdm = outboundCallsHideTdm;
    }

    public Identity(Identity identity) {
        // Copies every annotated field from the source and shares its string references, which is
        // harmless for immutable strings. pictureMessagePath and base-class state such as
        // validColumns are not carried over. A null source throws NullPointerException at the
        // first field read.
        super(IdentitiesContentProvider.IdentitiesContract.identitiesUri);
        this.rowId = identity.rowId;
        this.icon = identity.icon;
        this.color = identity.color;
        this.name = identity.name;
        this.number = identity.number;
        this.callMechanismIn = identity.callMechanismIn;
        this.callMechanismOut = identity.callMechanismOut;
        this.algorithm = identity.algorithm;
        this.dataChannel = identity.dataChannel;
        this.rangeStart = identity.rangeStart;
        this.rangeEnd = identity.rangeEnd;
        this.reservedCount = identity.reservedCount;
        this.fullIndicator = identity.fullIndicator;
        this.lowWaterMark = identity.lowWaterMark;
        this.highWaterMark = identity.highWaterMark;
        this.serverIp = identity.serverIp;
        this.orgId = identity.orgId;
        this.smsEnabled = identity.smsEnabled;
        this.sipUsername = identity.sipUsername;
        this.sipPassword = identity.sipPassword;
        this.sipRegInterval = identity.sipRegInterval;
        this.sipAddress = identity.sipAddress;
        this.myidVmAccessNumber = identity.myidVmAccessNumber;
        this.inboundPath = identity.inboundPath;
        this.outboundPath = identity.outboundPath;
        this.tuiPassword = identity.tuiPassword;
        this.smsCapable = identity.smsCapable;
        this.myidToken = identity.myidToken;
        this.vvmToken = identity.vvmToken;
        this.callWaiting = identity.callWaiting;
        this.callRecording = identity.callRecording;
        this.callConferencing = identity.callConferencing;
        this.callRingtone = identity.callRingtone;
        this.callVibration = identity.callVibration;
        this.blockCallerId = identity.blockCallerId;
        this.vmToText = identity.vmToText;
        this.vmRingtone = identity.vmRingtone;
        this.vmVibration = identity.vmVibration;
        this.smsRingtone = identity.smsRingtone;
        this.smsVibration = identity.smsVibration;
        this.callTransfer = identity.callTransfer;
        this.vmActive = identity.vmActive;
        this.vmSound = identity.vmSound;
        this.vmGreeting = identity.vmGreeting;
        this.wifiCalling = identity.wifiCalling;
        this.routingFallback = identity.routingFallback;
        this.vmSyncWhenMobile = identity.vmSyncWhenMobile;
        this.vmDownloadWhenRoaming = identity.vmDownloadWhenRoaming;
        this.vmDownloadWhenWifi = identity.vmDownloadWhenWifi;
        this.vmDownloadWhenMobile = identity.vmDownloadWhenMobile;
        this.callForward = identity.callForward;
        this.doNotDisturb = identity.doNotDisturb;
        this.forwardedNumber = identity.forwardedNumber;
        this.networkFallback = identity.networkFallback;
        this.profilePhoto = identity.profilePhoto;
        this.active = identity.active;
        this.wifiOnly = identity.wifiOnly;
        this.voicemailAllowed = identity.voicemailAllowed;
        this.vvmEnabled = identity.vvmEnabled;
        this.nativeContactsImported = identity.nativeContactsImported;
        this.dialerMinutesOn = identity.dialerMinutesOn;
        this.imapUserName = identity.imapUserName;
        this.imapPassword = identity.imapPassword;
        this.vvmServerAddress = identity.vvmServerAddress;
        this.vvmAppState = identity.vvmAppState;
        this.vvmSyncFirstTime = identity.vvmSyncFirstTime;
        this.vvmSmsFirstTime = identity.vvmSmsFirstTime;
        this.vvmSenderNumber = identity.vvmSenderNumber;
        this.imapPort = identity.imapPort;
        this.enableTdmSms = identity.enableTdmSms;
        this.contactsUseNative = identity.contactsUseNative;
        this.contactsSortMethod = identity.contactsSortMethod;
        this.contactsDisplayOrderMethod = identity.contactsDisplayOrderMethod;
        this.exchangeServer = identity.exchangeServer;
        this.exchangeUser = identity.exchangeUser;
        this.exchangePassword = identity.exchangePassword;
        this.e911Status = identity.e911Status;
        this.e911PersonalInfo = identity.e911PersonalInfo;
        this.exchangeSyncInterval = identity.exchangeSyncInterval;
        this.availabilitySchedule = identity.availabilitySchedule;
        this.exchangeSyncState = identity.exchangeSyncState;
        this.exchangeSyncTime = identity.exchangeSyncTime;
        this.exchangeModernAuth = identity.exchangeModernAuth;
        this.e911TwentyFourHrsEnable = identity.e911TwentyFourHrsEnable;
        this.inboundCallsAllowData = identity.inboundCallsAllowData;
        this.inboundCallsAllowMinutes = identity.inboundCallsAllowMinutes;
        this.inboundCallsAllowFallback = identity.inboundCallsAllowFallback;
        this.outboundCallsAllowData = identity.outboundCallsAllowData;
        this.outboundCallsAllowMinutes = identity.outboundCallsAllowMinutes;
        this.outboundCallsAllowChooseOnDialer = identity.outboundCallsAllowChooseOnDialer;
        this.contactsAllowUseNative = identity.contactsAllowUseNative;
        this.contactsAllowImportNative = identity.contactsAllowImportNative;
        this.contactsAllowExchange = identity.contactsAllowExchange;
        this.outboundCallsHideTdm = identity.outboundCallsHideTdm;
        this.allowLineNameChange = identity.allowLineNameChange;
        this.allowCallForwarding = identity.allowCallForwarding;
        this.allowTimeOfDayScheduling = identity.allowTimeOfDayScheduling;
        this.allowCliRestriction = identity.allowCliRestriction;
        this.allowBroadcastCalling = identity.allowBroadcastCalling;
        this.vvmAllowSpokenNameRecording = identity.vvmAllowSpokenNameRecording;
        this.vvmAllowCustomGreetingRecording = identity.vvmAllowCustomGreetingRecording;
        this.v2tAllow = identity.v2tAllow;
        this.numberOfSmsRecipients = identity.numberOfSmsRecipients;
        this.allowZombieWifi = identity.allowZombieWifi;
        this.allowBlacklist = identity.allowBlacklist;
        this.broadcastExtensions = identity.broadcastExtensions;
        this.extensionsSequentialNumbers = identity.extensionsSequentialNumbers;
        this.lastMessageTime = identity.lastMessageTime;
        this.defaultOutboundCalling = identity.defaultOutboundCalling;
        this.defaultInboundCalling = identity.defaultInboundCalling;
        this.businessHoursTimezone = identity.businessHoursTimezone;
        this.suspended = identity.suspended;
    }

    public Identity(String number) {
        super(IdentitiesContentProvider.IdentitiesContract.identitiesUri);
        // The number column is matched exactly, with no digit stripping, so +15550100042 and
        // 15550100042 are different keys. close is called only when the search succeeds.
        if (searchSorted("number=?", new String[]{number}, null))
            close();
    }

    /**
     * Scans identity rows in the order searchSorted yields them and stops at the first row whose
     * rangeCheck moves id off -1, so when ranges overlap the earlier row wins. A null or empty
     * number returns at once with query set to that input and no table access.
     */
    public static LookupState lookupByNumber(String number) {
        LookupState lookup = new LookupState();
        lookup.query = number;

        if (TextUtils.isEmpty(number))
            return lookup;

        // Both range checks compare against this normalised form, not against the raw input.
        lookup.query = PhoneUtil.digitsOnly(number);
        Identity identity = new Identity();
        // A search with no selection covers every identity row. close runs only inside this
        // branch, that is, only when the search reported rows.
        if (identity.searchSorted(null, null, null)) {
            do {
                // One Identity object is reused across rows and advanced with next between checks.
                // The loop ends on a match or when next reports no further row.
                rangeCheck(lookup, identity);
            } while (lookup.id == -1 && identity.next());
            identity.close();
        }

        return lookup;
    }

    /**
     * Applies the same empty-input rule and normalisation as lookupByNumber but tests only the
     * given identity, so no cursor is opened or closed. A null identity with a non-empty number
     * throws inside rangeCheck.
     */
    public static LookupState lookupWithIdentity(String number, Identity identity) {
        LookupState lookup = new LookupState();
        lookup.query = number;

        if (TextUtils.isEmpty(number))
            return lookup;

        lookup.query = PhoneUtil.digitsOnly(number);
        TypeUtils.parseLong(lookup.query);
        rangeCheck(lookup, identity);

        return lookup;
    }

    /**
     * Splits the query and both range bounds into a prefix and a tail of the same width, then
     * compares the tails as numbers. Take range 15550100000 to 15550100099, tail width 10,
     * algorithm 1 and reservedCount 5. Query 5550100042 splits to ("", 5550100042) and the start
     * to ("1", 5550100000). Then 42 falls inside, so id is set, query becomes 15550100042 and
     * isActive is set. isDirty stays off because 42 is past start+4, and isVisible stays off
     * because this is not the first number.
     */
    public static void rangeCheck(LookupState state, Identity identity) {
        String searchNumber = state.query;
        String start = "" + identity.getRangeStart();
        String end = "" + identity.getRangeEnd();

        // Both bounds must be above zero. A zero or negative bound sends the lookup to the
        // contact-map check, whatever algorithm holds.
        if((identity.getRangeStart()>0)&& (identity.getRangeEnd()>0)) {
            String countryCode = "" + CountryInfo.getCallingCode(E164NumberUtils.startsWithCountryCode(start));
            // The tail width starts as the start number's digit count minus the digit count of its
            // calling code. For example, an 11-digit start with a one-digit code gives 11 - 1 =
            // 10.
            int countryCodeLength = start.length() - countryCode.length();
            int nationalNumberSize = PhoneNumberFormatter.getNationalNumberLength(start);
            // Whenever the national-length lookup returns anything other than -1, its answer
            // replaces the computed width.
            if(nationalNumberSize != -1) countryCodeLength = nationalNumberSize;

            // A query shorter than the width yields null and cannot match. A query of exactly the
            // width gets an empty prefix, so local and full-form numbers both reach the
            // comparison.
            Pair<String, String> numberPair = splitNumber(searchNumber, countryCodeLength);

            // The numeric comparison runs only when algorithm is 1; otherwise the state is left as
            // it came in.
            if(numberPair != null && identity.getAlgorithm() == 1) {
                long number = TypeUtils.parseLong(numberPair.second);
                // The bounds are split with the same width as the query so that the compared tails
                // line up digit for digit.
                Pair<String, String> startPair = splitNumber(start, countryCodeLength);
                Pair<String, String> endPair = splitNumber(end, countryCodeLength);

                if (startPair != null && endPair != null) {
                    long startNumber = TypeUtils.parseLong(startPair.second);
                    long endNumber = TypeUtils.parseLong(endPair.second);

                    // Both ends are inclusive: with tails 5550100000 and 5550100099, 5550100099
                    // matches and 5550100100 does not.
                    if (number >= startNumber && number <= endNumber) {
                        state.id = identity.getRowId();
                        // The prefix is taken from the range start, not from the query, so a query
                        // that arrived without country digits leaves with the start's prefix
                        // attached.
                        state.query = startPair.first + numberPair.second;

                        // Only the very first number of the range gets isVisible.
                        if (number == startNumber)
                            state.isVisible = true;

                        // With reservedCount 0 the upper limit equals startNumber and nothing is
                        // flagged. A count larger than the whole range flags every number in it.
                        if (number >= startNumber && number < startNumber + identity.getReservedCount())
                            state.isDirty = true;

                        // Every match reaches this test with the condition true, so isActive is
                        // set on each match.
                        if (number >= startNumber && number <= endNumber)
                            state.isActive = true;

                        // Compares the rebuilt full query, prefix included, so fullIndicator must
                        // hold the full-form number for isLocked to be set.
                        if (TypeUtils.parseLong(state.query) == identity.getFullIndicator())
                            state.isLocked = true;
                    }
                }
            }
        } else {
            SecureLog.info(TAG, "Using new extendedRangeCheck");
            // Runs when either bound is zero or negative, regardless of the algorithm value.
            extendedRangeCheck(state, identity);
        }
    }

    /**
     * Looks through the keys of the native contact relation map for the first one that contains
     * the query as a substring, after giving any key without a plus a leading plus. The first hit
     * sets id to this identity's row, marks it active and replaces the query with that plus-form
     * key; the loop then stops. HashMap iteration order is unspecified, so when several keys
     * contain the query, which one wins is not fixed. With no hit the state is unchanged.
     */
    public static void extendedRangeCheck(LookupState state, Identity identity) {
        SecureLog.info(TAG, "extendedRangeCheckNew");
        String query = state.query;
        // The map is fetched on every call, and a null map would throw at keySet.
        HashMap<String, NativeContactSync.ContactEntry> customContactsList = NativeContactSync.getRelationMap();

        for (String num : customContactsList.keySet()) {
            SecureLog.infoStrict(TAG, "extendedRangeCheckNew current key : " + num);

            String entries = "" + num;
            // The test checks for a plus anywhere in the key, not only at the start. Keys that
            // already contain one are used as they are.
            if (!TextUtils.isEmpty(entries) && !entries.contains("+")) {
                entries = "+" + entries;
            }

            // This is a substring test, not equality: query 5550100 matches key +15550100042, and
            // a short query can match many keys.
            if (!entries.contains(query)) {
                continue;
            }

            state.id = identity.getRowId();
            state.isActive = true;
            state.query = entries;
            // The plus form is looked up again. A key stored without a plus therefore sets the
            // three flags only if the map also holds its plus-prefixed twin, while id, isActive
            // and query are set either way.
            if (customContactsList.containsKey(entries)) {
                NativeContactSync.ContactEntry value = customContactsList.get(entries);
                // The three relationship tests are independent, so one entry can set visible,
                // locked and dirty together. A null name sets none of them.
                if (value.name != null && RelationshipRecord.isPrivateType(value.name))
                    state.isVisible = true;

                if (value.name != null && RelationshipRecord.isFullType(value.name))
                    state.isLocked = true;

                if (value.name != null && RelationshipRecord.isKnownType(value.name))
                    state.isDirty = true;
            }
            // The search stops after the first containing key, even when that key set none of the
            // flags.
            break;
        }
    }

    /**
     * Keeps the last countryCode characters as the second element and everything before them as
     * the first. For example, ("15550100042", 10) gives ("1", "5550100042"). A length equal to
     * countryCode gives an empty first element, a shorter string gives null, and a null number
     * throws.
     */
    public static Pair<String, String> splitNumber(String number, int countryCode) {
        if (number.length() > countryCode) {
            // Has country: split
            return Pair.create(
                    number.substring(0, number.length() - countryCode),
                    number.substring(number.length() - countryCode));
        } else if (number.length() == countryCode) {
            // No country: return
            return Pair.create("", number);
        }

        return null;
    }

    public String getBusinessHoursTimezone() {
        return businessHoursTimezone;
    }

    /**
     * rangeCheck reads the bounds through these getters, both as numbers and as their decimal
     * strings.
     */
    public long getRangeStart() {
        return rangeStart;
    }

    /**
     * Like every setter here, this marks the column key in validColumns before assigning, which is
     * what lets canUpdate go ahead. rangeCheck matches on the numeric path only when the stored
     * value is 1.
     */
    public void setAlgorithm(long algorithm) {
        validColumns.add("algorithm");
        this.algorithm = algorithm;
    }

    public void setRangeEnd(long rangeEnd) {
        validColumns.add("range_end");
        this.rangeEnd = rangeEnd;
    }

    public void setVvmAllowCustomGreetingRecording(boolean vvmAllowCustomGreetingRecording) {
        validColumns.add("vvm_allow_custom_greeting_recording");
        this.vvmAllowCustomGreetingRecording = vvmAllowCustomGreetingRecording;
    }

    public boolean getCallConferencing() {
        return callConferencing;
    }

    public int getReservedCount() {
        return reservedCount;
    }

    public void setAvailabilitySchedule(String availabilitySchedule) {
        validColumns.add("availability_schedule");
        this.availabilitySchedule = availabilitySchedule;
    }

    /**
     * Changing either bound changes the tail width and prefix that rangeCheck derives from the
     * start. Both bounds must stay above zero to keep the numeric path.
     */
    public void setRangeStart(long rangeStart) {
        validColumns.add("range_start");
        this.rangeStart = rangeStart;
    }

    public void setVvmAllowSpokenNameRecording(boolean vvmAllowSpokenNameRecording) {
        validColumns.add("vvm_allow_spoken_name_recording");
        this.vvmAllowSpokenNameRecording = vvmAllowSpokenNameRecording;
    }

    /**
     * Stores its argument in imapUserName and marks imap_user_name.
     */
    public void setTimezone(String statusText) {
        validColumns.add("imap_user_name");
        this.imapUserName = statusText;
    }

    public boolean getCallForward() {
        return callForward;
    }

    public String getRoutingFallback() {
        return routingFallback;
    }

    public void setBlockCallerId(boolean blockCallerId) {
        validColumns.add("block_caller_id");
        this.blockCallerId = blockCallerId;
    }

    /**
     * Values of rangeEnd - rangeStart + 1 or more flag every number in the range as dirty in
     * rangeCheck.
     */
    public void setReservedCount(int reservedCount) {
        validColumns.add("reserved_count");
        this.reservedCount = reservedCount;
    }

    public long getCallMechanismIn() {
        return callMechanismIn;
    }

    public String getServerIp() {
        return serverIp;
    }

    /**
     * Marks broadcast_extension, the same key canUpdate puts, rather than the serialized
     * broadcast_extensions.
     */
    public void setBroadcastExtensions(String broadcastExtensions) {
        validColumns.add("broadcast_extension");
        this.broadcastExtensions = broadcastExtensions;
    }

    public void setRoutingFallback(String routingFallback) {
        validColumns.add("routing_fallback");
        this.routingFallback = routingFallback;
    }

    /**
     * Raw stored value; callers that need the effective choice use getOutboundMechanism, which
     * replaces a stored 2.
     */
    public long getCallMechanismOut() {
        return callMechanismOut;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public void setBusinessHoursTimezone(String businessHoursTimezone) {
        validColumns.add("business_hours_time_zone");
        this.businessHoursTimezone = businessHoursTimezone;
    }

    public void setServerIp(String serverIp) {
        validColumns.add("server_ip");
        this.serverIp = serverIp;
    }

    public boolean getCallRecording() {
        return callRecording;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setCallConferencing(boolean callConferencing) {
        validColumns.add("call_conferencing");
        this.callConferencing = callConferencing;
    }

    public void setSipAddress(String sipAddress) {
        validColumns.add("sip_address");
        this.sipAddress = sipAddress;
    }

    public String getCallRingtone() {
        return callRingtone;
    }

    public int getSipRegInterval() {
        return sipRegInterval;
    }

    public void setCallForward(boolean callForward) {
        validColumns.add("call_forward");
        this.callForward = callForward;
    }

    public void setSipPassword(String sipPassword) {
        validColumns.add("sip_password");
        this.sipPassword = sipPassword;
    }

    public String getCallTransfer() {
        return callTransfer;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public void setCallMechanismIn(long callMechanismIn) {
        validColumns.add("call_mechanism_in");
        this.callMechanismIn = callMechanismIn;
    }

    public void setSipRegInterval(int sipRegInterval) {
        validColumns.add("sip_reg_interval");
        this.sipRegInterval = sipRegInterval;
    }

    public boolean getCallVibration() {
        return callVibration;
    }

    public boolean getSmsCapable() {
        return smsCapable;
    }

    public void setCallMechanismOut(long callMechanismOut) {
        validColumns.add("call_mechanism_out");
        this.callMechanismOut = callMechanismOut;
    }

    public void setSipUsername(String sipUsername) {
        validColumns.add("sip_username");
        this.sipUsername = sipUsername;
    }

    /**
     * Stores into vvmSyncFirstTime and marks vvm_sync_first_time.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        validColumns.add("vvm_sync_first_time");
        this.vvmSyncFirstTime = soundEnabled;
    }

    public boolean getCallWaiting() {
        return callWaiting;
    }

    public boolean getSmsEnabled() {
        return smsEnabled;
    }

    public void setCallRecording(boolean callRecording) {
        validColumns.add("call_recording");
        this.callRecording = callRecording;
    }

    public void setSmsCapable(boolean smsCapable) {
        validColumns.add("sms_capable");
        this.smsCapable = smsCapable;
    }

    /**
     * Stores into imapPort, which getLastSeenTime reads back, and marks imap_port.
     */
    public void setLastSeen(long imapPort) {
        validColumns.add("imap_port");
        this.imapPort = imapPort;
    }

    public int getColor() {
        return color;
    }

    public String getSmsRingtone() {
        return smsRingtone;
    }

    public void setCallRingtone(String callRingtone) {
        validColumns.add("call_ringtone");
        this.callRingtone = callRingtone;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        validColumns.add("sms_enabled");
        this.smsEnabled = smsEnabled;
    }

    public boolean getContactsAllowImportNative() {
        return contactsAllowImportNative;
    }

    public boolean getSmsVibration() {
        return smsVibration;
    }

    public void setCallTransfer(String callTransfer) {
        validColumns.add("call_transfer");
        this.callTransfer = callTransfer;
    }

    public void setSmsRingtone(String smsRingtone) {
        validColumns.add("sms_ringtone");
        this.smsRingtone = smsRingtone;
    }

    /**
     * Reads vvmAppState, the same field that getDisplayName returns and setNickname writes.
     */
    public String getNickname() {
        return vvmAppState;
    }

    public void setNickname(String nickname) {
        validColumns.add("vvm_app_state");
        this.vvmAppState = nickname;
    }

    public boolean getContactsAllowExchange() {
        return contactsAllowExchange;
    }

    public String getTuiPassword() {
        return tuiPassword;
    }

    public void setCallVibration(boolean callVibration) {
        validColumns.add("call_vibration");
        this.callVibration = callVibration;
    }

    public void setSmsVibration(boolean smsVibration) {
        validColumns.add("sms_vibration");
        this.smsVibration = smsVibration;
    }

    public boolean getContactsAllowUseNative() {
        return contactsAllowUseNative;
    }

    public boolean getVmActive() {
        return vmActive;
    }

    public void setCallWaiting(boolean callWaiting) {
        validColumns.add("call_waiting");
        this.callWaiting = callWaiting;
    }

    public void setTuiPassword(String tuiPassword) {
        validColumns.add("tui_password");
        this.tuiPassword = tuiPassword;
    }

    /**
     * Reads vvmSmsFirstTime, the same field isPremium returns and setVerified writes.
     */
    public boolean isVerified() {
        return vvmSmsFirstTime;
    }

    @Override
    protected boolean bindCurrent() {
        try {
            if (cursor != null) {
                this.rowId = cursor.getLong(0);
                this.icon = cursor.getInt(1);
                this.color = cursor.getInt(2);
                this.name = cursor.getString(3);
                this.number = cursor.getString(4);
                this.callMechanismIn = cursor.getLong(5);
                this.callMechanismOut = cursor.getLong(6);
                this.algorithm = cursor.getLong(7);
                this.dataChannel = cursor.getLong(8);
                this.rangeStart = cursor.getLong(9);
                this.rangeEnd = cursor.getLong(10);
                this.fullIndicator = cursor.getLong(11);
                this.reservedCount = cursor.getInt(12);
                this.lowWaterMark = cursor.getInt(13);
                this.highWaterMark = cursor.getInt(14);
                this.serverIp = cursor.getString(15);
                this.orgId = cursor.getInt(16);
                this.smsEnabled = cursor.getInt(17) == 1 ? true : false;
                this.sipUsername = cursor.getString(18);
                this.sipPassword = cursor.getString(19);
                this.sipRegInterval = cursor.getInt(20);
                this.sipAddress = cursor.getString(21);
                this.myidVmAccessNumber = cursor.getString(22);
                this.inboundPath = cursor.getString(23);
                this.outboundPath = cursor.getString(24);
                this.tuiPassword = cursor.getString(25);
                this.smsCapable = cursor.getInt(26) == 1 ? true : false;
                this.myidToken = cursor.getString(27);
                this.vvmToken = cursor.getString(28);
                this.callWaiting = cursor.getInt(29) == 1 ? true : false;
                this.callRecording = cursor.getInt(30) == 1 ? true : false;
                this.callConferencing = cursor.getInt(31) == 1 ? true : false;
                this.callRingtone = cursor.getString(32);
                this.callVibration = cursor.getInt(33) == 1 ? true : false;
                this.blockCallerId = cursor.getInt(34) == 1 ? true : false;
                this.vmToText = cursor.getInt(35) == 1 ? true : false;
                this.vmRingtone = cursor.getString(36);
                this.vmVibration = cursor.getInt(37) == 1 ? true : false;
                this.smsRingtone = cursor.getString(38);
                this.smsVibration = cursor.getInt(39) == 1 ? true : false;
                this.callTransfer = cursor.getString(40);
                this.vmActive = cursor.getInt(41) == 1 ? true : false;
                this.vmSound = cursor.getString(42);
                this.vmGreeting = cursor.getString(43);
                this.wifiCalling = cursor.getInt(44) == 1 ? true : false;
                this.routingFallback = cursor.getString(45);
                this.vmSyncWhenMobile = cursor.getInt(46) == 1 ? true : false;
                this.vmDownloadWhenRoaming = cursor.getInt(47) == 1 ? true : false;
                this.vmDownloadWhenWifi = cursor.getInt(48) == 1 ? true : false;
                this.vmDownloadWhenMobile = cursor.getInt(49) == 1 ? true : false;
                this.callForward = cursor.getInt(50) == 1 ? true : false;
                this.doNotDisturb = cursor.getInt(51) == 1 ? true : false;
                this.forwardedNumber = cursor.getString(52);
                this.networkFallback = cursor.getInt(53) == 1 ? true : false;
                this.profilePhoto = cursor.getString(54);
                this.active = cursor.getInt(55) == 1 ? true : false;
                this.wifiOnly = cursor.getInt(56) == 1 ? true : false;
                this.voicemailAllowed = cursor.getInt(57) == 1 ? true : false;
                this.vvmEnabled = cursor.getInt(58) == 1 ? true : false;
                this.nativeContactsImported = cursor.getInt(59) == 1 ? true : false;
                this.dialerMinutesOn = cursor.getInt(60) == 1 ? true : false;
                this.imapUserName = cursor.getString(61);
                this.imapPassword = cursor.getString(62);
                this.vvmServerAddress = cursor.getString(63);
                this.vvmAppState = cursor.getString(64);
                this.vvmSyncFirstTime = cursor.getInt(65) == 1 ? true : false;
                this.vvmSmsFirstTime = cursor.getInt(66) == 1 ? true : false;
                this.vvmSenderNumber = cursor.getString(67);
                this.imapPort = cursor.getLong(68);
                this.enableTdmSms = cursor.getInt(69) == 1 ? true : false;
                this.contactsUseNative = cursor.getInt(70);
                this.contactsSortMethod = cursor.getInt(71);
                this.contactsDisplayOrderMethod = cursor.getInt(72);
                this.exchangeServer = cursor.getString(73);
                this.exchangeUser = cursor.getString(74);
                this.exchangePassword = cursor.getString(75);
                this.e911Status = cursor.getInt(76);
                this.e911PersonalInfo = cursor.getString(77);
                this.exchangeSyncInterval = cursor.getLong(78);
                this.availabilitySchedule = cursor.getString(79);
                this.exchangeSyncState = cursor.getString(80);
                this.exchangeSyncTime = cursor.getString(81);
                this.inboundCallsAllowData = cursor.getInt(82) == 1 ? true : false;
                this.inboundCallsAllowMinutes = cursor.getInt(83) == 1 ? true : false;
                this.inboundCallsAllowFallback = cursor.getInt(84) == 1 ? true : false;
                this.outboundCallsAllowData = cursor.getInt(85) == 1 ? true : false;
                this.outboundCallsAllowMinutes = cursor.getInt(86) == 1 ? true : false;
                this.outboundCallsAllowChooseOnDialer = cursor.getInt(87) == 1 ? true : false;
                this.contactsAllowUseNative = cursor.getInt(88) == 1 ? true : false;
                this.contactsAllowImportNative = cursor.getInt(89) == 1 ? true : false;
                this.contactsAllowExchange = cursor.getInt(90) == 1 ? true : false;
                this.allowLineNameChange = cursor.getInt(91) == 1 ? true : false;
                this.allowCallForwarding = cursor.getInt(92) == 1 ? true : false;
                this.allowTimeOfDayScheduling = cursor.getInt(93) == 1 ? true : false;
                this.allowCliRestriction = cursor.getInt(94) == 1 ? true : false;
                this.allowBroadcastCalling = cursor.getInt(95) == 1 ? true : false;
                this.vvmAllowSpokenNameRecording = cursor.getInt(96) == 1 ? true : false;
                this.vvmAllowCustomGreetingRecording = cursor.getInt(97) == 1 ? true : false;
                this.v2tAllow = cursor.getInt(98) == 1 ? true : false;
                this.numberOfSmsRecipients = cursor.getString(99);
                this.allowZombieWifi = cursor.getInt(100) == 1 ? true : false;
                this.allowBlacklist = cursor.getInt(101) == 1 ? true : false;
                this.broadcastExtensions = cursor.getString(102);
                this.extensionsSequentialNumbers = cursor.getString(103);
                this.lastMessageTime = cursor.getString(104);
                this.defaultOutboundCalling = cursor.getString(105);
                this.defaultInboundCalling = cursor.getString(106);
                this.businessHoursTimezone = cursor.getString(107);
                this.suspended = cursor.getInt(108) == 1 ? true : false;
                // Positions jump from 108 to 110 here, so inserting a column before this point in
                // the projection would shift these two reads.
                this.exchangeModernAuth = cursor.getInt(110) == 1 ? true : false;
                this.outboundCallsHideTdm = cursor.getInt(111) == 1 ? true : false;
                // getColumnIndex gives -1 when the projection lacks this column; this is the only
                // field located by name rather than by position.
                this.e911TwentyFourHrsEnable = cursor.getInt(cursor.getColumnIndex("e911_24hrs_enable")) == 1 ? true : false;
            }
        } catch (Exception e) {
            // The log labels the method bindFrom, so searches for bindCurrent will not find this
            // message.
            SecureLog.error(TAG, "bindFrom(): Exception : " + e.getMessage());
        }
        return true;
    }

    public int getContactsDisplayOrderMethod() {
        return contactsDisplayOrderMethod;
    }

    public boolean getVmDownloadWhenMobile() {
        return vmDownloadWhenMobile;
    }

    public void setColor(int color) {
        validColumns.add("color");
        this.color = color;
    }

    public void setVmActive(boolean vmActive) {
        validColumns.add("vm_active");
        this.vmActive = vmActive;
    }

    @Override
    protected boolean canDelete() {
        // A new ContentValues replaces any built by an earlier call, so values never mixes two
        // snapshots.
        values = new ContentValues();

        values.put("icon", icon);
        values.put("color", color);
        values.put("name", name);
        values.put("number", number);
        values.put("call_mechanism_in", callMechanismIn);
        values.put("call_mechanism_out", callMechanismOut);
        values.put("algorithm", algorithm);
        values.put("data_channel", dataChannel);
        values.put("range_start", rangeStart);
        values.put("range_end", rangeEnd);
        values.put("full_indicator", fullIndicator);
        values.put("reserved_count", reservedCount);
        values.put("low_water_mark", lowWaterMark);
        values.put("high_water_mark", highWaterMark);
        values.put("server_ip", serverIp);
        values.put("org_id", orgId);
        values.put("sms_enabled", smsEnabled);
        values.put("sip_username", sipUsername);
        values.put("sip_password", sipPassword);
        values.put("sip_reg_interval", sipRegInterval);
        values.put("sip_address", sipAddress);
        values.put("myid_vm_access_number", myidVmAccessNumber);
        values.put("inbound_path", inboundPath);
        values.put("outbound_path", outboundPath);
        values.put("tui_password", tuiPassword);
        values.put("sms_capable", smsCapable);
        values.put("myid_token", myidToken);
        values.put("vvm_token", vvmToken);
        values.put("call_waiting", callWaiting);
        values.put("call_recording", callRecording);
        values.put("call_conferencing", callConferencing);
        values.put("call_ringtone", callRingtone);
        values.put("call_vibration", callVibration);
        values.put("block_caller_id", blockCallerId);
        values.put("vm_to_text", vmToText);
        values.put("vm_ringtone", vmRingtone);
        values.put("vm_vibration", vmVibration);
        values.put("sms_ringtone", smsRingtone);
        values.put("sms_vibration", smsVibration);
        values.put("call_transfer", callTransfer);
        values.put("vm_active", vmActive);
        values.put("vm_sound", vmSound);
        values.put("vm_greeting", vmGreeting);
        values.put("wifi_calling", wifiCalling);
        values.put("routing_fallback", routingFallback);
        values.put("vm_sync_when_mobile", vmSyncWhenMobile);
        values.put("vm_download_when_roaming", vmDownloadWhenRoaming);
        values.put("vm_download_when_wifi", vmDownloadWhenWifi);
        values.put("vm_download_when_mobile", vmDownloadWhenMobile);
        values.put("call_forward", callForward);
        values.put("do_not_disturb", doNotDisturb);
        values.put("forwarded_number", forwardedNumber);
        values.put("network_fallback", networkFallback);
        values.put("profile_photo", profilePhoto);
        values.put("active", active);
        values.put("wifi_only", wifiOnly);
        values.put("voicemail_allowed", voicemailAllowed);
        values.put("vvm_enabled", vvmEnabled);
        values.put("native_contacts_imported", nativeContactsImported);
        values.put("dialer_minutes_on", dialerMinutesOn);
        values.put("imap_user_name", imapUserName);
        values.put("imap_password", imapPassword);
        values.put("vvm_server_address", vvmServerAddress);
        values.put("vvm_app_state", vvmAppState);
        values.put("vvm_sync_first_time", vvmSyncFirstTime);
        values.put("vvm_sms_first_time", vvmSmsFirstTime);
        values.put("vvm_sender_number", vvmSenderNumber);
        values.put("imap_port", imapPort);
        values.put("enable_tdm_sms", enableTdmSms);
        values.put("contacts_use_native", contactsUseNative);
        values.put("contacts_sort_method", contactsSortMethod);
        values.put("contacts_display_order_method", contactsDisplayOrderMethod);
        values.put("exchange_server", exchangeServer);
        values.put("exchange_user", exchangeUser);
        values.put("exchange_password", exchangePassword);
        values.put("e911_status", e911Status);
        values.put("e911_personal_info", e911PersonalInfo);
        values.put("exchange_sync_interval", exchangeSyncInterval);
        values.put("availability_schedule", availabilitySchedule);
        values.put("exchange_sync_state", exchangeSyncState);
        values.put("exchange_sync_time", exchangeSyncTime);
        values.put("exchange_modern_auth", exchangeModernAuth);
        values.put("e911_24hrs_enable", e911TwentyFourHrsEnable);
        values.put("inbound_calls_allow_data", inboundCallsAllowData);
        values.put("inbound_calls_allow_minutes", inboundCallsAllowMinutes);
        values.put("inbound_calls_allow_fallback", inboundCallsAllowFallback);
        // These three keys keep the oubound_ spelling of the annotations and of canUpdate.
        values.put("oubound_calls_allow_data", outboundCallsAllowData);
        values.put("oubound_calls_allow_minutes", outboundCallsAllowMinutes);
        values.put("oubound_calls_allow_choose_on_dialer", outboundCallsAllowChooseOnDialer);
        values.put("contacts_allow_use_native", contactsAllowUseNative);
        values.put("contacts_allow_import_native", contactsAllowImportNative);
        values.put("contacts_allow_exchange", contactsAllowExchange);
        values.put("allow_line_name_change", allowLineNameChange);
        values.put("allow_call_forwarding", allowCallForwarding);
        values.put("allow_time_of_day_scheduling", allowTimeOfDayScheduling);
        values.put("allow_cli_restriction", allowCliRestriction);
        values.put("allow_broadcast_calling", allowBroadcastCalling);
        values.put("vvm_allow_spoken_name_recording", vvmAllowSpokenNameRecording);
        values.put("vvm_allow_custom_greeting_recording", vvmAllowCustomGreetingRecording);
        values.put("v2t_allow", v2tAllow);
        values.put("number_of_sms_recipients", numberOfSmsRecipients);
        values.put("allow_zombie_wifi", allowZombieWifi);
        values.put("allow_blacklist", allowBlacklist);
        values.put("broadcast_extension", broadcastExtensions);
        values.put("extension_sequential_numbers", extensionsSequentialNumbers);
        values.put("last_message_time", lastMessageTime);
        values.put("default_outbound_calling", defaultOutboundCalling);
        values.put("default_inbound_calling", defaultInboundCalling);
        values.put("business_hours_time_zone", businessHoursTimezone);
        values.put("suspended", suspended);
        values.put("outbound_calls_hide_tdm", outboundCallsHideTdm);

        return true;
    }

    public int getContactsSortMethod() {
        return contactsSortMethod;
    }

    public boolean getVmDownloadWhenRoaming() {
        return vmDownloadWhenRoaming;
    }

    public void setContactsDisplayOrderMethod(int contactsDisplayOrderMethod) {
        validColumns.add("contacts_display_order_method");
        this.contactsDisplayOrderMethod = contactsDisplayOrderMethod;
    }

    public void setVmDownloadWhenMobile(boolean vmDownloadWhenMobile) {
        validColumns.add("vm_download_when_mobile");
        this.vmDownloadWhenMobile = vmDownloadWhenMobile;
    }

    @Override
    protected boolean canUpdate() {
        if (validColumns.size() == 0)
            return false;

        // values is replaced, not cleared, so nothing left from canDelete or from an earlier
        // update carries over.
        values = new ContentValues();

        putInteger("icon", icon);
        putInteger("color", color);
        putString("name", name);
        putString("number", number);
        putLong("call_mechanism_in", callMechanismIn);
        putLong("call_mechanism_out", callMechanismOut);
        putLong("algorithm", algorithm);
        putLong("data_channel", dataChannel);
        putLong("range_start", rangeStart);
        putLong("range_end", rangeEnd);
        putInteger("reserved_count", reservedCount);
        putLong("full_indicator", fullIndicator);
        putInteger("low_water_mark", lowWaterMark);
        putInteger("high_water_mark", highWaterMark);
        putString("server_ip", serverIp);
        putInteger("org_id", orgId);
        putBoolean("sms_enabled", smsEnabled);
        putString("sip_username", sipUsername);
        putString("sip_password", sipPassword);
        putInteger("sip_reg_interval", sipRegInterval);
        putString("sip_address", sipAddress);
        putString("myid_vm_access_number", myidVmAccessNumber);
        putString("inbound_path", inboundPath);
        putString("outbound_path", outboundPath);
        putString("tui_password", tuiPassword);
        putBoolean("sms_capable", smsCapable);
        putString("myid_token", myidToken);
        putString("vvm_token", vvmToken);
        putBoolean("call_waiting", callWaiting);
        putBoolean("call_recording", callRecording);
        putBoolean("call_conferencing", callConferencing);
        putString("call_ringtone", callRingtone);
        putBoolean("call_vibration", callVibration);
        putBoolean("block_caller_id", blockCallerId);
        putBoolean("vm_to_text", vmToText);
        putString("vm_ringtone", vmRingtone);
        putBoolean("vm_vibration", vmVibration);
        putString("sms_ringtone", smsRingtone);
        putBoolean("sms_vibration", smsVibration);
        putString("call_transfer", callTransfer);
        putBoolean("vm_active", vmActive);
        putString("vm_sound", vmSound);
        putString("vm_greeting", vmGreeting);
        putBoolean("wifi_calling", wifiCalling);
        putString("routing_fallback", routingFallback);
        putBoolean("vm_sync_when_mobile", vmSyncWhenMobile);
        putBoolean("vm_download_when_roaming", vmDownloadWhenRoaming);
        putBoolean("vm_download_when_wifi", vmDownloadWhenWifi);
        putBoolean("vm_download_when_mobile", vmDownloadWhenMobile);
        putBoolean("call_forward", callForward);
        putBoolean("do_not_disturb", doNotDisturb);
        putString("forwarded_number", forwardedNumber);
        putBoolean("network_fallback", networkFallback);
        putString("profile_photo", profilePhoto);
        putBoolean("active", active);
        putBoolean("wifi_only", wifiOnly);
        putBoolean("voicemail_allowed", voicemailAllowed);
        putBoolean("vvm_enabled", vvmEnabled);
        putBoolean("native_contacts_imported", nativeContactsImported);
        putBoolean("dialer_minutes_on", dialerMinutesOn);
        putString("imap_user_name", imapUserName);
        putString("imap_password", imapPassword);
        putString("vvm_server_address", vvmServerAddress);
        putString("vvm_app_state", vvmAppState);
        putBoolean("vvm_sync_first_time", vvmSyncFirstTime);
        putBoolean("vvm_sms_first_time", vvmSmsFirstTime);
        putString("vvm_sender_number", vvmSenderNumber);
        putLong("imap_port", imapPort);
        putBoolean("enable_tdm_sms", enableTdmSms);
        putInteger("contacts_use_native", contactsUseNative);
        putInteger("contacts_sort_method", contactsSortMethod);
        putInteger("contacts_display_order_method", contactsDisplayOrderMethod);
        putString("exchange_server", exchangeServer);
        putString("exchange_user", exchangeUser);
        putString("exchange_password", exchangePassword);
        putInteger("e911_status", e911Status);
        putString("e911_personal_info", e911PersonalInfo);
        putLong("exchange_sync_interval", exchangeSyncInterval);
        putString("availability_schedule", availabilitySchedule);
        putString("exchange_sync_state", exchangeSyncState);
        putString("exchange_sync_time", exchangeSyncTime);
        putBoolean("exchange_modern_auth", exchangeModernAuth);
        putBoolean("e911_24hrs_enable", e911TwentyFourHrsEnable);
        putBoolean("inbound_calls_allow_data", inboundCallsAllowData);
        putBoolean("inbound_calls_allow_minutes", inboundCallsAllowMinutes);
        putBoolean("inbound_calls_allow_fallback", inboundCallsAllowFallback);
        putBoolean("oubound_calls_allow_data", outboundCallsAllowData);
        putBoolean("oubound_calls_allow_minutes", outboundCallsAllowMinutes);
        putBoolean("oubound_calls_allow_choose_on_dialer", outboundCallsAllowChooseOnDialer);
        putBoolean("contacts_allow_use_native", contactsAllowUseNative);
        putBoolean("contacts_allow_import_native", contactsAllowImportNative);
        putBoolean("contacts_allow_exchange", contactsAllowExchange);
        putBoolean("allow_line_name_change", allowLineNameChange);
        putBoolean("allow_call_forwarding", allowCallForwarding);
        putBoolean("allow_time_of_day_scheduling", allowTimeOfDayScheduling);
        putBoolean("allow_cli_restriction", allowCliRestriction);
        putBoolean("allow_broadcast_calling", allowBroadcastCalling);
        putBoolean("vvm_allow_spoken_name_recording", vvmAllowSpokenNameRecording);
        putBoolean("vvm_allow_custom_greeting_recording", vvmAllowCustomGreetingRecording);
        putBoolean("v2t_allow", v2tAllow);
        putString("number_of_sms_recipients", numberOfSmsRecipients);
        putBoolean("allow_zombie_wifi", allowZombieWifi);
        putBoolean("allow_blacklist", allowBlacklist);
        putString("broadcast_extension", broadcastExtensions);
        putString("extension_sequential_numbers", extensionsSequentialNumbers);
        putString("last_message_time", lastMessageTime);
        putString("default_outbound_calling", defaultOutboundCalling);
        putString("default_inbound_calling", defaultInboundCalling);
        putString("business_hours_time_zone", businessHoursTimezone);
        putBoolean("suspended", suspended);
        putBoolean("outbound_calls_hide_tdm", outboundCallsHideTdm);

        return true;
    }

    public int getContactsUseNative() {
        return contactsUseNative;
    }

    public boolean getVmDownloadWhenWifi() {
        return vmDownloadWhenWifi;
    }

    /**
     * Stores the enum's integer value, the same form the int overload takes. A null order throws
     * at getValue after the column has already been marked.
     */
    public void setContactsDisplayOrderMethod(ContactSortOrder order) {
        validColumns.add("contacts_display_order_method");
        this.contactsDisplayOrderMethod = order.getValue();
    }

    public void setVmDownloadWhenRoaming(boolean vmDownloadWhenRoaming) {
        validColumns.add("vm_download_when_roaming");
        this.vmDownloadWhenRoaming = vmDownloadWhenRoaming;
    }

    /**
     * Stores into vvmSenderNumber and marks vvm_sender_number; getAvatarPath reads it back.
     */
    public void setAvatarPath(String avatarPath) {
        validColumns.add("vvm_sender_number");
        this.vvmSenderNumber = avatarPath;
    }

    public int countWithoutPhoneNumber() {
        // countWhere is called with no selection and no arguments. A result of zero or below, such
        // as -1, is reported as 0.
        int countWithoutMsisdn = countWhere(null, null);
        SecureLog.info(TAG, "getCountWithOutPhoneNumber() - Count: " + countWithoutMsisdn);
        if (countWithoutMsisdn > 0)
            return countWithoutMsisdn;
        return 0;
    }

    public String getVmGreeting() {
        return vmGreeting;
    }

    public void setContactsSortMethod(int contactsSortMethod) {
        validColumns.add("contacts_sort_method");
        this.contactsSortMethod = contactsSortMethod;
    }

    public void setVmDownloadWhenWifi(boolean vmDownloadWhenWifi) {
        validColumns.add("vm_download_when_wifi");
        this.vmDownloadWhenWifi = vmDownloadWhenWifi;
    }

    public int countWithPhoneNumber(String msisdn) {
        // msisdn is compared exactly against the number column, with no digit stripping. Results
        // below 1 come back as 0, as in countWithoutPhoneNumber.
        int countWithMsisdn = countWhere("number=?", new String[]{msisdn});
        SecureLog.info(TAG, "getCountWithPhoneNumber() - Count: " + countWithMsisdn);
        if (countWithMsisdn > 0)
            return countWithMsisdn;
        return 0;
    }

    public String getVmRingtone() {
        return vmRingtone;
    }

    /**
     * As with the display-order overload, a null argument throws after contacts_sort_method has
     * been marked.
     */
    public void setContactsSortMethod(ContactSortOrder contactSortOrder) {
        validColumns.add("contacts_sort_method");
        this.contactsSortMethod = contactSortOrder.getValue();
    }

    public void setVmGreeting(String vmGreeting) {
        validColumns.add("vm_greeting");
        this.vmGreeting = vmGreeting;
    }

    public long getDataChannel() {
        return dataChannel;
    }

    public String getVmSound() {
        return vmSound;
    }

    public void setContactsUseNative(int contactsUseNative) {
        validColumns.add("contacts_use_native");
        this.contactsUseNative = contactsUseNative;
    }

    public void setVmRingtone(String vmRingtone) {
        validColumns.add("vm_ringtone");
        this.vmRingtone = vmRingtone;
    }

    /**
     * Returns vvmSenderNumber, the field setAvatarPath writes.
     */
    public String getAvatarPath() {
        return vvmSenderNumber;
    }

    public boolean getDialerMinutesOn() {
        return dialerMinutesOn;
    }

    public boolean getVmSyncWhenMobile() {
        return vmSyncWhenMobile;
    }

    public void setDataChannel(long dataChannel) {
        validColumns.add("data_channel");
        this.dataChannel = dataChannel;
    }

    public void setVmSound(String vmSound) {
        validColumns.add("vm_sound");
        this.vmSound = vmSound;
    }

    /**
     * Writes vvmSmsFirstTime, which isVerified and isPremium both return.
     */
    public void setVerified(boolean verified) {
        validColumns.add("vvm_sms_first_time");
        this.vvmSmsFirstTime = verified;
    }

    public boolean getDoNotDisturb() {
        return doNotDisturb;
    }

    public boolean getVmToText() {
        return vmToText;
    }

    /**
     * Copies the calling, routing, water-mark and allow fields from another identity while keeping
     * this one's row key, name, number, range, credentials, tokens and ring settings. Unlike the
     * setters it marks no column, so canUpdate still returns false unless a setter runs
     * afterwards. Whatever the source holds, icon becomes the free plan value, both sort fields
     * the default order, and exchangeSyncInterval 0. A null source throws on its first field read.
     */
    public void copyFrom(Identity identity) {
        this.icon = PlanProfile.FREE.getValue();

        this.callMechanismIn = identity.callMechanismIn;
        this.callMechanismOut = identity.callMechanismOut;
        this.algorithm = identity.algorithm;
        this.dataChannel = identity.dataChannel;
        this.serverIp = identity.serverIp;
        this.orgId = identity.orgId;
        this.smsEnabled = identity.smsEnabled;
        this.sipRegInterval = identity.sipRegInterval;
        this.sipAddress = identity.sipAddress;
        this.myidVmAccessNumber = identity.myidVmAccessNumber;
        this.active = identity.active;
        this.wifiOnly = identity.wifiOnly;
        this.callTransfer = identity.callTransfer;
        this.enableTdmSms = identity.enableTdmSms;
        this.lowWaterMark = identity.lowWaterMark;
        this.highWaterMark = identity.highWaterMark;
        this.contactsSortMethod = ContactSortOrder.SORT_DEFAULT.getValue();
        this.contactsDisplayOrderMethod = ContactSortOrder.SORT_DEFAULT.getValue();
        this.contactsUseNative = identity.contactsUseNative;
        this.exchangeSyncInterval = 0;
        this.inboundCallsAllowData = identity.inboundCallsAllowData;
        this.inboundCallsAllowMinutes = identity.inboundCallsAllowMinutes;
        this.inboundCallsAllowFallback = identity.inboundCallsAllowFallback;
        this.outboundCallsAllowData = identity.outboundCallsAllowData;
        this.outboundCallsAllowMinutes = identity.outboundCallsAllowMinutes;
        this.outboundCallsAllowChooseOnDialer = identity.outboundCallsAllowChooseOnDialer;
        this.contactsAllowUseNative = identity.contactsAllowUseNative;
        this.contactsAllowImportNative = identity.contactsAllowImportNative;
        this.contactsAllowExchange = identity.contactsAllowExchange;
        this.outboundCallsHideTdm = identity.outboundCallsHideTdm;
        this.allowLineNameChange = identity.allowLineNameChange;
        this.allowCallForwarding = identity.allowCallForwarding;
        this.allowTimeOfDayScheduling = identity.allowTimeOfDayScheduling;
        this.allowCliRestriction = identity.allowCliRestriction;
        this.allowBroadcastCalling = identity.allowBroadcastCalling;
        this.vvmAllowSpokenNameRecording = identity.vvmAllowSpokenNameRecording;
        this.vvmAllowCustomGreetingRecording = identity.vvmAllowCustomGreetingRecording;
        this.v2tAllow = identity.v2tAllow;
        this.numberOfSmsRecipients = identity.numberOfSmsRecipients;
        this.allowZombieWifi = identity.allowZombieWifi;
        this.allowBlacklist = identity.allowBlacklist;
        this.broadcastExtensions = identity.broadcastExtensions;
        this.extensionsSequentialNumbers = identity.extensionsSequentialNumbers;
        this.lastMessageTime = identity.lastMessageTime;
        this.defaultOutboundCalling = identity.defaultOutboundCalling;
        this.defaultInboundCalling = identity.defaultInboundCalling;
        this.businessHoursTimezone = identity.businessHoursTimezone;
        this.suspended = identity.suspended;
    }

    public void setVmSyncWhenMobile(boolean vmSyncWhenMobile) {
        validColumns.add("vm_sync_when_mobile");
        this.vmSyncWhenMobile = vmSyncWhenMobile;
    }

    /**
     * Returns vvmSmsFirstTime, the same field as isVerified.
     */
    public boolean isPremium() {
        return vvmSmsFirstTime;
    }

    public String getE911PersonalInfo() {
        return e911PersonalInfo;
    }

    public boolean getVmVibration() {
        return vmVibration;
    }

    /**
     * Besides marking its own column, this changes what getOutboundMechanism returns whenever the
     * outbound mechanism is 2.
     */
    public void setDialerMinutesOn(boolean dialerMinutesOn) {
        validColumns.add("dialer_minutes_on");
        this.dialerMinutesOn = dialerMinutesOn;
    }

    public void setVmToText(boolean vmToText) {
        validColumns.add("vm_to_text");
        this.vmToText = vmToText;
    }

    public int getE911Status() {
        return e911Status;
    }

    public boolean getVoicemailAllowed() {
        return voicemailAllowed;
    }

    public void setDoNotDisturb(boolean doNotDisturb) {
        validColumns.add("do_not_disturb");
        this.doNotDisturb = doNotDisturb;
    }

    public void setVmVibration(boolean vmVibration) {
        validColumns.add("vm_vibration");
        this.vmVibration = vmVibration;
    }

    public boolean getE911TwentyFourHrsEnable() {
        return e911TwentyFourHrsEnable;
    }

    public boolean getVvmEnabled() {
        return vvmEnabled;
    }

    public void setE911PersonalInfo(String value) {
        validColumns.add("e911_personal_info");
        this.e911PersonalInfo = value;
    }

    public void setVoicemailAllowed(boolean value) {
        validColumns.add("voicemail_allowed");
        this.voicemailAllowed = value;
    }

    public boolean getEnableTdmSms() {
        return enableTdmSms;
    }

    public String getVvmToken() { return vvmToken; }

    public void setE911Status(int value) {
        validColumns.add("e911_status");
        this.e911Status = value;
    }

    public void setVvmEnabled(boolean value) {
        validColumns.add("vvm_enabled");
        this.vvmEnabled = value;
    }

    public String getExchangeServer() {
        return exchangeServer;
    }

    public boolean getWifiCalling() {
        return wifiCalling;
    }

    public void setE911TwentyFourHrsEnable(boolean value) {
        validColumns.add("e911_24hrs_enable");
        this.e911TwentyFourHrsEnable = value;
    }

    public void setVvmToken(String value) { validColumns.add("vvm_token");
        this.vvmToken = value; }

    public boolean getExchangeModernAuth() {
        return exchangeModernAuth;
    }

    public boolean getWifiOnly() {
        return wifiOnly;
    }

    public void setEnableTdmSms(boolean value) {
        validColumns.add("enable_tdm_sms");
        this.enableTdmSms = value;
    }

    public void setWifiCalling(boolean value) {
        validColumns.add("wifi_calling");
        this.wifiCalling = value;
    }

    public String getExchangePassword() {
        return exchangePassword;
    }

    public boolean getAllowBlacklist() {
        return allowBlacklist;
    }

    public void setExchangeModernAuth(boolean value) {
        validColumns.add("exchange_modern_auth");
        this.exchangeModernAuth = value;
    }

    public void setWifiOnly(boolean value) {
        validColumns.add("wifi_only");
        this.wifiOnly = value;
    }

    public String getExchangeServerUrl() {
        if (TextUtils.isEmpty(exchangeServer))
            return null;
        // A bare host name is expanded through the configured URL format
        return !(exchangeServer.contains("https://") || exchangeServer.contains("/ews/exchange.asmx")) ?
                String.format(MyIDsApplication.getMainConfig().getInitialConfig().getExchangeServerFormat(), exchangeServer) : exchangeServer;
    }

    public boolean getAllowBroadcastCalling() {
        return allowBroadcastCalling;
    }

    public void setExchangePassword(String value) {
        validColumns.add("exchange_password");
        this.exchangePassword = value;
    }

    public void setAllowBlacklist(boolean value) {
        validColumns.add("allow_blacklist");
        this.allowBlacklist = value;
    }

    public long getExchangeSyncInterval() {
        return exchangeSyncInterval;
    }

    public boolean getAllowCallForwarding() {
        return allowCallForwarding;
    }

    /**
     * getExchangeServerUrl expands this value, so both a bare host and a full URL are accepted
     * here; clearExchangeData sets it to an empty string.
     */
    public void setExchangeServer(String value) {
        validColumns.add("exchange_server");
        this.exchangeServer = value;
    }

    public void setAllowBroadcastCalling(boolean value) {
        validColumns.add("allow_broadcast_calling");
        this.allowBroadcastCalling = value;
    }

    public String getExchangeSyncState() {
        return exchangeSyncState;
    }

    public boolean getAllowCliRestriction() {
        return allowCliRestriction;
    }

    public void setExchangeSyncInterval(long value) {
        validColumns.add("exchange_sync_interval");
        this.exchangeSyncInterval = value;
    }

    public void setAllowCallForwarding(boolean value) {
        validColumns.add("allow_call_forwarding");
        this.allowCallForwarding = value;
    }

    public String getExchangeSyncTime() {
        return exchangeSyncTime;
    }

    public boolean getAllowLineNameChange() {
        return allowLineNameChange;
    }

    /**
     * clearExchangeData stores "0" through this setter, so the column is marked as it would be for
     * any other state.
     */
    public void setExchangeSyncState(String value) {
        validColumns.add("exchange_sync_state");
        this.exchangeSyncState = value;
    }

    public void setAllowCliRestriction(boolean value) {
        validColumns.add("allow_cli_restriction");
        this.allowCliRestriction = value;
    }

    public String getExchangeUser() {
        return exchangeUser;
    }

    public boolean getAllowTimeOfDayScheduling() {
        return allowTimeOfDayScheduling;
    }

    public void setExchangeSyncTime(String value) {
        validColumns.add("exchange_sync_time");
        this.exchangeSyncTime = value;
    }

    public void setAllowLineNameChange(boolean value) {
        validColumns.add("allow_line_name_change");
        this.allowLineNameChange = value;
    }

    /**
     * Reads imapPassword, which setEmail writes under imap_password.
     */
    public String getEmail() {
        return imapPassword;
    }

    public String getExtensionsSequentialNumbers() {
        return extensionsSequentialNumbers;
    }

    public boolean getAllowZombieWifi() {
        return allowZombieWifi;
    }

    public void setExchangeUser(String value) {
        validColumns.add("exchange_user");
        this.exchangeUser = value;
    }

    public void setAllowTimeOfDayScheduling(boolean value) {
        validColumns.add("allow_time_of_day_scheduling");
        this.allowTimeOfDayScheduling = value;
    }

    public String getForwardedNumber() {
        return forwardedNumber;
    }

    public String getDefaultInboundCalling() {
        return defaultInboundCalling;
    }

    /**
     * Marks extension_sequential_numbers, the key canUpdate puts, rather than the serialized
     * extensions_sequential_numbers.
     */
    public void setExtensionsSequentialNumbers(String value) {
        validColumns.add("extension_sequential_numbers");
        this.extensionsSequentialNumbers = value;
    }

    public void setAllowZombieWifi(boolean value) {
        validColumns.add("allow_zombie_wifi");
        this.allowZombieWifi = value;
    }

    public long getFullIndicator() {
        return fullIndicator;
    }

    public String getDefaultOutboundCalling() {
        return defaultOutboundCalling;
    }

    public void setForwardedNumber(String value) {
        validColumns.add("forwarded_number");
        this.forwardedNumber = value;
    }

    public void setContactsAllowExchange(boolean allow) {
        validColumns.add("contacts_allow_exchange");
        this.contactsAllowExchange = allow;
    }

    public int getHighWaterMark() {
        return highWaterMark;
    }

    public boolean getInboundCallsAllowData() {
        return inboundCallsAllowData;
    }

    /**
     * Compared against the full rebuilt query in rangeCheck, so the value must include the prefix
     * digits as well as the tail.
     */
    public void setFullIndicator(long value) {
        validColumns.add("full_indicator");
        this.fullIndicator = value;
    }

    public void setContactsAllowImportNative(boolean allow) {
        validColumns.add("contacts_allow_import_native");
        this.contactsAllowImportNative = allow;
    }

    public int getIcon() {
        return icon;
    }

    public boolean getInboundCallsAllowFallback() {
        return inboundCallsAllowFallback;
    }

    public void setHighWaterMark(int value) {
        validColumns.add("high_water_mark");
        this.highWaterMark = value;
    }

    public void setContactsAllowUseNative(boolean allow) {
        validColumns.add("contacts_allow_use_native");
        this.contactsAllowUseNative = allow;
    }

    /**
     * Marks _id, a key canUpdate never puts. Calling only this still lets canUpdate proceed, but
     * the row key is not added to values.
     */
    public void setRowId(long value) {
        validColumns.add("_id");
        this.rowId = value;
    }

    public String getInboundPath() {
        return inboundPath;
    }

    public boolean getInboundCallsAllowMinutes() {
        return inboundCallsAllowMinutes;
    }

    public void setIcon(int icon) {
        validColumns.add("icon");
        this.icon = icon;
    }

    public void setDefaultInboundCalling(String value) {
        validColumns.add("default_inbound_calling");
        this.defaultInboundCalling = value;
    }

    /**
     * Reads imapPort, the field setLastSeen writes.
     */
    public long getLastSeenTime() {
        return imapPort;
    }

    public String getPictureMessagePath() {
        return pictureMessagePath;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setInboundPath(String value) {
        validColumns.add("inbound_path");
        this.inboundPath = value;
    }

    public void setDefaultOutboundCalling(String value)
    {
        validColumns.add("default_outbound_calling");
        this.defaultOutboundCalling = value;
    }

    /**
     * Reads imapUserName, the field setTimezone writes.
     */
    public String getStatusText() {
        return imapUserName;
    }

    public int getLowWaterMark() {
        return lowWaterMark;
    }

    public String getNumberOfSmsRecipients() {
        return numberOfSmsRecipients;
    }

    /**
     * Marks is_picture_message_enabled, a key that neither canUpdate nor canDelete puts. The path
     * itself stays only on this object.
     */
    public void setPictureMessagePath(String path) {
        validColumns.add("is_picture_message_enabled");
        this.pictureMessagePath = path;
    }

    public void setInboundCallsAllowData(boolean allow) {
        validColumns.add("inbound_calls_allow_data");
        this.inboundCallsAllowData = allow;
    }

    public String getMyidToken() {
        return myidToken;
    }

    public boolean getOutboundCallsAllowChooseOnDialer() {
        return outboundCallsAllowChooseOnDialer;
    }

    public void setLowWaterMark(int value) {
        validColumns.add("low_water_mark");
        this.lowWaterMark = value;
    }

    public void setInboundCallsAllowFallback(boolean allow) {
        validColumns.add("inbound_calls_allow_fallback");
        this.inboundCallsAllowFallback = allow;
    }

    public String getMyidVmAccessNumber() {
        return myidVmAccessNumber;
    }

    public boolean getOutboundCallsAllowData() {
        return outboundCallsAllowData;
    }

    public void setMyidToken(String value) {
        validColumns.add("myid_token");
        this.myidToken = value;
    }

    public void setInboundCallsAllowMinutes(boolean allow) {
        validColumns.add("inbound_calls_allow_minutes");
        this.inboundCallsAllowMinutes = allow;
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Returns vvmAppState, the same field as getNickname.
     */
    public String getDisplayName() {
        return vvmAppState;
    }

    public void clearExchangeData() {
        // Only a stored identity, one whose row key is above zero, is blanked and written back.
        // The four setters mark their columns first, so updateById has something to write.
        if (getRowId() > 0) {
            setExchangeServer("");
            setExchangeUser("");
            setExchangePassword("");
            setExchangeSyncState("0");
            updateById(getRowId());
            SecureLog.info(TAG, "clearExchangeData() - Exchange server details has been removed");
        }
        // Runs in both branches, so pending work is cancelled even for an identity that was never
        // saved.
        FlavorUtils.cancelPendingWork();
    }

    public String getName() {
        return name;
    }

    public boolean getOutboundCallsAllowMinutes() {
        return outboundCallsAllowMinutes;
    }

    public void setMyidVmAccessNumber(String value) {
        validColumns.add("myid_vm_access_number");
        this.myidVmAccessNumber = value;
    }

    public void setLastMessageTime(String data) {
        validColumns.add("last_message_time");
        this.lastMessageTime = data;
    }

    public boolean getNetworkFallback() {
        return networkFallback;
    }

    public boolean getVvmAllowSpokenNameRecordingFlag() {
        return v2tAllow;
    }

    public void setName(String value) {
        validColumns.add("name");
        this.name = value;
    }

    public void setNumberOfSmsRecipients(String value) {
        validColumns.add("number_of_sms_recipients");
        this.numberOfSmsRecipients = value;
    }

    /**
     * Stores into vvmServerAddress and marks vvm_server_address.
     */
    public void setStatusText(String statusText) {
        validColumns.add("vvm_server_address");
        this.vvmServerAddress = statusText;
    }

    public String getNumber() {
        return number;
    }

    public boolean getVvmAllowCustomGreetingRecording() {
        return vvmAllowCustomGreetingRecording;
    }

    public boolean getNativeContactsImported() {
        return nativeContactsImported;
    }

    public void setNativeContactsImported(boolean imported) {
        validColumns.add("native_contacts_imported");
        this.nativeContactsImported = imported;
    }

    public void setSuspended(boolean value) {
        validColumns.add("suspended");
        this.suspended = value;
    }

    public long getAlgorithm() {
        return algorithm;
    }

    public int getOrgId() {
        return orgId;
    }

    public boolean getVvmAllowSpokenNameRecording() {
        return vvmAllowSpokenNameRecording;
    }

    public void setNetworkFallback(boolean value) {
        validColumns.add("network_fallback");
        this.networkFallback = value;
    }

    public void setOutboundCallsAllowChooseOnDialer(boolean allow) {
        validColumns.add("oubound_calls_allow_choose_on_dialer");
        this.outboundCallsAllowChooseOnDialer = allow;
    }

    /**
     * Values other than 2 pass through unchanged, so 0, 1 or any other stored number reaches the
     * caller as is.
     */
    public long getOutboundMechanism() {
        long mechanism = callMechanismOut;
        // Mechanism 2 resolves to 0 when dialer minutes are on, otherwise to 1
        if (mechanism == 2) {
            mechanism = dialerMinutesOn ? 0 : 1;
        }

        return mechanism;
    }

    public String getOutboundPath() {
        return outboundPath;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * The String constructor and countWithPhoneNumber match this text exactly, so the form stored
     * here decides which spelling of a number finds the row.
     */
    public void setNumber(String value) {
        validColumns.add("number");
        this.number = value;
    }

    public void setOutboundCallsAllowData(boolean allow) {
        validColumns.add("oubound_calls_allow_data");
        this.outboundCallsAllowData = allow;
    }

    public String getAvailabilitySchedule() {
        return availabilitySchedule;
    }

    public boolean getOutboundCallsHideTdm() {
        return outboundCallsHideTdm;
    }

    public boolean getSuspended() {
        return suspended;
    }

    public void setOrgId(int value) {
        validColumns.add("org_id");
        this.orgId = value;
    }

    public void setOutboundCallsAllowMinutes(boolean allow) {
        validColumns.add("oubound_calls_allow_minutes");
        this.outboundCallsAllowMinutes = allow;
    }

    /**
     * Stores into imapPassword and marks imap_password; getEmail reads it back.
     */
    public void setEmail(String value) {
        validColumns.add("imap_password");
        this.imapPassword = value;
    }

    public boolean getBlockCallerId() {
        return blockCallerId;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setOutboundPath(String value) {
        validColumns.add("outbound_path");
        this.outboundPath = value;
    }

    public void setOutboundCallsHideTdm(boolean hide) {
        validColumns.add("outbound_calls_hide_tdm");
        this.outboundCallsHideTdm = hide;
    }

    public String getBroadcastExtensions() {
        return broadcastExtensions;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public void setActive(boolean value) {
        validColumns.add("active");
        this.active = value;
    }

    public void setProfilePhoto(String value) {
        validColumns.add("profile_photo");
        this.profilePhoto = value;
    }

    /**
     * Marks v2t_allow, the column canUpdate and canDelete write from this field.
     */
    public void setV2tAllow(boolean v2tAllow) {
        validColumns.add("v2t_allow");
        this.v2tAllow = v2tAllow;
    }
}
