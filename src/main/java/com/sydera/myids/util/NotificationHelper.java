/*
 * Builds and posts the app's status-bar notifications: message threads bundled under one group
 * summary, a voicemail count, incoming and ongoing call alerts, missed-call alerts and
 * background-service notices. On Android O and later, channels must exist before a builder targets
 * them. The main constructor, used by the lazily created singleton, creates the message, call and
 * doze channels. The request-code constructor creates one extra channel. showMessageNotifications
 * splits a pending list into runs of one thread, posts each run through postThreadNotification and
 * counts voicemail entries separately. Call alerts go through sendOngoingNotification, which
 * either fills a standard builder for sendNotification or switches to the custom answer/dismiss
 * layout.
 */
package com.sydera.myids.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.app.MAMTaskStackBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.NotificationData;
import com.sydera.myids.messaging.receiver.NotificationClickReceiver;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.PlanIconUtil;

import app.contact.Identity;
import app.contact.LookupState;
import app.contact.InAppNotification;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A ContextWrapper, so that getSystemService, getResources and getPackageName resolve against the
 * wrapped context. Many methods still read MyIDsApplication.getContext() directly instead of the
 * wrapped one.
 */
public class NotificationHelper extends ContextWrapper
{
    /**
     * Shared by every instance and created lazily by getNotificationManagerCompat from the
     * application context. Every post in this class except showBackgroundNotification goes through
     * it.
     */
    public static NotificationManagerCompat notificationManagerCompat;
    public static final String TAG = "NotificationHelper";

    /**
     * Used as the notification ID for the single voicemail summary and as the request code of its
     * click PendingIntent. Posting again with this ID replaces the previous voicemail notification
     * rather than adding a second one.
     */
    public static final int VOICEMAIL_NOTIFICATION_ID = 1111111;
    /**
     * Every message builder that calls setGroup uses this key, so thread notifications and the
     * summary posted under GROUP_SUMMARY_NOTIFICATION_ID collapse together on Android N and later.
     */
    public static final String GROUP_KEY_MESSAGES = "com.sydera.GroupingMessages";
    /**
     * The fixed ID of the group summary. showMessageNotifications checks whether a notification
     * with this ID is still active before refreshing it.
     */
    public static final int GROUP_SUMMARY_NOTIFICATION_ID = 441990;

    /**
     * Channel IDs must stay stable: Android keys user-chosen channel settings by ID, and create
     * calls below skip any ID that already exists.
     */
    private final String messageChannelId = "com.sydera.Messages";
    private final String dozeChannelId = "com.sydera.Doze";
    private final String tdmOverlayChannelName = "TDMOverlay";
    private final String backProcessChannelName = "BackProcess";
    private final String callBackgroundChannelName = "callBackground";
    /**
     * CALLS_CHANNEL_ID is only ever deleted on newer releases. HIGH_CALLS_CHANNEL_ID carries
     * incoming and most call alerts, while BACKGROUND_CALLS_CHANNEL_ID carries the
     * call-in-progress notice at minimum importance.
     */
    public static final String CALLS_CHANNEL_ID = "com.sydera.Calls";
    public static final String HIGH_CALLS_CHANNEL_ID = "com.sydera.Calls.High";
    public static final String TDM_OVERLAY_CHANNEL_ID = "com.sydera.TDMOverlay";
    public static final String BACK_PROCESS_CHANNEL_ID = "com.sydera.BackProcess";
    public static final String BACKGROUND_CALLS_CHANNEL_ID = "com.sydera.Calls.Background";
    /**
     * Cap on inbox-style lines per thread notification. Older messages beyond it are dropped from
     * the expanded view.
     */
    private final int maxGroupedLines = 5;

    // notification types
    public static final int NOTIFICATION_TYPE_INCOMING_CALL = 262018;
    /**
     * These type values double as notification IDs: sendOngoingNotification and
     * sendIncomingCallNotification pass the type straight to notify. An incoming alert and an
     * ongoing alert therefore occupy separate tray slots.
     */
    public static final int NOTIFICATION_TYPE_ONGOING_CALL = 262019;
    /**
     * Chooses the content text in showBackgroundNotification and also becomes that notification's
     * ID, so calls and data background notices can be shown side by side.
     */
    public static final int SERVICE_TYPE_CALLS = 7000;
    public static final int SERVICE_TYPE_DATA = 7001;
    public static final int NOTIFICATION_TYPE_MESSAGE = 262020;
    public static final int NOTIFICATION_TYPE_CALL_ALERT = 262021;
    public static final int NOTIFICATION_TYPE_SYSTEM = 262022;
    /**
     * Singleton filled by getInstance. It has no locking, so the first calls are expected on one
     * thread.
     */
    private static NotificationHelper instance;
    /**
     * Only meaningful to the two-argument constructor, which creates just the one channel that
     * matches the code.
     */
    public static final int REQUEST_TDM_OVERLAY_CHANNEL = 1111;
    public static final int REQUEST_BACK_PROCESS_CHANNEL = 1112;
    public static final int REQUEST_CALL_BACKGROUND_CHANNEL = 1113;
    /**
     * REPLY_ACTION is the RemoteInput result key for inline replies. The KEY_ constants are extra
     * names put on intents handled by NotificationClickReceiver.
     */
    public static final String REPLY_ACTION = "NotificationReply";
    public static final String KEY_REPLY = "keyintentreply";
    public static final String KEY_THREAD_ID = "keyintentthreadid";
    public static final String KEY_THREAD_TYPE = "keyintentthreadtype";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_BUNDLE = "bundle";

    /**
     * A null context skips channel creation but still wraps null, so later calls that use the
     * wrapped context would fail. getInstance passes the application context.
     */
    public NotificationHelper(Context context)
    {
        super(context);
        if (context != null)
        {
            createNotificationChannels(context);
        }
    }

