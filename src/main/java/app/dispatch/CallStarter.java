/*
 * Checks an outgoing call against network, account, E911 and permission state, then places it
 * through SipManager. validate walks the checks in a fixed order and either places the call or
 * stores a message for getError. When a permission is missing, it saves the call's arguments,
 * registers itself with the application and shows a request; resumeCall replays the saved call and
 * clears the registration. A later deferral overwrites the saved values.
 */
package app.dispatch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.network.NetworkBindHelper;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.SipCallObserver;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.sip.account.SipManager;
import app.sip.account.SipAccount;
import app.ui.callbacks.ValidationCallback;

import java.util.ArrayList;
import java.util.List;

public class CallStarter implements ValidationCallback {
    /**
     * Reset to empty at the start of each validate, so it reflects that call only.
     */
    private String error = "";
    /**
     * Saved by validate's permission branch and replayed by resumeCall; each stays null until that
     * branch runs.
     */
    private String pendingNumber;
    private String pendingContact;
    private long pendingTime;

    /**
     * Builds the permission prompt from string resources, each formatted with the alert string.
     * The microphone and location checks are skipped for SMS-only clients. When both are denied,
     * the combined text is returned; otherwise the microphone text is returned if the microphone
     * is denied, and the location text in every other case. For example, microphone granted and
     * location denied gives the location text, and an SMS-only client also gets the location text.
     */
    private String showPermissionError() {
        Context context = MyIDsApplication.getContext();
        List<String> permissionsNeeded = new ArrayList<String>();
        if ((!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient())
                && (androidx.core.content.ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if ((!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient())
                && (MyIDsApplication.isLocationDenied())) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionsNeeded.size() == 2) {
            String msg = String.format(
                    context.getResources().getString(R.string.audioplus_perm_check),
                    context.getResources().getString(R.string.alert));
            return msg;
        } else if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient() && (androidx.core.content.ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)) {
            String msg = String.format(context.getResources().getString(R.string.audio_perm_check),
                    context.getResources().getString(R.string.alert));
            return msg;
        } else {
            String msg = String.format(
                    context.getResources().getString(R.string.location_perm_check),
                    context.getResources().getString(R.string.alert));
            return msg;
        }
    }

    /**
     * Returns true only when SipManager.placeCall was reached; every failure or deferral returns
     * false with a message in error.
     */
    @Override
    public boolean validate(String contactNumber, String number, long contactId, long myId) {
        boolean success = false;
        this.error = "";
        SipCallObserver.extraInfo = "MO";
        GlobalSettings config = MyIDsApplication.getMainConfig().getGlobalSettings();
        Context context = MyIDsApplication.getContext();
        Identity contact = null;
        // contact is assigned before loadById so that finally closes it on every path, even when
        // loading throws.
        try {
            contact = new Identity();
            if (contact.loadById(contactId)) {
                int state = ConnectivityReceiver.getNetworkState(context);
                // State 0 fails at once, with the wording chosen by the identity's wifi-only flag.
                if (state == 0) {
                    this.error = contact.getWifiOnly() ? context.getResources().getString(R.string.wifionly_call_failed_error_message) : context.getResources().getString(R.string.network_unreachable);
                } else if (MyIDsApplication.getMainConfig().getGlobalSettings().isAccountNotActive() || MyIDsApplication.getMainConfig().getGlobalSettings().isCertificateNotValid() || MyIDsApplication.getMainConfig().getGlobalSettings().isAccountSuspended()) {
                    this.error = context.getResources().getString(R.string.call_declined);
                } else if ((!config.isWifiOnly() && !contact.getWifiOnly()) || state == 1) {
                    // With a SIP state other than 3 and cellular use disallowed, a last status of
                    // 404 selects the server-upgraded text.
                    if (SipManager.getSipState() != 3 && !NetworkBindHelper.getInstance().isAllowedToUseCellularNetwork(context)) {
                        this.error = SipAccount.lastStatusCode == 404 ? context.getResources().getString(R.string.sip_server_upgraded) : context.getResources().getString(R.string.call_adk_unreachable);
                    } else if (config.isE911Support() && contact.getE911Status() != 1) {
                        this.error = context.getResources().getString(R.string.e911_service);
                    } else if ((androidx.core.content.ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) || MyIDsApplication.isLocationDenied() || MyIDsApplication.isPhoneAndMicDenied()) {
                        error = showPermissionError();
                        pendingNumber = number;
                        pendingContact = contact.getNumber();
                        pendingTime = myId;
                        MyIDsApplication.setIdentityHelper(this);
                        if (MyIDsApplication.isPhoneAndMicDenied()) {
                            MyIDsApplication.showAudioPhonePermission();
                        } else {
                            MyIDsApplication.showAudioE911Permission(false);
                        }
                    } else {
                        SipManager.placeCall(number, contact.getNumber(), myId);
                        success = true;
                    }
                } else {
                    this.error = context.getResources().getString(R.string.wifi_only_call);
                }
            } else {
                this.error = context.getResources().getString(R.string.request_failed);
            }
        } catch (Exception ignore) {
            this.error = context.getResources().getString(R.string.request_failed);
        }
        finally {
            if (contact != null) {
                contact.close();
            }
        }
        return success;
    }

    /**
     * Replays the deferred call without repeating the checks, after unregistering this helper.
     */
    public void resumeCall() {
        MyIDsApplication.setIdentityHelper(null);
        SipManager.placeCall(pendingNumber, pendingContact, pendingTime);
    }

    @Override
    public String getError() {
        return error;
    }

}
