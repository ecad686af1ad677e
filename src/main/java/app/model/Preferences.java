/*
 * Declares one contract that mixes preference access, account and device lookups, database upgrade
 * and migration hooks, message-thread operations, messaging actions and view or dialog helpers.
 * Every member is abstract, so behaviour, threading and null handling come entirely from the
 * implementing class. The database hooks take net.sqlcipher's SQLiteDatabase, not the platform
 * android.database.sqlite class, so callers must hand them that type.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sydera.branding.provider.MessageRecord;

import net.sqlcipher.database.SQLiteDatabase;

public interface Preferences {
    public String getAccountName();
    public int getStatusCode();
    public void removePref(String name);
    public String getDeviceToken();
    public String getCountryCode();
    public long getLastUpdateTime();
    /**
     * The cutoff is a long timestamp. Its unit and time base are set by the implementation, not by
     * this signature.
     */
    public void deleteMessagesOlderThan(long timestamp);
    public UserAccount getUserSettings(String username);
    public boolean isPasscodeEnabled();
    public void setPasscode(String passcode);
    public String getEncryptionKey();
    public String getLocale();
    public String getLanguage();
    public String getBaseUrl();
    public void setDefaultSearch(String query);
    /**
     * Returns a plain String array, bounded by the limit argument and narrowed by the filter
     * string as the implementation decides.
     */
    public String[] queryThreadIds(Context context, String filter, int limit);
    public String getDefaultNumber();
    public boolean isMessageTypeSupported(int msgType);
    public void setServerUrl(String url);
    public String getRegistrationId();
    public String getSessionId();
    public String getNotificationSound();
    public boolean isVibrateEnabled();
    public boolean isFirstRun();
    public void deleteThread(long threadId);
    public int countRows(Cursor cursor);
    /**
     * Takes a name and a minimum, and returns a long sequence value. Its relation to min is left
     * to the implementation.
     */
    public long getNextSequence(String name, long min);
    public String getUsername();
    public boolean isTablet();
    /**
     * Receives both schema version numbers, so one call can cover an upgrade across several
     * versions at once.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
    public void migrateDatabase(SQLiteDatabase db);
    public void setThreadTitle(long threadId, String title);
    public String getThreadTitle(long threadId);
    public void startSyncService(Context context);
    public void setAvatarUri(String name, Uri uri);
    public String getPrefValue(String key);
    public boolean hasPref(String name);
    public String getPrefString(String name);
    public long getLongPref(String name);
    /**
     * Differs from getLongPref only by the caller-supplied fallback. Neither signature states what
     * an absent key returns.
     */
    public long getLongPrefOrDefault(String name, long defaultValue);
    public boolean isThreadMuted(long threadId);
    public void setNotificationsEnabled(Context context, boolean enabled);
    public void setLastSync(long lastSync);
    public Drawable getDefaultAvatar();
    /**
     * The last boolean is passed through as blowup. Its effect lives in the implementation.
     */
    public void notifyThreadUpdated(Context context, long threadId, String threadTitle, boolean blowup);
    public boolean isSelectedContact(String address);
    public void bindThreadView(Context context, View viewThreadItem, long threadId);
    public String getDeviceName();
    public String getFirebaseToken();
    public boolean isSmsCapable();
    public String getDisplayNameFor(String address);
    public void setDebugMode(boolean enabled);
    /**
     * Reads back the flag that setDebugMode stores.
     */
    public boolean isEnabled();
    public String getVoicemailNumber();
    public boolean isBlocked(String address);
    public void clearCache();
    public void loadImageInto(ImageView thumb, String uri);
    /**
     * The boolean and the prefix string shape which numbers come back. Both are passed straight
     * through to the implementation.
     */
    public String[] getPhoneNumbers(boolean phoneOnly, String codePrefix);
    public void resetPreferences();
    public boolean isMmsEnabled();
    /**
     * Takes a MessageRecord from the branding provider package, so implementations depend on that
     * type.
     */
    public void applyBranding(MessageRecord messageRecord);
    public boolean canSendTo(Context context, String address);
    public void sendReadReceipt(Context context, long threadId, String address);
    public void sendMessage(Context context, String to, String body, String mimeType);
    public void setNotificationSound(String uri);
    public void markThreadRead(Context context, long threadId);
    public boolean isAutoDownload();
    /**
     * Apart from the Activity, all five arguments are Strings. The compiler cannot catch title,
     * message, buttonTitle, imData and actionUrl passed in the wrong order.
     */
    public void showAlertDialog(Activity activity, String title, String message, String buttonTitle, String imData, String actionUrl);
    public String getDisplayTitle(Context context);
    public boolean isKeyguardLocked(Context context);
    public boolean isAppInForeground();
    public String getSimSerial();
    /**
     * Returns a boolean, not a theme resource id.
     */
    public boolean getAppTheme();
}
