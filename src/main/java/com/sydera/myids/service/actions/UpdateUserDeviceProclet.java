/*
 * Registers this device with the server and stores any SIP credentials the server sends back.
 * start enqueues the action with no extras, registering a handler once. runAction builds the
 * request from stored settings on the thread pool. On result code 0 it saves the returned SIP
 * username and password locally and copies the password into the matching identity record. The
 * active flag keeps a second request from starting while one is in flight.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.log.SecureLog;

public class UpdateUserDeviceProclet extends BaseServiceAction {
    private final static String tag="UpdateUserDevice";

    private final static String action = "com.sydera.myids.service.action.UpdateUserDevice";

    public UpdateUserDeviceProclet() {
    }

    public static void start() {
        Context ctx = MyIDsApplication.getContext();

        Intent intent = new Intent(ctx, BackProcessorService.class);
        intent.setAction(action);

        if (!BackProcessorService.hasHandler(action)) {
            BackProcessorService.registerHandler(action, new UpdateUserDeviceProclet());
        }

        BackProcessorService.enqueueAction(ctx, intent);
    }

    @Override
    public void runAction(final Bundle bundle) {
        // While a request is in flight, later calls return at once, so overlapping starts produce
        // one server call. active is cleared only after the reply arrives.
        if (active) {
            return;
        }

        active = true;

        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String deviceNumber = getUsername();

                Bundle newBundle = new Bundle();

                GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
                String sipPassword = settings.getSipPassword();
                String myidToken = settings.getMyidToken();

                newBundle.putString("device_number", deviceNumber);
                newBundle.putString("sip_password", sipPassword);
                // reset_password is sent only while the account is active.
                if (!MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
                    newBundle.putString("reset_password", "true");
                }
                newBundle.putString("device_type", "android");

                // sms_capable is added only while the stored flag is false. A successful reply
                // sets the flag to true, so later requests leave it out.
                if (!settings.isSmsCapable()) {
                    newBundle.putString("sms_capable", "true");
                }

                if (!TextUtils.isEmpty(myidToken)) {
                    newBundle.putString("myid_token", myidToken);
                }

                newBundle.putString("app_name", DeviceUtil.getAppName());

                WebRequestAPI requestController = new WebRequestAPI();

                Bundle resultBundle = requestController.updateUserDevice(newBundle);

                // Cleared as soon as the reply is back, before it is parsed, so a new request can
                // start while this reply is still being applied.
                active = false;

                int result = TypeUtils.parseInt(resultBundle.getString("return[1]"));

                SecureLog.debug(tag, "UpdateUserDevice result: " + result + " Description: " +
                    resultBundle.getString("desc[1]"));

                if (result == 0) {
                    settings.setSmsCapable (true);

                    // An empty username or password in the reply leaves the stored value as it is.
                    // Only a non-empty password is also copied into the identity table.
                    String newSipUsername = resultBundle.getString("device_data[1].sip_username[1]");
                    if (!TextUtils.isEmpty(newSipUsername)) {
                        settings.setSipUsernameLocal(newSipUsername);
                    }

                    String newSipPassword = resultBundle.getString("device_data[1].sip_password[1]");
                    if (!TextUtils.isEmpty(newSipPassword)) {
                        settings.setSipPasswordLocal(newSipPassword);

                        updatePassword(newSipPassword);
                    }
                }
            }
        });
    }

    /**
     * Looks up the identity whose number equals the current identity's number and writes the new
     * SIP password into that row. When the search finds nothing, no row is written.
     */
    private void updatePassword(String sipPassword) {
        SecureLog.debug(tag, "updateIdentityPassword Identity Number: " + MyIDsApplication.getCurrentIdentity().getNumber());

        String whereClause = "number=?";
        String[] args = new String[] { MyIDsApplication.getCurrentIdentity().getNumber() };

        Identity identity = new Identity();
        if (identity.searchSorted(whereClause, args, null)) {
            identity.setSipPassword(sipPassword);
            identity.updateById(identity.getRowId ());
            identity.close();
        }
    }
}
