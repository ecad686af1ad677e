/*
 * Asks the backend to create a WhatsApp thread for a contact and reports the result to a listener.
 * setThreadsAndFetch stores the recipients and starts ThreadFetchTask with the first recipient's
 * number. In the background, the task sends the current identity's credentials and the receiver
 * through the request helper and parses the JSON reply with Gson. A reply containing thread_id
 * creates or finds a local category-3 thread. A reply whose return code equals EXPECTED_CODE is
 * reported as not sent. onPostExecute passes the status to the listener on the main thread.
 */
package com.sydera.myids.messaging.proclet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.ThreadListener;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.api.ApiResponse;
import com.sydera.myids.messaging.api.MessageStatus;
import com.sydera.myids.messaging.api.ThreadResponse;
import com.sydera.myids.service.BackProcessorService;

import app.log.SecureLog;

import java.util.ArrayList;

public class WhatsAppThreadHandler {
    private final String TAG = "WhatsAppThreadHandler";
    private ArrayList<RecipientContact> threads;
    private ThreadListener listener;
    public static int EXPECTED_CODE = 29002;

    /**
     * The list must be non-null and non-empty. Only the first entry's number is sent, but the
     * whole list becomes the thread's participants.
     */
    public void setThreadsAndFetch(ArrayList<RecipientContact> threads) {
        this.threads = threads;
        new ThreadFetchTask().execute(this.threads.get(0).getPhoneNumber());
    }

    /**
     * The listener must be set before the task finishes, or the result is dropped.
     */
    public void setListener(ThreadListener listener) {
        this.listener = listener;
    }

    private class ThreadFetchTask extends AsyncTask<String, Void, MessageStatus> {
        @Override
        protected MessageStatus doInBackground(String... phones) {
            String myPhone = phones[0];
            String identity = MyIDsApplication.getCurrentIdentity().getNumber();
            String password = MyIDsApplication.getCurrentIdentity().getSipPassword();
            String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
            // The plus sign is removed, so "+123" becomes "whatsapp:123".
            String receiver = "whatsapp:" + myPhone.replace("+", "");
            String ver = "1";

            Bundle bundle = new Bundle();
            bundle.putString("identity", identity);
            bundle.putString("sip_password", password);
            bundle.putString("device_number", deviceNumber);
            bundle.putString("ver", ver);
            bundle.putString("receiver", receiver);
            Bundle backBundle = BackProcessorService.getRequestHelper().createWhatsappThread(bundle);
            MessageStatus status = new MessageStatus();
            // With no reply or no body, the default MessageStatus is returned unchanged.
            if (backBundle != null && backBundle.containsKey("body")) {
                String body = backBundle.getString("body");
                if (body != null) {
                    try {
                        Gson gson = new Gson();

                        // The reply is told apart by a substring check, not by a field of a parsed
                        // object.
                        if (body.contains("thread_id")) {
                            ThreadResponse threadResponse = gson.fromJson(body, ThreadResponse.class);
                            if (threadResponse != null) {
                                if (!TextUtils.isEmpty(threadResponse.getThreadId())) {

                                    // 3: WhatsApp thread
                                    long threadId = MessageHelper.getInstance().findOrCreateThread(
                                            3,
                                            threadResponse.getThreadId(),
                                            threads,
                                            MessageHelper.getInstance().getCurrentTime(),
                                            MyIDsApplication.getActiveIdentityId(),
                                            0);

                                    // The timestamp field carries the local thread id, not a time.
                                    status.setTimestamp(threadId);
                                    status.setSent(true);
                                }
                            }
                        } else {
                            ApiResponse response = gson.fromJson(body, ApiResponse.class);
                            if (response != null) {
                                // Return codes other than EXPECTED_CODE leave the status at its
                                // defaults. For a matching code, the code is kept in the attempts
                                // field.
                                if (response.getReturnCode() == EXPECTED_CODE) {
                                    status.setAttempts(response.getReturnCode());
                                    status.setSent(false);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // A parse failure is logged, and the default status is still returned.
                        SecureLog.error(TAG, "" + e.getMessage());
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(MessageStatus status) {
            super.onPostExecute(status);
            // Without a listener, the status is discarded.
            if (listener != null) {
                listener.onThreadEvent(status);
            }

        }
    }
}
