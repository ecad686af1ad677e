/*
 * Static helpers for the voicemail client: shared key and status constants, mailbox and
 * service-selection enums, date labels for message lists, voicemail file naming under the app's
 * data folder, locale choice, a lazily created settings object and a network check. The date
 * helpers format a timestamp into one fixed pattern and parse it straight back, then pick a label
 * of today, yesterday, a weekday name or a calendar date by comparing year and day-of-year with
 * the current day. Formatting only uses the Spanish, Portuguese or US locale, chosen from the
 * device language.
 */
package com.sydera.myids_vvm.sms;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import app.log.SecureLog;
import app.main.VvmApp;
import app.audio.ResourcePrefs;
import app.audio.VvmSettings;
import app.voicemail.GreetingHandler;
import app.voicemail.NetworkState;
import app.voicemail.VvmLogger;
import app.core.res.AppResources;

import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;

import java.io.File;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
    public static final String REPLY_PHONE_NUMBER_ACTION = "PHONENUMBERREPLY";
    public static final String REPLY_MESSAGE_ACTION = "MESSAGEREPLY";
    public static final String REPLY_SHARE_MESSAGE_ACTION = "SHAREMESSAGERREPLY";
    public static final String VOICE_SIGNATURE_TYPE = "voice-signature";
    public static final String NORMAL_GREETING_TYPE = "normal-greeting";
    private static final String TAG = "Utils";
    private static final String APP_FOLDER_NAME = "ExampleVoicemail";
    private static final String SPANISH_LANGUAGE = "es";
    private static final String PORTUGUESE_LANGUAGE = "pt";
    public static final String PARSING_ERROR = "PARSING_ERR";
    public static final String GENERIC_FAILURE = "GENERIC_FAILURE";
    public static final String PLAYER_COMPLETION = "Player_Completion";
    public static final String PLAYER_PAUSED = "Player_Paused";
    /**
     * The same limits that StatusMessageImpl assigns to every status message.
     */
    public static final int MAX_GREETING_LENGTH = 20000;
    public static final int MAX_VOICE_SIGNATURE_LENGTH = 4000;
    public static final String SAVED_STATUS = "Saved";
    public static final int FIRST_SYNC_PAGE = 2;
    public static final int SYNC_PAGE_LIMIT = 4;
    public static final String VOICE_MAIL_PATH_KEY = "voiceMailPath";
    public static final String VOICE_MAIL_DURATION_KEY = "voiceMailDuration";
    public static final String TEXT_CONTENT_KEY = "textcontent";
    public static final String VOICE_MAIL_URGENCY_KEY = "VOICEMAILURGENCY";
    public static final String VOICE_MAIL_SENSITIVITY_KEY = "VOICEMAIL_SENSITIVITY";
    private static final VvmLogger logger = VvmLogger.forClass(Utils.class);
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static VvmSettings instance = null;
    public static String appendFailedMessage = "Append_Failed";
    public static String appendDoneMessage = "Append_Done";
    public static String loginFailedMessage = "Login_Failed";
    public static String loginDoneMessage = "Login_Done";
    public static int maxRecordSize = 8000;
    public static int recordSizeThreshold = 7400;

    /** The type of a stored message; the ordinal is the value of its "type" column. */
    public enum MessageType {
        INBOX
    }

    public enum MailboxFolder {
        NONE,
        INBOX,
        INBOX_SAVED,
        TRASH,
        TRASH_SAVED,
        ENUM_END
    }

    public enum ServiceSelection {
        NONE,
        BACKGROUND_SERVICE_START,
        BACKGROUND_SERVICE_SELECTION_NM,
        BACKGROUND_SERVICE_SELECTION_MAILBOX_UPDATE,
        SERVICE_SELECTION_UPDATE_FLAG,
        SERVICE_SELECTION_DELETE_FLAG,
        BACKGROUND_SERVICE_SELECTION_GU,
        BACKGROUND_SERVICE_END,
        FOREGROUND_SERVICE_START,
        SERVICE_SELECTION_INBOX_SYNC,
        SERVICE_SELECTION_TRASH_SYNC,
        SERVICE_SELECTION_DELETE_INBOX_MESSAGE,
        SERVICE_SELECTION_DELETE_TRASH_MESSAGE,
        SERVICE_SELECTION_INBOX_FIRST_TIME_SYNC,
        SERVICE_SELECTION_TRASH_FIRST_TIME_SYNC,
        SERVICE_SELECTION_DOWNLOAD_ATTACHMENTS,
        SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING,
        SERVICE_SELECTION_APPEN_GREETING_IN_NUT,
        SERVICE_SELECTION_DELETE_GREETING,
        FOREGROUND_SERVICE_END,
        SERVICE_SELECTION_CLOSE_NUT,
        SERVICE_SELECTION_GREETINGS_FIRST_TIME_SYNC,
        SERVICE_SELECTION_GREETINGS_LATER_SYNC,
        SERVICE_SELECTION_FIND_NM_IN_INBOX,
        ENUM_END,
        SERVICE_SELECTION_DOWNLOAD_ALL_ATTACHMENTS,
        SERVICE_SELECTION_RESTORE_FLAG;

        // Out-of-range indexes map to NONE
        public static ServiceSelection fromIndex(int n) {
            // values() lists 27 constants in declaration order, so 0 to 26 are accepted; 24 yields
            // ENUM_END, and 25 and 26 yield the two constants declared after it. Reordering or
            // inserting constants changes what a stored index means.
            ServiceSelection result = NONE;
            ServiceSelection[] types = values();
            if (n >= 0 && n < types.length) {
                result = types[n];
            }
            return result;
        }
    }

    /**
     * Cancels all notifications the app has posted through the system notification service.
     */
    public static void clearNotifications() {
        logger.debug("clearing Notifications");
        NotificationManager nManager = (NotificationManager) VvmApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
    }

    /**
     * File.delete reports failure by returning false rather than throwing, so a missing file or a
     * non-empty directory only produces a log line and the caller gets no result.
     */
    public static void deleteFile(String fileName) {
        try {
            if (!new File(fileName).delete()) {
                logger.debug(GreetingHandler.class.getName() + "Deletion of directory failed!");
            } else {
                logger.debug(GreetingHandler.class.getName() + "Deleted successfully");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Round-trips through a string: the pattern keeps only hours and minutes, so 15:07:45.300
     * comes back as 15:07:00 before formatRelativeDate labels it.
     */
    public static String formatDateMillis(long millis) throws ParseException {
        SimpleDateFormat fromFormatter = getSimpleDateFormat("EEE hh:mma MMM d, yyyy");
        Date date = new Date(millis);
        String formattedDate = fromFormatter.format(date);
        return formatRelativeDate(formattedDate);
    }

    /**
     * Expects strDate in the EEE hh:mma MMM d, yyyy pattern of the locale getSimpleDateFormat
     * picks, and throws ParseException otherwise. The result is a label, a comma and the time in
     * the device's time format; dates after today, like those older than six days, fall through to
     * the MMM d, yyyy label.
     */
    public static String formatRelativeDate(String strDate) throws ParseException {
        SimpleDateFormat fromFormatter = getSimpleDateFormat("EEE hh:mma MMM d, yyyy");
        Date date = fromFormatter.parse(strDate);
        Calendar inCalendar = Calendar.getInstance();
        inCalendar.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // YEAR and DAY_OF_YEAR below together compare calendar days across year boundaries.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String prefix = "";
        // getTimeFormat follows the device's 12 or 24 hour setting, so the same instant can read
        // 3:07 PM or 15:07.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(VvmApp.getContext());
        if (inCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && inCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            prefix = VvmApp.getContext().getResources().getString(AppResources.StringRes.today);
        } else if (inCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && inCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            prefix = VvmApp.getContext().getResources().getString(AppResources.StringRes.yesterday);
        } else {
            DateFormatSymbols symbols = new DateFormatSymbols(getDefaultLocale());
            String[] daysOfWeek = symbols.getWeekdays();
            int dayOfWeekIndex = -2;
            // Dates from two to six days ago are shown by their weekday name
            List<Calendar> pastDaysCalendar = new ArrayList<>();
            for (int counter = 0; counter < 5; counter++) {
                Calendar pastDays = Calendar.getInstance();
                // Offsets run -2, -3, -4, -5 and -6 over the five passes, counted from the current
                // moment, and only the calendar day is compared afterwards.
                pastDays.add(Calendar.DAY_OF_MONTH, dayOfWeekIndex);
                pastDaysCalendar.add(pastDays);
                dayOfWeekIndex--;
            }
            boolean found = false;
            for (Calendar c : pastDaysCalendar) {
                if (inCalendar.get(Calendar.YEAR) == c.get(Calendar.YEAR) && inCalendar.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
                    // DAY_OF_WEEK (1 is Sunday through 7 is Saturday) directly
                    // indexes the getWeekdays array. Element 0 of that array is never used.
                    prefix = daysOfWeek[c.get(Calendar.DAY_OF_WEEK)];
                    c.get(Calendar.AM_PM);
                    found = true;
                    break;
                }
            }
            if (!found) {
                SimpleDateFormat displayFormatter = getSimpleDateFormat("MMM d, yyyy");
                prefix = displayFormatter.format(date);
            }
        }
        return prefix + ", " + timeFormat.format(date);
    }

    /**
     * Same minute-precision round trip as formatDateMillis, feeding formatShortDate instead.
     */
    public static String formatShortDateMillis(long millis) throws ParseException {
        SimpleDateFormat fromFormatter = getSimpleDateFormat("EEE hh:mma MMM d, yyyy");
        Date date = new Date(millis);
        String formattedDate = fromFormatter.format(date);
        return formatShortDate(formattedDate);
    }

    /**
     * Gives a single short label rather than label plus time: the time alone for today, the
     * yesterday string, a weekday name for two to six days ago, otherwise month abbreviation and
     * two-digit day. An empty input or any exception, parse failures included, returns the text
     * Invalid date, so no ParseException escapes despite the signature.
     */
    public static String formatShortDate(String strDate) throws ParseException {
        if (TextUtils.isEmpty(strDate)) {
            return "Invalid date";
        }
        try {
            SimpleDateFormat fromFormatter = getSimpleDateFormat("EEE hh:mma MMM d, yyyy");
            Date date = fromFormatter.parse(strDate);
            Calendar inCalendar = Calendar.getInstance();
            inCalendar.setTime(date);
            Calendar today = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            boolean is24Hour = android.text.format.DateFormat.is24HourFormat(VvmApp.getContext());
            // Chooses HH:mm or hh:mm a from the device's 24-hour setting; 15:07 becomes 03:07 PM
            // in 12-hour mode with the US locale.
            SimpleDateFormat amFormat = getSimpleDateFormat(is24Hour ? "HH:mm" : "hh:mm a");
            // Today is tested by negation: every other date is handled inside this branch and only
            // today reaches the time-only return below.
            if (inCalendar.get(Calendar.YEAR) != today.get(Calendar.YEAR) || inCalendar.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
                if (inCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && inCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                    return VvmApp.getContext().getResources().getString(AppResources.StringRes.yesterday);
                }
                DateFormatSymbols symbols = new DateFormatSymbols(getDefaultLocale());
                String[] daysOfWeek = symbols.getWeekdays();
                int dayOfWeekIndex = -2;
                // Dates from two to six days ago are shown by their weekday name
                List<Calendar> pastDaysCalendar = new ArrayList<>();
                for (int counter = 0; counter < 5; counter++) {
                    Calendar pastDays = Calendar.getInstance();
                    pastDays.add(Calendar.DAY_OF_MONTH, dayOfWeekIndex);
                    pastDaysCalendar.add(pastDays);
                    dayOfWeekIndex--;
                }
                for (Calendar c : pastDaysCalendar) {
                    if (inCalendar.get(Calendar.YEAR) == c.get(Calendar.YEAR) && inCalendar.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
                        return daysOfWeek[c.get(Calendar.DAY_OF_WEEK)];
                    }
                }
                SimpleDateFormat displayFormatter = getSimpleDateFormat(is24Hour ? "MMM d, yyyy, HH:mm" : "MMM d, yyyy, hh:mm a");
                SimpleDateFormat monthFormatter = getSimpleDateFormat("MMM");
                // dd pads to two digits, so the fifth of a month prints as 05.
                SimpleDateFormat dayFormatter = getSimpleDateFormat("dd");
                String monthName = monthFormatter.format(date);
                String dayOfMonth = dayFormatter.format(date);
                // With both parts present the result is the month abbreviation, a space and a day
                // such as 05; if either part is empty only the day is returned.
                return (TextUtils.isEmpty(monthName) || TextUtils.isEmpty(dayOfMonth)) ? dayOfMonth : monthName + " " + dayOfMonth;
            }
            VvmApp.getContext().getResources().getString(AppResources.StringRes.today);
            SecureLog.debug(TAG, "Todays'time : " + amFormat.format(date));
            return amFormat.format(date);
        } catch (Exception ex) {
            SecureLog.error(TAG, " Exception : " + ex.getMessage());
            return "Invalid date";
        }
    }

    /**
     * Returns a path of the form <app folder><localeDir>/Voicemail_AMR_yyyyMMdd_HHmmss_SSSSSS.AMR,
     * or an empty string when a step throws, for example when getApplicationFolderPath returns
     * null and new File(null) throws NullPointerException.
     */
    public static String createVoicemailFileName(String localeDir) {
        String fileName = "";
        try {
            String localePath = getApplicationFolderPath(VvmApp.getContext(), localeDir);
            File folder = new File(localePath);
            if (!folder.exists()) {
                // mkdir creates only the final directory, not missing parents.
                folder.mkdir();
            }
            Date resultdate = new Date(System.currentTimeMillis());
            // SimpleDateFormat's S field is milliseconds, so six S letters zero-pad it and 45 ms
            // prints as 000045; the quoted AMR is literal text.
            SimpleDateFormat sdf = getSimpleDateFormat("'AMR'_yyyyMMdd_HHmmss_SSSSSS");
            String formattedDate = sdf.format(resultdate);
            fileName = folder.getAbsolutePath() + File.separator + "Voicemail_" + formattedDate + ".AMR";
            logger.debug("Greeting file name: " + fileName);
            return fileName;
        } catch (Exception ex) {
            ex.printStackTrace();
            return fileName;
        }
    }

    /**
     * Joins dataDir, a separator, the ExampleVoicemail folder name and localeDir, with no
     * separator between the last two, so localeDir must start with one to name a subfolder: "/es"
     * gives .../ExampleVoicemail/es, "es" gives .../ExampleVoicemailes. Returns null for a null
     * context or when the package lookup throws.
     */
    public static String getApplicationFolderPath(Context context, String localeDir) {
        try {
            if (context != null) {
                String appFileDir = MAMPackageManagement.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0).applicationInfo.dataDir;
                String mailFileDir = appFileDir + File.separator + APP_FOLDER_NAME + localeDir;
                return mailFileDir;
            }
            return null;
        } catch (Exception ex) {
            SecureLog.error(TAG, "getApplicationFolderPath exception : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Only Spanish and Portuguese device languages are kept; any other language, such as fr, and
     * an empty language both map to Locale.US.
     */
    public static java.util.Locale getDefaultLocale() {
        String defaultLocal = java.util.Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(defaultLocal)) {
            try {
                if (defaultLocal.equalsIgnoreCase(SPANISH_LANGUAGE)) {
                    return java.util.Locale.forLanguageTag(SPANISH_LANGUAGE);
                }
                return defaultLocal.equalsIgnoreCase(PORTUGUESE_LANGUAGE) ? java.util.Locale.forLanguageTag(PORTUGUESE_LANGUAGE) : java.util.Locale.US;
            } catch (Exception ex) {
                SecureLog.error(TAG, "getDefaultLocal exception:  " + ex.getMessage());
                return java.util.Locale.US;
            }
        } else {
            return java.util.Locale.US;
        }
    }

    /**
     * Applies the same language rule as getDefaultLocale and builds a new formatter on each call,
     * so callers never share SimpleDateFormat state; every call also writes an info log line.
     */
    private static SimpleDateFormat getSimpleDateFormat(String dateFormatString) {
        String defaultLocal = java.util.Locale.getDefault().getLanguage();
        SecureLog.info(TAG, "getSimpleDateFormatInstance local :" + defaultLocal);
        if (!TextUtils.isEmpty(defaultLocal)) {
            try {
                if (defaultLocal.equalsIgnoreCase("es")) {
                    return new SimpleDateFormat(dateFormatString, java.util.Locale.forLanguageTag("es"));
                }
                return defaultLocal.equalsIgnoreCase(PORTUGUESE_LANGUAGE) ? new SimpleDateFormat(dateFormatString, java.util.Locale.forLanguageTag(PORTUGUESE_LANGUAGE)) : new SimpleDateFormat(dateFormatString, java.util.Locale.US);
            } catch (Exception ex) {
                SecureLog.error(TAG, "getSimpleDateFormatInstance " + ex.getMessage());
                return new SimpleDateFormat(dateFormatString, java.util.Locale.US);
            }
        } else {
            return new SimpleDateFormat(dateFormatString, java.util.Locale.US);
        }
    }

    public static VvmSettings getInstance() {
        if (instance == null) {
            instance = new VvmSettings();
        }
        return instance;
    }

    /**
     * Wi-Fi alone counts as available, while mobile data counts only when ResourcePrefs reports
     * greetings enabled. Any exception is printed and the result stays false.
     */
    public static boolean isNetworkAvailable() {
        boolean res = false;
        try {
            ResourcePrefs pref = new ResourcePrefs();
            NetworkState netstate = NetworkState.getInstance();
            if (netstate.isWifiConnected()) {
                res = true;
            } else if (pref.isGreetingEnabled() && netstate.isMobileConnected()) {
                res = true;
            } else {
                logger.debug("WIFI Or Data Connection not avaliable");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * A null receivedTime falls back to the current time, so callers always get a usable
     * timestamp.
     */
    public static long getMillisOrNow(Date receivedTime) {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long timeInMillis = System.currentTimeMillis();
        if (receivedTime != null) {
            timeInMillis = receivedTime.getTime();
        }
        return timeInMillis;
    }
}
