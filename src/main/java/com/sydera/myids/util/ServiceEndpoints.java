/*
 * Builds the lookup tables a request layer needs: server paths keyed by action name, request field
 * names, and paths into response data. registerEndpoints gets the UrlRegistry instance and adds
 * one path for each ActionNames constant, keyed by that constant's string, so callers can name an
 * action instead of spelling out its path. ParamKeys holds request field names and the
 * DataChannelMode labels. JsonPaths holds response paths, many with %d or %s slots that callers
 * fill with String.format before a lookup. The registry only gains these paths when
 * registerEndpoints runs, so it has to run before any request resolves an action by name.
 */
package com.sydera.myids.util;

import com.sydera.webclientlibrary.UrlRegistry;

/**
 * Holds only static members and nested constant interfaces, so it is used without creating an
 * instance; the single piece of state is the registry reference below.
 */
public class ServiceEndpoints {
    /**
     * Null until registerEndpoints runs, then the instance returned by UrlRegistry.getInstance();
     * it is static, so every caller shares the one reference.
     */
    private static UrlRegistry client;

    /**
     * Adds every action-to-path pair with one addUrl call each. The keys come from ActionNames,
     * whose values are all distinct, so one run never adds the same key twice, although several
     * keys share one path. Calling the method again fetches the instance again and repeats all the
     * addUrl calls; how repeats are handled depends on UrlRegistry. Each action name appears here
     * exactly once, so a new ActionNames constant needs a matching line before its requests can
     * resolve.
     */
    public static void registerEndpoints(){
        client = UrlRegistry.getInstance();

        // Every path here starts with a slash and carries no host, except the help entry further
        // down; most sit under the messaging service prefix.
        client.addUrl(ActionNames.GET_PWD, "/adk/services/messaging/getpwd");
        // This user update lives under the mcpwebapi prefix, not the messaging one, so changing
        // the messaging prefix in bulk must leave this line alone.
        client.addUrl(ActionNames.MODIFY_USER, "/adk/services/mcpwebapi/users/modify");
        client.addUrl(ActionNames.GET_IDENTITIES, "/adk/services/messaging/getidentities");
        client.addUrl(ActionNames.GET_SLS_NUMBERS, "/adk/services/messaging/get_sls_numbers");
        client.addUrl(ActionNames.CREATE_IDENTITY, "/adk/services/messaging/createidentity");
        client.addUrl(ActionNames.DELETE_IDENTITY, "/adk/services/messaging/deleteidentity");
        client.addUrl(ActionNames.UPDATE_USER_DEVICE, "/adk/services/messaging/updateuserdevice");
        client.addUrl(ActionNames.ADD_USER_DEVICE, "/adk/services/messaging/adduserdevice");
        // GET_SCHEDULE resolves to the getuserdevice path, and SET_SCHEDULE below resolves to
        // setuserdevice. These are separate from the getdeviceschedule and setdeviceschedule paths
        // that the DEVICE_SCHEDULE actions use.
        client.addUrl(ActionNames.GET_SCHEDULE, "/adk/services/messaging/getuserdevice");
        client.addUrl(ActionNames.GET_FORWARDING_NUMBER, "/adk/services/messaging/getslsforward");
        client.addUrl(ActionNames.GET_DO_NOT_DISTURB, "/adk/services/messaging/getdonotdisturb");
        client.addUrl(ActionNames.DELETE_RELATION, "/adk/services/messaging/deleterelation");
        client.addUrl(ActionNames.GET_RELATION, "/adk/services/messaging/getrelation");
        client.addUrl(ActionNames.GET_GUEST, "/adk/services/messaging/getguest");
        client.addUrl(ActionNames.GET_RELATION_RANGE, "/adk/services/messaging/getrelationrange");
        client.addUrl(ActionNames.PRUNE_RELATIONS, "/adk/services/messaging/prunerelations");
        client.addUrl(ActionNames.SYNC_RELATIONS, "/adk/services/messaging/syncrelations");
        // TRANSFER_CALL, CONFIRM_TRANSFER_CALL, ABORT_TRANSFER_CALL, SWAP_TRANSFER_CALL and
        // MERGE_TRANSFER_CALL all map to this same path, so the registry entry alone cannot tell
        // them apart. Whatever separates them has to travel in the request itself.
        client.addUrl(ActionNames.TRANSFER_CALL, "/adk/services/call/transfer_call_via_ami");
        client.addUrl(ActionNames.CONFIRM_TRANSFER_CALL, "/adk/services/call/transfer_call_via_ami");
        // Only the status query has its own path among the call-transfer actions.
        client.addUrl(ActionNames.TRANSFER_CALL_STATUS, "/adk/services/call/transfer_call_status");
        client.addUrl(ActionNames.ABORT_TRANSFER_CALL, "/adk/services/call/transfer_call_via_ami");
        client.addUrl(ActionNames.SWAP_TRANSFER_CALL, "/adk/services/call/transfer_call_via_ami");
        client.addUrl(ActionNames.MERGE_TRANSFER_CALL, "/adk/services/call/transfer_call_via_ami");
        client.addUrl(ActionNames.SET_FORWARDING_NUMBER, "/adk/services/messaging/setslsforward");
        client.addUrl(ActionNames.SET_DO_NOT_DISTURB, "/adk/services/messaging/setdonotdisturb");
        client.addUrl(ActionNames.SET_SCHEDULE, "/adk/services/messaging/setuserdevice");
        client.addUrl(ActionNames.SET_DATA_CHANNEL, "/adk/services/messaging/setdatachannel");
        client.addUrl(ActionNames.GET_DATA_CHANNEL, "/adk/services/messaging/getdatachannel");
        client.addUrl(ActionNames.GET_ORG_DETAILS, "/adk/services/messaging/getorgdetails");
        // CALL_CDR_SPLIT_BILLING is the only entry under the cdr prefix.
        client.addUrl(ActionNames.CALL_CDR_SPLIT_BILLING, "/adk/services/cdr/logcdr");
        client.addUrl(ActionNames.GET_DEVICE_SCHEDULE, "/adk/services/messaging/getdeviceschedule");
        client.addUrl(ActionNames.SET_DEVICE_SCHEDULE, "/adk/services/messaging/setdeviceschedule");
        client.addUrl(ActionNames.ADD_DEVICE_SCHEDULE, "/adk/services/messaging/adddeviceschedule");
        client.addUrl(ActionNames.DEL_DEVICE_SCHEDULE, "/adk/services/messaging/deldeviceschedule");
        // The key constant has a double underscore and the path is spelled adddevicetochedule.
        // Lookups match these exact strings, so renaming either one changes what resolves.
        client.addUrl(ActionNames.ADD_DEVICE__TO_SCHEDULE, "/adk/services/messaging/adddevicetochedule");
        client.addUrl(ActionNames.DEL_DEVICE_FROM_SCHEDULE, "/adk/services/messaging/deldevicefromchedule");
        // SMSREPORT goes to the monitored_calls prefix, not to the messaging or smsapi paths used
        // by the other text-message actions.
        client.addUrl(ActionNames.SMSREPORT, "/adk/services/monitored_calls/add_text");
        client.addUrl(ActionNames.REGISTER_VVM, "/adk/services/messaging/registerVVM");
        client.addUrl(ActionNames.GET_TDM_SMS_ENABLE, "/adk/services/messaging/get_tdm_sms_enable");
        client.addUrl(ActionNames.SET_TDM_SMS_ENABLE, "/adk/services/messaging/set_tdm_sms_enable");
        client.addUrl(ActionNames.GET_ALLOW_ANI, "/adk/services/messaging/get_allow_ani");
        client.addUrl(ActionNames.SET_ALLOW_ANI, "/adk/services/messaging/set_allow_ani");
        client.addUrl(ActionNames.GET_CYCLE_USAGE, "/adk/services/messaging/cycle_usage");
        // The e911 prefix collects status, address verification and subscriber actions. The e911
        // terms entry instead sits under the login prefix.
        client.addUrl(ActionNames.SET_E911_STATUS, "/adk/services/e911/set_e911_status");
        client.addUrl(ActionNames.GET_E911_STATUS, "/adk/services/e911/get_e911_status");
        // The two diagnostics actions map to paths under the sms and call prefixes, not to a
        // diagnostics prefix.
        client.addUrl(ActionNames.RUN_DIAGNOSTICS_CREATE_PUSH_TEST, "/adk/services/sms/pushtest");
        client.addUrl(ActionNames.RUN_DIAGNOSTICS_CREATE_CALLS, "/adk/services/call/createcall");
        client.addUrl(ActionNames.VERIFY_E911_ADDRESS, "/adk/services/e911/verify_address");
        client.addUrl(ActionNames.ADD_E911_SUBSCRIBER, "/adk/services/e911/add_subscriber");
        client.addUrl(ActionNames.LOOKUP_E911_SUBSCRIBER, "/adk/services/e911/lookup_subscriber");
        client.addUrl(ActionNames.DELETE_E911_SUBSCRIBER, "/adk/services/e911/delete_subscriber");
        client.addUrl(ActionNames.SET_BLOCK_LIST, "/adk/services/messaging/setblocklist");
        client.addUrl(ActionNames.GET_BLOCK_LIST, "/adk/services/messaging/getblocklist");
        // The broadcast-extension add and get actions use the generic users update and read paths.
        // The per-number add, remove, list and sort actions below use the nativeuserdevice paths.
        client.addUrl(ActionNames.ADD_BROADCAST_CALL_EXTENSIONS, "/adk/services/users/update");
        client.addUrl(ActionNames.GET_BROADCAST_CALL_EXTENSION, "/adk/services/users/read");
        client.addUrl(ActionNames.ADD_BC_CALLING_EXT_NUMBER, "/adk/services/messaging/addnativeuserdevice");
        client.addUrl(ActionNames.REMOVE_BC_CALLING_EXT_NUMBER, "/adk/services/messaging/delnativeuserdevice");
        client.addUrl(ActionNames.GET_BROADCAST_CALL_EXT_NUMBERS, "/adk/services/messaging/listnativeuserdevice");
        client.addUrl(ActionNames.SORT_BROADCAST_CALL_EXT_NUMBERS, "/adk/services/messaging/sortnativeuserdevices");
        // The login paths sit outside the adk/services tree, so they do not share a prefix with
        // the service calls.
        client.addUrl(ActionNames.GET_TERMS_AND_CONDITIONS, "/login/tandc");
        // This is the one entry given as a full address with a scheme instead of a path starting
        // with a slash. Code that joins a base address to these values will see a different shape
        // here.
        client.addUrl(ActionNames.GET_HELP_URL_DETAILS, "https://help.example/");
        client.addUrl(ActionNames.GET_E911_TERMS_AND_CONDITIONS, "/login/e911_tandc");
        // The smsapi prefix covers read status, threads, messages and the WhatsApp thread creation
        // further down.
        client.addUrl(ActionNames.SET_READ_STATUS, "/adk/services/smsapi/set_read_status");
        client.addUrl(ActionNames.GDPRSTATUS, "/adk/services/users/gdpr");
        client.addUrl(ActionNames.GETTHREADS, "/adk/services/smsapi/get_threads");
        client.addUrl(ActionNames.GETMESSAGES, "/adk/services/smsapi/get_messages");
        client.addUrl(ActionNames.POPUP_ACK, "/adk/services/messaging/message_acknowledged");
        client.addUrl(ActionNames.UPLOAD_MMS_PIC, "/adk/services/messaging/upload_mms");
        client.addUrl(ActionNames.DOWNLOAD_IMAGE, "/adk/services/messaging/download_mms");
        // The sls_numbers pair serves number selection: first the regions that have free numbers,
        // then the free numbers within one region.
        client.addUrl(ActionNames.GET_REGIONS_WITH_FREE_NUMBERS, "/adk/services/sls_numbers/get_regions_with_free_numbers");
        client.addUrl(ActionNames.GET_FREE_NUMBER_PER_REGION, "/adk/services/sls_numbers/get_free_number_per_region");
        // CREATE_CLIENT resolves to the subscribe path and VERIFY_PIN to verifypin; both keys are
        // in ActionNames, alongside the CREATE_CLIENT_PIN parameter name in ParamKeys.
        client.addUrl(ActionNames.CREATE_CLIENT, "/adk/services/messaging/subscribe");
        client.addUrl(ActionNames.VERIFY_PIN, "/adk/services/messaging/verifypin");
        client.addUrl(ActionNames.E911_LAST_CALL, "/adk/services/e911/get_e911_last_called");
        client.addUrl(ActionNames.ADDRESS_ASSIGNMENTS, "/adk/services/messaging/addressassignments");
        client.addUrl(ActionNames.CREATE_WHATSAPP_THREAD, "/adk/services/smsapi/create_whatsapp_thread");
        // The onboarding prefix holds the info check and the device substitution actions.
        client.addUrl(ActionNames.VERIFY_INFO, "/adk/services/onboarding/verifyinfo");
        client.addUrl(ActionNames.SUBSTITUTE_DEVICE, "/adk/services/onboarding/substitutedevice");
        client.addUrl(ActionNames.SEND_EMAIL_SMS_SERVICE, "/adk/services/messaging/send_email_sms_with_template");
        // The multiline prefix holds PRUNE_RELATIONS_NEW as a separate key with its own path. The
        // older PRUNE_RELATIONS key is still registered against the messaging prunerelations path.
        client.addUrl(ActionNames.GET_RELATIONSHIP_NUMBERS, "/adk/services/multiline/get_relationship_numbers");
        client.addUrl(ActionNames.PRUNE_RELATIONS_NEW, "/adk/services/multiline/prune_relationships");
        client.addUrl(ActionNames.BRIDGE_CALL_SERVICE, "/adk/services/multiline/bridge");
        // CHANGE_SUBSCRIPTION_PLAN is the last entry added; the order of addUrl calls carries no
        // meaning here, since each key is distinct.
        client.addUrl(ActionNames.CHANGE_SUBSCRIPTION_PLAN, "/adk/services/messaging/changeplan");

    }