    /**
     * Goes through getInstance, so the first call here also creates the standard channels before
     * removing the background-calls channel on Android O and later.
     */
    public static void deleteCallBackgroundChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nmHelper =  getInstance().getNotificationManager();
            if (nmHelper.getNotificationChannel(BACKGROUND_CALLS_CHANNEL_ID) != null) {
                SecureLog.info(TAG, "deleteDataTDMChannel deleteNotificationChannel()");
                nmHelper.deleteNotificationChannel(BACKGROUND_CALLS_CHANNEL_ID);
            }
        }
        SecureLog.info(TAG, "deleteDataTDMChannel not present");
    }

    /**
     * Creates only the channel selected by requestCode, and not the standard channels the other
     * constructor makes. An unrecognized code creates nothing.
     */
    public NotificationHelper(Context context, int requestCode){
        super(context);
        if (context != null) {
            switch (requestCode){
                case REQUEST_TDM_OVERLAY_CHANNEL:{
                    createTdmOverlayChannel();
                    break;
                }
                case REQUEST_BACK_PROCESS_CHANNEL:{
                    createBackProcessChannel();
                    break;
                }
                case REQUEST_CALL_BACKGROUND_CHANNEL:{
                    createCallBackgroundChannel();
                    break;
                }
            }

        }
    }

    /**
     * Wraps the target activity in a content PendingIntent, marks the notification as ongoing or
     * auto-cancel, and posts it under notificationId. With a null application context nothing is
     * posted.
     */
    private void sendNotification(int notificationId, NotificationCompat.Builder notificationBuilder, Class cls,
                                  boolean isOnGoingCallNotification, int tabPosition, Bundle bundle)
    {
        SecureLog.infoStrict(TAG, "sendNotification cls" + cls.getName());
        Context context = MyIDsApplication.getContext();
        if (context != null)
        {
            Intent notificationIntent = new Intent(context, cls);
            if (isOnGoingCallNotification)
            {
                // setFlags replaces all flags on the intent. Call notifications start a new task.
                // Up to Android N they also allow multiple tasks, and in every case an existing
                // activity instance is reordered to the front.
                notificationIntent.setFlags(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N
                        ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT // 402784256
                        : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);                                   // 268566528
            }
            else
            {
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);       // 131072
            }
            if(!isOnGoingCallNotification){
                notificationIntent.putExtra("NotificationClicked", "NotificationTrayClicked");
            }
            // A per-ID action makes intents for different notification IDs unequal, so
            // FLAG_UPDATE_CURRENT does not overwrite one notification's PendingIntent with
            // another's extras.
            notificationIntent.setAction("notify-" + notificationId);
            if (bundle != null)
            {
                notificationIntent.putExtras(bundle);
            }

            // tabPosition is put after the bundle extras, so it wins over any "tabPosition" key
            // inside the bundle. A negative value leaves the bundle's value, if any, in place.
            if(tabPosition >= 0) {
                notificationIntent.putExtra("tabPosition", tabPosition);
            }

            // The cast binds before the mask: for example, millis 1700000000123 cast to int, then
            // ANDed with 0xfffffff, gives a value in 0..268435455. The request code therefore
            // changes from post to post.
            PendingIntent pendingIntent = MAMPendingIntent.getActivity(context, (int) System.currentTimeMillis() & 0xfffffff, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            // Passing null here means this path never attaches a full-screen intent. Only
            // sendIncomingCallNotification sets one.
            notificationBuilder.setFullScreenIntent(null, true);
            // Ongoing notifications cannot be swiped away. All the others disappear when tapped.
            if (isOnGoingCallNotification)
            {
                notificationBuilder.setOngoing(true);
            }
            else
            {
                notificationBuilder.setAutoCancel(true);
            }

            Notification n = notificationBuilder.build();
            NotificationManagerCompat nmCompat = getNotificationManagerCompat();
            nmCompat.notify(notificationId, n);
        }
    }

    /**
     * Creates the BackProcess channel at minimum importance on Android O and later, only if no
     * channel with that ID exists yet. Below O, channels do not exist and the method does nothing.
     */
    private void createBackProcessChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = backProcessChannelName;
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel tdmChannel = new NotificationChannel(BACK_PROCESS_CHANNEL_ID, name, importance);

            NotificationManager tdmNotificationManager =  getNotificationManager();
            if (tdmNotificationManager.getNotificationChannel(BACK_PROCESS_CHANNEL_ID) == null) {
                tdmNotificationManager.createNotificationChannel(tdmChannel);
            }
        }
    }

    /**
     * Same pattern for the call-background channel, which also gets a green light and private
     * lockscreen visibility. createCallBuilder routes the call-in-progress notice here.
     */
    private void createCallBackgroundChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = callBackgroundChannelName;
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel callbackgroundChannel = new NotificationChannel(BACKGROUND_CALLS_CHANNEL_ID, name, importance);
            callbackgroundChannel.setLightColor(Color.GREEN);
            callbackgroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager callBackNotificationManager =  getNotificationManager();
            if (callBackNotificationManager.getNotificationChannel(BACKGROUND_CALLS_CHANNEL_ID) == null) {
                callBackNotificationManager.createNotificationChannel(callbackgroundChannel);
            }
        }
    }

    /**
     * Creates the TDMOverlay channel at minimum importance when absent. Repeated calls are
     * harmless because of the existence check.
     */
    private void createTdmOverlayChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = tdmOverlayChannelName;
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel tdmChannel = new NotificationChannel(TDM_OVERLAY_CHANNEL_ID, name, importance);

            NotificationManager tdmNotificationManager =  getNotificationManager();
            if (tdmNotificationManager.getNotificationChannel(TDM_OVERLAY_CHANNEL_ID) == null) {
                tdmNotificationManager.createNotificationChannel(tdmChannel);
            }
        }
    }

    /**
     * Static, so it can be called without an instance. It depends on MyIDsApplication.getContext()
     * being non-null, and cancelling an ID that is not shown has no effect.
     */
    public static void cancelNotification(int notificationID)
    {
        SecureLog.info(TAG, "cancelNotification()");
        Context context = MyIDsApplication.getContext();
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(notificationID);
    }

    /**
     * Removes the voicemail summary. showMessageNotifications calls it whenever a processed
     * pending list contains no voicemail entries.
     */
    private void cancelVoicemailNotification()
    {
        SecureLog.info(TAG, "cancelNotification()");
        Context context = MyIDsApplication.getContext();
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(VOICEMAIL_NOTIFICATION_ID);
    }

    /**
     * Returns the contact avatar for one-to-one threads and falls back to a drawable resource. A
     * group always gets the group icon, and a path of one character or less is treated like an
     * empty one.
     */
    private Bitmap getNotificationBitmap(Context context, String uriPath, boolean isGroup)
    {
        SecureLog.infoStrict(TAG, "uriPath : " + uriPath);
        if (!isGroup)
        {
            try
            {
                if (!TextUtils.isEmpty(uriPath))
                {
                    // Only a path longer than one character is passed to
                    // CallUtil.loadAvatarBitmap. A null bitmap or a thrown exception both fall
                    // through to the default icon.
                    if (uriPath.length() > 1)
                    {
                        Bitmap bitmap = CallUtil.loadAvatarBitmap(context, uriPath);
                        if (bitmap != null)
                        {
                            return bitmap;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                SecureLog.error(TAG, "getBitMap exception : " + e.getMessage());
            }
        }
        // The cast assumes both drawables are bitmap drawables. A vector resource here would throw
        // ClassCastException.
        return ((BitmapDrawable) context.getDrawable(isGroup ? R.drawable.icn_group_message
                : R.drawable.empty_default_contact_icon)).getBitmap();
    }

    /**
     * Title shown for a thread: display name, else the E.164 number. Group threads append the
     * count of other participants; for example, rcCount 3 and name "Ann" gives "Ann & 2 More".
     */
    private String buildSenderTitle(NotificationData notificationData)
    {
        if (notificationData.getRcCount() > 1)
        {
            int totalRcs = notificationData.getRcCount() - 1;
            String title = notificationData.getDisplayName();
            if (TextUtils.isEmpty(title))
            {
                title = notificationData.getE164PhoneNumber();
            }
            // With rcCount above 1, totalRcs is at least 1, so the suffix is always added in this
            // branch.
            if (totalRcs >  0)
            {
                title = title + " & " + totalRcs + " More";
            }
            return title;
        }
        else
        {
            String title = notificationData.getDisplayName();
            if (TextUtils.isEmpty(title))
            {
                title = notificationData.getE164PhoneNumber();
            }
            return title;
        }
    }

    /**
     * One shared broadcast with fixed request code 1111 and no extras, used as the group summary's
     * click action. FLAG_UPDATE_CURRENT reuses the same PendingIntent each time.
     */
    private PendingIntent createNotificationClickIntent()
    {
        Context context = MyIDsApplication.getContext();
        Intent notificationIntent = new Intent( context , NotificationClickReceiver.class);
        PendingIntent notificationClickIntent = MAMPendingIntent.getBroadcast(context, 1111, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return notificationClickIntent;
    }
    /**
     * Maps the identity's stored icon setting (1-based, with 0 meaning default) to a drawable from
     * PlanIconUtil's list. For example, "3" gives index 2; "0" or a value above the list length
     * gives index 0. A non-numeric setting makes Integer.valueOf throw NumberFormatException.
     */
    private int getIdentityIconResourceId(Identity identity)
    {
        if (MyIDsApplication.getContext() != null)
        {
            int defaultIconIds[] = PlanIconUtil.getDefaultPlanIconIds();
            String iconIndexStr = SettingPersist.getIdentitySetting(SettingItem.IdentityIcon, identity);
            // The override forces setting "11", i.e. index 10 when the list has at least 11
            // entries, regardless of what the identity has stored.
            if(MyIDsApplication.getMainConfig().getInitialConfig().isIconOverride()){
                iconIndexStr = "11";
            }
            int iconIndex = 0;
            if (!TextUtils.isEmpty(iconIndexStr))
            {
                iconIndex = Integer.valueOf(iconIndexStr);
                SecureLog.info(TAG, "getIdentityIconResourceId() - iconIndex: " + iconIndex);
                // 0 stays 0; values 1..length shift down by one to become array indices; anything
                // larger falls back to the first icon.
                if (iconIndex == 0)
                {
                    iconIndex = 0;
                }
                else if (iconIndex <= defaultIconIds.length)
                {
                    iconIndex = iconIndex - 1;
                }
                else
                {
                    iconIndex = 0;
                }
            }
            // An empty setting leaves iconIndex at 0, so the list must hold at least one ID.
            return defaultIconIds[iconIndex];
        }
        else
        {
            // Without an application context, a fixed plan icon is used and no settings are read.
            return R.drawable.planid;
        }
    }

    /**
     * Lazily builds the shared helper from the application context. Building it also runs
     * createNotificationChannels once.
     */
    public static NotificationHelper getInstance()
    {
        if (instance == null) {
            instance = new NotificationHelper(MyIDsApplication.getContext());
        }
        return instance;
    }

    /**
     * Line text for one message. Types 2 and 3 show a fixed escaped character sequence plus the
     * localized "photo" string instead of the body. In group threads the sender is prefixed; for
     * example, sender "Bo" and body "hi" give "Bo hi".
     */
    private String buildMessageText(NotificationData notificationData)
    {
        if (notificationData.getType() == 2 || notificationData.getType() == 3)
        {
            if (notificationData.getRcCount() > 1)
            {
                String title = notificationData.getSenderDisplayName();
                if (TextUtils.isEmpty(title))
                {
                    title = notificationData.getSenderPhoneNumber();
                }
                // The escaped characters are concatenated as-is; the sender's name, or their
                // number if the name is empty, is prefixed.
                title = title + " " + "\uD83D\uDDBC" + "\uFE0F" + " " + getResources().getString(R.string.photo);
                return title;
            }
            else
            {
                return "\uD83D\uDDBC" + "\uFE0F" + " " + getResources().getString(R.string.photo);
            }
        }
        else
        {
            // Group text messages get the sender prefix. One-to-one ones show only the body, which
            // may be null.
            if (notificationData.getRcCount() > 1)
            {
                String sender = notificationData.getSenderDisplayName();
                if (TextUtils.isEmpty(sender)) {
                    sender = notificationData.getSenderPhoneNumber();
                }
                sender = sender + " " + notificationData.getMsgBody();
                return sender;
            }
            else
            {
                return notificationData.getMsgBody();
            }
        }
    }

    /**
     * Created on first use from the application context and then reused by every instance, because
     * the field is static.
     */
    private static NotificationManagerCompat getNotificationManagerCompat()
    {
        if(notificationManagerCompat == null) {
            notificationManagerCompat = NotificationManagerCompat.from(MyIDsApplication.getContext());
        }
        return notificationManagerCompat;
    }

    /**
     * Opens HomeActivity on tab 1. The fixed request code equal to the voicemail ID keeps a single
     * PendingIntent that each post updates.
     */
    private PendingIntent createVoicemailClickIntent(Context context)
    {
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);               // 131072
        notificationIntent.putExtra("NotificationClicked", "NotificationTrayClicked");
        notificationIntent.putExtra("tabPosition", 1);
        PendingIntent notificationClickIntent = MAMPendingIntent.getActivity(context, VOICEMAIL_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return notificationClickIntent;
    }

    /**
     * Bundled notifications and group summaries appear only on Android N and later. Below that,
     * thread notifications skip the reply action and summaries are not posted.
     */
    private boolean supportsNotificationGrouping()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    /**
     * Posts one notification per thread under the thread ID. Expects a non-empty list whose first
     * item supplies sender, thread and profile data; remaining items only contribute lines and the
     * timestamp. activeThreadId decides whether the existing notification for this thread is
     * cancelled first.
     */
    private void postThreadNotification(ArrayList<NotificationData> notificationDataArrayList, Identity identity, long activeThreadId)
    {
        Context context = MyIDsApplication.getContext();

        NotificationCompat.InboxStyle MessageStyle = new NotificationCompat.InboxStyle();

        NotificationData nd = notificationDataArrayList.get(0);
        String senderName = buildSenderTitle(nd);
        boolean isGroup = nd.getRcCount() > 1;
        int unreadMsgcnt = notificationDataArrayList.size();
        long threadId = nd.getThreadId();
        int threadType = nd.getThreadType();
        String text = null;

        // only the most recent lines are shown in the inbox style
        int start = 0;
        if (notificationDataArrayList.size() > maxGroupedLines)
        {
            // Worked example: 8 messages with a cap of 5 gives start 3, so indices 3 to 7 become
            // inbox lines.
            start = notificationDataArrayList.size() - maxGroupedLines;
        }

        String profilePic = nd.getProfilePic();
        PendingIntent pendingIntent;
        long wsTime = 0;
        NotificationCompat.Action action = null;
        // After the loop, text holds the last line and wsTime the last item's createdOn. These
        // become the collapsed content text and the displayed time.
        for (int i = start; i < notificationDataArrayList.size(); i++)
        {
            NotificationData notificationData = notificationDataArrayList.get(i);
            // When this policy check matches, the real message is replaced with a generic "new
            // message" string, so no message content reaches the tray.
            if (DeviceUtil.isValritorApp() && (FlavorUtils.getEnrollmentId(context).equals("BLOCK_ORG_DATA"))) {
                SecureLog.info(TAG, "Notification is blocked from Valritor policy");
                text = context.getResources().getString(R.string.new_message);
            }
            else{
                text = buildMessageText(notificationData);
            }
            MessageStyle.addLine(text);
            wsTime = notificationData.getCreatedOn();
        }

        NotificationCompat.Builder notificationBuilder = createMessageBuilder(context, wsTime, identity, true);
        if (senderName != null)
        {
            // Request code (int) threadId gives each thread its own reply broadcast. The intent
            // carries the thread ID both as an int (KEY_REPLY) and a long (KEY_THREAD_ID), plus
            // the thread type.
            pendingIntent = MAMPendingIntent.getBroadcast(context, (int) threadId, new Intent(context, NotificationClickReceiver.class).putExtra(KEY_REPLY, (int) threadId).putExtra(KEY_THREAD_TYPE, threadType).putExtra(KEY_THREAD_ID, threadId), PendingIntent.FLAG_UPDATE_CURRENT);
            Bundle extras = new Bundle();
            extras.putLong(KEY_THREAD_ID, threadId);
            extras.putLong(KEY_THREAD_TYPE, threadType);
            SecureLog.info(TAG,"Get Message Direction "+nd.getMsgDirection());
            // Direction 4 gets no reply action. For every other direction, a RemoteInput keyed by
            // REPLY_ACTION is attached to a reply button.
            if(nd.getMsgDirection() != 4){
                final RemoteInput remoteInput = new RemoteInput.Builder(REPLY_ACTION)
                        .setLabel("Reply")
                        .addExtras(extras)
                        .build();
                action = new NotificationCompat.Action.Builder(
                        android.R.drawable.ic_menu_send,
                        "Reply",
                        pendingIntent)
                        .addRemoteInput(remoteInput)
                        .build();
            }
            // Under restriction, the blocking policy, or pre-N devices, the reply button is left
            // off and the broadcast only serves as the tap action.
            if(MyIDsApplication.getMainConfig().getInitialConfig().isNotificationsRestricted()
                    || (DeviceUtil.isValritorApp() && FlavorUtils.getEnrollmentId(context).equals("BLOCK_ORG_DATA")) || !supportsNotificationGrouping()){
                notificationBuilder.setContentIntent(pendingIntent);
            }else{
                if (action != null)
                {
                    notificationBuilder.addAction(action);
                }
            }
            notificationBuilder.setStyle(MessageStyle);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setVibrate(new long[]{0});

            // Thread type 3 uses its own title string, and every other type uses the
            // normal-message string; each is followed by the sender name.
            String title = threadType == 3 ? context.getResources().getString(R.string.notification_whatsapp_message) + " " + senderName :
                    context.getResources().getString(R.string.notification_normal_message) + " " + senderName;

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            MessageStyle.setBigContentTitle(senderName);
            String replyTitle;
            // Expanded title with the count: for example, "Ann" with 3 unread gives "Ann(3  "
            // followed by the localized messages title and ")".
            if (unreadMsgcnt > 1) {
                replyTitle = senderName + "("
                        + unreadMsgcnt + "  "
                        + context.getResources().getString(R.string.messages_screen_title) + ")";
                MessageStyle.setBigContentTitle(replyTitle);
            }else{
                MessageStyle.setBigContentTitle(senderName);
            }
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setGroup(GROUP_KEY_MESSAGES);

            // With isGroup true the avatar is skipped and the group icon used, whatever profilePic
            // holds.
            Bitmap bitmap = getNotificationBitmap(context, profilePic, isGroup);
            notificationBuilder.setLargeIcon(bitmap);
            // Cancelling first, when this thread is the one marked active, makes the following
            // notify post a new notification instead of silently updating the old one.
            if(activeThreadId > 0 && (activeThreadId == threadId)){
                cancelNotification((int) threadId);
            }
            Notification notification = notificationBuilder.build();
            NotificationManagerCompat nmCompat = getNotificationManagerCompat();
            // Using the thread ID as the notification ID means a later post for the same thread
            // replaces the earlier one. IDs are truncated to int.
            nmCompat.notify((int)threadId, notification);
        }
    }

    /**
     * Posts or replaces the single voicemail notification, showing the count, for example "You
     * have" followed by 3 and the voicemail label. It opens the voicemail tab.
     */
    private void showVoicemailNotification(Context context, int unreadMsgcnt, Identity identity, long activeThreadId)
    {
        NotificationCompat.Builder notificationBuilder = createMessageBuilder(context, 0, identity, false);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.dialer_voice_mail));
        String text = context.getResources().getString(R.string.notification_you_have) +
                unreadMsgcnt + " " +
                context.getResources().getString(R.string.dialer_voice_mail);
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(createVoicemailClickIntent(context));
        // -1 means the newest pending item is a voicemail. Cancelling before re-posting makes it
        // appear as a fresh notification rather than an update.
        if(activeThreadId == -1){
            cancelNotification(VOICEMAIL_NOTIFICATION_ID);
        }

        Notification notification = notificationBuilder.build();
        NotificationManagerCompat nmCompat = getNotificationManagerCompat();
        nmCompat.notify(VOICEMAIL_NOTIFICATION_ID, notification);
    }

    /**
     * Posts an in-app notification on behalf of the active identity. A null notification or
     * builder, or an identity that fails to load, results in nothing being posted. Exceptions are
     * logged, and the identity is closed in every case.
     */
    public void sendMessageNotification(InAppNotification notification, NotificationCompat.Builder notificationBuilder)
    {
        if (notification == null || notificationBuilder == null)
        {
            return;
        }

        long identityId = MyIDsApplication.getActiveIdentityId();
        Identity identity = new Identity();
        try  {
            if (identity.loadById(identityId))  {
                //Icon
                int iconId = getIdentityIconResourceId(identity);
                notificationBuilder.setSmallIcon(iconId);
                notificationBuilder.setOnlyAlertOnce(true);

                //When
                if (notification.getExpiresAt() > 0)
                {
                    // A positive expiresAt is shown as the notification time. Zero or negative
                    // values leave the builder's default time.
                    notificationBuilder.setWhen(notification.getExpiresAt());
                    notificationBuilder.setShowWhen(true);
                }
                // The in-app notification's icon value is used as the notification ID and its
                // badge count as the tab position. A negative badge count leaves tabPosition out
                // of the intent.
                sendNotification(notification.getIcon(), notificationBuilder, notification.getTargetActivity(), false, notification.getBadgeCount(), null);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "sendMessageNotification() - Exception: " + e.getMessage());
        } finally  {
            identity.close();
        }
    }


    /**
     *
     * @param isOnGoingCallNotification - flag to identify ongoing call notification
     */
    public void sendOngoingNotification(int notificationType, int resId, String message,
                                         Class targetActivity,
                                         Bundle notiBundle, Identity identity,
                                         boolean isOnGoingCallNotification,
                                         boolean isMute)    {
        // Identities without a saved row (rowId 0 or less) get the emergency plan icon. This check
        // runs before the context check, so a null context still evaluates the identity's icon.
        int icon;
        if(identity != null  && identity.getRowId() > 0 ){
            icon = getIdentityIconResourceId(identity);
        }else {
            icon = R.drawable.planid_emergency;
        }

        try {
            Context context = MyIDsApplication.getContext();
            if (context != null) {
                String msgPrfix = context.getString(resId);
                NotificationCompat.Builder builder;
                // Ongoing calls use the doze builder, which targets the minimum-importance doze
                // channel. All other types use the call builder, whose channel depends on the
                // title prefix.
                if (notificationType == NOTIFICATION_TYPE_ONGOING_CALL)    {
                    builder  = createDozeBuilder(msgPrfix, message);
                    builder.setOngoing(true);
                    builder.setOnlyAlertOnce(true);
                    builder.setSmallIcon(icon);
                    builder.setAutoCancel(false);
                }
                else    {
                    SecureLog.infoStrict(TAG, "isOnGoingCallNotification : " + isOnGoingCallNotification);
                    // Unless the caller marks it ongoing, the custom answer/dismiss layout is
                    // shown when DeviceUtil.isCallsEnabled() is false, and this method returns
                    // without posting anything else.
                    if (!isOnGoingCallNotification && !DeviceUtil.isCallsEnabled())
                    {
                        sendIncomingCallNotification(notificationType, resId, message, targetActivity, notiBundle, identity, isMute);
                        return;
                    }
                    builder  = createCallBuilder(msgPrfix, message);
                    builder.setOngoing(true);
                    builder.setOnlyAlertOnce(true);
                    builder.setSmallIcon(icon);
                    builder.setAutoCancel(false);
                }
                // notificationType is the notification ID here. Posting as ongoing means
                // sendNotification adds the new-task flags, skips the tray-click extra and sets
                // setOngoing.
                sendNotification(notificationType, builder, targetActivity, true, 0, notiBundle);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "sendOngoingNotification() - Exception: " + e.getMessage());
        }
    }

    /**
     * Redraws all message-related notifications from the pending list. An empty or null list
     * clears every notification of the app. identityId 0 or less skips loading and uses an empty
     * Identity for icons. A failed load returns early after closing it.
     */
    public void showMessageNotifications(ArrayList<NotificationData> pushNotificationPendingList, long identityId)
    {
        Context context = MyIDsApplication.getContext();
        if (context == null)
        {
            return;
        }
        Identity identity = new Identity();
        if (identityId > 0){
            if(!identity.loadById(identityId)){
                identity.close();
                return;
            }
        }

        if (pushNotificationPendingList != null && pushNotificationPendingList.size() > 0)
        {
            // -1 marks that the newest pending notification is a voicemail
            long activeThreadId = 0;
            int totalPushes = pushNotificationPendingList.size();
            // The voicemail marker needs at least two items, a voicemail as the last item, and a
            // voicemail as the newest by createdOn. A single pending voicemail leaves
            // activeThreadId at 0.
            if (totalPushes > 1) {
                int last = totalPushes - 1;
                NotificationData lastPush = pushNotificationPendingList.get(last);
                if (lastPush.getThreadType() == 1) {
                    NotificationData notificationData = Collections.max(pushNotificationPendingList, new Comparator<NotificationData>() {
                        @Override
                        public int compare(NotificationData notificationData, NotificationData t1) {
                            return Long.compare(notificationData.getCreatedOn(), t1.getCreatedOn());
                        }
                    });
                    if (notificationData != null) {
                        if (notificationData.getThreadType() == 1) {
                            activeThreadId = -1;
                        }
                    }
                }
            }
            SecureLog.info(TAG, " showMessageNotification count : " + pushNotificationPendingList.size());
            int totalMessageNotifications = pushNotificationPendingList.size();
            long previousThreadId = 0;
            int totalVoiceMailCount = 0;
            int totalGroupNotification = 0;
            ArrayList<NotificationData> thisThreadList = new ArrayList<>();
            // Items must be grouped by thread in list order: a thread is flushed when the thread
            // ID changes or a voicemail interrupts it. For example, [A1, A2, B1, V, A3] posts A at
            // B1, B at V and A3 at the end, so three groups are counted and A is posted twice
            // under one ID.
            for (int i = 0; i < pushNotificationPendingList.size(); i++) {
                NotificationData nd = pushNotificationPendingList.get(i);
                int threadType = nd.getThreadType();
                // Items with a thread ID of 0 or less are skipped, voicemails included.
                if(nd.getThreadId() > 0){
                    if(nd.getThreadType() != 1){
                        // The first non-voicemail item sets the active thread to the last list
                        // item's thread ID. This only happens while activeThreadId is still 0, so
                        // the -1 marker is kept. The else branch cannot run because the list is
                        // non-empty here.
                        if(activeThreadId == 0){
                            if(pushNotificationPendingList.size() > 0){
                                activeThreadId = pushNotificationPendingList.get(pushNotificationPendingList.size() - 1).getThreadId();
                            }else {
                                activeThreadId = nd.getThreadId();
                            }
                        }
                        // previousThreadId 0 means no run is open yet. A change of thread with a
                        // non-empty run flushes the finished thread before the current item starts
                        // a new one.
                        if (previousThreadId != 0 && previousThreadId != nd.getThreadId() && thisThreadList.size() > 0) {
                            Collections.sort(thisThreadList);
                            totalGroupNotification++;
                            postThreadNotification(thisThreadList, identity, activeThreadId);
                            thisThreadList.clear();
                        }

                        previousThreadId = nd.getThreadId();
                        thisThreadList.add(nd);

                        // On the last item the open run is flushed at once. The list is then
                        // empty, so the check after the loop does nothing in that case.
                        if (i == pushNotificationPendingList.size() - 1 && thisThreadList.size() > 0) {
                            Collections.sort(thisThreadList);
                            totalGroupNotification++;
                            postThreadNotification(thisThreadList, identity, activeThreadId);
                            thisThreadList.clear();
                        }
                    }else{
                        // A voicemail between messages closes the current thread run. Voicemails
                        // are never added to a run and are only counted.
                        if(thisThreadList.size() > 0){
                            Collections.sort(thisThreadList);
                            totalGroupNotification++;
                            postThreadNotification(thisThreadList, identity, activeThreadId);
                            thisThreadList.clear();
                        }
                        totalVoiceMailCount++;
                    }
                }
            }
            // Flushes a run still open when the list ends on an item that was skipped, such as one
            // with a thread ID of 0.
            if(thisThreadList.size() > 0){
                Collections.sort(thisThreadList);
                totalGroupNotification++;
                postThreadNotification(thisThreadList, identity, activeThreadId);
                thisThreadList.clear();
            }
            // Voicemails are reported as one count notification. With none, any old voicemail
            // notification is removed.
            if(totalVoiceMailCount > 0) {
                showVoicemailNotification(context, totalVoiceMailCount, identity, activeThreadId);
            } else {
                cancelVoicemailNotification();
            }

            String summary;

            // The summary text is the total pending count followed by the localized "from N
            // threads" format. totalMessageNotifications counts every pending item, voicemails and
            // skipped items included.
            if (totalGroupNotification > 1 && supportsNotificationGrouping())
            {
                NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();
                summary = totalMessageNotifications + " " + String.format(context.getResources().
                        getString(R.string.message_from_diff_threads),""+totalGroupNotification);
                messageStyle.setSummaryText(summary);

                NotificationCompat.Builder notificationBuilder = createMessageBuilder(context, 0, identity, true);
                notificationBuilder.setGroupSummary(true);
                notificationBuilder.setStyle(messageStyle);
                notificationBuilder.setGroup(GROUP_KEY_MESSAGES);
                notificationBuilder.setContentIntent(createNotificationClickIntent());
                Notification notification = notificationBuilder.build();
                NotificationManagerCompat nmCompat = getNotificationManagerCompat();
                nmCompat.notify(GROUP_SUMMARY_NOTIFICATION_ID, notification);
            }
            else if(totalGroupNotification == 1 && supportsNotificationGrouping()){
                Notification n = getActiveNotification(GROUP_SUMMARY_NOTIFICATION_ID);
                if(n != null){
                    String title = context.getResources().
                            getString(R.string.messages_screen_title);
                    NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();
                    summary = totalMessageNotifications + "  " + title;
                    messageStyle.setSummaryText(summary);

                    NotificationCompat.Builder notificationBuilder = createMessageBuilder(context, 0, identity, true);
                    notificationBuilder.setGroupSummary(true);
                    notificationBuilder.setStyle(messageStyle);
                    notificationBuilder.setGroup(GROUP_KEY_MESSAGES);
                    notificationBuilder.setContentIntent(createNotificationClickIntent());
                    Notification notification = notificationBuilder.build();
                    NotificationManagerCompat nmCompat = getNotificationManagerCompat();
                    nmCompat.notify(GROUP_SUMMARY_NOTIFICATION_ID, notification);
                }
            }
        }
        else {
            // An empty or null list removes every notification this app has posted, including call
            // and background ones.
            cancelAll();
        }
        // Closes the identity on paths that did not return early; the early return closes it
        // itself.
        identity.close();
    }

    /**
     * Clears all notifications of the app from the notification tray
     */
    public void cancelAll() {
        // Exceptions from the system service are logged rather than thrown, so callers can call
        // this at any point.
        try {
            SecureLog.info(TAG, "cancelAll()");
            NotificationManager notificationManager =  getNotificationManager();
            notificationManager.cancelAll();
        } catch (Exception e) {
            SecureLog.error(TAG,"cancelAll() exception: " + e.getMessage());
        }
    }

    /**
     * Handles the call event in the notification tray to notify state
     */
    public void handleCallEvent(InAppNotification inAppNotification)
    {
        // Only MissedCall is handled. Every other notification type leaves the tray unchanged.
        switch (inAppNotification.getNotificationType())
        {
            case MissedCall:
                // Missed calls are suppressed when the policy check reports the "BLOCKED"
                // enrollment ID. The message path checks for "BLOCK_ORG_DATA" instead.
                if (DeviceUtil.isValritorApp() && (FlavorUtils.getEnrollmentId(MyIDsApplication.getContext()).equals("BLOCKED"))) {
                    SecureLog.info(TAG, "Notification is blocked from Valritor policy");
                    break;
                }
                NotificationCompat.Builder notificationBuilder = createCallBuilder(inAppNotification.getTitle(), inAppNotification.getMessage());
                sendMessageNotification(inAppNotification, notificationBuilder);
                break;
        }
    }

    /*
    * Create App specific Notification Channel(s): messages, calls and doze mode.
    * */
    public void createNotificationChannels(Context context)
    {
        SecureLog.info(TAG, "createCallNotificationChannel()");
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Channels are collected into a list and created in one createNotificationChannels
                // call at the end. Any ID that already exists is left out, so the user's changes
                // to those channels are kept.
                List<NotificationChannel> notificationChannelsList = new ArrayList<>();

                int messageImportance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mNotificationChannel = new NotificationChannel(messageChannelId, context.getResources().getString(R.string.messages_screen_title), messageImportance);
                mNotificationChannel.setLightColor(Color.GREEN);
                mNotificationChannel.setSound(null, null); // silent notification
                mNotificationChannel.setDescription(context.getResources().getString(R.string.messages_screen_title));
                mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager notificationManager =  getNotificationManager();
                // A channel is only added when none exists with this ID. Creating an existing ID
                // again would not change its importance anyway.
                if (notificationManager.getNotificationChannel(messageChannelId) == null)
                {
                    notificationChannelsList.add(mNotificationChannel);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Removes the older calls channel before the high-importance one is added, so
                    // only one calls channel stays visible in settings.
                    deleteCallNotificationChannel();
                    int callImportance = NotificationManager.IMPORTANCE_HIGH;
                    mNotificationChannel = new NotificationChannel(HIGH_CALLS_CHANNEL_ID, context.getResources().getString(R.string.calls_screen_title), callImportance);
                    mNotificationChannel.setLightColor(Color.GREEN);
                    mNotificationChannel.setDescription(context.getResources().getString( R.string.calls_screen_title));
                    mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager =  getNotificationManager();
                    if (notificationManager.getNotificationChannel(HIGH_CALLS_CHANNEL_ID) == null) {
                        SecureLog.info(TAG, "createCallNotificationChannel() - adding it to list as callnotification is null");
                        notificationChannelsList.add(mNotificationChannel);
                    }
                }
                else
                {
                    int callImportance = NotificationManager.IMPORTANCE_LOW;
                    mNotificationChannel = new NotificationChannel(CALLS_CHANNEL_ID, context.getResources().getString(R.string.calls_screen_title), callImportance);
                    mNotificationChannel.setLightColor(Color.GREEN);
                    mNotificationChannel.setDescription(context.getResources().getString( R.string.calls_screen_title));
                    mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    notificationManager =  getNotificationManager();
                    if (notificationManager.getNotificationChannel(CALLS_CHANNEL_ID) == null) {
                        notificationChannelsList.add(mNotificationChannel);
                    }
                }

                // Doze Mode

                int dozeImportance = NotificationManager.IMPORTANCE_MIN;
                // The doze channel at minimum importance backs createDozeBuilder and
                // showBackgroundNotification.
                mNotificationChannel = new NotificationChannel(dozeChannelId, context.getResources().getString( R.string.doze_mode), dozeImportance);
                mNotificationChannel.setLightColor(Color.GREEN);
                mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager =  getNotificationManager();
                if (notificationManager.getNotificationChannel(dozeChannelId) == null) {
                    notificationChannelsList.add(mNotificationChannel);
                }

                // Runs even when every channel already exists. Failures anywhere in this method
                // are logged and swallowed.
                notificationManager.createNotificationChannels(notificationChannelsList);
            }
        }
        catch (Exception e)
        {
            SecureLog.error(TAG, "CreateChannel Exception :" + e.getMessage());
        }
    }

    public void deleteCallNotificationChannel()
    {
        SecureLog.info(TAG, "deleteCallNotificationChannel()");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Deletion runs only above Android P and only when the old channel exists, so calling this
        // repeatedly is harmless.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && (notificationManager != null) && (notificationManager.getNotificationChannel(CALLS_CHANNEL_ID) != null)) {
            SecureLog.info(TAG, "deleteCallNotificationChannel()- os greater than Android P and Importance level: "
                   + notificationManager.getNotificationChannel(CALLS_CHANNEL_ID).getImportance());
            notificationManager.deleteNotificationChannel(CALLS_CHANNEL_ID);
        }
    }

    /**
     * getActiveNotifications requires Android M. Returns the first shown notification of this app
     * with the given ID, or null if none is active.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Notification getActiveNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return  notification.getNotification();
            }
        }
        return null;
    }

    /**
     * Base builder for message, voicemail and summary notifications. It uses the message channel,
     * auto-cancels, alerts once, and takes its icon from the identity's setting. A timeStamp of 0
     * or less keeps the builder's default time.
     */
    public NotificationCompat.Builder createMessageBuilder(Context context, long timeStamp, Identity identity, boolean isGroup)
    {
        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(context, messageChannelId)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setSmallIcon(getIdentityIconResourceId(identity));

        if (isGroup)
        {
            notificationBuilder.setGroup(GROUP_KEY_MESSAGES);
        }

        if(timeStamp > 0){
            notificationBuilder.setWhen(timeStamp);
            notificationBuilder.setShowWhen(true);
        }
        return notificationBuilder;
    }

    /**
     * Shows the incoming call as a custom view with answer and dismiss buttons plus a full-screen
     * intent. It is posted under notificationType on the high-importance calls channel on Android
     * O and later. A null application context posts nothing.
     */
    public void sendIncomingCallNotification(int notificationType,
                                             int resId, String message,
                                             Class targetActivity,
                                             Bundle notiBundle,
                                         Identity identity, boolean isMute)
    {
        int icon;
        if(identity != null && identity.getRowId() > 0 ){
            icon = getIdentityIconResourceId(identity);
        }else {
            icon = R.drawable.planid_emergency;
        }

        Context context = MyIDsApplication.getContext();
        if (context != null)
        {
            // The phone number is read from the bundle's "PhoneNumber" entry. It stays null when
            // no bundle is given.
            String phoneNumber = null;
            if (notiBundle != null) {
                phoneNumber = notiBundle.getString("PhoneNumber");
            }

            // Answer and dismiss reach the same receiver. KEY_THREAD_ID differs between them,
            // Long.MAX_VALUE for answer and Long.MIN_VALUE for dismiss. Fixed request codes 11111
            // and 11112 keep the two PendingIntents distinct from each other and update them on
            // each call.
            PendingIntent btnAnswerPending = MAMPendingIntent.getBroadcast(context,
                    11111,
                    new Intent(context, NotificationClickReceiver.class).putExtra(KEY_PHONE_NUMBER, phoneNumber)
                            .putExtra(KEY_BUNDLE, notiBundle)
                            .putExtra(KEY_THREAD_ID, Long.MAX_VALUE), PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent btnDismissPending = MAMPendingIntent.getBroadcast(context,
                    11112,
                    new Intent(context, NotificationClickReceiver.class).putExtra(KEY_PHONE_NUMBER, phoneNumber)
                            .putExtra(KEY_THREAD_ID, Long.MIN_VALUE), PendingIntent.FLAG_UPDATE_CURRENT);

            // The same RemoteViews serve as both the collapsed and expanded content.
            // DecoratedCustomViewStyle keeps the system header and icon around them.
            RemoteViews callies = new RemoteViews(getPackageName(), R.layout.custom_incoming_notification);
            callies.setTextViewText(R.id.ics_contact_name, message);
            callies.setOnClickPendingIntent(R.id.ics_call_button_notification_dismiss, btnDismissPending);
            callies.setOnClickPendingIntent(R.id.ics_call_button_notification_answer, btnAnswerPending);

            NotificationCompat.Builder notificationBuilder;

            notificationBuilder = new NotificationCompat.Builder(context, messageChannelId);
            notificationBuilder.setCustomContentView(callies);
            notificationBuilder.setCustomBigContentView(callies);
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setOngoing(true);
            // A muted call sets setOnlyAlertOnce to false and an unmuted call sets it to true.
            notificationBuilder.setOnlyAlertOnce(!isMute);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(icon);

            // Below O the message channel ID set above is ignored anyway. On O and later, the call
            // goes to the high-importance calls channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notificationBuilder.setChannelId(HIGH_CALLS_CHANNEL_ID);
            }
            int notificationId = notificationType;
            Intent notificationIntent = new Intent(context, targetActivity);
            notificationIntent.setFlags(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N
                    ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT // 402784256
                    : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);                                   // 268566528
            notificationIntent.setAction("notify-" + notificationId);
            if (notiBundle != null)
            {
                notificationIntent.putExtras(notiBundle);
            }

            // Incoming calls always open tab 0. This extra is put after the bundle extras, so it
            // replaces any tab in the bundle.
            notificationIntent.putExtra("tabPosition", 0);
            // getActivity and getBroadcast PendingIntents are kept apart, so reusing 11111 does
            // not clash with the answer broadcast.
            int requestPendingIntentId = 11111;
            PendingIntent pendingIntent = MAMPendingIntent.getActivity(context, requestPendingIntentId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
            // The same activity intent doubles as the full-screen intent, which the system may
            // launch directly for a CATEGORY_CALL notification.
            notificationBuilder.setFullScreenIntent(pendingIntent, true);
            Notification n = notificationBuilder.build();
            NotificationManagerCompat nmCompat = getNotificationManagerCompat();
            nmCompat.notify(notificationType, n);
        }
    }

    /**
     * Returns null without an application context. On O and later, a title equal (ignoring case)
     * to the call-in-progress string selects the background-calls channel and any other title the
     * high-importance calls channel.
     */
    public NotificationCompat.Builder createCallBuilder(String msgPrfix, String message)
    {
        NotificationCompat.Builder builder = null;

        Context context = MyIDsApplication.getContext();
        if (context != null)
        {
            builder = new NotificationCompat.Builder(context, messageChannelId)
                    .setContentTitle(msgPrfix)
                    .setContentText(message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if(msgPrfix.equalsIgnoreCase(context.getString(R.string.notification_call_in_progress))){
                    builder.setChannelId(BACKGROUND_CALLS_CHANNEL_ID);
                }else {
                    builder.setChannelId(HIGH_CALLS_CHANNEL_ID);
                }
            }
        }
        return builder;
    }

    /**
     * Cached per instance from the wrapped context. An instance built with a null context would
     * fail here.
     */
    public NotificationManager getNotificationManager(){
        if (notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private NotificationManager notificationManager;
    /**
     * Minimal builder for ongoing-call notices. It targets the doze channel on O and later and
     * returns null without an application context. sendOngoingNotification later overrides its
     * auto-cancel with setOngoing.
     */
    public NotificationCompat.Builder createDozeBuilder(String msgPrfix, String message)
    {
        NotificationCompat.Builder builder = null;
        Context context = MyIDsApplication.getContext();
        if (context != null)
        {
            builder = new NotificationCompat.Builder(context, messageChannelId)
                    .setContentTitle(msgPrfix)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentText(message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                builder.setChannelId(dozeChannelId);
            }
        }
        return builder;
    }

    /**
     * Strips separators from the number before the lookup and returns the result's isVisible flag.
     * The lookup result is not checked for null.
     */
    public boolean isFlaggedNumber(String remotePartyNumber) {
        LookupState lookup = Identity.lookupByNumber(PhoneUtil.removeSeparators(remotePartyNumber));
        return lookup.isVisible;
    }

    /**
     * Posts a background-service notice whose ID is whatService, so calls (7000) and data (7001)
     * notices can coexist. Tapping it launches the given intent through a task stack, and the post
     * goes through the MAM notification wrapper with this instance's NotificationManager.
     */
    public void showBackgroundNotification(int whatService, Intent pendingIntent) {
        Context context = MyIDsApplication.getContext();
        int icon = getIdentityIconResourceId(MyIDsApplication.getCurrentIdentity());

        // Any whatService other than SERVICE_TYPE_CALLS gets the data text. Both title and text
        // are format strings filled with the app name.
        Notification.Builder notificationBuilder = new Notification.Builder(context) // dose not support channel if build version is lower than O
                .setSmallIcon(icon)
                .setContentTitle(String.format(context.getString(R.string.background_service), context.getString(R.string.app_name)))
                .setContentText(String.format((whatService == SERVICE_TYPE_CALLS ?
                        context.getString(R.string.background_calls) : context.getString(R.string.background_data)), context.getString(R.string.app_name)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
           notificationBuilder.setChannelId(dozeChannelId);
        }

        TaskStackBuilder stackBuilder = MAMTaskStackBuilder.create(context);
        stackBuilder.addNextIntent(pendingIntent);
        // The request code comes from the current time, giving each post its own PendingIntent.
        // Without a mask, the cast value can be negative.
        notificationBuilder.setContentIntent(MAMTaskStackBuilder.getPendingIntent(stackBuilder, (int) System.currentTimeMillis(),
                PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = notificationBuilder.build();

        // Assignment replaces every flag build() set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        com.microsoft.intune.mam.client.app.MAMNotificationManagement.notify(getNotificationManager(), whatService, notification);
    }
}
