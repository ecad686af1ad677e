/*
 * Routes the app's runtime-permission results and answers permission checks. An activity forwards
 * its onRequestPermissionsResult callback to the static dispatcher, which picks a handler by
 * request code; each handler tests grantResults with allGranted and either posts a
 * PermissionResultEvent on the default EventBus or passes the activity to a dialog class from
 * app.permission.dialog. Several handlers act only while the shared initial config reports
 * isAskingPermission() as false, and some dialogs' buttons clear that flag. The has*Permissions
 * checks each read a permission array held by a dialog class, and buildMissingPermissionsMessage
 * turns their answers into user text.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import app.log.SecureLog;
import app.permission.dialog.AllPermissionsDialog;
import app.permission.dialog.AllWithOutSmsPermissionsDialog;
import app.permission.dialog.AudioLocationPermissionsDialog;
import app.permission.dialog.AudioPhonePermissionsDialog;
import app.permission.dialog.CameraPermissions;
import app.permission.dialog.ContactsPermissions;
import app.permission.dialog.LocationPermissions;
import app.permission.dialog.PhoneStatePermissions;
import app.permission.dialog.RecordAudioPermissions;
import app.permission.dialog.SmsLocationPermissions;
import app.permission.dialog.SmsPermissions;
import app.permission.dialog.StartupPermissions;
import app.permission.dialog.StoragePermissions;
import app.permission.event.PermissionResultEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionsUtil
 * <p>
 * A centralized place where to request for permissions and check for it.
 * <p>
 * Don't forget to add onRequestPermissionsResult() to the project,
 * once you get permission callback you just need to call this method and
 * it will manage everything for you.
 */
public class PermissionsUtil {

    /**
     * Tag passed to every SecureLog call in this class.
     */
    public static final String TAG = "PermissionsUtil";

    // Constants
    public static final int REQUEST_ALL_PERMISSIONS = 1110;
    /**
     * The system sends each request code back in onRequestPermissionsResult, and the handler is
     * chosen by that code, so every value must stay distinct. A handler that finds everything
     * granted posts the same code in its PermissionResultEvent, so subscribers can match it.
     */
    public static final int REQUEST_CONTACTS = 1111;
    public static final int REQUEST_RECORD_AUDIO = 1112;

    public static final int REQUEST_SMS = 1113;
    public static final int REQUEST_LOCATION = 1114;

    public static final int REQUEST_STORAGE = 1115;
    public static final int REQUEST_PHONE_STATE = 1116;

    public static final int REQUEST_ALL_WITHOUT_SMS = 1117;

    /**
     * None of the REQUEST_CODE_ constants has a case in onRequestPermissionsResult, so results
     * under them reach its default branch and are not handled here.
     */
    public static final int REQUEST_CODE_1118 = 1118;
    public static final int REQUEST_CODE_1119 = 1119;
    public static final int REQUEST_CODE_1121 = 1121;
    public static final int REQUEST_CODE_1123 = 1123;
    public static final int REQUEST_CODE_1124 = 1124;
    public static final int REQUEST_CODE_1125 = 1125;
    public static final int REQUEST_CODE_1126 = 1126;
    /**
     * Shares handleRecordAudioResult with REQUEST_RECORD_AUDIO. The handler posts or passes on
     * whichever of the two codes arrived, so the two callers stay distinguishable.
     */
    public static final int REQUEST_RECORD_AUDIO_SECONDARY = 1127;

    /**
     * This pair shares handleLocationAndRecordAudioResult in the same way: the arriving code is
     * carried through to the event or the dialog.
     */
    public static final int REQUEST_LOCATION_AND_RECORD_AUDIO = 1128;
    public static final int REQUEST_LOCATION_AND_RECORD_AUDIO_SECONDARY = 1129;
    public static final int REQUEST_AUDIO_PHONE = 1131;
    /**
     * REQUEST_HOME_STARTUP and REQUEST_HOME_STARTUP_SECONDARY both go to handleHomeStartupResult,
     * which posts whichever code it received.
     */
    public static final int REQUEST_HOME_STARTUP = 1130;
    public static final int REQUEST_HOME_STARTUP_SECONDARY = 1132;
    public static final int REQUEST_CODE_1134 = 1134;
    public static final int REQUEST_ALL_PERMISSIONS_SMS_LOC = 1122;

