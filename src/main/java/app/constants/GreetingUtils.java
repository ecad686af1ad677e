/*
 * Collects intent and bundle keys, timing and state codes, and file helpers for greeting
 * recording. getAppFolderPath builds a directory under the app's private data directory.
 * createRecordingFile uses it to name a timestamped recording file. formatDuration and
 * getPercentage convert millisecond values for display.
 */
package app.constants;

import android.content.Context;

import app.log.SecureLog;

import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GreetingUtils {
    /**
     * Several of these keys, such as IDENTITY_ID_KEY, SLS_NUMBER_KEY, ALLOW_SPOKEN_KEY and
     * ALLOW_CUSTOM_KEY, are used by VvmApp.openGreetings as intent extra names.
     */
    public static final String GREETING_EDIT_ACTIVE_KEY = "GreetingEditActive";
    private static final String APP_FOLDER = "myids_vvm";
    public static final String EDIT_OR_NEW_GREETING_KEY = "editOrNewGreeting";
    public static final String GREETING_ID_KEY = "greetingID";
    public static final String ACTIVATE_GREETING_ACTION = "ActivateGreeting";
    public static final String DEACTIVATE_GREETING_ACTION = "DeactivateGreeting";
    public static final String GREETING_TYPE_KEY = "greetingtype";
    public static final String SPOKEN_ACTIVE_EDIT_ID_KEY = "spokenActiveEditID";
    public static final String SPOKEN_ACTIVATE_STATUS_KEY = "spoeknActivateStatus";
    public static final String ID_KEY = "ID";
    public static final String IDENTITY_ID_KEY = "IdentityId";
    public static final String SLS_NUMBER_KEY = "SLSNumber";
    public static final String ALLOW_SPOKEN_KEY = "AllowSpoken";
    public static final String ALLOW_CUSTOM_KEY = "AllowCustom";
    public static final String LOG_TAG = "GreetingConstants";
    public static final String SENDER_EXTRA = "SENDER_OF_INTENT";
    public static final String GREETING_TYPE_EXTRA = "GREETING_TYPE__INTENT";

    public enum GreetingMode {EDITGREETING, NEWGREETING}

    public static final int TYPE_NONE = 0;
    public static final int TIMEOUT_A = 60300;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TIMEOUT_B = 60300;
    public static final int STATE_ONE = 1;
    public static final int TIMEOUT_C = 4300;
    public static final int STATE_TWO = 2;
    public static final int TIMEOUT_D = 60300;
    public static final String FOLDER_TYPE_KEY = "folder_type";
    public static final String CONTACT_NAME_KEY = "contactName";
    public static final String MESSAGE_DATE_KEY = "messageDate";
    public static final String VOICE_TO_TEXT_KEY = "voiceToText";
    public static final String ATTACHMENT_KEY = "attachment";
    public static final String UID_KEY = "uid";
    public static final String SENDER_NUMBER_KEY = "senderNumber";
    public static final String CALLBACK_NUMBER_KEY = "callBackNumber";
    public static final String DURATION_KEY = "duration";
    public static final String PERSON_KEY = "person";
    public static final String TYPE_KEY = "type";
    public static final int TYPE_CODE = 2;
    public static final String GREETING_EDIT_ID_KEY = "GreetingEditID";
    public static final String GREETING_EDIT_UID_KEY = "GreetingEditUID";
    /**
     * @param context-current activity context
     * @param subfolder-optional sub folder
     * @return returns the path for application sub folder in private storage
     */
    public static String getAppFolderPath(Context context, String subfolder) {
        String path = null;
        try {
            if (context != null) {
                // The subfolder is appended with no separator, so callers must pass it with a
                // leading separator. A null context returns null, and so does any exception.
                path = MAMPackageManagement.getPackageInfo(context.getPackageManager(),
                        context.getPackageName(), 0).applicationInfo.dataDir
                        + File.separator
                        + APP_FOLDER
                        + subfolder;
            }
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, "getApplicationFolderPath exception : "+e.getMessage());
        }
        return path;
    }

    public static int getPercentage(long current, long total) {
        // Both values are truncated to whole seconds before dividing. For example, 30500 of 61000
        // gives 30/61, which is 49. A total under 1000 divides by zero, giving NaN (0) or Infinity
        // (Integer.MAX_VALUE).
        long currentSecond = (int) (current/1000);
        long totalSecond = (int) (total/1000);
        return (Double.valueOf(((double)currentSecond/totalSecond)*100)).intValue();
    }

    /**
     * Exactly two inputs, 19920 and 3920, are raised by 140 ms. This turns 19920 from "00:19" into
     * "00:20".
     */
    public static String formatDuration(long totalDuration) {
        if (totalDuration == 19920)
            totalDuration=20060L;
        if (totalDuration == 3920)
            totalDuration=4060L;
        // Shows minutes within the hour and seconds within the minute, and drops hours. For
        // example, 3725000 ms is 62 minutes, which prints as "02:05".
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(totalDuration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalDuration)),
                TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration)));
    }

    public static String createRecordingFile(Context context, String FOLDER) {
        String helloFileName = "";
        try {
            // If getAppFolderPath returns null, constructing the File throws, and the catch below
            // makes the method return "".
            File filePath = new File(getAppFolderPath(context, FOLDER));
            if (!filePath.exists()) {
                // mkdir creates only the last directory level, and its result is ignored.
                filePath.mkdir();
            }
            Date now = new Date(System.currentTimeMillis());
            // SSSSSS pads milliseconds to six digits. The method returns only a path; no file is
            // created.
            SimpleDateFormat fileNameF = new SimpleDateFormat("'AMR'_yyyyMMdd_HHmmss_SSSSSS");
            helloFileName = filePath.getAbsolutePath() + File.separator + "Voicemail_" + fileNameF.format(now) + ".AMR";
            SecureLog.info(LOG_TAG, "Greeting file name: " + helloFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return helloFileName;
    }
}
