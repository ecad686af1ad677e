/*
 * Tracks runtime permission grants for one Activity through a single shared instance. initInstance
 * records the current status of a fixed permission set. collectMissingPermissions copies the
 * ungranted ones into a pending list. requestMissingPermissions asks the system for them under
 * request code 2957. onRequestPermissionsResult then marks grants and returns how many are still
 * pending. Static helpers also handle the draw-over-other-apps permission and a Play services
 * check of location settings.
 */
package com.sydera.myids.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.SecureLog;
import app.permission.PermissionsUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionManager {
    private static final String PERMIT_TAG = "Permit";
    private static final int PERMISSION_REQUEST_CODE = 2957;
    /**
     * Request code used when opening the system overlay settings screen; its result comes back to
     * the Activity under this value.
     */
    public static final int OVERLAY_REQUEST_CODE = 5530;
    /**
     * Same value as the literal passed to startResolutionForResult in checkLocationSettings.
     */
    public static final int RESOLUTION_REQUEST_CODE = 4;
    public static final int SETTINGS_REQUEST_CODE = 5532;
    /**
     * Set by the constructor, so getInstance returns null until initInstance has run once.
     */
    private static PermissionManager instance;
    /**
     * Permission name to its last known grant result (PERMISSION_GRANTED or PERMISSION_DENIED).
     */
    private HashMap<String, Integer> permissionStatus = new HashMap<>();
    /**
     * Permissions waiting to be requested, in the order collectMissingPermissions added them.
     */
    private List<String> pendingPermissions = new ArrayList<>();

    Activity activity;

    private PermissionManager(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    public static void checkDrawOverlayPermission(final Activity activity) {
        try {
            // When onboarding says no overlay is needed, result 1118 is posted at once as if it
            // were granted.
            if (!MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                PermissionsUtil.postResult(1118);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // No result is posted on older platforms
                return;
            } else if (activity == null || Settings.canDrawOverlays(activity)) {
                SecureLog.info(PERMIT_TAG, "ACTION_MANAGE_OVERLAY_PERMISSION has been granted");
                PermissionsUtil.postResult(1118);
            } else {
                AlertDialog.Builder builder = new com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder(activity);
                builder.setCancelable(true);
                builder.setTitle(R.string.perm_necessary);
                builder.setMessage(R.string.overlay_permission_popup_string);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system overlay settings page for this package only. The dialog
                        // has no negative button, and dismissing it posts no result.
                        activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), OVERLAY_REQUEST_CODE);
                        SecureLog.info(PERMIT_TAG, "ACTION_MANAGE_OVERLAY_PERMISSION is in the process of being granted.");
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            SecureLog.error(PERMIT_TAG, "checkDrawOverlayPermission exception : " + e.getMessage());
        }
    }

    public static PermissionManager getInstance() {
        return instance;
    }

    public static PermissionManager initInstance(Activity activity) {
        // Only the first call creates the instance and takes a status snapshot; later calls return
        // it unchanged and ignore their argument, so use setActivity to rebind.
        if (instance == null) {
            instance = new PermissionManager(activity);
            instance.addPermission("android.permission.READ_CONTACTS");
            instance.addPermission("android.permission.WRITE_CONTACTS");
            instance.addPermission("android.permission.CALL_PHONE");
            instance.addPermission("android.permission.ACCESS_COARSE_LOCATION");
            instance.addPermission("android.permission.ACCESS_FINE_LOCATION");
            instance.addPermission("android.permission.READ_PHONE_STATE");
            // INTERNET is a normal permission granted at install, so it is recorded as granted.
            instance.addPermission("android.permission.INTERNET");
            instance.addPermission("android.permission.RECORD_AUDIO");
        }
        return instance;
    }

    public void addPermission(String permission) {
        // Stores the current system answer and overwrites any earlier entry for the same name.
        this.permissionStatus.put(permission, ContextCompat.checkSelfPermission(this.activity, permission));
    }

    public static boolean canDrawOverlays(Context context) {
        if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        // Reports true when no overlay is needed or on platforms before M, which have no runtime
        // overlay check.
        return true;
    }

    public void checkLocationSettings(Context context, final Activity activity) {
        final GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        // connect() is asynchronous; the settings check below runs on the client while it
        // connects.
        client.connect();
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(10000);
        request.setFastestInterval(5000);
        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        // setAlwaysShow makes the system dialog appear without its "never" option.
        settingsBuilder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(client, settingsBuilder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                // The client serves only this one check, so it is disconnected as soon as the
                // result arrives.
                client.disconnect();
                Status status = locationSettingsResult.getStatus();
                SecureLog.info(PERMIT_TAG, "status result: " + status.getStatusCode());
                int statusCode = status.getStatusCode();
                if (statusCode != LocationSettingsStatusCodes.SUCCESS) {
                    if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        SecureLog.info(PERMIT_TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Shows the system dialog to enable location; its outcome returns to
                            // the activity under request code 4.
                            status.startResolutionForResult(activity, 4);
                            return;
                        } catch (IntentSender.SendIntentException e) {
                            SecureLog.info(PERMIT_TAG, "PendingIntent unable to execute request.");
                            return;
                        }
                    } else if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                        SecureLog.info(PERMIT_TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        return;
                    } else {
                        return;
                    }
                }
                SecureLog.info(PERMIT_TAG, "All location settings are satisfied.");
            }
        });
    }

    public int onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only granted entries change; denied ones stay pending and keep their previous
            // status. Results under other request codes change nothing, but the pending count is
            // still returned.
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    this.pendingPermissions.remove(permissions[index]);
                    this.permissionStatus.put(permissions[index], PackageManager.PERMISSION_GRANTED);
                }
            }
        }
        // For example, with CALL_PHONE and RECORD_AUDIO pending and only CALL_PHONE granted, this
        // returns 1.
        return this.pendingPermissions.size();
    }

    public boolean isPermissionGranted(String permission) {
        return this.permissionStatus.containsKey(permission) && this.permissionStatus.get(permission).intValue() == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Appends to the pending list without clearing it first, skipping entries already pending, and
     * returns the count of missing permissions found by this call.
     */
    public int collectMissingPermissions() {
        int count = 0;
        // The order depends on HashMap iteration. For example, if CALL_PHONE is already pending
        // and RECORD_AUDIO is newly missing, this returns 2 while the list grows by one.
        for (String permission : this.permissionStatus.keySet()) {
            if (this.permissionStatus.get(permission).intValue() != PackageManager.PERMISSION_GRANTED) {
                SecureLog.infoRedacted(PERMIT_TAG, permission + " needs permission");
                if (!this.pendingPermissions.contains(permission)) {
                    this.pendingPermissions.add(permission);
                }
                count++;
            }
        }
        return count;
    }

    public void requestMissingPermissions() {
        // Sends the pending list as it stands, so collectMissingPermissions must run first to fill
        // it.
        ActivityCompat.requestPermissions(this.activity, this.pendingPermissions.toArray(new String[this.pendingPermissions.size()]), PERMISSION_REQUEST_CODE);
    }

    public void setActivity(Activity activity) {
        // Rebinds the Activity used by later addPermission and requestMissingPermissions calls;
        // recorded statuses are not refreshed.
        this.activity = activity;
    }
}