    ///////
    // Handlers for After-Request Permissions
    ///////

    public static void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        // Dispatch depends on requestCode alone. The permissions array is forwarded only to the
        // handlers that take it. Unknown codes fall to default and nothing happens.
        switch (requestCode) {
            case REQUEST_ALL_PERMISSIONS:
                handleAllPermissionsResult(activity, grantResults);
                break;
            case REQUEST_SMS:
                handleSmsResult(activity, grantResults, REQUEST_SMS);
                break;
            case REQUEST_RECORD_AUDIO:
            case REQUEST_RECORD_AUDIO_SECONDARY:
                handleRecordAudioResult(activity, grantResults, requestCode);
                break;
            case REQUEST_CONTACTS:
                handleContactsResult(activity, grantResults);
                break;
            case REQUEST_PHONE_STATE:
                handlePhoneStateResult(activity, grantResults);
                break;
            case REQUEST_STORAGE:
                handleStorageResult(activity, grantResults);
                break;
            case REQUEST_LOCATION_AND_RECORD_AUDIO:
            case REQUEST_LOCATION_AND_RECORD_AUDIO_SECONDARY:
                handleLocationAndRecordAudioResult(activity, grantResults, permissions, requestCode);
                break;
            case REQUEST_HOME_STARTUP:
            case REQUEST_HOME_STARTUP_SECONDARY:
                handleHomeStartupResult(activity, grantResults, permissions, requestCode);
                break;
            case REQUEST_LOCATION:
                handleLocationResult(activity, grantResults);
                break;
            case REQUEST_AUDIO_PHONE:
                handlePhonePermissionsResult(activity, grantResults, permissions, requestCode);
                break;
            case REQUEST_ALL_WITHOUT_SMS:
                handleAllWithoutSmsResult(activity, grantResults);
                break;
            case REQUEST_ALL_PERMISSIONS_SMS_LOC:
                handleAllPermissionsSmsLocResult(activity,grantResults);
                break;
            default:
                break;
        }
    }

    /**
     * Every handler below follows one pattern. allGranted decides, a grant posts the event, and a
     * denial opens the matching dialog. This one falls back to SmsLocationPermissions.
     */
    private static void handleAllPermissionsSmsLocResult(Activity activity, int[] grantResults) {
        boolean result;
        SecureLog.info(TAG, "handlerOfAllPermissionsSMSLoc() - Received response for permissions request.");

        result = allGranted(grantResults);
        if(result) {
            postResult(REQUEST_ALL_PERMISSIONS_SMS_LOC);
        } else {
            SecureLog.warn(TAG, "handlerOfAllPermissionsSMSLoc() - Permissions were NOT granted.");
            SmsLocationPermissions.showPermissionDialog(activity);
        }
    }

    /**
     * A denial goes to AllWithOutSmsPermissionsDialog, whose rationale button re-requests under
     * REQUEST_ALL_WITHOUT_SMS. A repeated denial therefore comes back here.
     */
    private static void handleAllWithoutSmsResult(Activity activity, @NonNull int[] grantResults) {
        boolean result;
        SecureLog.info(TAG, "handlerOfAllPermissionsWithOutSms() - Received response for permissions request.");

        result = allGranted(grantResults);
        if(result) {
            postResult(REQUEST_ALL_WITHOUT_SMS);
        } else {
            SecureLog.warn(TAG, "handlerOfAllPermissionsWithOutSms() - Permissions were NOT granted.");
            AllWithOutSmsPermissionsDialog.showPermissionDeniedDialog(activity);
        }
    }

    /**
     * A denial goes to AllPermissionsDialog, whose rationale button re-requests under
     * REQUEST_ALL_PERMISSIONS. The answer then returns to this handler.
     */
    private static void handleAllPermissionsResult(Activity activity, @NonNull int[] grantResults) {
        boolean result;

        SecureLog.info(TAG, "handlerOfAllPermissions() - Received response for permissions request.");

        result = allGranted(grantResults);
        if(result) {
            postResult(REQUEST_ALL_PERMISSIONS);
        } else {
            SecureLog.warn(TAG, "handlerOfAllPermissions() - Permissions were NOT granted.");
            AllPermissionsDialog.showPermissionDeniedDialog(activity);
        }
    }

    private static void handleContactsResult(Activity activity, @NonNull int[] grantResults) {
        boolean result;

        SecureLog.info(TAG, "handlerOfContactsPermissions() - Received response for permissions request.");

        result = allGranted(grantResults);
        if(result) {
            postResult(REQUEST_CONTACTS);
        } else {
            SecureLog.warn(TAG, "handlerOfContactsPermissions() - Permissions were NOT granted.");
            ContactsPermissions.showPermissionDialog(activity);
        }
    }

    /**
     * Only REQUEST_SMS is routed here, so requestCode equals REQUEST_SMS. It is handed on to
     * SmsPermissions.showPermissionDialog for its follow-up.
     */
    private static void handleSmsResult(Activity activity, @NonNull int[] grantResults, int requestCode) {
        boolean result;

        SecureLog.info(TAG, "handlerOfSMSPermissions() - Received response for permissions request.");

        result = allGranted(grantResults);
        if(result) {
            postResult(REQUEST_SMS);
        } else {
            SecureLog.info(TAG,"handlerOfSMSPermissions() - Permissions were NOT granted.");
            SmsPermissions.showPermissionDialog(activity,requestCode);
        }
    }

    private static void handleStorageResult(Activity activity, @NonNull int[] grantResults) {
        boolean result;

        SecureLog.info(TAG, "handlerOfStoragePermissions() - Received response for permissions request.");

        result = allGranted(grantResults);
        if(result) {
            postResult(REQUEST_STORAGE);
        } else {
            SecureLog.warn(TAG, "handlerOfStoragePermissions() - Permissions were NOT granted.");
            StoragePermissions.showPermissionDialog(activity);
        }
    }
    /**
     * Handles both record-audio codes and posts, or passes to the dialog, whichever one arrived.
     */
    private static void handleRecordAudioResult(Activity activity, @NonNull int[] grantResults, int requestCode) {
        boolean result;

        SecureLog.info(TAG, "handlerOfRecordAudioPermissions() -Received response for permissions request.");

        // While the shared config reports isAskingPermission() as true, the result is dropped: no
        // event is posted and no dialog appears. The same gate guards the phone-state, location
        // and location-plus-audio handlers.
        if(!MyIDsApplication.getMainConfig().getInitialConfig().isAskingPermission()) {
            result = allGranted(grantResults);
            if (result) {
                postResult(requestCode);
            } else {
                SecureLog.warn(TAG, "handlerOfRecordAudioPermissions() - Permissions were NOT granted.");
                RecordAudioPermissions.showPermissionDialog(activity, requestCode);
            }
        }
    }
    /**
     * Posts REQUEST_PHONE_STATE on a grant. On a denial, PhoneStatePermissions receives that same
     * code.
     */
    private static void handlePhoneStateResult(Activity activity, @NonNull int[] grantResults) {
        boolean result;

        SecureLog.info(TAG, "handlerOfPhoneStatePermissions() - Received response for permissions request.");

        if(!MyIDsApplication.getMainConfig().getInitialConfig().isAskingPermission()) {
            result = allGranted(grantResults);
            if (result) {
                postResult(REQUEST_PHONE_STATE);
            } else {
                SecureLog.info(TAG, "handlerOfPhoneStatePermissions() - Permissions were NOT granted.");
                PhoneStatePermissions.showPermissionDialog(activity, REQUEST_PHONE_STATE);
            }
        }
    }
    /**
     * Gated like the record-audio handler. On a denial, LocationPermissions.showPermissionDialog
     * receives only the activity, not a code.
     */
    private static void handleLocationResult(Activity activity, @NonNull int[] grantResults) {
        boolean result;

        SecureLog.info(TAG, "handlerOfLocationPermissions() - Received response for permissions request.");

        if(!MyIDsApplication.getMainConfig().getInitialConfig().isAskingPermission()) {
            result = allGranted(grantResults);
            if (result) {
                postResult(REQUEST_LOCATION);
            } else {
                SecureLog.info(TAG, "handlerOfLocationPermissions() - Permissions were NOT granted.");
                LocationPermissions.showPermissionDialog(activity);
            }
        }
    }
    /**
     * Passes requestCode through, so AudioLocationPermissionsDialog re-requests or opens settings
     * under the code that was denied.
     */
    private static void handleLocationAndRecordAudioResult(Activity activity, @NonNull int[] grantResults, String[] permissions, int requestCode) {
        boolean result;

        SecureLog.info(TAG, "handlerOfLocationAndRecordAudioPermissions() - Received response for permissions request.");

        if(!MyIDsApplication.getMainConfig().getInitialConfig().isAskingPermission()) {
            result = allGranted(grantResults);
            if (result) {
                postResult(requestCode);
            } else {
                AudioLocationPermissionsDialog.showPermissionDeniedDialog(activity, requestCode);
            }
        }
    }
    /**
     * Not gated by isAskingPermission. On a denial, StartupPermissions gets the permissions array
     * from the callback, which is the exact set that was asked.
     */
    private static void handleHomeStartupResult(Activity activity,@NonNull int[] grantResults, String[] permissions, int requestCode) {
        boolean result;

        SecureLog.info(TAG, "Received response for permissions request.");

        result = allGranted(grantResults);
        if(result) {
            postResult(requestCode);
        } else {
            SecureLog.warn(TAG, "handlerOfHomeStartupPermissions() - Permissions were NOT granted.");
            StartupPermissions.showPermissionDialog(activity, permissions);
        }
    }
    /**
     * Receives only REQUEST_AUDIO_PHONE. A denial hands that code to AudioPhonePermissionsDialog,
     * whose re-request or settings round trip reuses it.
     */
    private static void handlePhonePermissionsResult(Activity activity, @NonNull int[] grantResults, String[] permissions, int requestCode) {
        boolean result;

        SecureLog.info(TAG, "Received response for permissions request.");
        result = allGranted(grantResults);
        if(result) {
            postResult(requestCode);
        } else {
            AudioPhonePermissionsDialog.showPermissionDeniedDialog(activity, requestCode);
        }
    }

    /**
     * Posts on EventBus's default instance, so only subscribers registered there for
     * PermissionResultEvent see it. Handlers call this only on a full grant; a denial posts
     * nothing, and a subscriber waiting on a code hears nothing until a later grant.
     */
    public static void postResult(int requestCode) {
        EventBus.getDefault().post(new PermissionResultEvent(requestCode));
    }

    /**
     * Builds user text naming each permission group not yet held, in a fixed order: contacts,
     * phone state, SMS, location, record audio, then overlay. Each name is a string resource. The
     * names are joined with a comma and space and fed to String.format with the resource given by
     * resourceId as the format. Example: with only contacts and location missing, the argument is
     * the contacts title, a comma and space, then the location text. With nothing missing, the
     * argument is empty.
     */
    public static String buildMissingPermissionsMessage(Activity activity, int resourceId) {
        String permissionsMessage = "";
        List<String> permissionsName = new ArrayList<>();
        if (!PermissionsUtil.hasContactsPermissions(activity)) {
            permissionsName.add(activity.getResources().getString(R.string.contacts_screen_title));
        }
        if (!PermissionsUtil.hasPhoneStatePermissions(activity)) {
            permissionsName.add(activity.getResources().getString(R.string.edit_contact_phone_type_hint));
        }
        if (!PermissionsUtil.hasSmsPermissions(activity)) {
            permissionsName.add(activity.getResources().getString(R.string.messages_screen_title));
        }
        if (!PermissionsUtil.hasLocationPermissions(activity)) {
            permissionsName.add(activity.getResources().getString(R.string.location_standalone));
        }
        if (!PermissionsUtil.hasRecordAudioPermissions(activity)) {
            permissionsName.add(activity.getResources().getString(R.string.record_audio_perm));
        }
        // Settings.canDrawOverlays exists from API 23, so older devices never list the overlay
        // entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                permissionsName.add(activity.getResources().getString(R.string.overlay_constant));
            }
        }
        // On Android, String.join is available from API 26. Below that TextUtils.join builds the
        // same comma-separated list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permissionsMessage= String.join(", ", permissionsName);
        } else {
            permissionsMessage = TextUtils.join(", ", permissionsName);
        }
       // The joined list fills the first placeholder of the resourceId string.
       return String.format(activity.getResources().getString(resourceId), permissionsMessage);
    }
    ///////
    // Validations
    ///////


    /**
     * Validate if the user has accepted all the permissions from the given array.
     *
     * @param grantResults The array with the results of the permissions request.
     * @return If true we can use anything.
     */
    public static boolean allGranted(@NonNull int[] grantResults) {
        // An empty array counts as denied, which is how Android reports an interrupted or
        // cancelled request. Otherwise one value other than PERMISSION_GRANTED is enough: results
        // {GRANTED, DENIED} return false.
        if (grantResults.length < 1) return false;

        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validate if the user has accepted all the permissions from the given array.
     *
     * @param context     The Activity/Context for checking on the SysOS for the permissions.
     * @param permissions The array of permissions to check.
     * @return If true we can use anything.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        int result;

        // An empty list counts as held, which is the opposite of allGranted's rule for an empty
        // array.
        if (permissions.length <= 0) return true;

        for (String permission2 : permissions) {
            // Asks the system about each permission in turn and stops at the first one not held.
            result = androidx.core.content.ContextCompat.checkSelfPermission(context, permission2);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Determines if we need to show why we request for the permissions.
     *
     * @return If true we need to show message to the user.
     */
    public static boolean shouldShowRationale(Activity activity, String permissions[]) {
        // With no permissions there is nothing to explain, so the method returns no rationale.
        if (permissions.length <= 0) {
            return false;
        }
        for (String permission : permissions) {
            // One permission that still warrants an explanation is enough. The system answers
            // false for a permission never requested and for one denied with don't-ask-again, and
            // the dialog classes send that case to their settings branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return true;
        }
        return false;
    }

    /**
     * Indicates if the version of the current device is GEQ version 6.x.
     *
     * @return True if is GEQ 6.x
     */
    public static boolean isMarshmallowOrLater() {
        // Runtime permissions start at API 23. Below that, permissions are granted at install
        // time, and both required-permission checks return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Each has*Permissions check tests the public array of the matching dialog class, so these
     * checks follow whatever that array lists.
     */
    public static boolean hasLocationPermissions(Context context) {
        return hasPermissions(context, LocationPermissions.permissions);
    }

    public static boolean hasContactsPermissions(Context context) {
        return hasPermissions(context, ContactsPermissions.permissions);
    }

    public static boolean hasRecordAudioPermissions(Context context) {
        return hasPermissions(context, RecordAudioPermissions.permissions);
    }

    public static boolean hasCameraPermissions(Context context) {
        return hasPermissions(context, CameraPermissions.permissions);
    }

    public static boolean hasPhoneStatePermissions(Context context) {
        return hasPermissions(context, PhoneStatePermissions.permissions);
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, StoragePermissions.permissions);
    }
    public static boolean hasSmsPermissions(Context context){
        return hasPermissions(context, SmsPermissions.permissions);
    }

    /**
     * Checks the contacts and SMS permissions and, when the configuration requires it,
     * the phone state permissions.
     *
     * @param activity Needed context for validating the current enabled permissions.
     * @return If false, you better request for the permissions :)
     */
    public static boolean hasAllRequiredPermissions(Activity activity) {
        // Below API 23 this returns true without checking anything.
        if (isMarshmallowOrLater()) {
            // Phone state is added to the contacts and SMS check only when the config is neither
            // asking for permission nor in data-only mode. If either flag is set, phone state is
            // left out.
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isAskingPermission() && !MyIDsApplication.getMainConfig().getInitialConfig().isDataOnly()) {
                return hasContactsPermissions(activity) && hasSmsPermissions(activity) && hasPhoneStatePermissions(activity);
            }else {
                return hasContactsPermissions(activity) && hasSmsPermissions(activity);
            }

        }

        return true;
    }

    /**
     * Same rule as hasAllRequiredPermissions, but this method never checks SMS. It checks contacts
     * alone, or contacts plus phone state when neither flag is set.
     */
    public static boolean hasRequiredPermissions(Activity activity) {
        if (isMarshmallowOrLater()) {
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isAskingPermission() && !MyIDsApplication.getMainConfig().getInitialConfig().isDataOnly()) {
                return hasContactsPermissions(activity) && hasPhoneStatePermissions(activity);
            }else {
                return hasContactsPermissions(activity);
            }
        }
        return true;
    }


}
