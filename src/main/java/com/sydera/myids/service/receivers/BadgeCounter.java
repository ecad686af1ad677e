package com.sydera.myids.service.receivers;

import android.content.Context;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.NotificationHelper;

import me.leolin.shortcutbadger.ShortcutBadger;
import app.contacts.events.ContactIndex;
import app.contacts.events.SyncRecord;
import app.contacts.events.TimedCount;
import app.log.SecureLog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BadgeCounter {

    private static Context context;

    private static final String TAG   = "Badges";
    private static int        callCount = 0;
    private static int        messageCount = 0;

    private static void clearBadgeCount()
    {
        try
        {
            SecureLog.infoRedacted(TAG, "clearBadgeCount: " + ShortcutBadger.removeCount(context));
        }
        catch(SecurityException e)
        {
            SecureLog.error(TAG, "clearBadgeCount SecurityException" + e.getMessage());
        }
        catch(Exception e)
        {
            clearBadgeCount();
            SecureLog.error(TAG, "clearBadgeCount exception" + e.getMessage());
        }
    }

    public static void setBadgeCount(int count)
    {
        SecureLog.infoRedacted(TAG, "setBadgeCount: " + count);
        try
        {
            if (count > 0)
               ShortcutBadger.applyCount(context, count);
            else
             clearBadgeCount();
        }
        catch(SecurityException e)
        {
            clearBadgeCount();
            SecureLog.error(TAG, "setBadgeCount SecurityException" + e.getMessage());
        }
        catch(Exception e)
        {
            clearBadgeCount();
            SecureLog.error(TAG, "setBadgeCount exception" + e.getMessage());
        }
    }

    public BadgeCounter()
    {
        context = MyIDsApplication.getContext();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void finalize() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void notifyCallCount(ContactIndex callIndex){
        callCount = 0;
        try
        {
            SecureLog.infoRedacted(TAG, "notifyCallCount() - mCallCount: " + callCount
                        + "mMessageCount: " + messageCount);

            if (callIndex!= null && callIndex.entriesById != null)
            {
                for(long id : callIndex.entriesById.keySet())
                {
                    long activeId = MyIDsApplication.getActiveIdentityId();
                    if (activeId == id)
                    {
                        SyncRecord record = callIndex.entriesById.get(id);
                        callCount += record.state;

                        int count = callCount + messageCount;
                        setBadgeCount(count);

                        SecureLog.infoRedacted(TAG, "notifyCallCount() -after  mCallCount: " + callCount
                                + "mMessageCount: " + messageCount);
                    }
                }
            }
        }
        catch (Exception e)
        {
            SecureLog.error("notifyCallCount", e.getMessage() + "");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyThreadCount(TimedCount threadCount){
        try
        {
            if (threadCount.timestamp == MyIDsApplication.getActiveIdentityId())
            {
                messageCount = threadCount.count;
                if(messageCount == 0){
                    NotificationHelper.cancelNotification(NotificationHelper.GROUP_SUMMARY_NOTIFICATION_ID);
                }

                SecureLog.infoRedacted(TAG, "notifyThreadCount() - mCallCount: " + callCount
                        + "mMessageCount: " + messageCount);

                int count = callCount + messageCount;

                setBadgeCount(count);
            }
        }
        catch (Exception e)
        {
            SecureLog.error("notifyThreadCount", e.getMessage() + "");
        }
    }
}
