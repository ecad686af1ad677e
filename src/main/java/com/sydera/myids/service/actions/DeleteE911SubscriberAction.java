/*
 * Asks the server to delete a user's E911 subscriber record and reports the outcome as an event.
 * start stores the user id, password and device number in an intent, registers one handler for the
 * action if none exists and enqueues the intent on BackProcessorService. runAction unpacks those
 * extras into deleteSubscriber. Its pooled task builds an XML delete request that names the
 * subscriber as a SIP URI at the resolved default host. It sends the request through WebRequestAPI
 * and posts an Account2 carrying the return code and description.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.Account2;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.NetAddressUtils;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;
import org.greenrobot.eventbus.EventBus;

import java.security.SecureRandom;

public class DeleteE911SubscriberAction  extends BaseServiceAction {

    private final String TAG = this.getClass().getSimpleName();
    private static final String ACTION_DELETE_SUBSCRIBER = "com.sydera.myids.service.action.deletesubscriber";

    public static void start(final String userId, final String password, final String device_number)
    {
        SecureLog.debug("DeleteE911Subscriber", " response.ret :" +"startAction ");
        Context context = MyIDsApplication.getContext();

        Intent intent = new Intent(context, BackProcessorService.class);

        intent.setAction(ACTION_DELETE_SUBSCRIBER);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userId);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", password);
        intent.putExtra("device", device_number);

        // One handler instance is registered per action string; it must exist before the intent is
        // enqueued.
        if (!BackProcessorService.hasHandler(ACTION_DELETE_SUBSCRIBER))
        {
            BackProcessorService.registerHandler(ACTION_DELETE_SUBSCRIBER, new DeleteE911SubscriberAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras)
    {

        deleteSubscriber(
                extras.getString("com.sydera.myids.service.extra.USERID"),
                extras.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                extras.getString("device"));

    }

    private void deleteSubscriber(final String userId, final String password,final String device_number)
    {

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("userid", userId);
                data.putString("sip_password", password);
                data.putString("device_number",device_number);

                // The registry builds the URL for the named request from the bundle as it stands
                // at this point, before user_info is added.
                UrlRegistry urlReg = UrlRegistry.getInstance();
                urlReg.buildUrl("DELETE_E911_SUBSCRIBER", data);
                // The SIP domain is the configured default IP after NetAddressUtils.resolveHost,
                // and it is placed after the "@" in the subscriber URI.
                String domain = MyIDsApplication.getMainConfig().getGlobalSettings().getDefaultIp();
                domain = NetAddressUtils.resolveHost(domain,false);
                // nextInt(6) returns 0 to 5, so the request id lies between 5 and 10 inclusive; a
                // draw of 3 gives RqstId 8.
                int subscriberId = 5 + new SecureRandom().nextInt(6 );
                // The user id is escaped so it cannot change the structure of the XML request
                String filterValue = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<DelSubscrRqst xmlns=\"http://lis.telecomsys.com/prov\">\n" +
                        "<RqstId>" + subscriberId + "</RqstId>\n" +
                        "<SubscriberID>sip:" + TextUtils.htmlEncode(String.valueOf(userId)) +"@"+ domain + "</SubscriberID>\n" +
                        "</DelSubscrRqst>";

                // The finished XML travels in the bundle under user_info for deleteE911Subscriber
                // to send.
                data.putString("user_info", filterValue);
                WebRequestAPI req = new WebRequestAPI();
                data = req.deleteE911Subscriber(data);

                // Account2 fields are reused as a carrier: id holds the return code and host holds
                // the description.
                Account2 result = new Account2();
                result.id = data.getString("return[1]");
                result.host = data.getString("desc[1]");

                // This is posted whatever the return code, so subscribers must inspect id to tell
                // success from failure.
                EventBus.getDefault().post(result);
            }
        };

        MyIDsApplication.getThreadPool().execute(task);
    }

}
