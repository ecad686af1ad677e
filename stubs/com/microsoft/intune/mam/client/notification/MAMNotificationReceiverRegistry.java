/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * Keeps the receivers by notification type; a notification sent (by the enrollment or compliance
 * manager, or by a test) reaches each receiver registered for its type. */
package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class MAMNotificationReceiverRegistry {
    public static final MAMNotificationReceiverRegistry INSTANCE = new MAMNotificationReceiverRegistry();

    private final Map<MAMNotificationType, List<MAMNotificationReceiver>> receivers = new EnumMap<>(MAMNotificationType.class);

    private MAMNotificationReceiverRegistry() {}

    public synchronized void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
        List<MAMNotificationReceiver> list = receivers.get(type);
        if (list == null) receivers.put(type, list = new ArrayList<>());
        list.add(receiver);
    }

    public void sendNotification(MAMNotification notification) {
        List<MAMNotificationReceiver> list;
        synchronized (this) {
            List<MAMNotificationReceiver> registered = receivers.get(notification.getType());
            list = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        }
        for (MAMNotificationReceiver receiver : list) receiver.onReceive(notification);
    }
}
