/*
 * Fetches the server's address assignments for this device in the background and writes them into
 * the shared global settings. startAddressAssignment saves the global settings and the application
 * context into static fields, registers a handler if none exists for the action, and queues an
 * intent on BackProcessorService. The service later calls runAction, which runs the request on the
 * thread pool. There the SIP, STUN and ADK addresses from the response are stored, the geo servers
 * are re-initialised from the settings, and voicemail registration is tried when a pending flag is
 * set. The static fields must be filled by startAddressAssignment before runAction runs.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import app.log.SecureLog;
import app.contact.GlobalSettings;
import app.contact.Identity;

public class AddressAssignmentsProclet extends BaseServiceAction {
    private final String logTag = "AddressAssignmentsProclet";
    /**
     * Set by startAddressAssignment and read later on the worker thread when voicemail
     * registration is started.
     */
    private static Context appContext;
    private static final String ACTION_ADDRESS_ASSIGNMENT   = "com.sydera.myids.service.action.addressassignment";
    /**
     * The same settings object that storeAddresses writes into and saveAccountInfo reads back
     * from, so both steps see the same values.
     */
    private static GlobalSettings accountSettings;

    /**
     * Only the "[1]" entry is read. If the key is missing, getString returns null, and
     * storeAddresses stores that null as is.
     */
    private String getSipAddress( Bundle bundle) {
        return bundle.getString("sip_address[1]");
    }


    /**
     * Registration needs both identity flags and a client that is not SMS-only. The SMS-only case
     * skips registration without logging; only the first check logs when it fails.
     */
    private void registerVvm(Identity me, String deviceNumber ) {
        if ( me.getVvmEnabled() && me.getVoicemailAllowed() ) {
            if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient() ) {
                RegisterVvmAction.startRegisterVvm(appContext, deviceNumber, me.getSipPassword(), me.getNumber());
            }
        } else {
            SecureLog.info(logTag, "registerVVM() - Identity doesn't allow VVM");
        }
    }



    private void requestAddressAssignments( final String sipPassword, final String deviceNumber){


        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                Bundle data = new Bundle();
                data.putString("sip_password", sipPassword);
                data.putString("device_number", deviceNumber);


                // This is a blocking request, which is why the whole body runs on a pool thread
                // rather than the service's calling thread.
                Bundle responseBundle = BackProcessorService.getRequestHelper().addressAssignments(data);
                SecureLog.infoStrict(logTag, "Address Assignments Called Response ret :" + responseBundle.getString("return[1]")
                        + " desc " + responseBundle.getString("desc[1]"));



                // The order matters: storeAddresses writes the new SIP, STUN and ADK values into
                // accountSettings before saveAccountInfo reads them back. Swapping the two calls
                // would start the geo servers with the old addresses.
                storeAddresses(responseBundle);
                saveAccountInfo(accountSettings);
                // Voicemail registration is only attempted after the addresses are stored, and
                // only while the pending-voicemail flag is set.
                if ( MyIDsApplication.getMainConfig().getGlobalSettings().isCafePendingVm()) {
                    registerVvm( MyIDsApplication.getCurrentIdentity(), deviceNumber );
                }

            }
        });


    }

    public static void startAddressAssignment(){

        accountSettings =   MyIDsApplication.getMainConfig().getGlobalSettings();
        appContext = MyIDsApplication.getContext();

        String sipPassword = MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword();
        String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();


        Intent intent = new Intent(appContext, BackProcessorService.class);
        intent.setAction(ACTION_ADDRESS_ASSIGNMENT);
        intent.putExtra("sip_password", sipPassword);
        // Only the digits of the device number are queued, so the request gets a plain digit
        // string whatever format the settings store uses.
        intent.putExtra("device_number", PhoneUtil.digitsOnly(deviceNumber));


        // A new handler instance is registered only when none is registered yet for this action.
        // Later calls reuse the registered one, which still reads the static fields refreshed
        // above.
        if ( ! BackProcessorService.hasHandler( ACTION_ADDRESS_ASSIGNMENT ) ) {
            BackProcessorService.registerHandler( ACTION_ADDRESS_ASSIGNMENT, new AddressAssignmentsProclet() );
        }
        BackProcessorService.enqueueAction(appContext, intent );
    }

    private void saveAccountInfo( GlobalSettings settings) {

        MyIDsApplication.getHelper().initGeoServers(settings.getSipAddress(),
                settings.getAdkAddress(), settings.getAuthAddress(), settings.getStunAddress(), settings.getImapAddresses());
    }

    @Override
    public void runAction( Bundle intent ) {

        requestAddressAssignments(
                intent.getString("sip_password"),
                intent.getString("device_number"));

    }

    /**
     * Save them in the global setting store
     * @param bundle response from the requestAddressAssignments method
     */
    void storeAddresses(Bundle bundle) {
        // Unlike STUN and ADK below, the SIP address is stored without a null check or trimming.
        String sipAddress =  getSipAddress(bundle);
        accountSettings.setSipAddressLocal(sipAddress);
        String stunAddress =  bundle.getString("stun_address[1]");
        if (stunAddress != null) {
            accountSettings.setStunAddressLocal(stunAddress.trim());
        } else {
            SecureLog.info(logTag, "STUN Address is null");
        }
        String adkAddress =  bundle.getString("adk_address[1]");
        if (adkAddress != null) {
            accountSettings.setAdkAddressLocal(adkAddress.trim());
        } else {
            SecureLog.info(logTag, "ADK address is null");
        }


    }


}