    /**
     * Paths to response fields.
     */
    public interface JsonPaths {
        /**
         * A %d slot takes an index through String.format. For example,
         * String.format(SLS_SMS_ENABLED, 2) yields sls_sms_enabled[2]. Using a pattern with a slot
         * without formatting it leaves the literal %d in the path.
         */
        String SLS_SMS_ENABLED = "sls_sms_enabled[%d]";
        String ALLOWED_APPLICATION_NAMES = "allowed_application_names[1]";
        /**
         * Only the first bracket is a slot; the trailing [1] stays fixed.
         * String.format(NUM_DATA_ALLOW_TIME_OF_DAY_SCHEDULING, 3) yields
         * sls_num_data[3].allow_time_of_day_scheduling[1].
         */
        String NUM_DATA_ALLOW_TIME_OF_DAY_SCHEDULING = "sls_num_data[%d].allow_time_of_day_scheduling[1]";
        String MASKED_OTP = "masked_otp[1]";
        String SIP_USERNAME = "sip_username[%d]";
        String BRANDING_OPERATOR_ICON = "branding[1].operator_icon[1]";
        String NUM_DATA_ALLOW_CLI_RESTRICTION = "sls_num_data[%d].allow_cli_restriction[1]";
        String ENCDN = "encdn[1]";
        String SIP_PASSWORD = "sip_password[%d]";
        String BRANDING_HEADER_FOOTER_COLOR = "branding[1].header_footer_color[1]";
        String NUM_DATA_ALLOW_BROADCAST_CALLING = "sls_num_data[%d].allow_broadcast_calling[1]";
        String ENCEM = "encem[1]";
        String WEB_PASSWORD = "web_password[%d]";
        String BRANDING_TEXT_COLOR = "branding[1].text_color[1]";
        String NUM_DATA_VVM_ALLOW_SPOKEN_NAME_RECORDING = "sls_num_data[%d].vvm_allow_spoken_name_recording[1]";
        String CALL_SETTINGS_DATA_ONLY = "call_settings_data_only[1]";
        String SIP_REG_INTERVAL = "sip_reg_interval[%d]";
        String BRANDING_ABOUT_US_IMAGE = "branding[1].about_us_image[1]";
        String NUM_DATA_VVM_ALLOW_CUSTOM_GREETING_RECORDING = "sls_num_data[%d].vvm_allow_custom_greeting_recording[1]";
        String FIRST_NAME = "first_name[1]";
        String SIP_ADDRESS = "sip_address[1]";
        String BRANDING_ABOUT_US_COLOR = "branding[1].about_us_color[1]";
        String NUM_DATA_V2T_ALLOW = "sls_num_data[%d].v2t_allow[1]";
        String LAST_NAME = "last_name[1]";
        String STUN_ADDRESS = "stun_address[1]";
        String BRANDING_CUSTOMER_CARE_PHONE = "branding[1].customer_care_phone[1]";
        String NUM_DATA_NUMBER_OF_SMS_RECIPIENTS = "sls_num_data[%d].number_of_sms_recipients[1]";
        String ORG_DETAILS_ORGID = "orgdetails[1].orgid[1]";
        String ADK_ADDRESS = "adk_address[1]";
        String BRANDING_CUSTOMER_CARE_EMAIL = "branding[1].customer_care_email[1]";
        /**
         * The device_data paths walk a fixed first device entry and then its capabilities block.
         * None of them takes an index.
         */
        String CAPABILITY_MINIMUM_CLIENT_VERSION = "device_data[1].capabilities[1].minimum_client_version[1]";
        String ORG_DETAILS_ORGANIZATION_ID = "orgdetails[1].organization_id[1]";
        String IMAP_ADDRESS = "imap_address[1]";
        String BRANDING_DEVICE_LEVEL_CONTACT_NAME = "branding[1].device_level_contact_name[1]";
        String CAPABILITY_ALLOWED_APPLICATION_NAMES = "device_data[1].capabilities[1].allowed_application_names[1]";
        String ORG_DETAILS_INTERNAL_MYID_PROVISION = "orgdetails[1].internal_myid_provision[1]";
        String MYID_VM_ACCESS_NUMBER = "myid_vm_access_number[%d]";
        String BRANDING_TWITTER_LINK = "branding[1].twitter_link[1]";
        /**
         * Hyphenated field names such as pending-events are kept as written and must match the
         * response keys exactly.
         */
        String CAPABILITY_PENDING_EVENTS = "device_data[1].capabilities[1].pending-events[1]";
        String ORG_DETAILS_MYID_AUTH_REQ_REG = "orgdetails[1].myid_auth_req_reg[1]";
        String ORGID_ENTRY = "orgid[%d]";
        String BRANDING_FACEBOOK_LINK = "branding[1].facebook_link[1]";
        String NUM_DATA_ALLOW_ZOMBIE_WIFI = "sls_num_data[%d].allow_zombie_wifi[1]";
        String ORG_DETAILS_SECURE_ENABLED = "orgdetails[1].secure_enabled[1]";
        String RETURN = "return[1]";
        String BRANDING_YOUTUBE_LINK = "branding[1].youtube_link[1]";
        String NUM_DATA_ALLOW_BLACKLIST = "sls_num_data[%d].allow_blacklist[1]";
        String ORG_DETAILS_VVM_ENABLED = "orgdetails[1].vvm_enabled[1]";
        String CONTENT_TYPE = "content_type[1]";
        String BRANDING_LINKEDIN_LINK = "branding[1].linkedin_link[1]";
        String PARALLEL = "parallel[1]";
        /**
         * Same string as NUM_DATA_ALLOW_CALL_TRANSFER; both name the first line's
         * allow_call_transfer field.
         */
        String LINE_ALLOW_CALL_TRANSFER = "sls_num_data[1].allow_call_transfer[1]";
        String FILENAME = "filename[1]";
        String BRANDING_DIALER_COLOR = "branding[1].dialer_color[1]";
        /**
         * Fixed to the first sls_num_data entry. NUM_DATA_ALLOW_BROADCAST_CALLING reads the same
         * field for any entry through its %d slot.
         */
        String LINE_ALLOW_BROADCAST_CALLING = "sls_num_data[1].allow_broadcast_calling[1]";
        String ORG_DETAILS_AUTH_REQUIRED = "orgdetails[1].auth_required[1]";
        String DESC = "desc[1]";
        /**
         * Unlike the other leaf fields here, value has no bracketed position after it.
         */
        String BRANDING_FAQ_ANDROID_LANGUAGE_VALUE = "branding[1].faqs[1].android[1].language[%d].value";
        String DEVICES = "devices[1]";
        String ORG_PL_WIFI_ONLY = "pl_wifi_only[1]";
        String REMOVE_DEVICE_NUMBER = "remove_device_number[1]";
        /**
         * Takes two %d arguments in order: the language index, then the question index. Passing
         * too few arguments to String.format throws MissingFormatArgumentException.
         */
        String BRANDING_FAQ_ANDROID_LANGUAGE_QUESTION = "branding[1].faqs[1].android[1].language[%d].question[%d]";
        String GDPR_COMPLIANT = "gdpr_compliant[1]";
        String ORG_DETAILS_TDM_SMS_ENABLE = "orgdetails[1].tdm_sms_enable[1]";
        String UUID = "uuid[1]";
        /**
         * The first %d picks the language and the second picks the faq entry. The question itself
         * is fixed at [1], unlike the pattern above where the question position is the slot.
         */
        String BRANDING_FAQ_ANDROID_QUESTION = "branding[1].faqs[1].android[1].language[%d].faq[%d].question[1]";
        String GDPR_DEFERRED = "gdpr_deferred[1]";
        String ORG_DETAILS_SMS_ONLY = "orgdetails[1].sms_only[1]";
        String CP = "cp[1]";
        String BRANDING_FAQ_ANDROID_LANGUAGE_ANSWER = "branding[1].faqs[1].android[1].language[%d].answer[1]";
        String GDPR_DEFERRED_TIMESTAMP = "gdpr_deferred_timestamp[1]";
        String ORG_DETAILS_CALL_FORWARDING_REQUIRED_WHILE_ONBOARD = "orgdetails[1].call_forwarding_required_while_onboard[1]";
        String T_READ = "t_read[1]";
        String BRANDING_FAQ_ANDROID_ANSWER = "branding[1].faqs[1].android[1].language[%d].faq[%d].answer[1]";
        String NUM_DATA_GDPR_SUSPENDED = "sls_num_data[1].gdpr_suspended[1]";
        String ORG_DETAILS_E911_SUPPORT_ENABLE = "orgdetails[1].e911_support_enable[1]";
        String READ_SEQ = "read_seq[1]";
        String BRANDING_ONBOARDING_LANGUAGE_VALUE = "branding[1].onboarding[1].language[%d].value";
        String NUM_DATA_GDPR_SUSPENDED_TIMESTAMP = "sls_num_data[1].gdpr_suspended_timestamp[1]";
        String BLACK_LISTS = "black_lists[1]";
        /**
         * Takes an int, then a screen key from ONBOARDING_SCREENS.
         * String.format(BRANDING_ONBOARDING_TITLE, 1, "signup") yields
         * branding[1].onboarding[1].language[1].signup[1].title[1]. Swapping the argument order
         * sends a String to %d, which throws IllegalFormatConversionException.
         */
        String BRANDING_ONBOARDING_TITLE = "branding[1].onboarding[1].language[%d].%s[1].title[1]";
        String NUM_DATA_FORWARDING_NUMBER = "sls_num_data[1].forwarding_number[1]";
        String EXCEPTION = "exception[1]";
        /**
         * Takes the same two arguments in the same order as the title pattern, ending at body
         * instead of title.
         */
        String BRANDING_ONBOARDING_BODY = "branding[1].onboarding[1].language[%d].%s[1].body[1]";
        String NUM_DATA_SLS_ENABLE = "sls_num_data[1].sls_enable[1]";
        String VALUE = "value[1]";
        String BRANDING_MINIMUM_CLIENT_VERSION = "branding[1].minimum_client_version[1]";
        String NUM_DATA_ENABLE_GROUP_MESSAGE = "sls_num_data[1].enable_group_message[1]";
        String FULL_INDICATOR = "full_indicator[1]";
        String BRANDING_ALLOWED_APPLICATION_NAMES = "branding[1].allowed_application_names[1]";
        String NUM_DATA_EXTERNAL_INVOKE_APPS = "sls_num_data[1].external_invoke_apps[1]";
        String RESERVED_COUNT = "reserved_count[1]";
        String NUMBER_OF_PARTICIPANTS = "number_of_participants[1]";
        String RELATIONSHIP_START = "relationship_start[1]";
        /**
         * The usage fields voice-minutes, voice-limit, message-limit and data-limit use hyphens,
         * while most other keys use underscores.
         */
        String VOICE_MINUTES = "voice-minutes[1]";
        String HIDE_TERMS_PRIVACY_POLICY = "hide_terms_privacy_policy[1]";
        String NUMBER_OF_IDS_ALLOWED = "number_of_ids_allowed[1]";
        String RELATIONSHIP_END = "relationship_end[1]";
        String VOICE_LIMIT = "voice-limit[1]";
        /**
         * The popup schedule fields are all fixed to the first sls_num_data entry and its first
         * message_popup block.
         */
        String NUM_DATA_POPUP_FREQUENCY = "sls_num_data[1].message_popup[1].schedule[1].frequency[1]";
        String NUM_DATA_SLS_NUMBER = "sls_num_data[%d].sls_number[1]";
        String LOW_WATER_MARK = "low_water_mark[1]";
        String MESSAGES = "messages[1]";
        String NUM_DATA_POPUP_WEEKDAY = "sls_num_data[1].message_popup[1].schedule[1].weekday[1]";
        String NUM_DATA_SLS_SMS_ENABLED = "sls_num_data[%d].sls_sms_enabled[1]";
        String HIGH_WATER_MARK = "high_water_mark[1]";
        String MESSAGE_LIMIT = "message-limit[1]";
        String NUM_DATA_POPUP_DAY = "sls_num_data[1].message_popup[1].schedule[1].day[1]";
        String NUM_DATA_SLS_TUI_PASSWORD = "sls_num_data[%d].sls_tui_password[1]";
        String ORGID = "orgid[1]";
        String DATA = "data[1]";
        String NUM_DATA_POPUP_MONTH = "sls_num_data[1].message_popup[1].schedule[1].month[1]";
        String NUM_DATA_MYID_VM_ACCESS_NUMBER = "sls_num_data[%d].myid_vm_access_number[1]";
        String ORGANIZATION_ID = "organization_id[1]";
        String DATA_LIMIT = "data-limit[1]";
        String NUM_DATA_POPUP_DATE = "sls_num_data[1].message_popup[1].date[1]";
        String NUM_DATA_ORGID = "sls_num_data[%d].orgid[1]";
        /**
         * Indexes the plan list under plans[1]. PLAN_NAME further down reads a single plan object
         * instead, and takes no argument.
         */
        String PLANS_NAME = "plans[1].plan[%d].name[1]";
        String NUM_DATA_E911_SUPPORT_ENABLE = "sls_num_data[1].e911_support_enable[1]";
        String NUM_DATA_POPUP_MESSAGE = "sls_num_data[1].message_popup[1].message[1]";
        String NUM_DATA_ORGANIZATION_ID = "sls_num_data[%d].organization_id[1]";
        String PLANS_COUNTRIES = "plans[1].plan[%d].countries[1]";
        String E911_SUPPORT_ENABLE = "e911_support_enable[1]";
        String ID = "id[1]";
        String NUM_DATA_BRANDINGS_LAST_UPDATED = "sls_num_data[%d].brandings_last_updated[1]";
        String ADK_URL = "adk_url[1]";
        String CAPABILITY_WIFI_ONLY = "device_data[1].capabilities[1].wifi-only[1]";
        String MAX_MMS_SIZE = "max_mms_size[1]";
        /**
         * Device-scoped copies of SIP_USERNAME and its related fields. The top-level versions take
         * a %d slot or sit at the root; these are fixed under device_data[1].
         */
        String DEVICE_SIP_USERNAME = "device_data[1].sip_username[1]";
        String INTERNAL_MYID_PROVISION = "internal_myid_provision[1]";
        String CAPABILITY_DIAGNOSTICS = "device_data[1].capabilities[1].diagnostics[1]";
        String NUM_DATA_ENABLE_PICTURE_MESSAGE = "sls_num_data[1].enable_picture_message[1]";
        String DEVICE_SIP_PASSWORD = "device_data[1].sip_password[1]";
        String MYID_AUTH_REQ_REG = "myid_auth_req_reg[1]";
        String NUM_DATA_MOS_THRESHOLD = "sls_num_data[1].mos_threshold[1]";
        String MAX_API_MSG_COUNT = "max_api_msg_count[1]";
        String DEVICE_WEB_PASSWORD = "device_data[1].web_password[1]";
        String SECURE_ENABLED = "secure_enabled[1]";
        String NUM_DATA_MOS_OCCURRENCE_THRESHOLD = "sls_num_data[1].mos_occurrence_threshold[1]";
        String NUM_DATA_E911_LAST_CALLED = "sls_num_data[1].e911_last_called[1]";
        String DEVICE_SIP_ADDRESS = "device_data[1].sip_address[1]";
        String NUM_DATA_VVM_ENABLED = "sls_num_data[1].vvm_enabled[1]";
        String NUM_DATA_DEFAULT_INBOUND_CALLING = "sls_num_data[%d].default_inbound_calling[1]";
        String NUM_DATA_GEO_911_RETRY = "sls_num_data[1].geo_911_retry[1]";
        String DEVICE_STUN_ADDRESS = "device_data[1].stun_address[1]";
        /**
         * Identical string to LINE_ALLOW_CALL_TRANSFER, so either constant reads the same value.
         */
        String NUM_DATA_ALLOW_CALL_TRANSFER = "sls_num_data[1].allow_call_transfer[1]";
        String NUM_DATA_DEFAULT_OUTBOUND_CALLING = "sls_num_data[%d].default_outbound_calling[1]";
        String CURRENT_TIME = "current_time[1]";
        String DEVICE_ADK_ADDRESS = "device_data[1].adk_address[1]";
        String AUTH_REQUIRED = "auth_required[1]";
        String NUM_DATA_INBOUND_CALLS_ALLOW_DATA = "sls_num_data[%d].inbound_calls_allow_data[1]";
        String E911_LAST_CALLED = "e911_last_called[1]";
        String DEVICE_IMAP_ADDRESS = "device_data[1].imap_address[1]";
        /**
         * Same string as ORG_PL_WIFI_ONLY; both read the root-level field.
         */
        String PL_WIFI_ONLY = "pl_wifi_only[1]";
        String NUM_DATA_INBOUND_CALLS_ALLOW_MINUTES = "sls_num_data[%d].inbound_calls_allow_minutes[1]";
        String PORTED_NUMBER = "ported_number[1]";
        String DEVICE_AUTH_ADDRESS = "device_data[1].auth_address[1]";
        String TDM_SMS_ENABLE = "tdm_sms_enable[1]";
        String NUM_DATA_INBOUND_CALLS_ALLOW_FALLBACK = "sls_num_data[%d].inbound_calls_allow_fallback[1]";
        String PIN_STATE = "pin_state[1]";
        String DEVICE_TRANSPORT = "device_data[1].transport[1]";
        String PLAN_EXPIRES = "plan[1].expires[1]";
        String NUM_DATA_OUTBOUND_CALLS_ALLOW_DATA = "sls_num_data[%d].outbound_calls_allow_data[1]";
        /**
         * The PROVISIONED_ constants repeat SIP_ADDRESS, STUN_ADDRESS and ADK_ADDRESS exactly, so
         * they read the same root fields.
         */
        String PROVISIONED_SIP_ADDRESS = "sip_address[1]";
        String DEVICE_DATA_CHANNEL = "device_data[1].data_channel[1]";
        String PLAN_NAME = "plan[1].name[1]";
        String NUM_DATA_OUTBOUND_CALLS_ALLOW_MINUTES = "sls_num_data[%d].outbound_calls_allow_minutes[1]";
        String PROVISIONED_STUN_ADDRESS = "stun_address[1]";
        String DEVICE_SMS_CAPABLE = "device_data[1].sms_capable[1]";
        String PLAN_TOKEN = "plan[1].token[1]";
        String NUM_DATA_OUTBOUND_CALLS_ALLOW_CHOOSE_ON_DIALER = "sls_num_data[%d].outbound_calls_allow_choose_on_dialer[1]";
        String PROVISIONED_ADK_ADDRESS = "adk_address[1]";
        String DEVICE_MYID_TOKEN = "device_data[1].myid_token[1]";
        String SMS_ONLY = "sms_only[1]";
        String NUM_DATA_CONTACTS_ALLOW_USE_NATIVE = "sls_num_data[%d].contacts_allow_use_native[1]";
        /**
         * WhatsApp settings are read from the first line's whatsapp_config block only.
         */
        String WHATSAPP_ENABLE_MESSAGE = "sls_num_data[1].whatsapp_config[1].enable_whatsapp_message[1]";
        String DEVICE_TYPE = "device_data[1].device_type[1]";
        String NUM_DATA_SMS_ONLY = "sls_num_data[1].sms_only[1]";
        String NUM_DATA_CONTACTS_ALLOW_IMPORT_NATIVE = "sls_num_data[%d].contacts_allow_import_native[1]";
        String WHATSAPP_BUSINESS_NUMBER = "sls_num_data[1].whatsapp_config[1].whatsapp_business_number[1]";
        String DEVICE_SIP_REG_INTERVAL = "device_data[1].sip_reg_interval[1]";
        String CALL_FORWARDING_REQUIRED_WHILE_ONBOARD = "call_forwarding_required_while_onboard[1]";
        String NUM_DATA_CONTACTS_ALLOW_EXCHANGE = "sls_num_data[%d].contacts_allow_exchange[1]";
        String WHATSAPP_DISPLAY_NAME = "sls_num_data[1].whatsapp_config[1].whatsapp_display_name[1]";
        String DEVICE_SECURE_ENABLED = "device_data[1].secure_enabled[1]";
        String NUM_DATA_CALL_FORWARDING_REQUIRED_WHILE_ONBOARD = "sls_num_data[1].call_forwarding_required_while_onboard[1]";
        String NUM_DATA_OUTBOUND_CALLS_HIDE_TDM = "sls_num_data[%d].outbound_calls_hide_tdm[1]";
        /**
         * The %d picks the template entry. The key and value patterns must be formatted with the
         * same index to pair up one template.
         */
        String WHATSAPP_TEMPLATE_KEY = "sls_num_data[1].whatsapp_config[1].whatsapp_templates[1].template[%d].key[1]";
        String SLS_NUMBER = "sls_number[%d]";
        String NUM_DATA_VOICEMAIL_ALLOWED = "sls_num_data[1].voicemail_allowed[1]";
        String NUM_DATA_ALLOW_LINE_NAME_CHANGE = "sls_num_data[%d].allow_line_name_change[1]";
        String WHATSAPP_TEMPLATE_VALUE = "sls_num_data[1].whatsapp_config[1].whatsapp_templates[1].template[%d].value[1]";
        String SL_NUMBER = "sl_number[%d]";
        /**
         * Same string as NUMBER_OF_IDS_ALLOWED; the ORG_ prefix does not make it a different path.
         */
        String ORG_NUMBER_OF_IDS_ALLOWED = "number_of_ids_allowed[1]";
        String NUM_DATA_ALLOW_CALL_FORWARDING = "sls_num_data[%d].allow_call_forwarding[1]";
        String EMAIL_ID = "email_id[1]";
        /**
         * Here the slot is on the leaf name list, not on the packages container:
         * String.format(PACKAGE_NAME, 2) yields packages[1].name[2].
         */
        String PACKAGE_NAME = "packages[1].name[%d]";
        String MINIMUM_CLIENT_VERSION = "minimum_client_version[1]";
        String NUM_DATA_SUSPENDED = "sls_num_data[%d].suspended[1]";
        /**
         * NSTEP is the last single path. The two arrays that follow hold the onboarding screen
         * keys for the %s slot, and both names refer to the same array object.
         */
        String NSTEP = "nstep[1]";
        // Onboarding screen keys, filled into the %s of the onboarding title and body paths
        String[] ONBOARDING_SCREENS = {"signup", "entersecuritypin", "havenotrecievedpin", "setupmyids", "customizenumber"};
        /** The name the branding loader reads ONBOARDING_SCREENS under. */
        String[] onboardingSteps = ONBOARDING_SCREENS;
    }

