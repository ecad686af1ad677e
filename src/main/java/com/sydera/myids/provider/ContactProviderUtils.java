/*
 * Finds or creates the app's own contact row for a phone number within one account identity, and
 * makes small updates to contact rows. getOrAddContact normalizes the number and queries the app's
 * data table. It consults the device address book only when that query returns a null cursor and
 * the identity's native-contacts flag is set. Otherwise, when nothing matched, it inserts a
 * contact, then a phone data row, and optionally a structured-name row built from the device
 * contact. lookupContactByNumber and buildNameValues both walk the device provider the same way:
 * from a phone data row, to its raw contact, to the aggregate contact. Every resolver call goes
 * through MAMContentResolverManagement using the application context.
 */
package com.sydera.myids.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.LikeEscaper;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.TypeUtils;

import app.log.SecureLog;

public class ContactProviderUtils {
    private static final String TAG = "ProviderUtils";

    /**
     * Returns the matching contact for the number and account, or the newly inserted one.
     * contactId is still -1 only when no row matched and inserting the contact itself failed.
     */
    public static ContactInfo getOrAddContact(String number, long myIDsAccountId) {
        ContactInfo ret = new ContactInfo();
        // -1 means "nothing found yet"; the insert branch further down depends on this sentinel.
        ret.contactId = -1;

        Context context = MyIDsApplication.getContext();
        // The same normalized string is used for the data4 match, the stored data1 value and the
        // displayName returned for a new contact, so later lookups can find what is inserted here.
        number = E164NumberUtils.normalizeNumber(number);

        Cursor cur = null;
        String[] projection = {"contact_id", "display_name", "in_visible_group", "deleted"};
        // data4 must equal the normalized number exactly, and identity limits the match to this
        // account's rows.
        String selection = new String("data4=? and identity=?");

        String[] selectionArgs = new String[2];
        selectionArgs[0] = number;
        // Selection arguments are strings, so the account id is turned into text here.
        selectionArgs[1] = "" + myIDsAccountId;

        cur = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI, projection, selection, selectionArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                // Each row overwrites the result, and the loop stops at the first row that is
                // visible and not deleted. For example, rows (5, hidden) then (9, visible) give 9,
                // while rows (5, hidden) then (7, deleted) leave 7. A hidden or deleted match is
                // still returned rather than triggering an insert.
                do {
                    ret.contactId = cur.getLong(0);
                    ret.displayName = cur.getString(1);
                    if (cur.getInt(2) == 1 && cur.getInt(3) == 0) {
                        break;
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } else {
            // The device address book is consulted only when the query produced no cursor at all,
            // not when it produced an empty one.
            if (isNativeContactsEnabled(myIDsAccountId, context)) {
                ret = lookupContactByNumber(context, number);
            }
        }

        // A match from either source skips the insert; only the -1 sentinel leads to creating a
        // row.
        if (ret != null && ret.contactId == -1) {
            ContentValues cv = new ContentValues();
            // The formatted number is only the initial name; buildNameValues may replace it with
            // the device contact's name.
            cv.put("display_name", E164NumberUtils.formatNumber(number));
            cv.put("identity", Long.valueOf(myIDsAccountId));
            cv.put("in_visible_group", false);
            cv.put("starred", false);
            cv.put("pinned", false);
            cv.put("last_time_contacted", System.currentTimeMillis());

            // buildNameValues writes copied name and photo columns into cv, so it must run before
            // the insert below for those values to be stored.
            ContentValues nameValues = null;
            // With native contacts enabled, copy the native contact's names and photo into the new contact
            if (isNativeContactsEnabled(myIDsAccountId, context)) {
                nameValues = buildNameValues(cv, number, context);
            }
            Uri uri = MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI, cv);

            if (uri != null) {
                // The new contact id is parsed from the last path segment of the URI returned by
                // the insert.
                ret.contactId = TypeUtils.parseLong(uri.getLastPathSegment());
                ret.displayName = number;
                ContentValues values = new ContentValues();
                values.put("data1", number);//unformatted
                // 2 is the value ContactsContract uses for Phone.TYPE_MOBILE; the mimetype marks
                // this as a phone data row.
                values.put("data2", 2);
                values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                values.put("contact_id", ret.contactId);
                uri = MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI, values);

                if (nameValues != null) {
                    // buildNameValues stored the device contact's id here; it is replaced with the
                    // new local contact id before the name row is inserted.
                    nameValues.put("contact_id", ret.contactId);
                    Uri nameUri = MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContentProvider.ContactsUris.NAMES_URI, nameValues);
                    if (nameUri != null) {
                        SecureLog.infoRedacted(TAG, "getOrAddContact() - data name Uri: " + nameUri.toString());
                    }
                }
                // Success depends only on the phone data insert; a failed name insert is just not
                // logged.
                if (uri != null) {
                    return ret;
                } else {

                    SecureLog.error(TAG, "getOrAddContact() - Unable to add contact data");
                }
            } else {
                SecureLog.error(TAG, "getOrAddContact() - Unable to add contact");
            }
        }

        // If the contact was inserted but its phone data row failed, the new contactId is still
        // returned.
        return ret;
    }

    /**
     * Sets has_phone_number to 1 on the contact whose _id matches, and returns how many rows
     * changed (0 when no such contact exists).
     */
    public static int markHasPhoneNumber(long contactId) {
        Context context = MyIDsApplication.getContext();
        int updates = 0;

        ContentValues cv = new ContentValues();
        cv.put("has_phone_number", 1);
        String[] whereArgs = new String[1];
        whereArgs[0] = contactId + "";
        updates = MAMContentResolverManagement.update(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI, cv, "_id=?", whereArgs);
        return updates;
    }

    /**
     * Result holder shared by the lookups here; callers treat contactId -1 as "no contact".
     */
    public static class ContactInfo {
        public long contactId;
        public String displayName;
    }

    /**
     * Resolves a number through the device provider in three steps: the phone data row gives a raw
     * contact id, the raw contact gives the contact id, and the contact gives the display name.
     * Each step runs only if the previous one found a row.
     */
    private static ContactInfo lookupContactByNumber(Context context, String number) {
        ContactInfo ret = new ContactInfo();
        ret.contactId = -1;

        Cursor cur;
        cur = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                },
                ContactsContract.CommonDataKinds.Phone.DATA1 + " like ?"
                        + " " + " OR " + " " + ContactsContract.CommonDataKinds.Phone.DATA1 + " like ?"
                        + " and " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?",
                new String[]{
                        number,
                        E164NumberUtils.formatNumber(number),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                },
                null);

        // Only the first matching data row is used when several share the number.
        if (cur != null && cur.moveToFirst()) {
            String rawContactId = cur.getString(0);
            // The cursor is closed before the variable is reused for the next query.
            cur.close();
            cur = MAMContentResolverManagement.query(context.getContentResolver(),
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.RawContacts.CONTACT_ID,
                    },
                    ContactsContract.RawContacts._ID + "=?",
                    new String[]{
                            rawContactId
                    },
                    null);

            if (cur != null && cur.moveToFirst()) {
                // contactId is set before the name query, so a caller can get a match whose
                // displayName is null.
                ret.contactId = cur.getLong(0);
                cur.close();
                cur = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Contacts.CONTENT_URI,
                        new String[]{
                                ContactsContract.Contacts.DISPLAY_NAME,
                        },
                        ContactsContract.Contacts._ID + "=?",
                        new String[]{
                                "" + ret.contactId
                        },
                        null);
                if (cur != null && cur.moveToFirst()) {
                    ret.displayName = cur.getString(0);
                    cur.close();
                }
            }
        }
        // Closes whichever cursor was left open when a step found no row.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        return ret;
    }

    /**
     * Copies the device contact's names and photo fields into info (the caller's ContentValues,
     * modified in place) and builds a structured-name row. Returns null if any of the three
     * lookups finds no row.
     */
    private static ContentValues buildNameValues(ContentValues info, String phoneNumber, Context context) {
        ContentValues nameValues = null;
        Cursor cur = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                },
                ContactsContract.CommonDataKinds.Phone.DATA1 + " like ?"
                        + " OR " + " " + ContactsContract.CommonDataKinds.Phone.DATA1 + " like ?"
                        + '\u0020' + "and" + '\u0020' + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?",
                new String[]{
                        phoneNumber,
                        "%" + E164NumberUtils.formatNumber(phoneNumber),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                },
                null);

        if (cur != null && cur.moveToFirst()) {
            String rawContactId = cur.getString(0);
            cur.close();
            cur = MAMContentResolverManagement.query(context.getContentResolver(),
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.RawContacts.CONTACT_ID,
                    },
                    ContactsContract.RawContacts._ID + "=?",
                    new String[]{
                            rawContactId
                    },
                    null);

            if (cur != null && cur.moveToFirst()) {
                // This is the device contact id, kept as a string for the next selection and for
                // nameValues.
                String contactId = cur.getString(0);
                cur.close();
                cur = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Contacts.CONTENT_URI,
                        new String[]{
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
                                ContactsContract.Contacts.SORT_KEY_PRIMARY,
                                ContactsContract.Contacts.PHOTO_ID,
                                ContactsContract.Contacts.PHOTO_URI,
                                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                        },
                        ContactsContract.Contacts._ID + "=?",
                        new String[]{
                                contactId
                        },
                        null);
                if (cur != null && cur.moveToFirst()) {
                    // Columns are read in projection order and stored under this app's local
                    // column names; photo_id is read as a string.
                    info.put("display_name", cur.getString(0));
                    info.put("display_name_alt", cur.getString(1));
                    info.put("sort_key", cur.getString(2));
                    info.put("photo_id", cur.getString(3));
                    info.put("photo_uri", cur.getString(4));
                    info.put("photo_thumb_uri", cur.getString(5));
                    cur.close();

                    nameValues = new ContentValues();
                    // This holds the device contact's id; getOrAddContact overwrites it with the
                    // local id before inserting.
                    nameValues.put("contact_id", contactId);
                    nameValues.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    // The structured-name display name is taken from the display name just copied
                    // into info.
                    nameValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, info.getAsString("display_name"));
                }
            }
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        return nameValues;
    }

    /**
     * Builds "<firstLastName>, <names>" after passing each part through the LikeEscaper helpers,
     * and writes the result only to display_name_alt of the contact with the given id. Returns the
     * number of rows updated, or 0 when the combined text is empty.
     */
    public static int updateDisplayName(long id, String names, String firstLastName) {
        int updates = 0;
        Context context = MyIDsApplication.getContext();
        ContentValues values = new ContentValues();

        String[] whereArgs = new String[1];
        whereArgs[0] = id + "";

        String displayNameAlt = firstLastName;
        // An empty firstLastName or a single space counts as no value. A null firstLastName stays
        // null and is skipped by the isEmpty check below.
        if (firstLastName != null && (TextUtils.isEmpty(firstLastName) || firstLastName.equals(" ")))
            displayNameAlt = "";

        StringBuilder sb = new StringBuilder();
        String displayName = "";
        if (!TextUtils.isEmpty(displayNameAlt)) {
            sb.append(LikeEscaper.stripSemicolonsAndCommas(displayNameAlt));
        }
        // The ", " separator is added only when both parts are present. For example, firstLastName
        // " " with names present produces just the processed names.
        if (!TextUtils.isEmpty(names) && sb.length() > 0) {
            sb.append(", ");
        }

        sb.append(LikeEscaper.stripSemicolonsAndSpaces(names));

        // Nothing is written when both parts end up empty.
        if (sb.length() > 0) {
            displayName = sb.toString();
            values.put("display_name_alt", displayName);
            updates = MAMContentResolverManagement.update(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI, values, "_id=?", whereArgs);
        }
        return updates;
    }

    /**
     * Reads contacts_use_native from the identity row whose _id is rowId. Returns true only when
     * the value is 1, and false when there is no row or no cursor.
     */
    static boolean isNativeContactsEnabled(long rowId, Context context) {
        boolean userSelection = false;
        Cursor identityCursor = MAMContentResolverManagement.query(context.getContentResolver(), IdentitiesContentProvider.IdentitiesContract.identitiesUri, new String[]{"contacts_use_native"}, "_id=?",
                new String[]{"" + rowId}, null);

        if (identityCursor != null && identityCursor.moveToFirst()) {
            userSelection = identityCursor.getInt(0) == 1;
            identityCursor.close();
        }
        // Closes the cursor in the case where it exists but moveToFirst found no row.
        if (identityCursor != null && !identityCursor.isClosed()) {
            identityCursor.close();
        }
        return userSelection;
    }
}
