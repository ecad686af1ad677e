/*
 * Helpers for the call screens and call lists: they check dialled numbers and calling apps, write
 * and mark call records, build the extras and intents that open CallScreenActivity or
 * StartActivity, draw contact icons and turn timestamps into relative labels. The icon methods
 * share one rule on the string they get: null gives a fallback avatar, a short string containing
 * '#' gives a placeholder, any other short string becomes a letter avatar through
 * createAvatarDrawable, and a longer string is loaded as a photo by setImageFromUri. The date
 * methods render a millisecond value to the pattern "EEE hh:mma MMM d, yyyy", parse it back, and
 * compare its calendar day with today, yesterday and the five days before yesterday. Nothing here
 * keeps state between calls; the active identity, config and context are read from
 * MyIDsApplication.
 */
package com.sydera.myids.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.ui.main.CallScreenActivity;
import com.sydera.myids.ui.main.StartActivity;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.contacts.provider.ContactsSource;
import app.contacts.events.EventPoster;
import app.contact.CallGroup;
import app.contact.CallInfo2;
import app.contact.CallRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.ItemStatus;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static and the only fields are constants, so calls do not depend on one
 * another's order.
 */
public class CallUtil {

    private static final String TAG = "CallUtil";

    public static final String INVALID_PHONE_NUMBER = "invalid-phone-number";
    public static final String OPERATION_NOT_ALLOWED = "operation-not-allowed";

    public static final String APP_NAME_KEY = "app_name";
    public static final String NUMBER_KEY = "number";

    /**
     * Compared case-insensitively with Locale.getDefault().getLanguage(); only these two languages
     * get their own locale, and every other language falls back to Locale.US in getSupportedLocale
     * and getSimpleDateFormatInstance.
     */
    private static final String SPANISH_LANGUAGE = "es";
    private static final String PORTUGUESE_LANGUAGE = "pt";

    /**
     * Together these let isElapsedAtLeastDay count a gap of 23 hours 59 minutes or more as a whole
     * day.
     */
    private static final int MAX_MINUTES = 59;
    private static final int MAX_HOURS = 23;

    /**
     * Rejects null, empty and any text with a Latin letter. An emergency number, or one holding a
     * conference separator, is then allowed exactly when addSearchKey is true; every other number
     * needs at least six characters.
     */
    public static boolean isNumberAllowed(boolean addSearchKey, String number) {
        if (TextUtils.isEmpty(number) || !isNumeric(number))
            return false;

        // Emergency is tested first, then the separator, then length. Example with addSearchKey
        // false: "12345" fails on length, "123456" passes, and an emergency number fails whatever
        // its length.
        return PhoneUtil.isEmergencyNumber(number) ? addSearchKey :
                ConferenceDialHelper.getInstance().containsSeparator(number)
                        ? addSearchKey :
                        hasMinimumLength(number);
    }

    /**
     * Counts every character, so '+', spaces or dashes add to the six.
     */
    private static boolean hasMinimumLength(String number) {
        return (number.length() >= 6);
    }

    /**
     * Only a-z and A-Z make text non-numeric; digits, '+', '*', '#', spaces and brackets all pass,
     * so "+1 (555) 123" is accepted and "12a4" is not.
     */
    private static boolean isNumeric(String str) {
        return !str.matches(".*[a-zA-Z]+.*");
    }

    /**
     * Inserts one call-record row for a transferred number, logging the number first, with the
     * fixed cached number type used here.
     */
    public static void logTransferCall(String number) {
        SecureLog.info(TAG, "logTransferCall(" + number + ")");
        CallRecord callRecord = new CallRecord();
        // Tied to whichever identity is active at call time, not to one passed in.
        callRecord.setIdentity(MyIDsApplication.getActiveIdentityId());
        callRecord.setPhoneNumber(number);
        callRecord.setCachedNumberType(275);
        callRecord.markCreated();
        callRecord.insert();
    }

    /**
     * Marks the group's call rows read, then the group row if it was still unread, and posts the
     * start event only when both steps changed at least one row. An id of zero or below does
     * nothing, not even the refresh.
     */
    public static void markCallGroupRead(long callGroupId) {
        if (callGroupId > 0) {
            CallRecord call = new CallRecord();
            call.setRead(1);
            // The group id is the only selection argument; the returned row count is combined
            // below with the group update to decide on the event.
            int count = call.updateWhere("call_group=?", new String[]{"" + callGroupId});
            CallGroup callGroup = new CallGroup();
            int count2 = 0;
            try {
                // The group row is written only when it loads and is still unread, so for an
                // already-read group count2 stays 0 and no event is posted even if call rows
                // changed.
                if (callGroup.loadById(callGroupId) && !callGroup.isRead()) {
                    callGroup.setRead(true);
                    count2 = callGroup.updateById(callGroupId);
                }
                SecureLog.debug(TAG, "set " + count + " calls read");
                if (count > 0 && count2 > 0)
                    EventPoster.postStart();
            } catch (Exception e) {
            } finally {
                // Runs even when loading or updating the group throws, so the group is closed and
                // the active identity's receiver is refreshed on every path.
                callGroup.close();
                MyIDsApplication.getIdentityReceiver().refresh(MyIDsApplication.getActiveIdentityId());
            }
        }
    }

