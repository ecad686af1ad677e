/*
 * Implements the Preferences interface as a bridge from shared app code to this app's services,
 * with most methods forwarding to one static helper (MyIDsApplication's config, ContactsUtil,
 * FlavorUtils, BackProcessorService's web request) and returning its result unchanged. Lookups by
 * number go through Identity.searchSorted with "number=?" on a number passed through
 * LikeEscaper.stripNonPhoneChars. Block and unblock calls build a BlockedNumbers for the current
 * identity's row id and route the number through pendingNumbers. setLastSync plays the
 * notification tone and vibration for an identity and stores the chosen Uri and Ringtone in static
 * fields shared by every instance.
 */
package com.sydera.myids.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.calllog.adapter.ContactPhotoLoader;
import app.contact.BlockedContact;
import app.contact.GenericContact;
import app.contact.Identity;
import app.contact.PhoneNumberEntry;
import app.contacts.events.EventPoster;
import app.contacts.events.ServerConfig;
import app.contacts.provider.ContactsSource;
import app.dispatch.ContactRecordWrapper;
import app.log.SecureLog;
import app.main.VvmApp;
import app.model.Preferences;
import app.model.UserAccount;

import com.sydera.branding.provider.MessageRecord;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.proclet.LastMessagesLoader;
import com.sydera.myids.provider.SchemaManager;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.service.actions.RefreshUiAction;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.service.actions.SwipeRefreshHandler;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.HeadphoneControlReceiver;
import com.sydera.myids.ui.main.DialerActivity;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.RingtoneUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements Preferences by delegating to app services and utilities. Several getters return fixed
 * column or key strings instead of stored values. pendingNumbers keeps its contents between calls
 * until loadContactNumbers, removePref or setPasscode clears it.
 */
public class MyIDsHelper implements Preferences {

    private static final String TAG = "MyIDsHelper";

    /**
     * Replaced on each removePref or setPasscode call, bound to the current identity's row id at
     * that moment.
     */
    BlockedNumbers recipientSync;

    /**
     * Holds the voicemail ringtone key read by the last setLastSync call whose identity loaded.
     */
    String ringtoneKey = "";

    /**
     * Static, so the vibration flag read for one identity stays visible to later calls on any
     * instance until an identity loads again.
     */
    private static boolean vmEnabled = false;
    private String ringtoneUriString = null;
    /**
     * Public and static: the Uri chosen by the most recent setLastSync call, readable from other
     * code after the tone has started.
     */
    public static Uri ringtoneUri;
    private static Ringtone ringtone;
    /**
     * This list is shared by removePref, setPasscode and queryThreadIds. Each of them walks
     * whatever the list holds at that moment.
     */
    private ArrayList<String> pendingNumbers = new ArrayList();


    /* Loads the trimmed phone numbers of the contact into pendingNumbers */
    private void loadContactNumbers (Context context, long contactId){
        // A contactId of -1 returns at once, leaving pendingNumbers with whatever it held from the
        // previous call.
        if (contactId == -1L){
            return;
        }

        // Cleared before loading so numbers from an earlier contact are not mixed with this one.
        pendingNumbers.clear();

        ArrayList<PhoneNumberEntry> contactPhones = ViewUtil.getContactPhones(context, contactId);

        // A null or empty phone list leaves pendingNumbers empty; entries with an empty number are
        // skipped and the rest are trimmed, so " 555 1234 " is stored as "555 1234".
        if (contactPhones != null && contactPhones.size() > 0) {
            for (PhoneNumberEntry phone: contactPhones) {
                if (!TextUtils.isEmpty(phone.getNumber())) {
                    String number = phone.getNumber().trim();
                    pendingNumbers.add(number);
                }
            }
        }
    }

    /**
     * Returns the Identity even when no row matched, so the caller owns it and must close it, as
     * hasPref does in its finally block.
     */
    private Identity queryByNumber(String number) {
        final Identity data = new Identity();
        final String selection = "number=?";
        final String[] args = new String[]{"" + LikeEscaper.stripNonPhoneChars(number)};
        data.searchSorted(selection, args, null);
        return data;
    }

