/*
 * Lists the screens a settings page can be opened as; SettingNavigator puts the chosen constant
 * into the Intent as the TemplateId extra and switches on it to pick the activity class. Most
 * constants leave the Intent aimed at SettingActivity. MainSettings, E911EditPersonalInformation
 * and six identity templates go to IdentitySettingActivity with the settings_main_layout resource,
 * CallFeedBack goes to CallFeedbackActivity, and IdentityAdd goes to IdentityAddActivity.
 */
package com.sydera.myids.ui.setting;

/** This is a list of templates for the settings screens.
 *
 */
public enum SettingTemplate {
    Undefined,
    MainSettings,
    SelectId,
    ApplicationSettings,
    HelpFAQ,
    CustomerCare,
    AppProtection,
    ZombiWifi,
    MinutesCallPopup,
    WifiOnly,
    ChooseOnDialer,
    InboundMinutes,
    InboundMobileData,
    OutboundMinutes,
    OutboundMobileData,
    TryDataOtherwiseMinutes,
    ManageCalls,
    PersonalProfile,
    About,
    AdvancedSettings,
    Security,
    SetScreenLockPassword,
    IdentityProfile,
    IdentityVM,
    IdentityCalls,
    /**
     * SettingNavigator opens this and several other identity templates in IdentitySettingActivity,
     * and CallFeedBack in CallFeedbackActivity.
     */
    IdentityCallsSettings,
    IdentityVMRingtone,
    IdentityCallRingtone,
    IdentityTextRingtone,
    IdentityAdvancedSettings,
    IdentityAdd,
    IdentityContacts,
    IdentityCallHandling,
    IdentityCallHandlingAddNumber,
    IdentityBlockCallers,
    IdentityAvailability,
    E911PersonelInformation,
    E911EditPersonalInformation,
    E911TermAndCondition,
    E911NewAddress,
    IdentitySyncInterval,
    IdentityExchangeCredentials,
    CallFeedBack,
    RunDiagnostics,
    AppDataUsage,
    Sounds,
    Help,
    TermsAndPrivacyPolicy,
    PrivacySetting,
    GDPRPersonalData,
    IdentityCFSMSOnlyUBS,
    IdentityTimeZoneForBusinessHours,
    PictureMessaging,
    HelpCenter
}
