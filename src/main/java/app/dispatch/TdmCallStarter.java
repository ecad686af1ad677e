/*
 * Places a call through the device telephony stack by launching a tel: intent. The call goes ahead
 * once the call count allows it and, when onboarding asks, overlay and phone-state permissions are
 * granted. validate either dials at once or saves its arguments, registers this instance with the
 * application and shows a permission request; resumeCall later dials the saved values and clears
 * that registration. Events go to the default EventBus before and after the launch.
 */
package app.dispatch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.IntentLauncher;
import com.sydera.myids.util.PhoneUtil;

import app.contacts.events.FlagHolder;
import app.contacts.events.OutboundCallEvent;
import app.log.SecureLog;
import app.ui.callbacks.ValidationCallback;

import org.greenrobot.eventbus.EventBus;

public class TdmCallStarter implements ValidationCallback {
    private final String TAG = "TDMCall";
    private String lastError = "";
    private String pendingNumber;
    private String pendingName;
    private long pendingContactId;

    /**
     * Dials the value of its name parameter; number and contactId reach only the OutboundCallEvent
     * and the ContactID extra. Non-emergency values get a leading plus. Each '#' becomes %23
     * because a raw '#' starts a URI fragment, so 12#3 reaches the URI with %23 in place of the
     * hash. Always returns true.
     */
    private boolean placeTdmCall(String number, String name, long contactId) {
        SecureLog.info(TAG, "performTDMCall");
        TdmCallReceiver.updateNativeCallNumber(name);
        EventBus.getDefault().post(new OutboundCallEvent(name, number, contactId));
        if (!PhoneUtil.isEmergencyNumber(name)) {
            name = E164NumberUtils.addPlus(name);
        }
        if (name.contains("#")) {
            name = name.replace("#", "%23").trim();
        }
        String url = "tel:" + name;
        SecureLog.infoStrict(TAG, "performTDMCall url : " + url);
        Intent callIntent;
        // Above API level P, emergency numbers use the emergency dialer action; all other cases
        // send ACTION_CALL to the telecom package.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (PhoneUtil.isEmergencyNumber(name)) {
                callIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            } else {
                callIntent = new Intent("android.intent.action.CALL");
                callIntent.setPackage("com.android.server.telecom");
            }
        } else {
            callIntent = new Intent("android.intent.action.CALL");
            callIntent.setPackage("com.android.server.telecom");
        }
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        callIntent.setData(Uri.parse(url));
        callIntent.putExtra("ContactID", contactId);
        IntentLauncher.startWithTag(MyIDsApplication.getContext(), callIntent, "pstnCalling");
        // This FlagHolder event follows the launch, while the OutboundCallEvent went out before
        // it.
        FlagHolder flagHolder = new FlagHolder();
        flagHolder.enabled = true;
        EventBus.getDefault().post(flagHolder);
        return true;
    }

    /**
     * Returns true only when placeTdmCall ran. Returns deferred for a permission leave lastError
     * untouched. When calls are in progress and multi-call is off, too_many_calls is set.
     */
    @Override
    public boolean validate(String name, String number, long timestamp, long contactId) {
        SecureLog.info(TAG, "makeCall()");
        if ((MyIDsApplication.getSettingsStore().getCallsInProgress() <= 0) || (MyIDsApplication.getMainConfig().getGlobalSettings().isMultiCall())) {
            if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(MyIDsApplication.getContext())) {
                    // name goes into pendingNumber and number into pendingName, matching
                    // placeTdmCall's parameter order, so resumeCall dials the same value that a
                    // direct call would.
                    pendingNumber = name;
                    pendingName = number;
                    pendingContactId = contactId;
                    MyIDsApplication.setContactSyncHelper(this);
                    MyIDsApplication.showTdmOverlayPermission();
                    return false;
                } else if (androidx.core.content.ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    pendingNumber = name;
                    pendingName = number;
                    pendingContactId = contactId;
                    MyIDsApplication.setContactSyncHelper(this);
                    MyIDsApplication.showTdmPhonePermission();
                    return false;
                }
            }
            return placeTdmCall(name, number, contactId);
        }
        lastError = MyIDsApplication.getContext().getString(R.string.too_many_calls);
        return false;
    }

    /**
     * Skips the call-count and permission checks; the pending fields are null until validate saves
     * them.
     */
    public void resumeCall() {
        MyIDsApplication.setContactSyncHelper(null);
        placeTdmCall(pendingNumber, pendingName, pendingContactId);
    }

    @Override
    public String getError() {
        return lastError;
    }

}
