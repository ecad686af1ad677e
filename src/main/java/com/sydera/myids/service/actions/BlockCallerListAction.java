/*
 * Fetches a caller block list for one identity from the web API on a background thread and, when
 * the server returns code "0", replaces that identity's locally stored blocked contacts with the
 * returned list. start() packs the arguments into an Intent, registers a handler for the action if
 * none exists yet, and enqueues the Intent with BackProcessorService. runAction reads back the
 * same extra keys and hands them to fetchBlockList. The outcome is posted on the default EventBus
 * as an AddressDetails object.
 */
package com.sydera.myids.service.actions;

import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.adk.WebRequestAPI;

import app.contact.BlockedContact;
import app.contacts.events.AddressDetails;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class BlockCallerListAction extends BaseServiceAction {
    private static final String TAG = "GetBlockCallerList";
    private static final String ACTION = "com.sydera.myids.service.action.getblocklist";

    /**
     * The work runs on the application thread pool, so runAction returns before the request
     * finishes. userId is sent under the key "identity".
     */
    private void fetchBlockList(final String userId, final String sipPassword, final String device, final Long activeIdentityId) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                Bundle request = new Bundle();
                request.putString("identity", userId);
                request.putString("password", sipPassword);
                request.putString("device_number", device);

                Bundle response = new WebRequestAPI().getBlockCallerList(request);
                SecureLog.info(TAG, "run() - Response ret :" + response.getString("return[1]") + " desc " +
                        response.getString("desc[1]"));


                // AddressDetails only carries the reply here: street holds the return code, city
                // the description, state the raw block list and zip the TAG.
                AddressDetails result = new AddressDetails();
                result.street = response.getString("return[1]");
                result.city = response.getString("desc[1]");
                result.state = response.getString("black_lists[1]");
                result.zip = TAG;


                // Only a return code of exactly "0" touches local data; any other value, or a
                // missing code, goes straight to posting. Stored contacts are deleted before the
                // new list is added, so the list replaces the old entries rather than merging with
                // them.
                if ("0".equals(result.street)) {
                    BlockedContact contact = new BlockedContact();
                    contact.deleteByIdentity(activeIdentityId);
                    String identity = result.state;
                    BlockedNumbers blockedNumbers = new BlockedNumbers(activeIdentityId);
                    blockedNumbers.addNumbers(identity);
                }

                SecureLog.info(TAG, "run() - Result.ret= " + result.street);
                // Posted on success and failure alike, so subscribers must check street
                // themselves.
                EventBus.getDefault().post(result);
            }
        });
    }

    public static void start(Long activeIdentityId, String userId, String sipPassword, String device){
        android.content.Context context = MyIDsApplication.getContext();

        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userId);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY",activeIdentityId);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("device", device);

        // Registered only when absent, so later calls reuse the first handler instance.
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new BlockCallerListAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle data) {
        // If the IDENTITY extra is missing, getLong yields 0 and that value is used as the
        // identity id.
        fetchBlockList(data.getString("com.sydera.myids.service.extra.USERID"),
                data.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                data.getString("device"),
                data.getLong("com.sydera.myids.service.extra.IDENTITY"));
    }


}
