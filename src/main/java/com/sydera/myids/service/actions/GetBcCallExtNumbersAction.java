/*
 * Fetches the broadcast-call extension numbers for an identity from the web API and stores them on
 * that identity as a JSON array. startGetExtNumbers puts the identity id, SIP password and device
 * number into an Intent, registers one handler for the action if none exists yet, and queues the
 * Intent on BackProcessorService. When the service calls runAction, it reads the same extra keys
 * back and hands off to requestExtNumbers on the application thread pool. There,
 * parseExtensionArray and toExtensionJson turn the comma-separated reply into JSON, which is
 * saved, and the raw reply is posted on EventBus as a NumberSet.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;
import app.contact.ContactExtension;
import app.contact.Identity;
import app.contacts.events.NumberSet;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBcCallExtNumbersAction extends BaseServiceAction {

    private static final String ACTION = "com.sydera.myids.service.action.getbroadcastcallextnumbers";
    private static final String TAG = "GetBcCallExtNumbers";

    /**
     * Builds one entry of the stored extension list under the keys position, iteam, contactname
     * and contactlabel. If any put throws JSONException, it returns null instead of a partly
     * filled object.
     */
    public static JSONObject toExtensionJson(String linenumber, final int position, final String contactName, final String contactLabel) {
        JSONObject bundleJSON = new JSONObject();
        try {
            bundleJSON.put("position", position);
            bundleJSON.put("iteam", linenumber);
            bundleJSON.put("contactname", contactName);
            bundleJSON.put("contactlabel", contactLabel);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return bundleJSON;
    }

    /**
     * Splits the reply on commas and adds "+" in front of any entry that has no "+" anywhere in
     * it. Each number is then resolved to a contact name and label for the identity. For example,
     * "4412,+4413" gives position 0 with "+4412" and position 1 with "+4413". Entries are not
     * trimmed, so " 4413" becomes "+ 4413". The position is the entry's index in the split list.
     */
    public static JSONArray parseExtensionArray(String extensionNumbers, Identity identity) {

        List<String> phoneList = new ArrayList<String>(Arrays.asList(extensionNumbers.split(",")));
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < phoneList.size(); i++) {
            String phoneNumber = phoneList.get(i);
            if (!phoneNumber.contains("+")) {
                phoneNumber = "+" + phoneNumber;
            }
            // Starts as an extension with no contact data; fixContact gets the identity's row id
            // before the name and label are read back into the JSON entry.
            ContactExtension contactExtension = new ContactExtension(0, phoneNumber, "", "");
            contactExtension.fixContact(identity.getRowId());
            jsonArray.put(toExtensionJson(phoneNumber, i, contactExtension.getContactName(), contactExtension.getContactLabel()));
        }
        return jsonArray;
    }

    /**
     * Runs on the pool, so runAction returns before the request finishes. The identity is loaded
     * first because the request needs its number and the save needs its row; the finally block
     * closes it on every path.
     */
    private void requestExtNumbers(final long identityId, final String sipPassword, final String deviceNumber) {

        MyIDsApplication.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                Bundle data = new Bundle();
                Identity identity = new Identity();
                try {
                    identity.loadById(identityId);
                    data.putString("identity", identity.getNumber());
                    data.putString("sip_password", sipPassword);
                    data.putString("device_number", deviceNumber);
                    Bundle result = new WebRequestAPI().getBroadcastCallExtensionNumbers(data);
                    SecureLog.info(TAG, "Response ret :"
                            + result.getString("return[1]") + " desc " + result.getString("desc[1]") + "device ext numbers: " + result.getString("devices[1]"));
                    String ret = result.getString("return[1]");
                    // Only a return code of "0" saves the numbers. Any other code, or a missing
                    // one, leaves the stored extensions unchanged, but the event below is still
                    // posted.
                    if (ret != null && TextUtils.equals(ret, "0")) {
                        String extensionNumbers = result.getString("devices[1]");
                        if (extensionNumbers == null || extensionNumbers.isEmpty()) {
                        } else {
                            if (extensionNumbers == null || extensionNumbers.isEmpty()) {
                            } else {

                                String jsonArray = parseExtensionArray(extensionNumbers, identity).toString();
                                // Replaces the whole stored list and then persists it by row id.
                                identity.setExtensionsSequentialNumbers(jsonArray);
                                identity.updateById(identity.getRowId());
                            }
                        }
                    }
                    // create an event and post
                    NumberSet numberSet = new NumberSet();
                    // The event carries the raw reply, not parsed data: home holds the return
                    // code, work the description and mobile the comma-separated numbers, and
                    // subscribers must read the fields that way.
                    numberSet.home = result.getString("return[1]");
                    numberSet.work = result.getString("desc[1]");
                    numberSet.mobile = result.getString("devices[1]");
                    SecureLog.debug(TAG, "result.ret= " + numberSet.home);
                    EventBus.getDefault().post(numberSet);
                } catch (Exception ex) {
                    // Load, network, database and JSON errors all end here and are logged by
                    // message only.
                    SecureLog.error(TAG, "GetBcCallExtNumbersexception : " + ex.getMessage());
                    // post an event with no result so subscribers are not left waiting
                    EventBus.getDefault().post(new NumberSet());
                } finally {
                    identity.close();
                }
            }
        });
    }

    /**
     * The arguments come in the order identity, device, password, while requestExtNumbers takes
     * identity, password, device; the separate intent keys keep the two apart. The handler is
     * registered before the Intent is queued so the service can dispatch the action, and the
     * hasHandler check keeps it to a single instance.
     */
    public static void startGetExtNumbers(final long identityid, final String deviceNumber, final String sipPassword) {
        SecureLog.debug(TAG, " Start Action for ACTION_GET_BROADCAST_CALL_EXT_NUMBERS ");
        Context context = MyIDsApplication.getContext();
        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.USERID", identityid);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("device", deviceNumber);
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new GetBcCallExtNumbersAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        // The id is read with getLong, so a missing extra yields 0, which is then passed to
        // loadById.
        requestExtNumbers(extras.getLong("com.sydera.myids.service.extra.USERID"), extras.getString("com.sydera.myids.service.extra.SIPPASSWORD"), extras.getString("device"));
    }
}