    /**
     * Parameter keys.
     */
    public interface ParamKeys {
        /**
         * Plain field names placed into request parameters. Several constants share a value, and a
         * request cannot carry two separate fields under one name.
         */
        String CHANNEL = "channel";
        String SORT_DEVICE_NUMBER = "sort_device_number";
        String CALL_ACTION = "call_action";
        String LOCALE = "locale";
        String APPNAME = "appname";
        /**
         * MESSAGE and MESSAGE_BODY are both message, so setting both in one request leaves a
         * single field.
         */
        String MESSAGE = "message";
        String APP = "app";
        String CP = "cp";
        String APP_NAME = "app_name";
        String GDPR_SUSPENDED = "gdpr_suspended";
        String BLIND = "blind";
        String GDPR_SUSPENDED_TIMESTAMP = "gdpr_suspended_timestamp";
        String NUMBER = "number";
        String MESSAGE_BODY = "message";
        /**
         * VALUE and CHANNEL_VALUE are both value.
         */
        String VALUE = "value";
        String APP_VERSION = "app_version";
        String DESCRIPTION = "description";
        String EMAIL_ID = "email_id";
        String DATE = "date";
        /**
         * CLIENT_PIN and CREATE_CLIENT_PIN are both client_pin.
         */
        String CLIENT_PIN = "client_pin";
        String DEVICE_TYPE = "device_type";
        String REGION = "region";
        String TYPE = "type";
        String CREATE_CLIENT_PIN = "client_pin";
        String PURCHASE = "purchase";
        String CLIENT_TYPE = "client_type";
        String SUBSCRIPTIONS = "subscriptions";
        String CAPABILITIES = "capabilities";
        String PASSWORD = "password";
        /**
         * The value is in upper case, unlike the other keys, and is matched as written.
         */
        String REGISTER_AFTER_PUSH = "REGISTER_AFTER_PUSH";
        String USER_NAME = "user_name";
        String VER = "ver";
        /**
         * USERID, SUBSCRIBER_USERID and DEVICE_USERID all hold userid.
         */
        String USERID = "userid";
        String COUNT = "count";
        /**
         * USERNAME is username while USER_NAME is user_name; these are different fields, not
         * aliases.
         */
        String USERNAME = "username";
        String FROM_TIMESTAMP = "from_timestamp";
        /**
         * SIP_PASSWORD and SUBSCRIBER_SIP_PASSWORD both hold sip_password.
         */
        String SIP_PASSWORD = "sip_password";
        String NEWMSG = "newmsg";
        String RESET_PASSWORD = "reset_password";
        String LASTMSG = "lastmsg";
        String WEB_PASSWORD = "web_password";
        String FORMAT = "format";
        String PARAMETERS = "parameters";
        String THREAD = "thread";
        String MARKET_CODE = "market_code";
        String FROM_SEQ = "from_seq";
        String UDEVID = "udevid";
        String FROM_TS = "from_ts";
        String ENABLED = "enabled";
        /**
         * The value is in camel case, unlike the underscore style around it.
         */
        String FILE_UPLOAD = "fileUpload";
        String CALLING_NUMBER = "calling_number";
        String SENT_BY = "sent_by";
        String DEVICE = "device";
        String CALLED_NUMBER = "called_number";
        String SENT_TO = "sent_to";
        /**
         * DEVICE_NUMBER and TARGET_DEVICE_NUMBER both hold device_number.
         */
        String DEVICE_NUMBER = "device_number";
        String DATA_VALUE = "data_value";
        String MMS_ID = "mms_id";
        String PRIMARY_NUMBER = "primary_number";
        String START_TIME = "start_time";
        String DUMP_EMPTY = "dumpempty";
        String GUEST = "guest";
        String CALLING_ORGID = "calling_orgid";
        String APP_TYPE = "app_type";
        String SLS_NUMBER = "sls_number";
        String CALLED_ORGID = "called_orgid";
        String RECEIVER = "receiver";
        String OTP = "otp";
        String CONVERSATION_TAG = "conversation_tag";
        String CLTOKEN = "cltoken";
        String ALL = "all";
        String SESSION_ID = "session_id";
        String APP_SMS_HASH = "app_sms_hash";
        String MOBILE = "mobile";
        String CMD = "cmd";
        String ENCDN = "encdn";
        String RELATIONSHIP = "relationship";
        String MYID_TOKEN = "myid_token";
        String ENCEM = "encem";
        String ORGANIZATION_ID = "organization_id";
        String VIRTUAL_NUMBER = "virtual_number";
        String CALL_SETTINGS_DATA_ONLY = "call_settings_data_only";
        String ORGANIZATION = "organization";
        String ACTIVATE = "activate";
        String RECIPIENT = "recipient";
        String ORG_ID = "org_id";
        /**
         * These two values are app identifiers sent as data rather than field names; their mixed
         * case is kept as written.
         */
        String ANDROID_MYIDS_GCM = "androidmyIDsGcm";
        String GROUP = "group";
        String ORGID = "orgid";
        String ANDROID_MYIDS = "androidmyIDs";
        String PEER = "peer";
        String SMS_CAPABLE = "sms_capable";
        String E911_STATUS = "e911_status";
        String CONNECTED_TO = "connected_to";
        String SMS_PORT = "sms_port";
        String E911_STATUS_UPDATED_AT = "e911_status_updated_at";
        String TRANSPORT = "transport";
        String SUBSCRIBER_USERID = "userid";
        String CLIENT_MODE = "client_mode";
        String SUBSCRIBER_SIP_PASSWORD = "sip_password";
        String DEVICE_USERID = "userid";
        String FROM = "from";
        String DATA_CHANNEL = "data_channel";
        String TO = "to";
        String CHANNEL_VALUE = "value";
        String TARGET_DEVICE_NUMBER = "device_number";
        String IDENTITY = "identity";
        String TIMEOUT = "timeout";
        String TRANSFERER = "transferer";
        String PARALLEL = "parallel";
        String CONNECTED_WITH = "connected_with";
        String FIELDSET = "fieldset";
        String TRANSFER_TO = "transfer_to";
        String ADD_DEVICE_NUMBER = "add_device_number";
        String AMI_HOST = "ami_host";
        String REMOVE_DEVICE_NUMBER = "remove_device_number";
        String AMI_SERVER = "ami_server";
        String EXT_NUM_POSITION = "ext_num_position";

