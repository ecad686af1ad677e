/*
 * Wraps Android logging with per-module filtering and masking of credentials, chosen by whether
 * logging is enabled in the app credentials. When enabled, messages are written as given, but only
 * for tags whose module switch in ModuleLogSettings is on; otherwise 0 is returned. When disabled,
 * every message is written with no module filtering, but first passed through sanitize, which
 * empties content URIs, masks sensitive URL parameters and START_TAG values, and empties messages
 * mentioning VVM. The error methods skip both filtering and sanitizing, and infoStrict logs only
 * when enabled and the module is on. All paths strip carriage returns and newlines.
 */
package app.log;

import android.util.Log;
import android.webkit.URLUtil;

import app.branding.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SecureLog {


    /**
     * Exact parameter names for URL masking, and substrings searched for in START_TAG messages.
     */
    private static List<String> SENSITIVE_KEYS = new ArrayList<>();
    static {
        SENSITIVE_KEYS.add("sip_password");
        SENSITIVE_KEYS.add("password");
        SENSITIVE_KEYS.add("pwd");
        SENSITIVE_KEYS.add("stun_address");
        SENSITIVE_KEYS.add("sip_address");
        SENSITIVE_KEYS.add("sip_username");
        SENSITIVE_KEYS.add("userid");
        SENSITIVE_KEYS.add("myid_token");
        SENSITIVE_KEYS.add("adk_address");
        SENSITIVE_KEYS.add("ami_server");
        SENSITIVE_KEYS.add("ami_host");
        SENSITIVE_KEYS.add("otp");
        SENSITIVE_KEYS.add("user_name");
        SENSITIVE_KEYS.add("username");
    }

    private static final String MASK = "xxxxx";
    private static final String TAG = "MLog";

    /**
     * Created when the class loads; init replaces it, and isModuleEnabled reads whichever instance
     * is current.
     */
    private static ModuleLogSettings settings = new ModuleLogSettings();

    /**
     * Reloads the per-module settings once the app context is known; settings built before that
     * have no preferences to read.
     */
    public static void init() {
        settings = new ModuleLogSettings();
    }

    /**
     * Returns what Log.d returns, or 0 when the module filter suppresses the message.
     */
    public static int debug(String tag, String msg) {

        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.d(tag, stripNewlines(msg)) : 0;
        }
        else {
            return Log.d(tag, stripNewlines(sanitize(msg)));
        }
    }

    public static int debug(String tag, String msg, Throwable tr) {
        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.d(tag, stripNewlines(msg), tr) : 0;
        }
        else {
            return Log.d(tag, stripNewlines(sanitize(msg)), tr);
        }

    }

    /**
     * Verbose level, filtered and sanitized the same way as debug.
     */
    public static int verbose(String tag, String msg) {
        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.v(tag, stripNewlines(msg)) : 0;
        }
        else {
            return Log.v(tag, stripNewlines(sanitize(msg)));
        }
    }

    /**
     * Call tracing (entry into and exit from a step); written at verbose level.
     */
    public static int trace(String tag, String msg) {
        return verbose(tag, msg);
    }

    /**
     * Written unfiltered and unsanitized whether or not logging is enabled.
     */
    public static int error(String tag, String msg) {
        return Log.e(tag, stripNewlines(msg));
    }

    public static int error(String tag, String msg, Throwable tr) {
        return Log.e(tag, stripNewlines(msg), tr);
    }

    /**
     * Unlike info, writes nothing at all when logging is disabled, rather than a sanitized copy.
     */
    public static int infoStrict(String tag, String msg){
        if(isLoggingEnabled() && isModuleEnabled(tag)){
            return Log.i(tag, stripNewlines(msg));
        }
        return 0;
    }

    public static int infoStrict(String tag, String msg, Throwable tr){
        if(isLoggingEnabled() && isModuleEnabled(tag)){
            return Log.i(tag, stripNewlines(msg),tr);
        }
        return 0;
    }

    /**
     * Replaces the text after the last colon with the mask when any sensitive key appears anywhere
     * in the message. Example: "START_TAG sip_password:abc" splits on ':' to a last part "abc" and
     * becomes "START_TAG sip_password:xxxxx".
     */
    private static String maskLastSegment(String inputString){

        try {
            if(containsSensitiveKey(inputString)) {
                String last_text = "";
                String[] split = inputString.split(":");
                last_text = split[split.length - 1];
                // replace swaps every occurrence of that text in the message, not only the final
                // one.
                return inputString.replace(last_text, MASK);
            }
            return inputString;
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Content URIs yield an empty string; anything else is split on '?', '&' and ',' and each
     * key=value part is checked.
     */
    private static String maskUrlParams(String url){

        /*
         * Mask any sensitive URL parameters with an "xxxxx" text (credentials, etc )
         */
        try{
            if (URLUtil.isContentUrl(url) || url.contains("content://com")){
                return "";
            }

            String param[] = url.split("[&,?]");

            if ( param.length > 0 ) {

                // The first piece is the address before any parameters, so nulling it keeps it out
                // of the key check.
                param[0] = null;

                for (String p : param) {

                    if (p != null) {
                        // A part with no '=' has no arr[1]; the exception lands in the catch, and
                        // the whole message becomes empty.
                        String[] arr = p.split("=");
                        String key = arr[0];
                        String value = arr[1];

                        if (SENSITIVE_KEYS.contains(key.trim()) && isNonEmpty(value.trim())){
                            url = url.replace(value.trim(), MASK);
                        }

                    }
                }
                return url;
            }
            return "";
        }catch(Exception e){
            return "";
        }

    }

    /**
     * Any message mentioning VVM is reduced to an empty string instead of being partly masked.
     */
    private static String dropVvmMessage(String inputString) {

        try{
            if(inputString.contains("VVM")){
                return "";
            }
            return inputString;
        }catch(Exception e){
            return "";
        }

    }

    public static int info(String tag, String msg) {

        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.i(tag, stripNewlines(msg)) : 0;
        }
        else{
            return Log.i(tag, stripNewlines(sanitize(msg)));
        }
    }

    public static int info(String tag, String msg, Throwable tr) {

        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.i(tag, stripNewlines(msg), tr) : 0;
        }
        else {
            return Log.i(tag, stripNewlines(sanitize(msg)), tr);
        }
    }

    /**
     * True when messages are sanitized rather than filtered by module.
     */
    public static boolean isDisabled() {
        return !isLoggingEnabled(  );
    }

    // When true, messages are logged unsanitized, filtered per module
    public static boolean isLoggingEnabled(  ) {

        // False when there are no credentials yet, so early messages go through the sanitized
        // path.
        return((AppConfig.getCredentials() != null) && (AppConfig.getCredentials().isEnabled()));
    }

    public static boolean isModuleEnabled(final String moduleName) {
        return(settings.isModuleEnabled(  moduleName  ));
    }

    private static boolean isNonEmpty(String value){

        if ( value.equalsIgnoreCase("") || value == null ) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isUrlLike ( String inputString ) {
        //Check to see if the string is a valid URL or a content URI
        return inputString == null || !URLUtil.isValidUrl(inputString) ? inputString.contains("content://com") : true;
    }

    /**
     * Removes every \n and \r so one call gives one log line; null gives an empty string.
     */
    private static String stripNewlines(String argument){
        String result = "";
        try{
            if (argument != null) {
                result += argument.replaceAll("\\n", "").replaceAll("\\r", "");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The checks run in order and only the first match applies, so a URL containing VVM is masked,
     * not emptied. Any exception is logged under this class's tag and yields an empty message.
     */
    private static String sanitize ( String inputString ){

        try {
            /**
             * Mask sensitive parameters of incoming URLs
             */
            if (isUrlLike(inputString)) {
                return maskUrlParams(inputString);
            } else if (inputString.contains("START_TAG")){
                return maskLastSegment(inputString);
            } else if (inputString.contains("VVM")){
                return dropVvmMessage(inputString);
            }

            return inputString;
        }catch(Exception e){
            Log.e(TAG, "secureLogBeforePrinting() - Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Plain substring test, so "username" is found inside "sip_username" and any longer word.
     */
    private static boolean containsSensitiveKey(String val){

        for (String key : SENSITIVE_KEYS){
            if (val.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Behaves exactly like info with the same arguments.
     */
    public static int infoRedacted(String tag, String msg) {
        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.i(tag, stripNewlines(msg)) : 0;
        }
        else{
            return Log.i(tag, stripNewlines(sanitize(msg)));
        }
    }

    public static int infoRedacted(String tag, String msg, Throwable tr) {
        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.i(tag, stripNewlines(msg), tr) : 0;
        }
        else {
            return Log.i(tag, stripNewlines(sanitize(msg)), tr);
        }
    }

    /**
     * Same enabled/disabled split as debug, at warning level.
     */
    public static int warn(String tag, String msg) {
        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.w(tag, stripNewlines(msg)) : 0;
        }
        else{
            return Log.w(tag, stripNewlines(sanitize(msg)));
        }
    }

    public static int warn(String tag, String msg, Throwable tr) {
        if ( isLoggingEnabled(  ) ) {
            return (isModuleEnabled(tag)) ? Log.w(tag, stripNewlines(msg), tr) : 0;
        }
        else {
            return Log.w(tag, stripNewlines(sanitize(msg)), tr);
        }
    }
}
