/*
 * Deletes an identity on the server and, if the server reports success, removes the identity and
 * every local record tied to it. start packs the row id, number, device number and SIP password
 * into extras, registers a handler if needed and enqueues the intent. runAction does nothing when
 * offline; otherwise deleteIdentity sends the request on the application's thread pool. The
 * outcome is posted as a ScheduledCall event whose number holds the return code, label holds the
 * description and time holds the identity's row id. On success an EmptyState event is posted
 * before it.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.setting.control.item.IdentityControl;
import com.sydera.myids.util.adk.WebRequestAPI;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;

import app.contacts.events.EmptyState;
import app.contacts.events.ScheduledCall;
import app.contact.BlockedContact;
import app.contact.CallRecord;
import app.contact.Identity;
import app.contact.IdentityContact;
import app.contact.RelationshipRecord;
import app.contact.Schedule;

public class DeleteIdentityAction extends BaseServiceAction {

    private static final String TAG = "DeleteIdentityAction";
    private static final String ACTION = "com.sydera.myids.service.action.deleteIdentity";

    private void deleteIdentity(final long id, final String number, final String deviceNum, final String sipPassword) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                Bundle params = new Bundle();
                params.putString("identity", number);
                params.putString("device_number", deviceNum);
                params.putString("sip_password", sipPassword);
                Bundle response = new WebRequestAPI().deleteIdentity(params);

                // The number is stored in IdentityControl's static field before the result is
                // checked, so it is set whether or not the deletion succeeds.
                IdentityControl.cachedIdentityName = number;
                ScheduledCall result = new ScheduledCall();
                result.number = response.getString("return[1]");
                result.label = response.getString("desc[1]");
                // The row id travels in the time field, so the event says which identity the
                // result is for.
                result.time = id;

                // "25002" is treated like success: the identity is removed locally as well
                final boolean done = TextUtils.equals(result.number, "0") || TextUtils.equals(result.number, "25002");
                if (done) {
                    Identity identity = new Identity();
                    identity.deleteById(id);
                    identity.close();
                    // Rewriting the code to "0" means a "25002" reply reaches subscribers looking
                    // exactly like a plain success.
                    result.number = "0";

                    // Call records, identity contacts, relationship records and schedules keyed by
                    // this identity are removed after the identity row itself.
                    deleteLocalData(id);

                    BlockedContact blocked = new BlockedContact();
                    blocked.deleteByIdentity(id);

                    // EmptyState is posted before the result event on the success path.
                    EventBus.getDefault().post(new EmptyState());
                }

                // The result is posted on every path. On failure, number keeps the server's return
                // code, or null if the response had none.
                EventBus.getDefault().post(result);

            }
        };

        ExecutorService service = MyIDsApplication.getThreadPool();
        service.execute(task);
    }

    private void deleteLocalData(long id) {
        new CallRecord().deleteByIdentity(id);
        new IdentityContact().deleteByIdentity(id);
        new RelationshipRecord().deleteByIdentity(id);
        new Schedule().deleteForIdentity(id);
    }

    public static void start(long id, String number, String deviceNum, String sipPassword) {
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.ID", id);
        intent.putExtra("com.sydera.myids.service.extra.NUMBER", number);
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNum);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        intent.setAction(ACTION);

        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new DeleteIdentityAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        if (BaseServiceAction.isConnected()) {
            // The id falls back to -1 if the extra is missing.
            long id = extras.getLong("com.sydera.myids.service.extra.ID", -1);
            String deviceNum = extras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
            String number = extras.getString("com.sydera.myids.service.extra.NUMBER");
            String sipPass = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
            deleteIdentity(id, number, deviceNum, sipPass);
        }
    }
}