    protected static boolean isNetworkConnected() {
        boolean isNetworkConnected = ConnectivityReceiver.isConnected();
        SecureLog.info(TAG, "Network connection status: " + isNetworkConnected);
        return isNetworkConnected;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an Activity.
     */
    private void openDialer(String number){
        final Intent intent = new Intent(MyIDsApplication.getContext(), DialerActivity.class);
        intent.putExtra("callbacknumber", number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyIDsApplication.getContext().startActivity(intent);
    }

    /**
     * Fixed string; getAccountName returns the same value by calling this method.
     */
    @Override
    public String getDeviceToken() {
        return "contact_id";
    }

    @Override
    public String getPrefValue(String number) {
        return E164NumberUtils.normalizeNumber(number);
    }

    @Override
    public int getStatusCode() {
        return BackProcessorService.getWebRequest().port;
    }

    @Override
    public String getAccountName() {
        return getDeviceToken();
    }

    @Override
    public void showAlertDialog(Activity activity, String number, String name, String type, String label, String source) {
        // The block-list action starts only when the network is connected; otherwise the call does
        // nothing and gives no feedback.
        if (isNetworkConnected()) {
            BlockListProclet.startSetBlockList(activity, number, name, type, label, source);
        }
    }

    /**
     * isGroup is not read. The set holds only the given number, so one loop pass runs; when the
     * stripped value is non-null the result is "1" and that value, otherwise both slots stay null.
     * The "|" join matches the format queryThreadIds builds for several numbers.
     */
    @Override
    public String[] getPhoneNumbers(boolean isGroup, String number) {
        String[] recipient = new String[2];
        Set<String> numbers = new HashSet<>();
        numbers.add(number);
        String phoneNumbers = null;
        int count = 0;
        for (String entry: numbers) {
            if (phoneNumbers == null) {
                phoneNumbers = TypeUtils.stripNonDigits(entry);
            } else {
                phoneNumbers = phoneNumbers + "|" + TypeUtils.stripNonDigits(entry);
            }
            count++;
        }
        if (phoneNumbers != null) {
            recipient[0] = String.valueOf(count);
            recipient[1] = phoneNumbers;
        }
        return recipient;
    }

    @Override
    public String getPrefString(String number) {
        return E164NumberUtils.ensureE164(number);
    }

    /**
     * Returns the row id of the identity whose number matches, or -1 when none does; the Identity
     * is closed on both paths.
     */
    @Override
    public long getLongPref(String number) {
        final Identity data = new Identity();
        long id;
        if (data.searchSorted("number=?", new String[]{"" + LikeEscaper.stripNonPhoneChars(number)}, null)) {
            id = data.getRowId();
            data.close();
        } else {
            id = -1L;
            data.close();
        }
        return id;
    }

    /**
     * A null number gives 0. Otherwise a RecipientContact is built for the number and identity;
     * when it has no row yet (row id 0 or less) and the insert succeeds, the new id is stored as
     * its row id and returned. If the row already exists or the insert fails, its current row id
     * is returned instead.
     */
    @Override
    public long getLongPrefOrDefault(String number, long identityId) {
        long recipientId = 0L;
        RecipientContact recipient;
        if (number != null) {
            recipient = new RecipientContact(number, identityId);
            if (recipient.getRowId() <= 0L && recipient.insert()) {
                long insertedId = recipient.getId();
                recipient.setRowId(insertedId);
                SecureLog.debug(TAG, "RecipientId : " + insertedId);
                return insertedId;
            }
        } else {
            recipient = null;
        }
        if (recipient != null) {
            SecureLog.debug(TAG, "RecipientId : " + recipient.getRowId());
            recipientId = recipient.getRowId();
        }
        return recipientId;
    }

    @Override
    public void removePref(String number) {
        // The toggle goes through a fresh BlockedNumbers for the current identity, so a number
        // that is blocked becomes unblocked and the reverse, as toggleNumber decides.
        recipientSync = new BlockedNumbers(MyIDsApplication.getCurrentIdentity().getRowId());
        // The list is cleared first, so only this number is toggled.
        pendingNumbers.clear();
        pendingNumbers.add(number);

        for (String numbers: pendingNumbers) {
            recipientSync.toggleNumber(numbers, MyIDsApplication.getCurrentIdentity().getRowId());
        }
    }

    /**
     * Returns a ContactRecordWrapper over the matching identity, or null when no row matches the
     * stripped number.
     */
    @Override
    public UserAccount getUserSettings(String number) {
        final Identity data = new Identity();
        final String selection = "number=?";
        final String[] args = new String[]{"" + LikeEscaper.stripNonPhoneChars(number)};
        if(data.searchSorted(selection, args, null)) {
            data.close();
           return new ContactRecordWrapper(data);
        }
        return null;
    }

    @Override
    public String getLocale() {
        // getStatusCode, getRegistrationId and this method each expose one part (port, host, base
        // URL) of BackProcessorService's web request.
        return BackProcessorService.getWebRequest().baseUrl;
    }

    /**
     * Builds the schema on the SQLCipher database handed in by the database helper.
     */
    @Override
    public void migrateDatabase(SQLiteDatabase sqLiteDatabase) {
        SchemaManager.createSchema(sqLiteDatabase);
    }

    @Override
    public void setNotificationsEnabled(Context context, boolean enabled) {
        SwipeRefreshHandler.start(context, enabled);
    }

    @Override
    public String getEncryptionKey() {
        return "profile_pic";
    }

    @Override
    public void setDefaultSearch(String number) {
        openDialer(number);
    }

    @Override
    public void applyBranding(MessageRecord record) {
        // The record's identity, alias, label, note and contact id are passed through to
        // MessageUtils, using VvmApp's context.
        MessageUtils.sendOrOpenMessage(0, VvmApp.getContext(), record.getIdentity(), record.getAlias(), record.getLabel(), record.getNote(), -1L, record.getContactId(), 0);
    }

    @Override
    public void markThreadRead(Context context, long contactId) {
        ContactsUtil.startContactView(context, contactId);
    }

    @Override
    public String getSessionId() {
        return "phone_number";
    }

    @Override
    public String getBaseUrl() {
        return "display_name";
    }

    @Override
    public boolean hasPref(String number) {
        // Any exception while reading the flag yields false, and the identity from queryByNumber
        // is closed in every case.
        Identity identity = queryByNumber(number);
        try {
            return identity.getVvmAllowSpokenNameRecordingFlag();
        } catch (Exception e) {
            return false;
        } finally {
            if (identity != null) {
                identity.close();
            }
        }
    }

    @Override
    public String getUsername() {
        return MyIDsApplication.getOnDemandValue();
    }

    @Override
    public long getLastUpdateTime() {
        // Returns the active identity id, not a time value.
        return MyIDsApplication.getActiveIdentityId();
    }

    @Override
    public void setAvatarUri(String packageName, Uri uri) {
        // The method returns normally only when packageName equals this app's package string; a
        // null or any other package throws SecurityException. The uri argument is not read.
        SecureLog.infoStrict(TAG, "callingPackage :" + packageName);
        String currentPackage = "com.sydera.multilineforintune";
        SecureLog.infoStrict(TAG, "current package :" + currentPackage);
        if (packageName != null && packageName.equals(currentPackage)) {
        } else {
            throw new SecurityException("MyIDsHelperProvider does not allow granting of Uri permissions");
        }
    }

    @Override
    public void setServerUrl(String address) {
        // The given address is stored only when none is stored yet; an existing address is never
        // overwritten here.
        SecureLog.infoStrict(TAG, "existing vvm address : " + MyIDsApplication.getHelper().getVvmAddress());
        if(TextUtils.isEmpty(MyIDsApplication.getHelper().getVvmAddress())) {
            MyIDsApplication.getHelper().setVvmAddresses(address);
        }
    }

    @Override
    public void setDebugMode(boolean enabled) {
        MyIDsApplication.getMainConfig().getInitialConfig().setClientDiagnosticsEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return MyIDsApplication.getMainConfig().getInitialConfig().isClientDiagnosticsEnabled();
    }

    @Override
    public boolean isFirstRun() {
        return MyIDsApplication.getMainConfig().getSettings().isFreshInstall();
    }

    @Override
    public void loadImageInto(ImageView imageView, String photoKey) {
        ContactPhotoLoader.setContactPhoto(imageView, photoKey);
    }

    @Override
    public void deleteThread(long threadId) {
    }

    @Override
    public void setLastSync(long identityId) {
        // Reads the identity's ringtone key, vibration flag and do-not-disturb flag, plays the
        // matching tone and vibrates once when allowed.
        Identity identity = new Identity();
        try {
            //Check Ringtone Mode and vibrate enabled or not
            AudioManager am = (AudioManager) MyIDsApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            int rm = am.getRingerMode();
            boolean dndState = false;
            ringtoneUriString = null;
            // If the identity does not load, dndState stays false and ringtoneUriString stays
            // null, so the default notification sound plays, while ringtoneKey and vmEnabled keep
            // the values from the previous call.
            if (identity.loadById(identityId)) {
                ringtoneKey = identity.getVmRingtone();
                vmEnabled = identity.getVmVibration();
                dndState = identity.getDoNotDisturb();
                SecureLog.info(TAG, "vmRingtone" + " dndState:" + dndState);
                final Iterator<Map.Entry<String, String>> it = RingtoneUtil.getRingtoneMap(MyIDsApplication.getContext(), 2).entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry<String, String> entry = it.next();
                    if (ringtoneKey != null && ringtoneKey.equals(entry.getKey())) {
                        ringtoneUriString = entry.getValue();
                        if (TextUtils.isEmpty(ringtoneUriString)) {
                            ringtoneUriString = Uri.parse(
                                    ContentResolver.SCHEME_ANDROID_RESOURCE
                                            + "://"
                                            + MyIDsApplication.getContext().getPackageName()
                                            + "/"
                                            + R.raw.silent_communicator_tone).toString();
                        }
                        break;
                    }
                }
            }

            // ringtoneUriString is an instance field, reset above on every call. If the identity
            // fails to load, or no key matches, the default notification sound plays.
            ringtoneUri = (ringtoneUriString == null || ringtoneUriString.length() == 0) ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ringtoneUriString);

            // With do-not-disturb set on the identity, neither the tone nor the vibration runs.
            if (!dndState) {
                ringtone = RingtoneManager.getRingtone(MyIDsApplication.getContext(), ringtoneUri);
                if (ringtone != null) {
                    // AudioAttributes exist only from API 21 (Lollipop); on older releases the
                    // ringtone plays with its default stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                        ringtone.setAudioAttributes(audioAttributes);
                    }
                    ringtone.play();
                }
                // Ringer mode 0 is AudioManager.RINGER_MODE_SILENT, so vibration is skipped in
                // silent mode but runs in vibrate (1) and normal (2) mode.
                if (vmEnabled && vmEnabled && rm > 0) {
                    AuralFeedback.getInstance().vibrateOnce();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown; the finally block still closes the identity.
            SecureLog.error(TAG, "playVVNotificationTone exception:" + e);
        } finally {
            identity.close();
        }
    }

    @Override
    public String getRegistrationId() {
        return BackProcessorService.getWebRequest().host;
    }

    /**
     * Wraps the single number in a set so allBlocked reports the state of just that number for the
     * current identity.
     */
    @Override
    public boolean isBlocked(String number) {
        boolean status = false;
        BlockedContact block = new BlockedContact();
        HashSet<String> phoneList = new HashSet();
        phoneList.add(number);
        status = block.allBlocked(phoneList, MyIDsApplication.getCurrentIdentity().getRowId());
        return status;
    }

    @Override
    public String getFirebaseToken() {
        return BaseColumns._ID;
    }

    @Override
    public boolean isSelectedContact(String number) {
        return ContactsUtil.isPrivateCall(number);
    }

    /**
     * Returns the stored number of the active identity, or null when that identity cannot be
     * loaded.
     */
    @Override
    public String getCountryCode() {
        long id = MyIDsApplication.getActiveIdentityId();
        String number = null;
        Identity data = new Identity();
        if (data.loadById(id)) {
            number = data.getNumber();
            data.close();
        }
        return number;
    }

    @Override
    public boolean isPasscodeEnabled() {
        // True only when the current contacts source code equals ContactsSource.Native's code.
        return (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) ? true : false;
    }

    @Override
    public void notifyThreadUpdated(Context context, long contactId, String number, boolean newTask) {
        // The long contactId is cast to int, so ids beyond the int range wrap around.
        ContactsUtil.startContactNewTaskWithNumber(context, (int) contactId, number);
    }

    @Override
    public String getDisplayTitle(Context context) {
        return FlavorUtils.getEnrollmentId(context);
    }

    /**
     * Formats threadId through CallUtil.formatCompactDate; on any exception the message is logged
     * and an empty string is returned.
     */
    @Override
    public String getThreadTitle(long threadId) {
        String number = "";
        try {
            number = CallUtil.formatCompactDate(threadId);
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception : " + e.getMessage());
        }
        return number;
    }

    @Override
    public String getDefaultNumber() {
        // Returns the active identity's SIP password, or null when that identity cannot be loaded.
        String number = null;
        long rowId = MyIDsApplication.getActiveIdentityId();
        Identity data = new Identity();
        if (data.loadById(rowId)) {
            number = data.getSipPassword();
            data.close();
        }
        return number;
    }

    @Override
    public boolean getAppTheme() {
        return ThemeUtils.isDarkTheme();
    }

    /**
     * A threadId of 0 or less returns false without a query; otherwise the result is whether the
     * current account's contact could move to that raw id, with exceptions giving false and the
     * contact always closed.
     */
    @Override
    public boolean isThreadMuted(long threadId) {
        boolean isMuted = false;
        if (threadId > 0) {
            GenericContact contact = GenericContact.ofCurrentAccount();
            try {
                isMuted = contact.moveToRawId(threadId);
            } catch (Exception e) {
            } finally {
                if (contact != null) {
                    contact.close();
                }
            }
        }
        return isMuted;
    }

    @Override
    public long getNextSequence(String number, long contactId) {
        long seqNumber = 0;
        seqNumber = ContactsUtil.getContactId(contactId, number, false);
        return seqNumber;
    }

    @Override
    public void setPasscode(String number) {
        //Function to UnBlock
        recipientSync = new BlockedNumbers(MyIDsApplication.getCurrentIdentity().getRowId());
        // Same single-number pattern as removePref, but the number is removed from the block list
        // instead of toggled.
        pendingNumbers.clear();
        pendingNumbers.add(number);

        for (String numbers: pendingNumbers) {
            recipientSync.removeNumber(numbers);
        }

    }

    @Override
    public void setThreadTitle(long threadId, String number) {
        // A null or empty number shows the cannot_find_number toast instead of placing a call.
        if (number != null && number.length() > 0) {
            DeviceUtil.placeCall(MyIDsApplication.getContext(), number, threadId, null, "call", false);
        } else {
            Toast.makeText(MyIDsApplication.getContext(), R.string.cannot_find_number, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads column 0 of the cursor's current row without moving it, so the caller must have
     * positioned it on a row; a null cursor or a failed read gives -1, and the cursor is closed in
     * every case.
     */
    @Override
    public int countRows(Cursor cursor) {
        int unreadCount = -1;
        try {
            if (cursor != null) {
                unreadCount = cursor.getInt(0);
                SecureLog.info(TAG, "Unread Voice Message Count: " + unreadCount);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return unreadCount;
    }

    @Override
    public String getLanguage() {
        // Returns the stored voicemail address with its port stripped; getNotificationSound
        // returns the same address unchanged.
        String network = NetAddressUtils.stripPort(MyIDsApplication.getHelper().getVvmAddress());
        return network;
    }

    /**
     * Uses the active identity's drawable when that identity loads, and the emmsdk work drawable
     * otherwise.
     */
    @Override
    public Drawable getDefaultAvatar() {
        Context context = MyIDsApplication.getContext();
        long id = MyIDsApplication.getActiveIdentityId();
        Identity data = new Identity();
        if (data.loadById(id)) {
            data.close();
            return ThemeUtils.getIdentityDrawable(context, context.getTheme(), data);
        }
        return context.getDrawable(com.sydera.emmsdk.R.drawable.work);
    }

    @Override
    public boolean isKeyguardLocked(Context context) {
        return FlavorUtils.isMamProtected(context);
    }

    @Override
    public void sendReadReceipt(Context context, long contactId, String number) {
        SecureLog.debug(TAG, "addToExistingContact(View view," + contactId + "," + number + ")");
        ContactsUtil.startAddContactWithNumber(context, (int) contactId, number);
    }

    @Override
    public boolean isSmsCapable() {
        return FlavorUtils.isMamEnrolled(MyIDsApplication.getContext()) ? true : false;

    }

    /**
     * Returns true when the number is on the current identity's block list.
     */
    @Override
    public boolean canSendTo(Context context, String number) {
        boolean status = false;
        long identity_seq = MyIDsApplication.getCurrentIdentity().getRowId();
        final BlockedNumbers block = new BlockedNumbers(identity_seq);
        status = block.isBlockedNumber(context, number);
        return status;
    }

    @Override
    public void setNotificationSound(String value) {
        // Posts a ServerConfig event whose host is the given value and whose token is a string
        // resource, to every subscriber of the default EventBus.
        ServerConfig config = new ServerConfig();
        config.host = value;
        config.token = MyIDsApplication.getContext().getResources().getString(R.string.private_number_toast_message_for_text);
        EventBus.getDefault().post(config);
    }

    @Override
    public boolean isAppInForeground() {
        boolean status = false;
        status = DeviceUtil.isAppInForeground();
        return status;
    }

    @Override
    public boolean isAutoDownload() {
        // Any nonzero auto-download setting counts as enabled.
        return (MyIDsApplication.getMainConfig().getInitialConfig().getAutoDownloadSettings() != 0);
    }

    @Override
    public String getNotificationSound() {
        return MyIDsApplication.getHelper().getVvmAddress();
    }

    @Override
    public String getVoicemailNumber() {
        return "com.sydera.multilineforintune";
    }

    @Override
    public String[] queryThreadIds(Context context, String number, int contactId) {
        // With contactId -1 the result is "1" and the number unchanged. Otherwise the contact's
        // numbers are loaded and joined after stripping, so a contact with two numbers yields "2"
        // and "<first>|<second>"; a contact with no numbers leaves both slots null.
        String[] recipient = new String[2];
        //contactId by querying
        if (contactId != -1) {
            //Load contact numbers
            loadContactNumbers(context, contactId);
            String phone_number = null;
            int recipient_id = 0;
            for (String entry: pendingNumbers) {
                if (phone_number == null) {
                    phone_number = TypeUtils.stripNonDigits(entry);
                } else {
                    phone_number = phone_number + "|" + TypeUtils.stripNonDigits(entry);
                }
                recipient_id++;
            }
            if (phone_number != null) {
                recipient[0] = String.valueOf(recipient_id);
                recipient[1] = phone_number;
            }
        } else {
            recipient[0] = String.valueOf(1);
            recipient[1] = number;
        }
        return recipient;
    }

    @Override
    public boolean isMessageTypeSupported(int count) {
        // True when the current identity's remaining quota covers count: with 3 remaining, a count
        // of 3 passes and 4 fails.
        long id = MyIDsApplication.getCurrentIdentity().getRowId();
        int remaining = BlockedNumbers.getRemainingQuota(id);
        return(remaining >= count) ? true : false;
    }

    @Override
    public void sendMessage(Context context, String username, String password, String token) {
        RegisterVvmAction.startRegisterVvm(context, username, password, token);
    }

    @Override
    public boolean isMmsEnabled() {
        boolean status = false;
        status = DeviceUtil.hasTelephony();
        return status;
    }

    @Override
    public String getDisplayNameFor(String number) {
        String id = E164NumberUtils.formatNumber(number);
        return id;
    }

    @Override
    public void resetPreferences() {
        EventPoster.postSync();
    }

    @Override
    public boolean isVibrateEnabled() {
        // Returns the current identity's allow-blacklist flag.
        return MyIDsApplication.getCurrentIdentity().getAllowBlacklist();
    }

    @Override
    public void upgradeDatabase(SQLiteDatabase sqLiteDatabase, int old, int newVersion) {
        // An IOException from the schema upgrade is logged and rethrown unchecked, so the helper
        // does not record the new version and the upgrade runs again on the next open.
        try {
            SchemaManager.upgradeSchema(sqLiteDatabase, old, newVersion);
        } catch (IOException e) {
            SecureLog.error(TAG, "onUpgrade exception :" + e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clearCache() {
        // Restarts the last-messages loader for the active identity, then posts the same sync
        // event that resetPreferences posts.
        LastMessagesLoader.restartFor(MyIDsApplication.getActiveIdentityId()).execute();
        EventPoster.postSync();
    }

    @Override
    public void bindThreadView(Context context, View view, long at) {
        CallUtil.setPhotoIconForContact(context, view, at);
    }

    @Override
    public boolean isTablet() {
        boolean status = false;
        // Reports whether a headset is connected, as tracked by HeadphoneControlReceiver.
        status = HeadphoneControlReceiver.getInstance().isHeadsetConnected();
        return status;
    }

    @Override
    public String getDeviceName() {
        return "e164_phone_number";
    }

    @Override
    public void startSyncService(Context context) {
        RefreshUiAction.startRefreshUi(context);
    }

    @Override
    public String getSimSerial() {
        return "MMLRecipientContacts";
    }

    @Override
    public void deleteMessagesOlderThan(long threadId) {
        MyIDsApplication.getCallForwardReceiver().deleteOlderThan(threadId);
    }

}