    /**
     * Builds the extras that startCallScreen attaches; the keys match buildIncomingCallBundle and
     * only the SwapFragment value differs, 7 here against 6 there.
     */
    public static Bundle buildCallScreenBundle(long identity, String phoneNumber, String contactName,
                                               String uriPath, long contactId) {
        Bundle bundle = new Bundle();
        int frag = 7; // for init of fragment in CallScreenActivity
        bundle.putInt("SwapFragment", frag);
        bundle.putLong("Identity", identity);
        bundle.putString("PhoneNumber", phoneNumber);
        bundle.putString("ContactName", contactName);
        bundle.putString("PhotoURI", uriPath);
        bundle.putLong("ContactID", contactId);
        return bundle;
    }


    /**
     * Resolves the number for the identity through CallInfo2 and forwards CallInfo2's number, name
     * and contactId, with its label passed in the photoUri position.
     */
    public static void showIncomingCall(Context context, long identity, String phoneNumber) {
        CallInfo2 callInfo2 = new CallInfo2(identity, phoneNumber);
        startIncomingCallActivity(
                context,
                identity,
                callInfo2.number,
                callInfo2.name,
                callInfo2.label,
                callInfo2.contactId
        );
    }

    /**
     * Opens CallScreenActivity with the incoming-call bundle; a failed launch is logged and
     * swallowed so the caller carries on.
     */
    public static void startIncomingCallActivity(final Context context,
                                                 long identity,
                                                 String phoneNumber,
                                                 String contactName,
                                                 String photoUri,
                                                 long contactId) {
        Intent intent = new Intent(context, CallScreenActivity.class);
        Bundle extras = buildIncomingCallBundle(
                identity,
                phoneNumber,
                contactName,
                photoUri,
                contactId
        );
        intent.putExtras(extras);
        // On API 24 (N) and below FLAG_ACTIVITY_MULTIPLE_TASK is added to NEW_TASK and
        // REORDER_TO_FRONT; later versions use only the latter two. NEW_TASK is needed because the
        // context may not be an Activity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            SecureLog.info(TAG, "openIncomingCallNotification : " + e.getMessage());
        }
    }

    /**
     * Applies the same flag choice as startIncomingCallActivity to a bundle the caller built, but
     * without a try/catch, so a failing startActivity reaches the caller.
     */
    public static void startCallActivity(final Context context, Bundle extras) {
        Intent intent = new Intent(context, CallScreenActivity.class);
        intent.putExtras(extras);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        context.startActivity(intent);
    }

    /**
     * Takes name, label and contactId from CallInfo2 but keeps the caller's phoneNumber rather
     * than CallInfo2's number, then opens the call screen with the SwapFragment 7 bundle.
     */
    public static void openCallScreen(Context context, long identity, String phoneNumber) {
        CallInfo2 callInfo2 = new CallInfo2(identity, phoneNumber);
        startCallScreen(
                context,
                identity,
                phoneNumber,
                callInfo2.name,
                callInfo2.label,
                callInfo2.contactId
        );
    }


    /**
     * Uses NEW_TASK plus REORDER_TO_FRONT on every API level, unlike startCallActivity, and lets
     * any startActivity exception reach the caller.
     */
    public static void startCallScreen(Context context, long identity, String number,
                                       String contactName, String photoUri, long contactId) {
        Intent intent = new Intent(context, CallScreenActivity.class);
        Bundle bundle = buildCallScreenBundle(identity, number, contactName, photoUri, contactId);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * A null context does nothing. From an Activity, StartActivity is started for result with
     * request code 3333 so the result returns to that Activity; from any other Context it must
     * start in a new task.
     */
    public static void openStartActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, StartActivity.class);
            if (context instanceof Activity) {
                ((Activity) (context)).startActivityForResult(intent, 3333);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Looks up the app's own contacts provider for the row whose _id equals the value passed as
     * photoUri, which setPhotoIconForContact fills with a contact id. Returns a cursor already on
     * its first row, or null when no row matches or the query throws; the caller must close a
     * non-null cursor.
     */
    private static Cursor queryContactById(Context context, long photoUri) {
        Cursor contactCursor = null;
        try {
            // The array fills the selection-argument slot of the query below; the projection there
            // is null, so every column comes back.
            String[] projection = {String.valueOf(photoUri)};
            Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI, null, "_id=?", projection, null);
            contactCursor = checkCursor(cursor);
        } catch (Exception e) {
            SecureLog.error(TAG, "queryContactForId exception : " + e.getMessage());
        }
        return contactCursor;
    }

    /**
     * Picks the icon from the shape of uri: null shows empty_default_contact_icon, exactly "#"
     * shows icon_unknown_big, any other single character becomes a letter avatar coloured by
     * reminderType, and anything longer is loaded as a photo. An empty string matches no branch
     * and leaves the view unchanged; a view that is not an ImageView fails the cast and is only
     * logged.
     */
    public static void setMessageUriIcon(Context context, View view, String uri, int reminderType) {
        try {
            if (uri == null) {
                SecureLog.info(TAG, "Uri image path is null");
                ((ImageView) view).setImageDrawable(context.getDrawable(R.drawable.empty_default_contact_icon));
            } else if (uri.length() == 1) {
                if (uri.contains("#")) {
                    SecureLog.info(TAG, "Uri image path is not null it is starting with ##");
                    ((ImageView) view).setImageDrawable(context.getDrawable(R.drawable.icon_unknown_big));
                } else {
                    SecureLog.info(TAG, "Uri image path is not null and its not starting with ##");
                    BitmapDrawable drawableFromString = createAvatarDrawable(context, uri, reminderType);
                    ((ImageView) view).setImageDrawable(drawableFromString);
                }
            } else if (uri.length() > 1) {
                setImageFromUri(context, (ImageView) view, uri);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "setIconForMsgUriPath exception : " + e.getMessage());
        }
    }

    /**
     * Same branching as setMessageUriIcon, except that null and "#" both get the layered
     * ContactPlanIcon avatar instead of fixed drawables.
     */
    public static void setUriIcon(Context context, View view, String message, int reminderType) {
        try {
            if (message == null) {
                SecureLog.info(TAG, "Uri image path is null");
                ImageView uri_icon4 = (ImageView) view;
                ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                uri_icon4.setImageDrawable(drawableSmall);
            } else if (message.length() == 1) {
                if (message.contains("#")) {
                    SecureLog.info(TAG, "Uri image path is not null it is starting with ##");
                    ImageView uri_icon = (ImageView) view;
                    ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                    Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                    uri_icon.setImageDrawable(drawableSmall);
                } else {
                    SecureLog.info(TAG, "Uri image path is not null and its not starting with ##");
                    ImageView uri_icon1 = (ImageView) view;
                    BitmapDrawable drawableFromString = createAvatarDrawable(context, message, reminderType);
                    uri_icon1.setImageDrawable(drawableFromString);
                }
            } else if (message.length() > 1) {
                setImageFromUri(context, (ImageView) view, message);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "setIconForUriPath exception : " + e.getMessage());
        }
    }

    /**
     * Returns whatever PhotoPlanIcon loads from storage for the path, without touching any view,
     * or null when loading throws.
     */
    public static Bitmap loadAvatarBitmap(Context context, String message) {
        try {
            PhotoPlanIcon photoIcon = new PhotoPlanIcon(context, null, message);
            Bitmap bitmap = photoIcon.loadBitmapFromStorage();
            return bitmap;
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * PhotoPlanIcon is given both the view and the path and shows the photo itself; any exception
     * is only logged.
     */
    public static void setImageFromUri(Context context, final ImageView iconView, String message) {
        try {
            PhotoPlanIcon photoIcon = new PhotoPlanIcon(context, iconView, message);
            photoIcon.showPhoto();
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Draws an icon from a cursor already on the contact's row. With showContactFlag the photo_uri
     * and display_name columns are read and colour comes from the initials; without it
     * photo_thumb_uri and icon_color are read. A null cursor gets the generic avatar, and the
     * finally block closes the cursor, so the caller must not use it afterwards.
     */
    public static void setContactPhotoIcon(Context context, Cursor cursor, View view, boolean showContactFlag) {
        try {
            if (cursor != null) {
                if (showContactFlag) {
                    String uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    String con_name = cursor.getString(cursor.getColumnIndex("display_name"));
                    // An empty photo URI is replaced by the contact's initials. From here on a
                    // value of one or two characters is a letter avatar and a longer one is a
                    // photo URI.
                    uri = CallUtil.getInitials(uri, con_name);
                    if (uri == null) {
                        ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                        Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                        ((ImageView) view).setImageDrawable(drawableSmall);
                    } else if (uri.length() < 3) {
                        // One- and two-character values land here, so two-letter initials such as
                        // "JS" from getInitials are drawn as letters; a value like "#" or "#A"
                        // gets the generic avatar.
                        if (uri.contains("#")) {
                            ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                            Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                            ((ImageView) view).setImageDrawable(drawableSmall);
                        } else {
                            // On this path the colour index is computed from the initials by
                            // AvatarStyle.SyncMode.colorFor instead of being read from a column.
                            int reminderType = AvatarStyle.SyncMode.colorFor(uri);
                            BitmapDrawable drawableFromString = createAvatarDrawable(context, uri, reminderType);
                            ((ImageView) view).setImageDrawable(drawableFromString);
                        }
                    } else if (uri.length() > 1) {
                        // Only values of three or more characters reach here, and they are treated
                        // as photo URIs.
                        ImageView iconView = (ImageView) view;
                        setImageFromUri(context, iconView, uri);
                    }

                } else {
                    // Without showContactFlag, getInitials is not applied, so an empty thumbnail
                    // value matches no branch and leaves the view unchanged.
                    String uri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
                    if (uri == null) {
                        ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                        Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                        ((ImageView) view).setImageDrawable(drawableSmall);
                    } else if (uri.length() == 1) {
                        // Here only a single character is drawn as a letter; a two-character value
                        // would fall to the photo branch below.
                        if (uri.contains("#")) {
                            ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                            Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                            ((ImageView) view).setImageDrawable(drawableSmall);
                        } else {
                            // The colour index is stored alongside the contact in the icon_color
                            // column rather than derived from the letter.
                            int reminderType = cursor.getInt(cursor.getColumnIndex("icon_color"));
                            BitmapDrawable drawableFromString = createAvatarDrawable(context, uri, reminderType);
                            ((ImageView) view).setImageDrawable(drawableFromString);
                        }
                    } else if (uri.length() > 1) {
                        ImageView iconView = (ImageView) view;
                        setImageFromUri(context, iconView, uri);
                    }
                }
            } else {
                ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                ((ImageView) view).setImageDrawable(drawableSmall);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "setPhotoIconForContact1 exception : " + e.getMessage());

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }


    /**
     * Looks the contact up in the platform Contacts table when the native source is selected,
     * otherwise or on no match in the app's provider, and hands any row to setContactPhotoIcon;
     * with no row the generic avatar is shown.
     */
    public static void setPhotoIconForContact(Context context, View view, long contactId) {
        try {
            // The flag picks both the query below and which columns setContactPhotoIcon reads
            // later.
            boolean showContactFlag = MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode();
            Cursor cursor = null;
            if (showContactFlag) {
                // As in queryContactById, this array carries the selection argument, the contact
                // id as text, while SELECTION_CONTACT_ID_QUERY is the projection.
                String[] projection = {String.valueOf(contactId)};
                String[] SELECTION_CONTACT_ID_QUERY = {ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.DISPLAY_NAME};
                String SELECTION_ID = ContactsContract.Contacts._ID + " = ?";
                cursor = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Contacts.CONTENT_URI, SELECTION_CONTACT_ID_QUERY, SELECTION_ID, projection, null);
                // checkCursor returns either a cursor on its first row or null, so an empty native
                // result falls through to the app-provider lookup.
                cursor = checkCursor(cursor);
            }
            // Reached when the native source is off or the native query found no row.
            if (cursor == null) {
                cursor = queryContactById(context, contactId);
            }
            if (cursor != null) {
                CallUtil.setContactPhotoIcon(context, cursor, view, showContactFlag);
                cursor.close();
            } else {
                ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                ((ImageView) view).setImageDrawable(drawableSmall);
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "setPhotoIconForContact exception : " + ex.getMessage());

        }
    }

    /**
     * Same decision tree as setContactPhotoIcon, but from values the caller already holds instead
     * of a cursor.
     */
    public static void setContactIconFromFields(Context context, String uri, String con_name, int reminderType, View view, boolean showContactFlag) {
        try {
            if (showContactFlag) {
                // Only an empty uri is replaced. If both uri and con_name are empty the empty uri
                // comes back, has length 0, and goes to createAvatarDrawable as empty text.
                uri = CallUtil.getInitials(uri, con_name);
                if (uri == null) {
                    ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                    Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                    ((ImageView) view).setImageDrawable(drawableSmall);
                } else if (uri.length() < 3) {
                    if (uri.contains("#")) {
                        ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                        Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                        ((ImageView) view).setImageDrawable(drawableSmall);
                    } else {
                        // As in the cursor version, colour comes from the initials here and the
                        // reminderType argument is ignored on this branch.
                        int reminderTypeint = AvatarStyle.SyncMode.colorFor(uri);
                        BitmapDrawable drawableFromString = createAvatarDrawable(context, uri, reminderTypeint);
                        ((ImageView) view).setImageDrawable(drawableFromString);
                    }
                } else if (uri.length() > 1) {
                    ImageView iconView = (ImageView) view;
                    setImageFromUri(context, iconView, uri);
                }
            } else {
                // Without the flag the uri is used as given, so an empty string also reaches
                // createAvatarDrawable, coloured by reminderType.
                if (uri == null) {
                    ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                    Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                    ((ImageView) view).setImageDrawable(drawableSmall);
                } else if (uri.length() < 3) {
                    // On this branch a value containing '#' shows empty_default_contact_icon
                    // rather than the ContactPlanIcon avatar used with the flag.
                    if (uri.contains("#")) {
                        ((ImageView) view).setImageDrawable(context.getDrawable(R.drawable.empty_default_contact_icon));
                    } else {
                        BitmapDrawable drawable = createAvatarDrawable(context, uri, reminderType);
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                } else if (uri.length() > 1) {
                    ImageView iconView = (ImageView) view;
                    setImageFromUri(context, iconView, uri);
                }

            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "setPhotoIconForContact2 exception : " + ex.getMessage());
        }
    }

    /**
     * A null context does nothing; otherwise the rules match setUriIcon, with single-character
     * letters coloured by reminderType and an empty string leaving the view unchanged.
     */
    public static void setUriIconIfPresent(Context context, View view, String photoUri, int reminderType) {
        try {
            if (context != null) {
                if (photoUri == null) {
                    ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                    Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                    ((ImageView) view).setImageDrawable(drawableSmall);
                } else if (photoUri.length() == 1) {
                    if (photoUri.contains("#")) {
                        ContactPlanIcon contactPlanIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
                        Drawable drawableSmall = contactPlanIcon.getLayerDrawable();
                        ((ImageView) view).setImageDrawable(drawableSmall);
                    } else {
                        BitmapDrawable drawable = createAvatarDrawable(context, photoUri, reminderType);
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                } else if (photoUri.length() > 1) {
                    ImageView iconView = (ImageView) view;
                    setImageFromUri(context, iconView, photoUri);
                }
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "setPhotoIconForUriPath exception : " + ex.getMessage());
        }
    }

    /**
     * Turns a query result into either a cursor on its first row or null, closing an empty cursor
     * before dropping it. If getCount or moveToFirst throws, the error is logged and the cursor is
     * returned as it was.
     */
    private static Cursor checkCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                final int count = cursor.getCount();
                if ((count > 0) && cursor.moveToFirst()) {
                    return cursor;
                } else {
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "checkCursor exception : " + ex.getMessage());
        }
        return cursor;
    }

    /**
     * The config value is a '|'-separated list of package names. When it is null or empty every
     * caller is allowed; when set, the package must equal one entry ignoring case, and an empty
     * package is refused.
     */
    public static boolean isAppAllowed(String mPackage) {
        boolean isAppAllowed = true;
        String allowedApps = MyIDsApplication.getMainConfig().getGlobalSettings().getExternalInvokeApps();
        SecureLog.infoStrict(TAG, "allowedApps : " + allowedApps);
        if (!TextUtils.isEmpty(allowedApps)) {
            // The bar is escaped because split takes a regex. Example: "a.b|c.d" allows "C.D" and
            // refuses "c.e"; a value of only bars such as "||" splits to an empty array, since
            // trailing empty strings are dropped, and then every package is refused.
            String appsArray[] = allowedApps.split("\\|");
            if (TextUtils.isEmpty(mPackage) || appsArray.length <= 0) {
                isAppAllowed = false;
            } else {
                isAppAllowed = false;
                for (String entry : appsArray) {
                    // Empty entries, as from "a.b||c.d", are skipped rather than matched.
                    if (!TextUtils.isEmpty(entry) && entry.equalsIgnoreCase(mPackage)) {
                        isAppAllowed = true;
                        break;
                    }
                }
            }
        }
        return isAppAllowed;
    }

    /**
     * duration is in milliseconds; its absolute value is cut to whole seconds. Under a minute only
     * seconds are shown, otherwise minutes and two-digit seconds.
     */
    public static void setCallDuration(Context context, TextView v, int duration) {

        long totalSeconds = Math.abs(duration) / 1000;

        // Example: 65400 ms gives 65 s, shown as "1:05" with the minutes label; 42000 ms shows
        // "42" with the seconds label. Minutes are never split into hours, so 3725000 ms shows as
        // "62:05".
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60;

        if (minutes == 0) {
            v.setText("" + seconds + " " + context.getResources().getString(R.string.calllog_sec));
        } else {
            v.setText("" + minutes + ":" + String.format("%02d", seconds) + " " + context.getResources().getString(R.string.calllog_min));
        }


    }

    /**
     * Renders the timestamp in the fixed pattern and parses it back in formatLongDateString; the
     * round trip drops seconds and milliseconds, keeping minute precision.
     */
    public static String formatLongDate(long dateValue) throws ParseException {
        SimpleDateFormat dateFormat = getSimpleDateFormatInstance("EEE hh:mma MMM d, yyyy");
        String date = dateFormat.format(new Date(dateValue));
        return formatLongDateString(date);
    }

    /**
     * Expects text in the "EEE hh:mma MMM d, yyyy" pattern. Today and yesterday become the
     * localized word plus time, two to six days back the weekday name plus time, and older dates
     * month, day, year and time. Empty or unparseable text yields "Invalid date".
     */
    public static String formatLongDateString(String date) throws ParseException {
        if (!TextUtils.isEmpty(date)) {
            try {
                SimpleDateFormat dateFormat = getSimpleDateFormatInstance("EEE hh:mma MMM d, yyyy");
                // The formatter uses the same language mapping as the one that produced the text
                // in formatLongDate, so the day and month names are recognised.
                Date convertedDate = dateFormat.parse(date);

                Calendar timeCal = Calendar.getInstance();
                timeCal.setTime(convertedDate);

                Calendar today = Calendar.getInstance();

                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DATE, -1);

                SimpleDateFormat outputFormat;
                // Holds the minute part of the time pattern, ":mm a" with the AM/PM marker for
                // 12-hour or ":mm" for 24-hour, and is reused for the older-date pattern below.
                String is24String = ":mm a";
                // Follows the device's 12/24-hour setting rather than the locale.
                boolean is24HourFormat = DateFormat.is24HourFormat(MyIDsApplication.getContext());
                if (is24HourFormat) {
                    is24String = ":mm";
                    outputFormat = getSimpleDateFormatInstance("HH" + is24String);
                } else {
                    outputFormat = getSimpleDateFormatInstance("hh" + is24String);
                }

                // Year and day of year are compared together so the same day number in another
                // year does not match.
                if (timeCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    return MyIDsApplication.getContext().getResources().getString(R.string.today) + ", " + outputFormat.format(convertedDate);
                } else if (timeCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                    return MyIDsApplication.getContext().getResources().getString(R.string.yesterday) + ", " + outputFormat.format(convertedDate);
                } else {
                    //check for days with in a week
                    String[] strDays = (new DateFormatSymbols(getSupportedLocale()).getWeekdays());
                    // Builds calendars for 2 to 6 days ago. On a Friday they run from Wednesday
                    // back to Saturday, so a call last Saturday at 10:15 shows as "Saturday, 10:15
                    // AM"; the previous Friday and earlier use the full date.
                    int minusDays = -2;
                    List<Calendar> dateList = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_YEAR, minusDays);
                        dateList.add(calendar);
                        minusDays--;
                    }
                    for (Calendar iterator : dateList) {
                        if (timeCal.get(Calendar.YEAR) == iterator.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == iterator.get(Calendar.DAY_OF_YEAR)) {
                            // getWeekdays is indexed by the Calendar day constants starting at
                            // SUNDAY = 1, so DAY_OF_WEEK indexes it directly.
                            return strDays[iterator.get(Calendar.DAY_OF_WEEK)] + ", " + outputFormat.format(convertedDate);
                        }
                    }
                    // Example in 12-hour mode: "Mar 4, 2023, 09:30 AM".
                    if (is24HourFormat) {
                        outputFormat = getSimpleDateFormatInstance("MMM d, yyyy, HH" + is24String);
                    } else {
                        outputFormat = getSimpleDateFormatInstance("MMM d, yyyy, hh" + is24String);
                    }
                    return outputFormat.format(convertedDate);
                }

            } catch (Exception e) {
                date = "Invalid date";
                SecureLog.error(TAG, " Exception : " + e.getMessage());
            }
        } else {
            date = "Invalid date";
        }
        return date;
    }

    /**
     * Same fixed-pattern round trip as formatLongDate, feeding formatShortDateString.
     */
    public static String formatShortDate(long dateValue) throws ParseException {
        SimpleDateFormat dateFormat = getSimpleDateFormatInstance("EEE hh:mma MMM d, yyyy");
        String date = dateFormat.format(new Date(dateValue));
        return formatShortDateString(date);
    }

    /**
     * Same buckets as formatLongDateString, except that the oldest case drops the year, giving for
     * example "Mar 4, 09:30 AM" in 12-hour mode.
     */
    public static String formatShortDateString(String date) throws ParseException {
        if (!TextUtils.isEmpty(date)) {
            try {
                SimpleDateFormat dateFormat = getSimpleDateFormatInstance("EEE hh:mma MMM d, yyyy");
                Date convertedDate = dateFormat.parse(date);

                Calendar timeCal = Calendar.getInstance();
                timeCal.setTime(convertedDate);

                Calendar today = Calendar.getInstance();

                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DATE, -1);

                SimpleDateFormat outputFormat;
                String is24String = ":mm a";
                boolean is24HourFormat = DateFormat.is24HourFormat(MyIDsApplication.getContext());
                if (is24HourFormat) {
                    is24String = ":mm";
                    outputFormat = getSimpleDateFormatInstance("HH" + is24String);
                } else {
                    outputFormat = getSimpleDateFormatInstance("hh" + is24String);
                }

                if (timeCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    String string = MyIDsApplication.getContext().getResources().getString(R.string.today);
                    SecureLog.debug(TAG, "Todays'time : " + outputFormat.format(convertedDate));
                    return string + ", " + outputFormat.format(convertedDate);
                } else if (timeCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                    return MyIDsApplication.getContext().getResources().getString(R.string.yesterday) + ", " + outputFormat.format(convertedDate);
                } else {
                    //check for days with in a week
                    String[] strDays = (new DateFormatSymbols(getSupportedLocale()).getWeekdays());
                    // Covers two to six days ago, as in formatLongDateString.
                    int minusDays = -2;
                    List<Calendar> dateList = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_YEAR, minusDays);
                        dateList.add(calendar);
                        minusDays--;
                    }
                    for (Calendar iterator : dateList) {
                        if (timeCal.get(Calendar.YEAR) == iterator.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == iterator.get(Calendar.DAY_OF_YEAR)) {
                            return strDays[iterator.get(Calendar.DAY_OF_WEEK)] + ", " + outputFormat.format(convertedDate);
                        }
                    }
                    if (is24HourFormat) {
                        outputFormat = getSimpleDateFormatInstance("MMM d, HH" + is24String);
                    } else {
                        outputFormat = getSimpleDateFormatInstance("MMM d, hh" + is24String);
                    }
                    return outputFormat.format(convertedDate);
                }
            } catch (Exception e) {
                date = "Invalid date";
                SecureLog.error(TAG, " Exception : " + e.getMessage());
            }
        } else {
            date = "Invalid date";
        }

        return date;
    }

    /**
     * Same fixed-pattern round trip as formatLongDate, feeding formatCompactDateString.
     */
    public static String formatCompactDate(long dateValue) throws ParseException {
        SimpleDateFormat dateFormat = getSimpleDateFormatInstance("EEE hh:mma MMM d, yyyy");
        String date = dateFormat.format(new Date(dateValue));
        return formatCompactDateString(date);
    }

    /**
     * Shortest labels: only the time for today, only the word for yesterday, only the weekday name
     * for two to six days back, and month with two-digit day otherwise.
     */
    public static String formatCompactDateString(String date) throws ParseException {
        if (!TextUtils.isEmpty(date)) {
            try {
                SimpleDateFormat dateFormat = getSimpleDateFormatInstance("EEE hh:mma MMM d, yyyy");
                Date convertedDate = dateFormat.parse(date);

                Calendar timeCal = Calendar.getInstance();
                timeCal.setTime(convertedDate);
                Calendar today = Calendar.getInstance();

                final Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DATE, -1);

                SimpleDateFormat outputFormat;
                String is24String = ":mm a";
                boolean is24HourFormat = DateFormat.is24HourFormat(MyIDsApplication.getContext());
                if (is24HourFormat) {
                    is24String = ":mm";
                    outputFormat = getSimpleDateFormatInstance("HH" + is24String);
                } else {
                    outputFormat = getSimpleDateFormatInstance("hh" + is24String);
                }
                if (timeCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    SecureLog.debug(TAG, "Todays'time : " + outputFormat.format(convertedDate));
                    return outputFormat.format(convertedDate);
                } else if (timeCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                    return MyIDsApplication.getContext().getResources().getString(R.string.yesterday);
                } else {
                    //check for days with in a week
                    String[] strDays = (new DateFormatSymbols(getSupportedLocale()).getWeekdays());
                    // Covers two to six days ago, as in formatLongDateString.
                    int minusDays = -2;
                    List<Calendar> dateList = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_YEAR, minusDays);
                        dateList.add(calendar);
                        minusDays--;
                    }
                    for (Calendar iterator : dateList) {
                        if (timeCal.get(Calendar.YEAR) == iterator.get(Calendar.YEAR) && timeCal.get(Calendar.DAY_OF_YEAR) == iterator.get(Calendar.DAY_OF_YEAR)) {
                            return strDays[iterator.get(Calendar.DAY_OF_WEEK)];
                        }
                    }
                    // Example: a date of March 4 gives "Mar" and "04", returned as "Mar 04".
                    final String month = getSimpleDateFormatInstance("MMM").format(convertedDate);
                    final String day = getSimpleDateFormatInstance("dd").format(convertedDate);
                    // If either part is empty, the day alone is returned.
                    if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(day)) {
                        return month + " " + day;
                    }
                    return day;
                }
            } catch (Exception e) {
                date = "Invalid date";
                SecureLog.error(TAG, " Exception : " + e.getMessage());
            }
        } else {
            date = "Invalid date";
        }

        return date;
    }

    /**
     * Starts from the app name, replaced by the device-level contact name when configured.
     */
    public static String getCallerDisplayName(Context context, Identity identity) {
        String callerDisplayName = context.getResources().getString(R.string.app_name);
        GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
        if (!TextUtils.isEmpty(globalSettings.getDeviceLevelContactName())) {
            callerDisplayName = globalSettings.getDeviceLevelContactName();
        }

        // With two or more identities the identity's name is appended after an underscore, e.g.
        // "Office_Sales"; with zero or one the name stays bare.
        if (!(MyIDsApplication.countIdentities() <= 1)) {
            callerDisplayName += "_" + identity.getName();
        }
        return callerDisplayName;
    }

    /**
     * Maps the default language to a bare Spanish or Portuguese locale, dropping any region, and
     * every other language to Locale.US; a device in pt-BR gets plain "pt" weekday names.
     */
    public static Locale getSupportedLocale() {
        final String language = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(language)) {
            try {
                if (language.equalsIgnoreCase(SPANISH_LANGUAGE))
                    return Locale.forLanguageTag(SPANISH_LANGUAGE);
                else if (language.equalsIgnoreCase(PORTUGUESE_LANGUAGE))
                    return Locale.forLanguageTag(PORTUGUESE_LANGUAGE);
                return Locale.US;
            } catch (Exception e) {
                SecureLog.error(TAG, "getDefaultLocal exception:  " + e.getMessage());
                return Locale.US;
            }
        }
        return Locale.US;
    }

    /**
     * Returns a new formatter on each call, using the same language mapping as getSupportedLocale,
     * so the text the date methods format is parsed back under the same locale.
     */
    private static SimpleDateFormat getSimpleDateFormatInstance(String pattern) {
        String language = Locale.getDefault().getLanguage();
        SecureLog.info(TAG, "getSimpleDateFormatInstance local :" + language);
        if (!TextUtils.isEmpty(language)) {
            try {
                if (language.equalsIgnoreCase(SPANISH_LANGUAGE))
                    return new SimpleDateFormat(pattern, Locale.forLanguageTag(SPANISH_LANGUAGE));
                else if (language.equalsIgnoreCase(PORTUGUESE_LANGUAGE))
                    return new SimpleDateFormat(pattern, Locale.forLanguageTag(PORTUGUESE_LANGUAGE));
                else
                    return new SimpleDateFormat(pattern, Locale.US);
            } catch (Exception e) {
                SecureLog.error(TAG, "getSimpleDateFormatInstance " + e.getMessage());
                return new SimpleDateFormat(pattern, Locale.US);
            }
        } else
            return new SimpleDateFormat(pattern, Locale.US);
    }

    /**
     * Formats now and the target in Locale.US and parses both back, cutting each to the minute,
     * then asks isElapsedAtLeastDay whether the target lies about a day or more before now. A
     * target in the future gives a negative gap and false, and a parse failure gives false.
     */
    public static boolean isOlderThanOneDay(long dateValue) {
        String format = "EEE hh:mma MMM d, yyyy";
        boolean olderThanOrEqualToOneDay = false;
        // Locale.US for both format and parse keeps the round trip independent of the device
        // language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        String dateStr = dateFormat.format(new Date());
        String targetDateStr = dateFormat.format(new Date(dateValue));
        try {
            Date date1 = dateFormat.parse(targetDateStr);
            Date date2 = dateFormat.parse(dateStr);
            olderThanOrEqualToOneDay = isElapsedAtLeastDay(date1, date2);
        } catch (ParseException e) {
            SecureLog.error("CallUtil", "" + e.getMessage());
            olderThanOrEqualToOneDay = false;
        }
        return olderThanOrEqualToOneDay;
    }

    /**
     * Splits endDate minus startDate into days, hours, minutes and seconds, and counts 23 hours 59
     * minutes or more as a day.
     */
    public static boolean isElapsedAtLeastDay(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime(); //result in millis
        // Integer division truncates, so 47 hours gives 1 day and a remainder of 23 hours.
        long elapsedDays = diff / (24 * 60 * 60 * 1000);
        diff = diff % (24 * 60 * 60 * 1000);
        long elapsedHours = diff / (60 * 60 * 1000);
        diff = diff % (60 * 60 * 1000);
        long elapsedMinutes = diff / (60 * 1000);
        diff = diff % (60 * 1000);
        long elapsedSeconds = diff / 1000;
        SecureLog.infoStrict(TAG, "elapsedDays : " + elapsedDays + " elapsedHours : " + elapsedHours +
                " elapsedMinutes : " + elapsedMinutes + " elapsedSeconds : " + elapsedSeconds);
        // With no whole day, hours are at most 23, so the second test means exactly 23:59 or more.
        // Examples: 23 h 59 min gives true, 23 h 58 min false, 24 h true through elapsedDays.
        return (elapsedDays >= 1 || (elapsedHours >= MAX_HOURS && elapsedMinutes >= MAX_MINUTES));
    }

    public static boolean isEnabled() {
        return false;
    }

    /**
     * Delegates to getSoundList, so the titles are those of alarm-type sounds.
     */
    public static ArrayList<String> getRingtoneTitles() {
        return getSoundList();
    }

    /**
     * A null context gives null; otherwise icon_avatar for a verified contact and icon_alert for
     * one not verified.
     */
    public static Drawable getDefaultIconDrawable(Context context, boolean isContactVerified) {
       return (context == null) ? null :
                isContactVerified ? getDrawableById(context, R.drawable.icon_avatar) :
                        getDrawableById(context, R.drawable.icon_alert);
    }

    public static Drawable getDrawableById(Context context, int id) {
        return (context == null) ? null :
                context.getDrawable(id);
    }

    /**
     * Every letter-avatar path above ends here; CallerLetterIcon builds the drawable from the text
     * and the index passed as avatarIndex, which callers fill with reminderType or a colorFor
     * result.
     */
    public static BitmapDrawable createAvatarDrawable(Context context, String text, int avatarIndex) {
        CallerLetterIcon callerLetterIcon = new CallerLetterIcon(context, text, avatarIndex);
        return callerLetterIcon.getDrawable();
    }

    /**
     * Counts call rows whose completed and read flags are both "0"; any failure returns 0, and the
     * record is closed on every path.
     */
    public static int getMissedCallCount() {
        ContentContainer cc = null;
        try {
            cc = new CallRecord();
            return cc.countWhere("completed=? AND calls.is_read=?", new String[]{"0", "0"});
        } catch (Exception e) {
            SecureLog.error("CallUtil", "getMissedCount() - title: " + e);
        } finally {
            if (cc != null)
                cc.close();
        }
        return 0;
    }

    /**
     * Returns null when the identity does not load or loading throws; the record is closed in
     * finally on every path.
     */
    public static String getNameForIdentity(Context context, long identity) {
        Identity id = new Identity();
        try {
            if (!id.loadById(identity)) {
                return null;
            }
            return id.getName();
        } catch (Exception e) {
            SecureLog.error(TAG, "getNameForIdentity exception : " + e.getMessage());
        } finally {
            id.close();
        }
        return null;
    }

    /**
     * Leaves a non-empty uri untouched. For an empty or null uri with a non-empty name it returns
     * uppercased initials; if both are empty the uri comes back as given.
     */
    @SuppressWarnings("Duplicates")
    public static String getInitials(String uri, String con_name) {
        if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(con_name)) {
            String letter = con_name;
            String word[] = con_name.split(" ");
            if (!TextUtils.isEmpty(con_name)) {
                if (word.length > 0) {
                    // Splitting on single spaces, "ana maria lopez" gives "a" plus "l" from the
                    // first and last words; a one-word name such as "ana" keeps just "a".
                    letter = "" + word[0].charAt(0);
                    if (word.length > 1)
                        letter = letter + word[word.length - 1].charAt(0);
                }
                // Uppercasing turns those into "AL" and "A". A name of only spaces splits to no
                // words, so letter stays the whole name and is returned as it is.
                uri = letter.toUpperCase();
            } else {
                uri = letter;
            }
        }
        return uri;
    }

    public static ArrayList<String> getSoundList() {
        ArrayList<String> ringtones = new ArrayList<>();
        try {
            RingtoneManager manager = new RingtoneManager(MyIDsApplication.getContext());
            // TYPE_ALARM limits the cursor to alarm sounds.
            manager.setType(RingtoneManager.TYPE_ALARM);
            Cursor cursor = manager.getCursor();

            // Starting before the first row, moveToNext visits every row in order; titles are
            // added in cursor order, and on an error the titles gathered so far are returned.
            while (cursor.moveToNext()) {
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                ringtones.add(title);
                SecureLog.debug("CallUtil", "getSoundList() - title: " + title);
            }
            cursor.close();
        } catch (Exception e) {
            SecureLog.error(TAG, "getSoundList exception : " + e.getMessage());
        }
        return ringtones;
    }

    /**
     * Same keys as buildCallScreenBundle, with SwapFragment 6 instead of 7;
     * startIncomingCallActivity attaches it.
     */
    public static Bundle buildIncomingCallBundle(long identity, String phoneNumber,
                                                 String contactName, String photoUri, long contactId) {
        Bundle bundle = new Bundle();
        int frag = 6; // for init of fragment in CallScreenActivity
        bundle.putInt("SwapFragment", frag);
        bundle.putLong("Identity", identity);
        bundle.putLong("ContactID", contactId);
        bundle.putString("PhoneNumber", phoneNumber);
        bundle.putString("ContactName", contactName);
        bundle.putString("PhotoURI", photoUri);
        return bundle;
    }

    /**
     * A null context gives null; otherwise the incoming or outgoing call string from resources.
     */
    public static String getCallTypeLabel(Context context, boolean incomingCall) {
        return context == null ? null : context.getResources().
                getString(incomingCall ? R.string.notification_call_incoming : R.string.Outgoing_call);
    }
}
