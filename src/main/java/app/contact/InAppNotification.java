/*
 * Holds what an in-app notification shows and where tapping it leads. Setting a positive timestamp
 * immediately loads an Identity record using that value as its id, so setTimestamp performs a
 * lookup; a zero or negative timestamp leaves identityRecord unchanged.
 */
package app.contact;

import app.log.SecureLog;

public class InAppNotification {

    /**
     * MissedCall is the only constant, so getNotificationType returns it or null.
     */
    public enum NotificationType {
        MissedCall
    }

    private final String TAG = "InAppNotification";

    private NotificationType notificationType;

    private String title;

    private int badgeCount;

    private String message;

    private int icon;

    private long timestamp;

    private long expiresAt;

    private Identity identityRecord;

    private Class targetActivity;

    /**
     * A fresh Identity replaces identityRecord before loading, so after a failed load the new,
     * unloaded Identity stays and the error is only logged.
     */
    private void updateIdentity() {
        identityRecord = new Identity();
        try {
            identityRecord.loadById(getTimestamp());
        } catch(Exception e) {
            SecureLog.error(TAG, "setIdentity() - Exception: " + e.getMessage());
        }
    }

    public Class getTargetActivity() {
        return targetActivity;
    }

    public Identity getIdentityRecord() {
        return identityRecord;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public int getIcon() {
        return icon;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setTargetActivity(Class targetActivity) {
        this.targetActivity = targetActivity;
    }

    /**
     * e.g. setTimestamp(42) calls loadById(42), while setTimestamp(0) only stores 0 and keeps any
     * earlier identityRecord.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        if(this.timestamp > 0) {
            updateIdentity();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }
}
