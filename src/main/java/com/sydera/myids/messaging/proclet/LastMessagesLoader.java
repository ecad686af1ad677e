/*
 * Loads the stored notification rows for one message thread in the background, then shows message
 * notifications for that thread on the UI thread. restartFor records the thread id, cancels the
 * previous loader and returns a new one that has not been started. doInBackground fills the
 * messages list, and onPostExecute passes that list and the thread id to NotificationHelper. Both
 * fields are static, so every loader instance shares them.
 */
package com.sydera.myids.messaging.proclet;

import android.os.AsyncTask;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.NotificationData;
import com.sydera.myids.messaging.model.NotificationView;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NotificationHelper;

import app.log.SecureLog;

import java.util.ArrayList;

public class LastMessagesLoader extends AsyncTask<Void, Void, Void>{

    /**
     * Keeps the most recently created loader so that the next restartFor call can cancel it.
     */
    private static LastMessagesLoader instance;
    private final String tag = "LoadLastMesssagesForNotification";
    private static ArrayList<NotificationData> messages;
    private static long threadId;

    // Cancels any previous loader and returns a fresh one for the given thread.
    public static LastMessagesLoader restartFor(long threadID)
    {
        threadId = threadID;

        if(instance == null)
        {
            instance = new LastMessagesLoader();
        }
        else {
            if(instance != null) {
                // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                // so the old loader shows no notification.
                instance.cancel(true);
            }
            instance = new LastMessagesLoader();
        }
        // The loader is returned without being started; nothing is loaded until execute is called
        // on it.
        return instance;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        NotificationView notificationView = new NotificationView();

        try
        {
            boolean isNotificationDataFound = notificationView.searchSorted(notificationView.identityWhere(threadId), null, null);

            if (isNotificationDataFound) {
                NotificationData d;
                if(notificationView.getCursor() != null && notificationView.getCursor().getCount()>0) {
                    SecureLog.info(tag, "NotificationView is success with count : " + notificationView.getCursor().getCount());
                    // A new list replaces the old one only when rows were found, and rows whose
                    // thread id is 0 or below are left out.
                    messages = new ArrayList<>();
                    // The do-while reads the cursor's current row before it advances, so the first
                    // row is read without a move call.
                    do {
                        d = new NotificationData();
                        d.loadFromCursor(notificationView.getCursor());
                        if (d.getThreadId() > 0) {
                            messages.add(d);
                        }
                    } while (notificationView.moveToNext());
                }else{
                    // When no rows are found, the existing list is emptied rather than replaced;
                    // if no list was ever created, null reaches showMessageNotifications.
                    if(messages != null){
                        messages.clear();
                    }
                    SecureLog.info(tag, "NotificationView is success with count is zero");
                }
            }else{
                if(messages != null){
                    messages.clear();
                }
                SecureLog.info(tag, "NotificationView is failed "+" count is zero");
            }
        }catch (Exception e){
            if(messages != null){
                messages.clear();
            }
            SecureLog.info(tag, "NotificationView is failed : "+e.getMessage());
        }finally {
            // The view is closed on every path, including after an exception.
            notificationView.close();
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        SecureLog.info(tag, " onCancelled NotificationView is success with count : ");
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        // Notifications are held back only when the device is managed and its enrollment id equals
        // BLOCKED; an unmanaged device shows them whatever its enrollment id.
        if (!DeviceUtil.isManagedDevice()
                || !FlavorUtils.getEnrollmentId(MyIDsApplication.getContext())
                .equals("BLOCKED")) {
            NotificationHelper.getInstance().showMessageNotifications(messages, threadId);
        }else {
            SecureLog.info(tag, "Notification is blocked from policy");
        }

    }
}
