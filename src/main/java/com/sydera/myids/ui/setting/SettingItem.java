/*
 * Names the individual setting controls that the settings screens render and persist, as one fixed
 * set of constants. SettingProfileActivity uses eleven of the Profile constants as keys. It reads
 * each one through SettingPersist.getGlobalSetting when the screen is first created and keeps the
 * values in a map. If the user discards their changes, it hands those values back through
 * SettingPersist.notifyGlobalSettingChanged.
 */
package com.sydera.myids.ui.setting;

/** This enumerator lists possible setting UI controls. */

public enum SettingItem {
    /**
     * Declared first, so its ordinal is 0; inserting or reordering constants shifts the ordinal
     * and compareTo order of every later constant, while lookups by name are unaffected.
     */
    Unknown,
    Static,
    ApplicationSettings,
    HelpFAQ,
    CustomerCare,
    AboutUs,
    AppProtection,
    ZombiWifi,
    MinutesCallPopup,
    BatteryOptimizationCheck,
    WifiOnly,
    ChooseOnDialer,
    InboundMinutes,
    InboundMobileData,
    OutboundMinutes,
    OutboundMobileData,
    TryDataOtherwiseMinutes,
    ManageCalls,
    PersonalProfile,
    Security,
    HelpFAQItem,

    EnableGcmForVmSms,

    Identity,
    /**
     * ProfileName through ProfileAddressZip, including ProfileImage but not ProfileMap, are the
     * keys SettingProfileActivity snapshots and restores; a profile constant added here joins that
     * save/discard cycle only once it is also added to that activity's list.
     */
    ProfileName,
    ProfileImage,
    ProfilePhone,
    ProfileEmail,
    ProfileEmailPassword,
    ProfileAddressStreet,
    ProfileAddressStreet2,
    ProfileAddressCity,
    ProfileAddressState,
    ProfileAddressCountry,
    ProfileAddressZip,
    ProfileMap,
    SetScreenLockPassword,

    IdentityProfile,
    IdentityVM,
    IdentityCalls,
    IdentityContacts,
    IdentityCallHandling,
    IdentityCallHandlingAddNumber,
    IdentityBlockCallers,
    IdentityText,
    IdentityAdvancedSettings,

    IdentityName,
    IdentityIcon,
    IdentityVMGreetings,
    IdentityVmRingtone,
    IdentityVmVibration,
    IdentitySmsVibration,
    IdentitySmsRingtone,
    IdentityCallRingtone,
    IdentityCallVibration,
    IdentityShowCallerId,
    IdentityDoNotDisturb,
    IdentityCallForwarding,
    IdentityCallForwardNumber,
    IdentityCallTransfer,
    IdentityRoutingOutbound,
    IdentityRoutingInbound,
    IdentityNumber,
    IdentitySubscriptionType,
    SelectIdentity,

    IdentityAvailability,
    IdentityAvailabilityMon,
    IdentityAvailabilityTue,
    IdentityAvailabilityWed,
    IdentityAvailabilityThu,
    IdentityAvailabilityFri,
    IdentityAvailabilitySat,
    IdentityAvailabilitySun,
    OverlayPosition,

    IdentityContactsUseGroup,
    IdentityContactsUseNative,
    IdentityContactsUseMovius,
    IdentityContactsUseExchange,
    CallAlertPosition,

    IdentityUsageHeading,
    IdentityUsageVoice,
    IdentityUsageMessages,
    IdentityUsageData,

    IdentitySortByGroup,
    IdentitySortByFirstName,
    IdentitySortByLastName,

    IdentityDisplayOrderByGroup,
    IdentityDisplayOrderByFirstName,
    IdentityDisplayOrderByLastName,

    E911PersonelInformation,
    E911EditPersonelInformation,
    E911TermAndCondition,
    E911NewAddress,

    MakeCallsTitle,
    ReceiveCallsTitle,

    IdentityExchangeHeading,
    IdentityExchangeCredentials,
    IdentityExchangeDomain,
    IdentityExchangeServer,
    IdentityExchangeUser,
    IdentityExchangePassword,
    IdentitySyncInterval,
    IdentitySyncIntervalGroup,
    IdentitySyncIntervalNever,
    IdentitySyncInterval15Minutes,
    IdentitySyncInterval30Minutes,
    IdentitySyncInterval60Minutes,
    IdentitySyncInterval4Hours,
    IdentitySyncInterval8Hours,
    IdentitySyncInterval24Hours,
    IdentitySyncNow,

    CallFeedBack,
    RunDiagnostics,
    AppDataUsage,
    Sounds,

    Help,
    TermsAndPrivacyPolicy,
    PrivacySetting,
    GDPRPersonalData,
    /**
     * No SettingTemplate has this name; the navigator's similar template is IdentityCFSMSOnlyUBS,
     * and no code here converts items to templates.
     */
    IdentityCFSMSOnlyClient,
    IdentityTimeZone,
    PictureMessaging,
    HelpCenter,
    Subscription
}
