/*
 * Sends a block or unblock request for a caller to the server. When the request also carries an
 * identity id and a list of numbers and the server returns success, the same change is made in the
 * local block list. Two entry points queue the same action: startSetBlockList remembers the
 * calling activity, and startSetBlockListForId adds the id and the numbers. runAction unpacks the
 * extras, and sendBlockListRequest does the work on the thread pool. It packs the response into an
 * AddressDetails whose fields carry the return code, the description, the log tag and the request
 * type. The result is posted on EventBus and handed to the remembered activity if it still exists
 * and is not finishing.
 */
package com.sydera.myids.service.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.adk.WebRequestAPI;
import app.log.SecureLog;
import app.core.main.callback.ActionCallback;
import app.contacts.events.AddressDetails;
import app.contact.Identity;
import app.contact.BlockedContact;
import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BlockListProclet extends BaseServiceAction {
    private final static String logTag = "AddToBlockCallerList";
    private static Activity callbackActivity;
    /**
     * Holding the activity weakly lets it be collected. The reference is shared by both start
     * methods and read on the worker thread, and it stays null until startSetBlockList is first
     * called.
     */
    private static WeakReference<Activity> callbackActivityRef;
    private static final String ACTION_SET_BLOCKLIST = "com.sydera.myids.service.action.setblocklist";

    private void sendBlockListRequest(final String identity, final String sipPassword, final String deviceNumber, final String type, String value,
                                      final long id, final ArrayList<String> blocked_numbers) {
        final String finalValue = value;

        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                String finalValue1 = finalValue;
                // Whitespace and every '+' are stripped, so "+1 555 0100" becomes "15550100". A
                // null value makes replaceAll throw; the catch then lets null be sent unchanged.
                try {
                    finalValue1 = finalValue1.replaceAll("\\s+", "");
                    finalValue1 = finalValue1.replace("+", "");
                } catch (Exception e) {
                    // keep the value as it was given
                }
                SecureLog.info(logTag, "run() -  finalValue: " + finalValue1);
                Bundle data = new Bundle();
                data.putString("identity", identity);
                data.putString("password", sipPassword);
                data.putString("device_number", deviceNumber);
                data.putString("type", type);
                data.putString("value", finalValue1);

                WebRequestAPI webRequest = new WebRequestAPI();
                Bundle bundle = webRequest.addToBlockCallerList(data);
                SecureLog.info(logTag, "run() - Response ret :" + bundle.getString("return[1]")
                        + " desc " + bundle.getString("desc[1]"));

                // The AddressDetails fields are used as general slots: street holds the return
                // code, city the description, zip the log tag and country the request type. The
                // callback below reads them in that sense.
                AddressDetails result = new AddressDetails();
                result.street = bundle.getString("return[1]");
                result.city = bundle.getString("desc[1]");
                result.zip = logTag;
                result.country = type;
                SecureLog.info(logTag, "run() - result.ret: " + result.street);

                // Bundle.getLong returns 0 when the id extra is absent. So requests queued by
                // startSetBlockList skip the local update, and so does an id of -1.
                if (id != 0 && id != -1) {
                    Identity identity = new Identity();
                    identity.loadById(id);
                    if (blocked_numbers != null) {
                        if (blocked_numbers.size() > 0) {
                            // The local list changes only when the return code is exactly "0". zip
                            // was just set to logTag, so the second test always holds here.
                            if (TextUtils.equals(result.street, "0") && result.zip.equalsIgnoreCase(logTag)) {
                                // A type of "block" (any case) adds each number through
                                // BlockedNumbers for the identity's row. Any other type takes the
                                // deletion branch instead.
                                if (result.country.equalsIgnoreCase("block")) {
                                    for (String number : blocked_numbers) {

                                        BlockedNumbers blockedNumbers = new BlockedNumbers(identity.getRowId());
                                        blockedNumbers.toggleNumber(number, identity.getRowId());
                                        SecureLog.info(logTag, "inserting Blocked number " + number + " in the database");
                                    }
                                } else {
                                    for (String number : blocked_numbers) {
                                        BlockedContact blockedContact = new BlockedContact();
                                        try {
                                            // Each entry is a selected row's id; one that does
                                            // not parse is skipped, and finally still closes the
                                            // record.
                                            boolean records = blockedContact.loadByNumber(Long.parseLong(number));
                                            if (records) {
                                                SecureLog.info(logTag, "Deleted blocked nubmer: " + blockedContact.getRowId());
                                                blockedContact.deleteById(blockedContact.getRowId());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            blockedContact.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                EventBus.getDefault().post(result);
                // The activity may have been collected or finished while the request ran; in that
                // case the result reaches listeners only through EventBus.
                Activity activity = callbackActivityRef != null ? callbackActivityRef.get() : null;
                // onActionResult is called on the pool thread, not on the activity's main thread,
                // and gets the return code, the description and the type.
                if (activity != null && !activity.isFinishing()) {
                    ((ActionCallback) activity).onActionResult(result.street, result.city, result.country);
                }

            }
        });
    }

    /**
     * The activity is kept in a static weak reference and later cast to ActionCallback, so it must
     * implement that interface. No id extra is put, so the local block list is never updated from
     * this path.
     */
    public static void startSetBlockList(Activity activity, String identity, String sipPassword, String deviceNumber, String type, String value) {
        // Each call replaces the previous reference, so only the most recent caller receives
        // results, including results of requests queued earlier.
        callbackActivityRef = new WeakReference<Activity>(activity);

        final Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_SET_BLOCKLIST);
        intent.putExtra("com.sydera.myids.service.extra.USERID", identity);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("device", deviceNumber);
        intent.putExtra("com.sydera.myids.service.extra.TYPE", type);
        intent.putExtra("com.sydera.myids.service.extra.VALUE", value);

        if (!BackProcessorService.hasHandler(ACTION_SET_BLOCKLIST)) {
            BackProcessorService.registerHandler(ACTION_SET_BLOCKLIST, new BlockListProclet());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    /**
     * Same request, but it carries the identity id and numbers so a success updates the local
     * list. callbackActivityRef is left as is, so the activity from the last startSetBlockList call
     * still gets the callback while it has not been finished or collected.
     */
    public static void startSetBlockListForId(String identity, String sipPassword, String deviceNumber, String type, String value,
                                              long id, ArrayList<String> blocked_numbers) {
        final Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_SET_BLOCKLIST);
        intent.putExtra("com.sydera.myids.service.extra.USERID", identity);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("device", deviceNumber);
        intent.putExtra("com.sydera.myids.service.extra.TYPE", type);
        intent.putExtra("com.sydera.myids.service.extra.VALUE", value);
        // This id extra is what lets the worker update the local list. runAction reads it with
        // getLong, so the other entry point yields 0.
        intent.putExtra("com.sydera.myids.service.extra.ID", id);
        intent.putStringArrayListExtra("com.sydera.myids.service.extra.blocked_numbers", blocked_numbers);

        if (!BackProcessorService.hasHandler(ACTION_SET_BLOCKLIST)) {
            BackProcessorService.registerHandler(ACTION_SET_BLOCKLIST, new BlockListProclet());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle intent) {
        sendBlockListRequest(
                intent.getString("com.sydera.myids.service.extra.USERID"),
                intent.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                intent.getString("device"),
                intent.getString("com.sydera.myids.service.extra.TYPE"),
                intent.getString("com.sydera.myids.service.extra.VALUE"),
                intent.getLong("com.sydera.myids.service.extra.ID"),
                intent.getStringArrayList("com.sydera.myids.service.extra.blocked_numbers"));
    }
}
