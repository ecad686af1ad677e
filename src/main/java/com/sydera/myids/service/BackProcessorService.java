/*
 * Applies server-provided configuration and runs background work through static state shared by
 * all callers. enqueueAction queues Intents, and onHandleWork routes each one by its action to a
 * BaseServiceAction in the handlers map. registerHandler fills that map and initWebRequest resets
 * it, so registration must follow initialization. applyBranding and applyOrgBranding copy
 * flattened, 1-based Bundle keys into GlobalSettings, then load FAQs and onboarding text and post
 * a "theme" event. fetchIdentityDetails copies a relationship-range response onto an Identity and
 * hands it to syncContactIdentity, which updates or inserts the stored record.
 */
package com.sydera.myids.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.util.AppConfig;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.FileManager;
import com.sydera.myids.util.ServiceEndpoints;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.VettedWebRequest;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.WebRequest;

import androidx.core.app.JobIntentService;
import app.log.SecureLog;
import app.contact.ContactCache;
import app.contact.FaqStore;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.dispatch.WebFailoverHandler;
import app.contacts.events.DisplayName;
import app.contacts.events.Range;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class BackProcessorService extends JobIntentService {

    /**
     * Shared request client, created by initWebRequest or lazily by getWebRequest. setHost and
     * setDeviceToken dereference it directly, so it must exist before they are called.
     */
    public static WebRequest webRequest;
    public static HashMap<String, Intent> pendingIntents = new HashMap<>();
    public static volatile boolean initialized = false;
    private static final String TAG = "BackProcessorService";
    private static WebRequestAPI requestHelper;
    /**
     * Maps an Intent action string to the action that onHandleWork runs. It is null until
     * initWebRequest or the first registerHandler call, and every initWebRequest replaces it with
     * an empty map.
     */
    private static HashMap<String, BaseServiceAction> handlers;
    private static final String DEFAULT_CARE_PHONE = "1-555-010-0100";
    private static final String DEFAULT_CARE_EMAIL = "support@helpdesk.example";
    /**
     * Job id passed to enqueueWork; every enqueue for this service class uses this one id, as
     * JobIntentService expects.
     */
    protected static final int REQUEST_CODE = 1002;

    /**
     * Uses the same walk as loadBrandingFaqs but reads keys under the orgdetails[1] prefix. It
     * collects FAQ pairs per language into a FaqStore and stores its JSON, or sets the stored FAQs
     * to empty when no locale was collected.
     */
    private static void loadOrgFaqs(Bundle bundle, GlobalSettings settingsStore){
        FaqStore faqs = new FaqStore();

        // Languages are numbered from 1, and the scan stops at the first missing language[n].value
        // key. A gap therefore ends it: with language[1] and language[3] present, only language[1]
        // is read.
        for(int languageIndex = 1; ; languageIndex++){
            SecureLog.info(TAG, "languageIndex:"+languageIndex);

            String key = String.format("orgdetails[1].branding[1].faqs[1].android[1].language[%d].value", languageIndex);
            if(!bundle.containsKey(key)){
                SecureLog.info(TAG, "Languange contains value is true:"+key);
                break;
            }

            String locale = bundle.getString(key);
            SecureLog.info(TAG, "Languange setted: "+locale);

            //Load this language
            for (int questionIndex = 1; ; questionIndex++){
                // Each question index is tried first in the question[n]/answer[n] layout, and both
                // keys must exist for the pair to be added.
                String questionKey = String.format("orgdetails[1].branding[1].faqs[1].android[1].language[%d].question[%d]", languageIndex, questionIndex);
                String answerKey = String.format("orgdetails[1].branding[1].faqs[1].android[1].language[%d].answer[%d]", languageIndex, questionIndex);
                if(bundle.containsKey(questionKey) && bundle.containsKey(answerKey)) {
                    faqs.addFaq(locale, bundle.getString(questionKey), bundle.getString(answerKey));
                }
                //Fall back to the faq[n] layout
                else{
                    // The faq[n].question[1]/faq[n].answer[1] layout is tried for the same index,
                    // so layouts may be mixed from one index to the next. When neither layout has
                    // both keys, this language ends: with pairs 1 and 2 present and 3 missing,
                    // only two FAQs are read even if pair 4 exists.
                    questionKey = String.format("orgdetails[1].branding[1].faqs[1].android[1].language[%d].faq[%d].question[1]", languageIndex, questionIndex);
                    answerKey = String.format("orgdetails[1].branding[1].faqs[1].android[1].language[%d].faq[%d].answer[1]", languageIndex, questionIndex);
                    if(bundle.containsKey(questionKey) && bundle.containsKey(answerKey)) {
                        faqs.addFaq(locale, bundle.getString(questionKey), bundle.getString(answerKey));
                    }
                    else{
                        break;
                    }
                }
            }
        }
        // A non-empty store also marks the app branded. This runs after applyOrgBranding has
        // written the branded flag, so FAQs alone can turn branding on.
        if(faqs.getLocaleCount()>0) {
            settingsStore.setBrandedLocal(true);
            settingsStore.setFaqsLocal(faqs.toJson());
        }else{
            SecureLog.info(TAG, "faqs.getLanguageCount() = 0 need to load onboarding default faqs");
            MyIDsApplication.getMainConfig().getInitialConfig().setFaqsLocal("");

        }
    }

    /**
     * Copies onboarding title and body text for each language under branding[1].onboarding[1] into
     * the data store, keyed by locale and step path. Languages are read from index 1 until the
     * first missing language[n].value.
     */
    private static void loadBrandingOnboarding(Bundle bundle){
        ContactCache settingsStore = MyIDsApplication.getSettingsStore().getDataStore();

        for(int languageIndex = 1; ; languageIndex++){
            String key = String.format("branding[1].onboarding[1].language[%d].value", languageIndex);
            if(!bundle.containsKey(key)){
                break;
            }
            String locale = bundle.getString(key);

            //Extract the titles
            for(String path : ServiceEndpoints.JsonPaths.onboardingSteps){
                //And the titles
                key = String.format("branding[1].onboarding[1].language[%d].%s[1].title[1]", languageIndex, path);
                // Title and body are handled independently, and a missing key leaves that stored
                // value untouched rather than clearing it.
                if(bundle.containsKey(key)) {
                    settingsStore.setName(locale, path, bundle.getString(key));
                }
                key = String.format("branding[1].onboarding[1].language[%d].%s[1].body[1]", languageIndex, path);
                if(bundle.containsKey(key)) {
                    settingsStore.setAltName(locale, path, bundle.getString(key));
                }
            }
        }
    }

    /**
     * Matches loadBrandingOnboarding but reads keys under the orgdetails[1] prefix. It writes into
     * the same data store with the same locale and step keys.
     */
    private static void loadOrgOnboarding(Bundle bundle){
        ContactCache settingsStore = MyIDsApplication.getSettingsStore().getDataStore();

        for(int languageIndex = 1; ; languageIndex++){
            String key = String.format("orgdetails[1].branding[1].onboarding[1].language[%d].value", languageIndex);
            if(!bundle.containsKey(key)){
                break;
            }
            String locale = bundle.getString(key);

            //Extract the titles
            for(String path : ServiceEndpoints.JsonPaths.onboardingSteps){
                //And the titles
                key = String.format("orgdetails[1].branding[1].onboarding[1].language[%d].%s[1].title[1]", languageIndex, path);
                if(bundle.containsKey(key)) {
                    settingsStore.setName(locale, path, bundle.getString(key));
                }
                key = String.format("orgdetails[1].branding[1].onboarding[1].language[%d].%s[1].body[1]", languageIndex, path);
                if(bundle.containsKey(key)) {
                    settingsStore.setAltName(locale, path, bundle.getString(key));
                }
            }
        }
    }

    /**
     * Posts a DisplayName event carrying the given text from the app thread pool, so the post
     * happens off the caller's thread. postIntEvent and postIntPairEvent post on the caller's
     * thread instead.
     */
    public static void postStringEvent(final String event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DisplayName display = new DisplayName();
                display.value = event;
                EventBus.getDefault().post(display);
            }
        };
        MyIDsApplication.getThreadPool().execute(runnable);
    }

    /**
     * Writes the value into the shared request's marketCode. webRequest must already exist,
     * because the field is used directly.
     */
    public static void setHost(String marketCode) {
        webRequest.marketCode = marketCode;
    }

    /**
     * Saves the value as the default IP in the initial config, which initWebRequest later reads as
     * the server address. It also sets the live request's host, so the change applies without
     * reinitializing.
     */
    public static void setDeviceToken(String deviceToken) {
        MyIDsApplication.getMainConfig().getInitialConfig().setDefaultIp(deviceToken);
        webRequest.host = deviceToken;
    }

    /**
     * Queues the Intent for onHandleWork under REQUEST_CODE. Any exception from enqueueing is
     * logged and that work is not queued.
     */
    public static void enqueueAction(Context context, Intent intent) {
        try {
            JobIntentService.enqueueWork(context, BackProcessorService.class, REQUEST_CODE, intent);
        } catch (Exception ex) {
            SecureLog.warn(TAG, "startAction Exception : " + ex.getMessage());
        }
    }

    /**
     * Chooses the outbound call mechanism and persists the identity by row id in every case. If
     * choosing on the dialer is allowed, the value is 2. Otherwise "wifi" or "data" gives 1, and
     * "minutes" gives 1 or 0 as decided below. Any other usage value leaves the mechanism
     * unchanged. inbound_usage must be non-null, since equals is called on it.
     */
    public static void applyUsageType(Identity identity, String inbound_usage) {
        if ( !identity.getOutboundCallsAllowChooseOnDialer()) {

            if (inbound_usage.equals("wifi") || inbound_usage.equals("data")) {
                identity.setCallMechanismOut(1L);
            } else if (inbound_usage.equals("minutes")) {
                GlobalSettings settingsStore = MyIDsApplication.getMainConfig().getInitialConfig();
                // "minutes" gives 1 when enterprise management is enabled with a saved user email,
                // or when the config is data-only. Example: enterprise management enabled, an
                // empty user email and not data-only falls to the else branch and stores 0.
                if(((MyIDsApplication.getMainConfig().getEnterpriseManagers().isEnabled() &&
                !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || settingsStore.isDataOnly()))
                {
                    SecureLog.info(TAG, "Application is onboarded with Email address so don't");
                    identity.setCallMechanismOut(1L);
                }
                else {
                    identity.setCallMechanismOut(0L);
                }
            }

        }
        else {
            identity.setCallMechanismOut(2L);
        }

        identity.updateById(identity.getRowId());

    }


    /**
     * Requests the identity's relationship range using the device credentials, the identity number
     * and the default organization id. The result is applied only when return[1] is exactly "0";
     * any other code, or none, leaves the identity untouched.
     */
    public static void fetchIdentityDetails(Identity identity){
        Bundle bundle = new Bundle();
        GlobalSettings settingsStore = MyIDsApplication.getMainConfig().getInitialConfig();
        bundle.putString("device_number", settingsStore.getSipUsername());
        bundle.putString("sip_password", settingsStore.getSipPassword());
        bundle.putString("identity", identity.getNumber());
        bundle.putString("organization_id", settingsStore.getDefaultOrgId()+"");

        // The response Bundle replaces the request Bundle, and its values are read with keys
        // ending in [1].
        bundle = getRequestHelper().getRelationRange(bundle);
        String return_code = bundle.getString("return[1]");
        if(return_code!=null && return_code.equals("0")) {
            identity.setFullIndicator(TypeUtils.parseLong(bundle.getString("full_indicator[1]")));
            identity.setReservedCount(TypeUtils.parseInt(bundle.getString("reserved_count[1]")));
            identity.setRangeStart(TypeUtils.parseLong(bundle.getString("relationship_start[1]")));
            identity.setRangeEnd(TypeUtils.parseLong(bundle.getString("relationship_end[1]")));

            // Water marks are optional in the response, so each is set only when present and
            // otherwise keeps its current value.
            if(bundle.containsKey("low_water_mark[1]")){
                identity.setLowWaterMark(TypeUtils.parseInt(bundle.getString("low_water_mark[1]")));
            }
            if(bundle.containsKey("high_water_mark[1]")){
                identity.setHighWaterMark(TypeUtils.parseInt(bundle.getString("high_water_mark[1]")));
            }

            //After the successfull call fetch identity details using Old Relationship ADK set that value to false
            MyIDsApplication.getMainConfig().getInitialConfig().saveUsingNewRelationshipAdk(false);

            SecureLog.infoStrict(TAG, "isUsingNewRelationshipADK value after : " + MyIDsApplication.getMainConfig().getInitialConfig().isUsingNewRelationshipAdk());

            // The identity is persisted before the work contact is updated. syncContactIdentity
            // closes the identity in its finally block.
            syncContactIdentity(identity);
            AdkServices.updateWorkContact(identity, TAG);
        }
    }

    /**
     * Creates the shared request on first use. If initWebRequest fails before assigning it, this
     * returns null.
     */
    public static WebRequest getWebRequest(){
        if(webRequest == null) {
            initWebRequest();
        }
        return webRequest;
    }

    public static WebRequestAPI getRequestHelper(){
        if(requestHelper==null){
            requestHelper = new WebRequestAPI();
        }
        return requestHelper;
    }

    /**
     * Returns false before initialization or any registration has created the map.
     */
    public static boolean hasHandler(String command){
        if(handlers!=null){
            return handlers.containsKey(command);
        }
        return false;
    }

    /**
     * Builds the request from the stored default IP and access code. The config's secure flag
     * selects https on port 8021 or http on port 8020, and a WebFailoverHandler is attached as
     * progress listener. A new empty handlers map is then created, so handlers registered earlier
     * are discarded. Any exception is logged and swallowed, which leaves the steps after the
     * failure undone.
     */
    public static void initWebRequest(){
        try {
            AppConfig appConfig = MyIDsApplication.getMainConfig();
            String serverAddress = appConfig.getInitialConfig().getDefaultIp();
            String accessCode = appConfig.getInitialConfig().getAccessCode();
            if(MyIDsApplication.getMainConfig().getInitialConfig().isSecureHttp()){
                webRequest = new VettedWebRequest("https", serverAddress,accessCode, 8021);
                SecureLog.infoStrict(TAG, "Using protocal fron config:https port:8021");
            }
            else {
                webRequest = new VettedWebRequest("http", serverAddress,accessCode, 8020);
                SecureLog.infoStrict(TAG, "Using protocal from config:http port:8020");
            }
            webRequest.setProgressListener(new WebFailoverHandler());
            handlers = new HashMap<>();
        } catch(Exception e){
            SecureLog.infoStrict(TAG,"init Exception:"+e.getMessage());
        }
    }

    /**
     * Posts a Range with start set to the value and end fixed at 1, on the caller's thread.
     */
    public static void postIntEvent(int value) {
        final Range range = new Range();
        range.start = value;
        range.end = 1;
        EventBus.getDefault().post(range);
    }

    public static void postIntPairEvent(int start, int end) {
        final Range range = new Range();
        range.start = start;
        range.end = end;
        EventBus.getDefault().post(range);
    }

    /**
     * The first registration for an action wins, and later ones with the same key are ignored
     * rather than replacing it.
     */
    public static void registerHandler(String request, BaseServiceAction serviceAction){
        if(handlers==null){
            handlers = new HashMap<>();
        }

        if(handlers!=null && !handlers.containsKey(request)){
            handlers.put(request, serviceAction);
        }
    }

    /**
     * Runs on the JobIntentService worker thread and passes the Intent extras to the handler
     * registered for its action. Unknown actions and any exception thrown by a handler are only
     * logged, not rethrown.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            if (intent != null) {
                final String action = intent.getAction();
                if (handlers != null && handlers.containsKey(action)) {
                    handlers.get(action).runAction(intent.getExtras());
                } else {
                    SecureLog.warn(TAG, "Unknown request: " + action);
                }
            }
        }
        catch (Exception e){
            SecureLog.warn(TAG,"onHandleWork Exception : "+e.getMessage());
        }
    }
    /**
     * Matches the identity to a stored record by number. On a match, the identity takes that row
     * id, drops its myid_token and name columns, and updates that row. Without a match, an active
     * identity is inserted only when contact permission is granted. Its dialer-minutes flag is off
     * when a user email is saved and on otherwise. An inactive identity without a match is neither
     * inserted nor updated.
     */
    public static void syncContactIdentity(Identity identity){
        String token = identity.getNumber();
        Identity workContact = new Identity();
        String selection = "number=?";
        try{
            if(workContact.searchSorted(selection, new String[]{token}, null)) {
                identity.setRowId(workContact.getRowId());
                identity.removeColumn("myid_token");
                identity.removeColumn("name");
                identity.updateById(workContact.getRowId());
            }
            else if(identity.getActive()){
                //If there is no Contact Permission, we should not create the record on Identity database
                if(DeviceUtil.hasContactPermission()) {
                    SecureLog.info(TAG, "Contact permission is granted, add the identity in database");
                    if (!TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) {
                        //Onboarded with an email address: set the internet number flag to false
                        identity.setDialerMinutesOn(false);
                    } else {
                        identity.setDialerMinutesOn(true);
                    }
                    // The row id is copied from getId only when insert reports success.
                    if (identity.insert()) identity.setRowId(identity.getId());
                }else{
                    SecureLog.info(TAG,"There is no contact permisison to access the database");
                }

            }
        } catch(Exception ex){
            //Ignored; both records are closed below
        } finally {
            workContact.close();
            if(identity != null)
                identity.close();
        }
    }

    /**
     * Copies branding[1] fields into the settings store. Most fields follow one rule: when
     * present, the value is stored and the app is marked branded; when absent, the field is reset
     * to empty or a default. about_us_image and device_level_contact_name are written only when
     * present, so an earlier value survives their absence.
     */
    public static void applyBranding(Bundle bundle, GlobalSettings settingsStore){
        boolean modified = false;
        if(bundle.containsKey("branding[1].operator_icon[1]")){
            // The icon arrives as base64 text that is decoded to a file, and the store keeps the
            // returned result rather than the encoded data.
            String result = FileManager.base64DecodeStringToFile(bundle.getString("branding[1].operator_icon[1]"), "operator_icon.png");
            settingsStore.setOperatorIconLocal(result);
            modified = true;
        }
        else{
            SecureLog.info(TAG, "There is no Operator icon");
            //If newbranding does not provide any overrided icon, but there i local stored icon
            String deleteIconPath = settingsStore.getOperatorIcon();
            // Without a new icon, the stored icon is cleared only when one is recorded; a null
            // setting is left as it is.
            if (deleteIconPath != null) {
                SecureLog.info(TAG, "Removed local stored operator icon from shared preference");
                settingsStore.setOperatorIconLocal("");
            }

        }

        if(bundle.containsKey("branding[1].about_us_image[1]")){
            String result = FileManager.base64DecodeStringToFile(bundle.getString("branding[1].about_us_image[1]"), "about_us_image.png");
            settingsStore.setAboutUsImageLocal(result);
            modified = true;
        }
        if(bundle.containsKey("branding[1].about_us_color[1]")){
            settingsStore.setAboutUsColorLocal(bundle.getString("branding[1].about_us_color[1]"));
            modified = true;
        }
        else{
            settingsStore.setAboutUsColorLocal("");
        }

        if(bundle.containsKey("branding[1].header_footer_color[1]")){
            // Because the key is known to exist, the getString default applies only when the key
            // maps to null.
            String color = bundle.getString("branding[1].header_footer_color[1]", "");
            settingsStore.setThemeColorLocal(color);
            modified = true;
        }
        else{
            //Reset
            settingsStore.setThemeColorLocal("");
        }
        if(bundle.containsKey("branding[1].text_color[1]")){
            String color = bundle.getString("branding[1].text_color[1]", "");
            settingsStore.setTextColorLocal(color);
            modified = true;
        }
        else{
            //Reset
            settingsStore.setTextColorLocal("");
        }

        if(bundle.containsKey("branding[1].customer_care_phone[1]")){
            String ccphone;
            // The customer care phone falls back to DEFAULT_CARE_PHONE only when enterprise
            // management is off. When it is on, a null value or a missing key both become empty.
            // Example: key absent and enterprise off stores DEFAULT_CARE_PHONE.
            if( !MyIDsApplication.getMainConfig().getEnterpriseManagers().isEnabled()) {
                ccphone = bundle.getString("branding[1].customer_care_phone[1]", DEFAULT_CARE_PHONE);
            }else{
                ccphone = bundle.getString("branding[1].customer_care_phone[1]", "");
            }
            settingsStore.setCustomerCarePhoneLocal(ccphone);
            modified = true;
        }
        else{
            //Reset
            if( !MyIDsApplication.getMainConfig().getEnterpriseManagers().isEnabled()) {
                settingsStore.setCustomerCarePhoneLocal(DEFAULT_CARE_PHONE);
            }else{
                settingsStore.setCustomerCarePhoneLocal("");
            }
        }
        if(bundle.containsKey("branding[1].customer_care_email[1]")){
            // The email falls back to DEFAULT_CARE_EMAIL for a null value or a missing key,
            // whether or not enterprise management is enabled.
            String ccemail = bundle.getString("branding[1].customer_care_email[1]", DEFAULT_CARE_EMAIL);
            settingsStore.setCustomerCareEmailLocal(ccemail);
            modified = true;
        }
        else{
            //Reset to default
            settingsStore.setCustomerCareEmailLocal(DEFAULT_CARE_EMAIL);
        }

        if(bundle.containsKey("branding[1].device_level_contact_name[1]")){
            String deviceLevelContactName = bundle.getString("branding[1].device_level_contact_name[1]", "");
            settingsStore.setDeviceLevelContactNameLocal(deviceLevelContactName);
            modified = true;
        }

        // Each social link is cleared when its key is absent, so links from an earlier branding do
        // not remain.
        if(bundle.containsKey("branding[1].facebook_link[1]")){
            String value = bundle.getString("branding[1].facebook_link[1]", "");
            settingsStore.setFacebookLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setFacebookLinkLocal("");
        }

        if(bundle.containsKey("branding[1].linkedin_link[1]")){
            String value = bundle.getString("branding[1].linkedin_link[1]", "");
            settingsStore.setLinkedinLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setLinkedinLinkLocal("");
        }

        if(bundle.containsKey("branding[1].twitter_link[1]")){
            String value = bundle.getString("branding[1].twitter_link[1]", "");
            settingsStore.setTwitterLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setTwitterLinkLocal("");
        }

        if(bundle.containsKey("branding[1].youtube_link[1]")){
            String value = bundle.getString("branding[1].youtube_link[1]", "");
            settingsStore.setYoutubeLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setYoutubeLinkLocal("");
        }

        if(bundle.containsKey("branding[1].dialer_color[1]")){
            String value = bundle.getString("branding[1].dialer_color[1]", "");
            settingsStore.setDialerColorLocal(value);
            modified = true;
        }else{
            settingsStore.setDialerColorLocal("");
        }

        //If any of those configs were enabled then the application is branded.
        settingsStore.setBrandedLocal(modified);

        // FAQs and onboarding load after the branded flag is written. FAQ content can therefore
        // mark the app branded even when no field above was set.
        loadBrandingFaqs(bundle, settingsStore);

        loadBrandingOnboarding(bundle);

        // Posted last, so subscribers refreshing the theme read settings that are already stored.
        postStringEvent("theme");
    }

    /**
     * Mirrors applyBranding field for field, reading keys under orgdetails[1].branding[1] and
     * loading FAQs and onboarding through the org loaders. Both methods write the same settings,
     * so whichever runs later leaves its values and resets as the ones last written.
     */
    public static void applyOrgBranding(Bundle bundle, GlobalSettings settingsStore){
        boolean modified = false;
        if(bundle.containsKey("orgdetails[1].branding[1].operator_icon[1]")){
            String result = FileManager.base64DecodeStringToFile(bundle.getString("orgdetails[1].branding[1].operator_icon[1]"), "operator_icon.png");
            settingsStore.setOperatorIconLocal(result);
            modified = true;
        }
        else{
            SecureLog.info(TAG, "There is no Operator icon");
            //If newbranding does not provide any overrided icon, but there i local stored icon
            String deleteIconPath = settingsStore.getOperatorIcon();
            if (deleteIconPath != null) {
                SecureLog.info(TAG, "Removed local stored operator icon from shared preference");
                settingsStore.setOperatorIconLocal("");
            }

        }

        if(bundle.containsKey("orgdetails[1].branding[1].about_us_image[1]")){
            String result = FileManager.base64DecodeStringToFile(bundle.getString("orgdetails[1].branding[1].about_us_image[1]"), "about_us_image.png");
            settingsStore.setAboutUsImageLocal(result);
            modified = true;
        }
        if(bundle.containsKey("orgdetails[1].branding[1].about_us_color[1]")){
            settingsStore.setAboutUsColorLocal(bundle.getString("orgdetails[1].branding[1].about_us_color[1]"));
            modified = true;
        }
        else{
            settingsStore.setAboutUsColorLocal("");
        }

        if(bundle.containsKey("orgdetails[1].branding[1].header_footer_color[1]")){
            String color = bundle.getString("orgdetails[1].branding[1].header_footer_color[1]", "");
            settingsStore.setThemeColorLocal(color);
            modified = true;
        }
        else{
            //Reset
            settingsStore.setThemeColorLocal("");
        }
        if(bundle.containsKey("orgdetails[1].branding[1].text_color[1]")){
            String color = bundle.getString("orgdetails[1].branding[1].text_color[1]", "");
            settingsStore.setTextColorLocal(color);
            modified = true;
        }
        else{
            //Reset
            settingsStore.setTextColorLocal("");
        }

        if(bundle.containsKey("orgdetails[1].branding[1].customer_care_phone[1]")){
            String ccphone;
            if( !MyIDsApplication.getMainConfig().getEnterpriseManagers().isEnabled()) {
                ccphone = bundle.getString("orgdetails[1].branding[1].customer_care_phone[1]", DEFAULT_CARE_PHONE);
            }else{
                ccphone = bundle.getString("orgdetails[1].branding[1].customer_care_phone[1]", "");
            }
            settingsStore.setCustomerCarePhoneLocal(ccphone);
            modified = true;
        }
        else{
            if( !MyIDsApplication.getMainConfig().getEnterpriseManagers().isEnabled()) {
                settingsStore.setCustomerCarePhoneLocal(DEFAULT_CARE_PHONE);
            }else{
                settingsStore.setCustomerCarePhoneLocal("");
            }
        }
        if(bundle.containsKey("orgdetails[1].branding[1].customer_care_email[1]")){
            String ccemail = bundle.getString("orgdetails[1].branding[1].customer_care_email[1]", DEFAULT_CARE_EMAIL);
            settingsStore.setCustomerCareEmailLocal(ccemail);
            modified = true;
        }
        else{
            //Reset to default
            settingsStore.setCustomerCareEmailLocal(DEFAULT_CARE_EMAIL);
        }

        if(bundle.containsKey("orgdetails[1].branding[1].device_level_contact_name[1]")){
            String deviceLevelContactName = bundle.getString("orgdetails[1].branding[1].device_level_contact_name[1]", "");
            settingsStore.setDeviceLevelContactNameLocal(deviceLevelContactName);
            modified = true;
        }

        if(bundle.containsKey("orgdetails[1].branding[1].facebook_link[1]")){
            String value = bundle.getString("orgdetails[1].branding[1].facebook_link[1]", "");
            settingsStore.setFacebookLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setFacebookLinkLocal("");
        }

        if(bundle.containsKey("orgdetails[1].branding[1].linkedin_link[1]")){
            String value = bundle.getString("orgdetails[1].branding[1].linkedin_link[1]", "");
            settingsStore.setLinkedinLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setLinkedinLinkLocal("");
        }

        if(bundle.containsKey("orgdetails[1].branding[1].twitter_link[1]")){
            String value = bundle.getString("orgdetails[1].branding[1].twitter_link[1]", "");
            settingsStore.setTwitterLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setTwitterLinkLocal("");
        }

        if(bundle.containsKey("orgdetails[1].branding[1].youtube_link[1]")){
            String value = bundle.getString("orgdetails[1].branding[1].youtube_link[1]", "");
            settingsStore.setYoutubeLinkLocal(value);
            modified = true;
        }
        else{
            settingsStore.setYoutubeLinkLocal("");
        }

        if(bundle.containsKey("orgdetails[1].branding[1].dialer_color[1]")){
            String value = bundle.getString("orgdetails[1].branding[1].dialer_color[1]", "");
            settingsStore.setDialerColorLocal(value);
            modified = true;
        }else{
            settingsStore.setDialerColorLocal("");
        }

        //If any of those configs were enabled then the application is branded.
        settingsStore.setBrandedLocal(modified);

        // As in applyBranding, FAQs load after the branded flag is written, so they can set it to
        // true.
        loadOrgFaqs(bundle, settingsStore);

        loadOrgOnboarding(bundle);

        postStringEvent("theme");
    }

    /**
     * Builds a FaqStore from branding[1].faqs[1].android[1] keys using the same language and
     * question walk as loadOrgFaqs. It then stores the JSON and marks the app branded, or sets the
     * stored FAQs to empty when no locale was collected.
     */
    private static void loadBrandingFaqs(Bundle bundle, GlobalSettings settingsStore){
        FaqStore faqs = new FaqStore();

        for(int languageIndex = 1; ; languageIndex++){
            SecureLog.info(TAG, "languageIndex:"+languageIndex);

            String key = String.format("branding[1].faqs[1].android[1].language[%d].value", languageIndex);
            if(!bundle.containsKey(key)){
                SecureLog.info(TAG, "Languange contains value is true:"+key);
                break;
            }

            String locale = bundle.getString(key);
            SecureLog.info(TAG, "Languange setted: "+locale);

            //Load this language
            for (int questionIndex = 1; ; questionIndex++){
                String questionKey = String.format("branding[1].faqs[1].android[1].language[%d].question[%d]", languageIndex, questionIndex);
                String answerKey = String.format("branding[1].faqs[1].android[1].language[%d].answer[%d]", languageIndex, questionIndex);
                if(bundle.containsKey(questionKey) && bundle.containsKey(answerKey)) {
                    faqs.addFaq(locale, bundle.getString(questionKey), bundle.getString(answerKey));
                }
                //Fall back to the faq[n] layout
                else{
                    questionKey = String.format("branding[1].faqs[1].android[1].language[%d].faq[%d].question[1]", languageIndex, questionIndex);
                    answerKey = String.format("branding[1].faqs[1].android[1].language[%d].faq[%d].answer[1]", languageIndex, questionIndex);
                    if(bundle.containsKey(questionKey) && bundle.containsKey(answerKey)) {
                        faqs.addFaq(locale, bundle.getString(questionKey), bundle.getString(answerKey));
                    }
                    else{
                        break;
                    }
                }
            }
        }
        if(faqs.getLocaleCount()>0) {
            settingsStore.setBrandedLocal(true);
            settingsStore.setFaqsLocal(faqs.toJson());
        }else{
            SecureLog.info(TAG, "faqs.getLanguageCount() = 0 need to load onboarding default faqs");
            MyIDsApplication.getMainConfig().getInitialConfig().setFaqsLocal("");
        }
    }


}
