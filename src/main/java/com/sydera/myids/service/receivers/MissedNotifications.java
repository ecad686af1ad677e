package com.sydera.myids.service.receivers;

import com.sydera.myids.util.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.contact.InAppNotification;
import app.log.SecureLog;

/**
 * Made once by MyIDsApplication: receives the in-app call notifications (missed calls) posted on
 * EventBus and puts them in the notification tray.
 */
public class MissedNotifications {
    private static final String TAG = "MissedNotifications";

    public MissedNotifications() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNotification(InAppNotification notification) {
        SecureLog.info(TAG, "onCallNotification " + notification.getNotificationType());
        NotificationHelper.getInstance().handleCallEvent(notification);
    }
}