        /**
         * Maps a data-channel mode to the label sent to the server. Declared inside an interface,
         * it is implicitly public and static.
         */
        enum DataChannelMode {
            /**
             * The declaration order is the index order fromIndex relies on: 0 is TDM, 1 is VOIP, 2
             * is VOIP_FALLBACK. Reordering or inserting constants changes what each index returns.
             */
            TDM("default"),
            VOIP("data-channel"),
            VOIP_FALLBACK("data-channel-with-fallback");

            /**
             * The wire label, which differs from the constant's name().
             */
            private final String label;
            DataChannelMode(final String label) {
                this.label = label;
            }
            /**
             * Looks up by position in values() and returns the label. fromIndex(2) returns
             * data-channel-with-fallback. A negative index or one of 3 or more throws
             * ArrayIndexOutOfBoundsException.
             */
            public static String fromIndex(int index) {
                return DataChannelMode.values()[index].toString();
            }
            /**
             * Returns the label instead of the constant name. valueOf still expects names such as
             * VOIP, so valueOf applied to a label like default throws IllegalArgumentException.
             */
            @Override
            public String toString() {
                return this.label;
            }
        }
    }

    /**
     * Request action names used to index the UrlRegistry.
     */
    public interface ActionNames {
        /**
         * Each value is the same text as its constant name and serves as a registry key. Because
         * all values differ, no two actions overwrite each other's entry.
         */
        String GET_PWD = "GET_PWD";
        String MODIFY_USER = "MODIFY_USER";
        String GET_IDENTITIES = "GET_IDENTITIES";
        String UPDATE_USER_DEVICE = "UPDATE_USER_DEVICE";
        String ADD_USER_DEVICE = "ADD_USER_DEVICE";
        String GET_SLS_NUMBERS = "GET_SLS_NUMBERS";
        String CREATE_IDENTITY = "CREATE_IDENTITY";
        String DELETE_IDENTITY = "DELETE_IDENTITY";
        String GET_SCHEDULE = "GET_SCHEDULE";
        String GET_FORWARDING_NUMBER = "GET_FORWARDING_NUMBER";
        String GET_DO_NOT_DISTURB = "GET_DO_NOT_DISTURB";
        String DELETE_RELATION = "DELETE_RELATION";
        String GET_RELATION = "GET_RELATION";
        String GET_GUEST = "GET_GUEST";
        String GET_RELATION_RANGE = "GET_RELATION_RANGE";
        String PRUNE_RELATIONS = "PRUNE_RELATIONS";
        String SYNC_RELATIONS = "SYNC_RELATIONS";
        /**
         * The five transfer-call actions have distinct keys here even though they share one path
         * in registerEndpoints.
         */
        String TRANSFER_CALL = "TRANSFER_CALL";
        String CONFIRM_TRANSFER_CALL = "CONFIRM_TRANSFER_CALL";
        String TRANSFER_CALL_STATUS = "TRANSFER_CALL_STATUS";
        String ABORT_TRANSFER_CALL = "ABORT_TRANSFER_CALL";
        String SWAP_TRANSFER_CALL = "SWAP_TRANSFER_CALL";
        String MERGE_TRANSFER_CALL = "MERGE_TRANSFER_CALL";
        String SET_FORWARDING_NUMBER = "SET_FORWARDING_NUMBER";
        String SET_DO_NOT_DISTURB = "SET_DO_NOT_DISTURB";
        String SET_SCHEDULE = "SET_SCHEDULE";
        String SET_DATA_CHANNEL = "SET_DATA_CHANNEL";
        String GET_DATA_CHANNEL = "GET_DATA_CHANNEL";
        String CALL_CDR_SPLIT_BILLING = "CALL_CDR_SPLIT_BILLING";
        String GET_ORG_DETAILS = "GET_ORG_DETAILS";
        String SET_DEVICE_SCHEDULE = "SET_DEVICE_SCHEDULE";
        String GET_DEVICE_SCHEDULE = "GET_DEVICE_SCHEDULE";
        String ADD_DEVICE_SCHEDULE = "ADD_DEVICE_SCHEDULE";
        String DEL_DEVICE_SCHEDULE = "DEL_DEVICE_SCHEDULE";
        /**
         * The double underscore is part of both the constant name and the key string, and
         * registerEndpoints uses this same constant.
         */
        String ADD_DEVICE__TO_SCHEDULE = "ADD_DEVICE__TO_SCHEDULE";
        String DEL_DEVICE_FROM_SCHEDULE = "DEL_DEVICE_FROM_SCHEDULE";
        String SMSREPORT = "SMSREPORT";
        String REGISTER_VVM = "REGISTER_VVM";
        String GET_TDM_SMS_ENABLE = "GET_TDM_SMS_ENABLE";
        String SET_TDM_SMS_ENABLE = "SET_TDM_SMS_ENABLE";
        String GET_ALLOW_ANI = "GET_ALLOW_ANI";
        String SET_ALLOW_ANI = "SET_ALLOW_ANI";
        String GET_CYCLE_USAGE = "GET_CYCLE_USAGE";
        String SET_E911_STATUS = "SET_E911_STATUS";
        String GET_E911_STATUS = "GET_E911_STATUS";
        String RUN_DIAGNOSTICS_CREATE_PUSH_TEST = "RUN_DIAGNOSTICS_CREATE_PUSH_TEST";
        String RUN_DIAGNOSTICS_CREATE_CALLS = "RUN_DIAGNOSTICS_CREATE_CALLS";
        String VERIFY_E911_ADDRESS = "VERIFY_E911_ADDRESS";
        String ADD_E911_SUBSCRIBER = "ADD_E911_SUBSCRIBER";
        String LOOKUP_E911_SUBSCRIBER = "LOOKUP_E911_SUBSCRIBER";
        String DELETE_E911_SUBSCRIBER = "DELETE_E911_SUBSCRIBER";
        String SET_BLOCK_LIST = "SET_BLOCK_LIST";
        String GET_BLOCK_LIST = "GET_BLOCK_LIST";
        String ADD_BROADCAST_CALL_EXTENSIONS = "ADD_BROADCAST_CALL_EXTENSIONS";
        String GET_BROADCAST_CALL_EXTENSION = "GET_BROADCAST_CALL_EXTENSION";
        String ADD_BC_CALLING_EXT_NUMBER = "ADD_BC_CALLING_EXT_NUMBER";
        String REMOVE_BC_CALLING_EXT_NUMBER = "REMOVE_BC_CALLING_EXT_NUMBER";
        String GET_BROADCAST_CALL_EXT_NUMBERS = "GET_BROADCAST_CALL_EXT_NUMBERS";
        String SORT_BROADCAST_CALL_EXT_NUMBERS = "SORT_BROADCAST_CALL_EXT_NUMBERS";
        String GET_TERMS_AND_CONDITIONS = "GET_TERMS_AND_CONDITIONS";
        String GET_HELP_URL_DETAILS = "GET_HELP_URL_DETAILS";
        String GET_E911_TERMS_AND_CONDITIONS = "GET_E911_TERMS_AND_CONDITIONS";
        String SET_READ_STATUS = "SET_READ_STATUS";
        String GDPRSTATUS = "GDPRSTATUS";
        String VERIFY_PIN = "VERIFY_PIN";
        String GET_REGIONS_WITH_FREE_NUMBERS = "GET_REGIONS_WITH_FREE_NUMBERS";
        String GET_FREE_NUMBER_PER_REGION = "GET_FREE_NUMBER_PER_REGION";
        String CREATE_CLIENT = "CREATE_CLIENT";
        String POPUP_ACK = "POPUP_ACK";
        String GETTHREADS = "GETTHREADS";
        String GETMESSAGES = "GETMESSAGES";
        String UPLOAD_MMS_PIC = "UPLOAD_MMS_PIC";
        String DOWNLOAD_IMAGE = "DOWNLOAD_IMAGE";
        String E911_LAST_CALL = "E911_LAST_CALL";
        String ADDRESS_ASSIGNMENTS = "ADDRESS_ASSIGNMENTS";
        String CREATE_WHATSAPP_THREAD = "CREATE_WHATSAPP_THREAD";
        String VERIFY_INFO = "VERIFY_INFO";
        String SUBSTITUTE_DEVICE = "SUBSTITUTE_DEVICE";
        String SEND_EMAIL_SMS_SERVICE = "SEND_EMAIL_SMS_SERVICE";
        String CHANGE_SUBSCRIPTION_PLAN = "CHANGE_SUBSCRIPTION_PLAN";
        String GET_RELATIONSHIP_NUMBERS = "GET_RELATIONSHIP_NUMBERS";
        /**
         * Stays separate from PRUNE_RELATIONS; each maps to its own path.
         */
        String PRUNE_RELATIONS_NEW = "PRUNE_RELATIONS_NEW";
        String BRIDGE_CALL_SERVICE = "BRIDGE_CALL_SERVICE";

    }

}
