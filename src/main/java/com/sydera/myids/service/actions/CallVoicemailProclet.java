/*
 * Dials a number in the background through the outbound path configured for an identity. start
 * enqueues the identity id and far number on the background processor service, registering a
 * handler instance once. runAction unpacks them, and dialVoicemail runs on the thread pool. There
 * it loads the identity, picks a starter by the identity's outbound mechanism and reports a failed
 * validation as an event.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import app.contact.Identity;
import app.contacts.events.ServerConfig;
import app.dispatch.CallStarter;
import app.dispatch.TdmCallStarter;
import app.log.SecureLog;
import app.ui.callbacks.ValidationCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class CallVoicemailProclet extends BaseServiceAction {
    private final static String tag = "CallVoicemail";

    private final static String action = "com.sydera.myids.service.action.CallVoicemail";

    /**
     * Static table from outbound mechanism code to the starter that places the call. Only codes 0
     * and 1 are filled, so an identity with any other mechanism is loaded but never dialed and no
     * event is posted.
     */
    private static HashMap<Long, ValidationCallback> handlers = new HashMap<Long, ValidationCallback>();

    static {
        handlers.put(0L, new TdmCallStarter());
        handlers.put(1L, new CallStarter());
    }

    public CallVoicemailProclet() {
    }

    public static void start(long id, String farNum) {
        Context ctx = MyIDsApplication.getContext();

        Intent intent = new Intent(ctx, BackProcessorService.class);
        intent.setAction(action);
        intent.putExtra ("com.sydera.myids.service.extra.ID", id);
        intent.putExtra ("com.sydera.myids.service.extra.FAR_NUM", farNum);

        if (!BackProcessorService.hasHandler(action)) {
            BackProcessorService.registerHandler(action, new CallVoicemailProclet());
        }

        BackProcessorService.enqueueAction(ctx, intent);
    }

    @Override
    public void runAction(final Bundle bundle) {

        // A null bundle ends the action before any work is queued.
        if (bundle == null) {
            return;
        }

        long id = bundle.getLong("com.sydera.myids.service.extra.ID");
        String farNum = bundle.getString("com.sydera.myids.service.extra.FAR_NUM");
        dialVoicemail(id, farNum);
    }

    private void dialVoicemail(long id, String farNum) {
    MyIDsApplication.getThreadPool().execute (new Runnable() {
        @Override
        public void run() {
            Identity identity = new Identity();
            try {
                // If no identity matches the id, nothing is dialed and no event is posted. The
                // close in finally still runs on every path, including exceptions.
                if (identity.loadById(id)) {
                    SecureLog.infoRedacted(tag, "Got ID: " + identity.getName());

                    long mechanism = identity.getOutboundMechanism();

                    if (handlers.containsKey(mechanism)) {
                        ValidationCallback handler = handlers.get(mechanism);

                        // farNum is passed as both number arguments. A false result means the call
                        // did not go out, so the number and the starter's error text are sent to
                        // subscribers in a ServerConfig, with host and token as the carriers.
                        if (!handler.validate(farNum, farNum, id, 0L)) {
                            ServerConfig serverConfig = new ServerConfig();
                            serverConfig.host = farNum;
                            serverConfig.token = handler.getError();
                            EventBus.getDefault().post(serverConfig);
                        }
                    }
                }
            } catch (Exception ex) {
                SecureLog.error(tag, "CallVoicemailexception : " + ex.getMessage());
            } finally {
                identity.close();
            }
        }
    });
}
}
