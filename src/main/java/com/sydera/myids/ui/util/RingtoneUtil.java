/*
 * Lists the device's ringtones and notification sounds from RingtoneManager cursors, plays sounds,
 * and sets a device contact's custom ringtone. Every list method puts a "Silent" name, or an empty
 * id and URI, at index 0, followed by the device entries in cursor order. Previews go through one
 * shared static MediaPlayer and full rings through the shared static Ringtone. Each play method
 * first stops its own previous sound, so a new call replaces the old one. setContactRingtone turns
 * a tone title into a URI through getRingtoneMap and writes it to the device contact with a
 * matching display name.
 */
package com.sydera.myids.ui.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.microsoft.intune.mam.client.media.MAMMediaPlayer;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.log.SecureLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RingtoneUtil {
    private static String TAG = "RingToneUtil";

    private Uri uri;
    /**
     * Taken from the application once, when the class loads; the static list methods use it.
     * getRingtoneMap uses the context passed to it instead.
     */
    private static Context context = MyIDsApplication.getContext();
    private static MediaPlayer mediaPlayer;

    /**
     * ringtonePlaying is set only when play is attempted, and stopRingTone relies on it to skip
     * ringtones that were never started.
     */
    public static Ringtone ringtone;
    private static RingtoneUtil instance;
    private static boolean ringtonePlaying;

    public static LinkedHashMap<String, String> getRingtoneMap(Context context, int ringToneType) {
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(ringToneType);
        Cursor cursor = ringtoneManager.getCursor();


        LinkedHashMap<String, String> ringtoneMap = new LinkedHashMap<String, String>();

        String name = "Silent";
        String ringtoneUri = "";
        // The pair is put at the top of the loop, so "Silent"→"" goes in first even when the
        // cursor is empty. Each row read at the bottom is put on the next pass, before moveToNext
        // can end the loop.
        do {
            ringtoneMap.put(name, ringtoneUri);
            if (!cursor.moveToNext())
                break;
            name = cursor.getString(1);
            ringtoneUri = Uri.parse(cursor.getString(2) + "/" + cursor.getString(0)).toString();

        } while (true);
        return ringtoneMap;
    }


    /**
     * Created on first call; the instance exists for getIdentityRingtone and setContactRingtone.
     */
    public static RingtoneUtil getInstance() {
        if (instance == null) {
            instance = new RingtoneUtil();
        }
        return instance;
    }

    /**
     * Returns only titles, with "Silent" at index 0, matching the empty entry at index 0 of
     * getRingtoneIdsAndUris.
     */
    public static List<String> getNotificationSounds() {
        List<String> notificationNames = new ArrayList<>();
        notificationNames.add("Silent");
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor c = ringtoneManager.getCursor();

        while (c.moveToNext()) {
            String notificationName = c.getString(1);
            String notificationUri = c.getString(2);
            notificationNames.add(notificationName);
        }
        return notificationNames;
    }

    /**
     * The type is tested only against 0: 0 lists ringtones, and any other value lists notification
     * sounds. Column 2 here is the base URI without the id, so a full URI is the uri list entry
     * plus "/" plus the id at the same index. Both lists start with "" to stay aligned with the
     * "Silent" entry of the name lists.
     */
    public static Map<String, List<String>> getRingtoneIdsAndUris(int ringtoneType) {
        Map<String, List<String>> ringIds = new HashMap<>();
        List<String> ringtoneIds = new ArrayList<>();
        List<String> ringtoneUris = new ArrayList<>();
        ringtoneIds.add("");
        ringtoneUris.add("");
        Cursor cursor;

        if (ringtoneType == 0) {

            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
            cursor = ringtoneManager.getCursor();
            while (cursor.moveToNext()) {
                String notificationId = cursor.getString(0);
                String notificationUri = cursor.getString(2);
                ringtoneIds.add(notificationId);
                ringtoneUris.add(notificationUri);
            }
        } else {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

            cursor = ringtoneManager.getCursor();
            while (cursor.moveToNext()) {
                String notificationId = cursor.getString(0);
                String notificationUri = cursor.getString(2);
                ringtoneIds.add(notificationId);
                ringtoneUris.add(notificationUri);
            }
        }
        ringIds.put("ringtoneindexid", ringtoneIds);
        ringIds.put("ringtoneuri", ringtoneUris);
        return ringIds;

    }

    /**
     * Same as getNotificationSounds, but for TYPE_RINGTONE.
     */
    public static List<String> getRingtoneNames() {
        List<String> ringtoneNames = new ArrayList<String>();
        ringtoneNames.add("Silent");
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = ringtoneManager.getCursor();

        while (cursor.moveToNext()) {
            String notificationName = cursor.getString(1);
            String notificationUri = cursor.getString(2);
            ringtoneNames.add(notificationName);
        }
        return ringtoneNames;
    }


    /**
     * prepare() is synchronous, so the sound is loaded before start. After an IOException only a
     * log entry is made, and the player stays in the field until the next stopPreview releases it.
     */
    public static void playPreview(Uri ringToneUri) {
        stopPreview();
        mediaPlayer = new MAMMediaPlayer();
        try {

            mediaPlayer.setDataSource(MyIDsApplication.getContext(), ringToneUri);
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.start();

            // Both listeners release the player and clear the static field, so a later stopPreview
            // finds null and does nothing.
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mp.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
        } catch (IOException e) {
            SecureLog.error(TAG, "IOException :" + e.getMessage());

        }
    }

    /**
     * The previous ringtone is stopped even when the new URI is null or Uri.EMPTY, in which case
     * only a warning is logged. If getRingtone returns null, nothing plays and ringtonePlaying
     * stays false.
     */
    public static void playRingtone(Uri ringtoneUri) {
        stopRingTone();
        if (ringtoneUri != null && !Uri.EMPTY.equals(ringtoneUri)) {
            ringtone = RingtoneManager.getRingtone(MyIDsApplication.getContext(), ringtoneUri);
            if (ringtone != null) {
                ringtonePlaying = true;
                SecureLog.info(TAG, "play app ringtone " + ringtoneUri);

                // From Lollipop on, audio attributes set usage to ringtone on the ring stream, so
                // the ring volume applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes atr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setLegacyStreamType(AudioManager.STREAM_RING).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                    ringtone.setAudioAttributes(atr);
                }
                SecureLog.infoRedacted(TAG, "playing ring tone");
                ringtone.play();
            }
        } else {
            SecureLog.warn(TAG, "No ringtone Uri to play!");
        }

    }

    public static void stopPreview() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }

    public static void stopRingTone() {

        SecureLog.info(TAG, "stopRingTone()");
        if (ringtone != null && ringtonePlaying) {
            SecureLog.info(TAG, "stopping ringtone");
            ringtonePlaying = false;
            ringtone.stop();
        }
    }

    /**
     * Reads the stored call-ringtone setting of the current identity. When it is non-empty, the
     * value is copied onto the identity row and saved. It returns the setting, or null after any
     * exception, which is logged. The identity is always closed.
     */
    public String getIdentityRingtone() {
        Identity idt = null;
        String val = null;
        try {
            idt = MyIDsApplication.getCurrentIdentity();

            val = SettingPersist.getIdentitySetting(SettingItem.IdentityCallRingtone, idt);
            SecureLog.info(TAG, "getRingToneFromIdentity()::SettingsPersistUtil.load(): val=" + val);
            if (!TextUtils.isEmpty(val)) {
                idt.setCallRingtone(val);
                idt.updateById(idt.getRowId());
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getRingToneFromIdentity exception : " + e.getMessage());
        } finally {
            if (idt != null) {
                idt.close();
            }
        }
        return val;
    }

    /**
     * The global device-level contact name wins over the argument when it is set. The tone is
     * matched by exact title against getRingtoneMap. The "Silent" entry's empty URI is replaced by
     * the app's raw sony resource URI. If no title matches, uri stays null and null is written as
     * the ringtone. Exceptions are logged and not rethrown.
     */
    public void setContactRingtone(String deviceLevelContact, String tone) {
        Cursor contactNameCursor2 = null;
        try {
            if (context != null) {
                GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
                String name = "";
                name = !TextUtils.isEmpty(settings.getDeviceLevelContactName()) ? settings.getDeviceLevelContactName() : deviceLevelContact;

                SecureLog.info(TAG, "contactName :" + name);
                Map<String, String> map = RingtoneUtil.getRingtoneMap(context, RingtoneManager.TYPE_RINGTONE);
                // Called only for its side effect of copying the setting onto the identity; the
                // return value is not used.
                getIdentityRingtone();
                Set<Map.Entry<String, String>> entrySet = map.entrySet();
                String uri = null;
                for (Map.Entry<String, String> entry : entrySet) {
                    SecureLog.info(TAG, "key :" + entry.getKey());
                    if (tone != null && tone.equals(entry.getKey())) {
                        uri = entry.getValue();
                        if (TextUtils.isEmpty(uri)) {
                            uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sony).toString();
                        }
                        break;
                    }
                }
                    Uri contactNameURI = ContactsContract.Data.CONTENT_URI;
                    String[] projection = {
                            ContactsContract.Data._ID,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.HAS_PHONE_NUMBER,
                            ContactsContract.Data.CUSTOM_RINGTONE,
                    };
                    String selection = ContactsContract.Data.DISPLAY_NAME + " = ? ";

                    // Looks up data rows whose display name equals the trimmed name; only the
                    // first row is read.
                    contactNameCursor2 = MAMContentResolverManagement.query(context.getContentResolver(), contactNameURI, projection, selection, new String[]{name.trim()}, null);
                    if (contactNameCursor2 != null && contactNameCursor2.getCount() > 0) {
                        String identifer;
                        String name2;
                        contactNameCursor2.moveToFirst();

                        identifer = contactNameCursor2.getString(contactNameCursor2.getColumnIndexOrThrow(ContactsContract.Data._ID));
                        name2 = contactNameCursor2.getString(contactNameCursor2.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
                        String ringtoneUriForContact = contactNameCursor2.getString(contactNameCursor2.getColumnIndexOrThrow(ContactsContract.Data.CUSTOM_RINGTONE));

                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();


                        // The update selects by display name rather than by row id, so every
                        // contact with that name gets the ringtone.
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                                .withSelection(ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name2})
                                .withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, uri)
                                .build());

                        MAMContentResolverManagement.applyBatch(MyIDsApplication.getContext().getContentResolver(), ContactsContract.AUTHORITY, ops);


                    }


                }

            } catch (Exception e) {
                // All exceptions are logged and not rethrown; the cursor is still closed below.
                SecureLog.error(TAG, "setContactRingtone exception : " + e.getMessage());
            } finally {
                if (contactNameCursor2 != null) {
                    contactNameCursor2.close();
                }
            }
        }

    }
