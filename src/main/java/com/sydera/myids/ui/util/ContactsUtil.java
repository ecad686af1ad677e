/*
 * Static helpers for contact data: they look up contacts by id or phone number in either the
 * native address book or the app's own contact provider, seed or delete contact rows for an
 * identity, rewrite labels on native phone rows with batch operations, build name and address
 * strings, map type codes to resource labels and start contact and call screens. Which store a
 * query reaches is set by the configured contacts source, read through MyIDsApplication or through
 * RecordWrapper.isNativeMode. Record objects such as ContactRecord, ContactRecord2, RecordWrapper,
 * GenericContact and Identity wrap query results and are closed in finally blocks. Methods that
 * return one leave closing to the caller. Most methods catch Exception, log it through SecureLog
 * and return null, an empty string, false, 0 or -1 instead of throwing.
 */
package com.sydera.myids.ui.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider.ContactsUris;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.AncillaryActivity;
import com.sydera.myids.ui.main.CallsDetailActivity;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.NativeContactSync;
import com.sydera.myids.util.NativeContactSync.ContactEntry;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.contacts.events.MeetingInfo;
import app.contact.ContactRecord;
import app.contact.ContactRecord2;
import app.contact.GenericContact;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.IdentityContact;
import app.contact.RecordWrapper;
import app.contacts.provider.ContactsSource;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, and TAG is its only field, so any shared state comes from
 * MyIDsApplication calls and the content providers, not from this class.
 */
public class ContactsUtil {

    /**
     * Log tag passed as the first argument of the SecureLog calls in this class.
     */
    private static final String TAG = "ContactsUtil";

    /**
     * Looks up the display name of a contact, from the native address book in native mode,
     * otherwise from the app's own contact records.
     */
    public static String getOverlayDisplayName(Context context, long contactId) {
        String displayName = null;
        Cursor cursor = null;
        try {
            // The global contacts-source setting picks the store here, not the per-identity
            // setting used by isContactListEmpty. Only the Native code goes to the platform
            // Contacts table; any other source reads ContactRecord.
            if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) {
                // Appending the id gives the single-contact URI, for example id 42 gives the
                // Contacts content URI ending in /42, so at most one row comes back.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
                cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri,
                        new String[]{"display_name"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                }
                // The finally block below also closes the cursor, which covers the path where the
                // query or getString throws before reaching this line.
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                ContactRecord contactRecord = new ContactRecord();
                if (contactRecord.loadById(contactId)) {
                    // In the app's store the name is read from the record's subtitle field, not
                    // from a display-name column.
                    displayName = contactRecord.getSubtitle();
                    contactRecord.close();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getOverlayDisplayName() - exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when the contact is missing, the cursor is empty or an exception was logged.
        return displayName;
    }

    /**
     * Queries the app provider's contacts table for one _id and returns a cursor already on its
     * first row. The caller owns that cursor and must close it. When nothing matches, or on an
     * exception, the cursor is closed here and null is returned, so any non-null result has a
     * current row.
     */
    public static Cursor queryContactById(Context context, long contactId) {
        String selection = "_id=?";
        Cursor contactCursor = null;
        try {
            String[] selectionArgs = new String[] {String.valueOf(contactId)};
            contactCursor =
                    MAMContentResolverManagement.query(context.getContentResolver(),
                            ContactsUris.CONTACTS_URI, null, selection,
                            selectionArgs, null);
            // An empty result is closed instead of returned, so callers only need a null check
            // before reading columns.
            if (contactCursor != null && (contactCursor.getCount() > 0) && contactCursor.moveToFirst()) {
                return contactCursor;
            } else {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }

        } catch (Exception e) {
            SecureLog.error(TAG , "queryAnyContactForId Exception :" + e.getMessage());
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return null;
    }

    /**
     * Loads the Identity row whose id equals contactId, sets its exchange sync state to null and
     * writes the row back by the same id. A missing row is a no-op, and the Identity object is
     * closed in every case.
     */
    private static void resetExchangeSyncState(long contactId) {
        Identity identity = new Identity();
        try {
            if (identity.loadById(contactId)) {
                identity.setExchangeSyncState(null);
                identity.updateById(contactId);
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "resetExchangeSyncState Exception :" + e.getMessage());
        } finally {
            identity.close();
        }
    }

    /**
     * Marks an existing contact in the app provider as visible or hidden and not deleted, and
     * empties its display_name. The cursor from queryContactById is used only to check that the
     * contact exists; when it is null the update is skipped.
     */
    public static void setContactInVisibleGroup(Context context, long contactId, boolean visible) {
        long contactIdA = (int) contactId;
        Cursor contactCursor = null;
        try {
             contactCursor = queryContactById(context, contactIdA);
            if (contactCursor != null) {
                /*
                 * Write the visibility and clear the display name in the contact's record.
                 */
                ContentValues values = new ContentValues();

                values.put("in_visible_group", visible);
                values.put("deleted", false);
                // Each call clears display_name, whether visible is true or false; nothing here
                // rebuilds the name.
                values.put("display_name", "");
                // Updates the contact record.
                String where = "_id=?";
                String[] args = {"" + contactId};
                // The update selects by _id through the MAM-managed resolver, the same path the
                // lookup above used.
                MAMContentResolverManagement.update(context.getContentResolver(), ContactsUris.CONTACTS_URI, values, where, args);
                contactCursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "setContactInVisibleGroup Exception :" + e.getMessage());

        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
    }

    /**
     * Deletes every IdentityContact row of the identity whose id is in task, then clears that
     * identity's exchange sync state. task must hold a decimal id. With any other text the delete
     * still runs, but parseLong throws and the exception is logged, so the sync-state reset is
     * skipped.
     */
    private static void setupRecordsForExchange(Context context, String task) {
        try {
            // delete existing contact entries for this identity
            SecureLog.info(TAG, "setupRecordsForExchange(" + task + ")");
            IdentityContact contact = new IdentityContact();
            int contactsDeleted = contact.deleteWhere("identity=?",
                    new String[] {String.valueOf(task)});
            // Runs after the delete, so sync state is cleared only once the identity's contact
            // rows are gone.
            resetExchangeSyncState(Long.parseLong(task));
            SecureLog.info(TAG, " contacts deleted: " + contactsDeleted);
        } catch (Exception e) {
            SecureLog.error(TAG , "setupRecordsForExchange Exception :" + e.getMessage());
        }
    }

    /**
     * Deletes the IdentityContact rows of the identity id in task. Unlike the exchange path, it
     * leaves the identity's sync state as it is.
     */
    private static void setupRecordsForAppContacts(String task) {
        try{
            SecureLog.info(TAG, "setupRecordsForContoso(" + task + ")");
            // delete existing contact entries for this identity
            IdentityContact contact = new IdentityContact();
            // deleteWhere returns the number of rows removed, and only the log uses it. Rows of
            // other identities don't match identity=? and stay.
            int contactsDeleted = contact.deleteWhere("identity=?",
                    new String[] {String.valueOf(task)});
            SecureLog.info(TAG, " contacts deleted: " + contactsDeleted);
        } catch (Exception e) {
            SecureLog.error(TAG , "setupRecordsForContoso Exception :" + e.getMessage());
        }
    }

    /**
     * Runs the same identity-scoped delete as setupRecordsForAppContacts. Rows belonging to other
     * identities are left in place.
     */
    private static void setupRecordsForNative(Context context, String task) {
        try{
            SecureLog.info(TAG, "setupRecordsForNative(" + task + ")");
            // delete existing contact entries for this identity *ONLY*...
            IdentityContact contact = new IdentityContact();
            int contactsDeleted = contact.deleteWhere("identity=?",
                    new String[] {String.valueOf(task)});
            SecureLog.info(TAG, " contacts deleted: " + contactsDeleted);
        } catch (Exception e) {
            SecureLog.error(TAG , "setupRecordsForNative Exception :" + e.getMessage());
        }
    }

    /**
     * Opens CallsDetailActivity for one contact and number, with ContactAdd and
     * ContactMoveInvisible always false and groupId in CallGroupId. No FLAG_ACTIVITY_NEW_TASK is
     * added, so Android expects an Activity context here.
     */
    public static void startCallsDetail(Context context, long contactId, String phoneNo, long groupId) {
        Intent callsDetailIntent = new Intent(context, CallsDetailActivity.class);
        callsDetailIntent.putExtra("ContactID", contactId);
        callsDetailIntent.putExtra("ContactAdd", false);
        callsDetailIntent.putExtra("ContactMoveInvisible", false);
        callsDetailIntent.putExtra("PhoneNumber", phoneNo);
        callsDetailIntent.putExtra("CallGroupId", groupId);
        context.startActivity(callsDetailIntent);
    }

    /**
     * Clears the per-identity contact rows for the identity id in task, with cleanup chosen by
     * currentProvider. Only the Exchange case also resets that identity's sync state, and any
     * unlisted source value does nothing.
     */
    public static void switchContactProvider(final Context context, final String task, ContactsSource currentProvider) {
        try {
            // Switching on a null enum throws NullPointerException, which the catch below logs, so
            // a null provider changes nothing.
            switch (currentProvider) {
                case Movius:
                    setupRecordsForAppContacts(task);
                    break;

                case Native:
                    setupRecordsForNative(context, task);
                    break;

                case Exchange:
                    setupRecordsForExchange(context, task);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "switchContactProvider Exception :" + e.getMessage());
        }
    }

    /**
     * Sets the native contact label of the relationship number to the guest number,
     * unless both numbers are the same.
     */
    public static void updateRelationshipLabel(String relationshipNumber, String guestNumber){
        SecureLog.info(TAG, "Relationship Number :" + relationshipNumber +  " Guest Number: " + guestNumber);
        Context context = MyIDsApplication.getContext();
        Identity identity = null;
        try {
            // A null or empty guest number leaves the native label untouched.
            if (!TextUtils.isEmpty(guestNumber)) {
                String formatRelationShipNo = E164NumberUtils.formatNumber(relationshipNumber);
                // PhoneNumberUtils.compare matches loosely and ignores separators. Two numbers
                // that differ only in formatting count as equal, and then no label is written.
                boolean equals = PhoneNumberUtils.compare(context, relationshipNumber, guestNumber);
                if (!equals) {
                    guestNumber = E164NumberUtils.normalizeNumber(guestNumber);
                    // The selection compares Phone.NUMBER with the relationship number exactly as
                    // passed in, without normalizing it, so rows stored in another format are not
                    // updated.
                    String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ";
                    String[] selectionArgs = new String[]{relationshipNumber};
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    // The current identity is fetched only on this branch, and the finally block
                    // closes it.
                    identity = MyIDsApplication.getCurrentIdentity();
                    // When the identity's outbound-calls-hide-TDM flag is set, the batch is never
                    // built and the label stays as it is.
                    if(!identity.getOutboundCallsHideTdm()) {
                        // LABEL receives the guest number normalized twice, first by
                        // E164NumberUtils above and then by PhoneUtil here.
                        operations.add(ContentProviderOperation
                                .newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(selection, selectionArgs)
                                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, PhoneUtil.normalizeNumber(guestNumber))
                                .build());

                        SecureLog.info(TAG, "Relationship Number :" + relationshipNumber +  "is updated with the Guest Number: " + guestNumber + " in the Native contact database");
                        // applyBatch runs against the platform contacts authority. The returned
                        // array has one result per operation, so status.length here is 1 whatever
                        // number of rows changed.
                        ContentProviderResult[] status = MAMContentResolverManagement.applyBatch(context.getContentResolver(), "com.android.contacts", operations);
                        SecureLog.info(TAG, "Status of contact label update: " + status.length);
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage(), e);
        } finally {
            if(identity != null){
                identity.close();
            }
        }
    }

    /**
     * Like updateRelationshipLabel, but with an empty guest number the label is set to labelName.
     */
    public static void updateRelationshipLabelWithDefault(String relationshipNumber, String guestNumber, String labelName){
        SecureLog.info(TAG, "Relationship Number :" + relationshipNumber +  " Guest Number: " + guestNumber);
        Context context = MyIDsApplication.getContext();
        Identity identity = null;
        try {
            // A non-empty guest number follows the same steps as updateRelationshipLabel,
            // including the hide-TDM check.
            if (!TextUtils.isEmpty(guestNumber)) {
                String formatRelationShipNo = E164NumberUtils.formatNumber(relationshipNumber);
                boolean equals = PhoneNumberUtils.compare(context, relationshipNumber, guestNumber);
                if (!equals) {
                    guestNumber = E164NumberUtils.normalizeNumber(guestNumber);
                    String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ";
                    String[] selectionArgs = new String[]{relationshipNumber};
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    identity = MyIDsApplication.getCurrentIdentity();
                    if(!identity.getOutboundCallsHideTdm()) {
                        operations.add(ContentProviderOperation
                                .newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(selection, selectionArgs)
                                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, PhoneUtil.normalizeNumber(guestNumber))
                                .build());

                        SecureLog.info(TAG, "Relationship Number :" + relationshipNumber +  "is updated with the Guest Number: " + guestNumber + " in the Native contact database");
                        ContentProviderResult[] status = MAMContentResolverManagement.applyBatch(context.getContentResolver(), "com.android.contacts", operations);
                        SecureLog.info(TAG, "Status of contact label update: " + status.length);
                    }
                }
            }else {
                // With no guest number the hide-TDM check is skipped and labelName is written
                // without condition. For example, labelName "Work" becomes the LABEL of every Data
                // row whose NUMBER equals relationshipNumber.
                SecureLog.info(TAG, "Guest Number is already displayed so making the custom label empty");
                String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ";
                String[] selectionArgs = new String[]{relationshipNumber};
                // The current identity is not loaded on this branch, so the finally block has
                // nothing to close.
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(selection, selectionArgs)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, labelName)
                        .build());
                SecureLog.info(TAG, "Relationship Number :" + relationshipNumber + "is updated with the Guest Number empty in the Native contact database");
                // As above, status.length counts the single operation, not the rows it changed.
                ContentProviderResult[] status = MAMContentResolverManagement.applyBatch(context.getContentResolver(), "com.android.contacts", operations);
                SecureLog.info(TAG, "Status of contact label update: " + status.length);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage(), e);
        } finally {
            if(identity != null){
                identity.close();
            }
        }
    }

    /**
     * Seeds the app's contact tables with the identity's relationship numbers. First it handles
     * the private number through addMyIDsPrivateContact. Then it either walks the numeric range
     * after rangeStart or, when there is no range and the new relationship setting is on, takes
     * each key of NativeContactSync's relation map. Each pass renames an existing contact for the
     * number and removes that contact's other numbers, then inserts a new contact that is muted
     * and not starred. The identity passed in is closed at the end, so callers must not use it
     * afterwards.
     */
    public static void addMyIDsContacts(Identity identity) {
        ContactRecord contactRecord = null;
        ContactRecord2 contactRecord2 = null;
        try {
            SecureLog.info(TAG, "addMyIDsContact");

            addMyIDsPrivateContact(identity);
            // A usable range needs start >= 0 and end > 0. Any other range sends control to the
            // relation-map branch, which runs only when its setting is on.
            if (identity.getRangeStart() >= 0 && identity.getRangeEnd() > 0) {

                // rangeStart itself is the private number handled above, so range contacts begin
                // one higher. For example, start 1000 and end 1003 give 1001, 1002 and 1003.
                long startNumber = identity.getRangeStart() + 1;
                long endNumber = identity.getRangeEnd();

                // At least two numbers must follow rangeStart. Start 1000 with end 1001 makes
                // startNumber 1001, which is not less than 1001, so nothing is added.
                if (endNumber > startNumber) {
                    contactRecord = new ContactRecord();
                    contactRecord2 = new ContactRecord2();

                    // iconPath starts as the identity name and is replaced by the device-level
                    // contact name setting when that is non-empty. The value is stored through
                    // setIconPath on each contact written below.
                    String iconPath = identity.getName();
                    GlobalSettings config = MyIDsApplication.getMainConfig().getSettings();
                    if (!TextUtils.isEmpty(config.getDeviceLevelContactName())) {
                        iconPath = config.getDeviceLevelContactName();
                    }

                    // Only the first number of the range is searched for an existing row under
                    // this identity.
                    String phoneNumber = "" + startNumber;
                    String selection = "data1=? and identity=?";
                    String[] selArgs = new String[]{phoneNumber, "" + identity.getRowId()};
                    try {
                        // searchSorted positions contactRecord2 on the first data row with this
                        // number for this identity, and its getId value is then used as the
                        // contact id to load.
                        boolean found = contactRecord2.searchSorted(selection, selArgs, null);
                        if (found) {
                            long contactId = contactRecord2.getId();
                            if(contactRecord.loadById(contactId)) {
                                contactRecord.setIconPath(iconPath);
                                contactRecord.updateById(contactId);
                            }
                            // Deletes the found contact's data rows whose data1 differs from this
                            // number, so that contact keeps only this number.
                            selection = "data1!=? and contact_id=?";
                            selArgs = new String[]{phoneNumber, "" + contactId};
                            contactRecord2.deleteWhere(selection, selArgs);
                        }
                    } catch (Exception e) {
                        SecureLog.error(TAG, "ContactsUtil" + "exception : " + e.getMessage());
                    }

                    // Add the relationship number range as contacts in MyIDs DB
                    contactRecord2.close();
                    // A fresh ContactRecord2 replaces the one positioned by searchSorted before
                    // the inserts begin.
                    contactRecord2 = new ContactRecord2();
                    contactRecord.setIconPath(iconPath);
                    contactRecord.setStarred(false);
                    contactRecord.setMuted(true);
                    // The identity's row id is stored through setTimestamp; setIdentity is called
                    // only after insert, because getId has a value only once the row exists.
                    contactRecord.setTimestamp(identity.getRowId());
                    contactRecord.insert();
                    contactRecord.setIdentity(contactRecord.getId());
                    // Writes one phone data row per number, each linked through setSentAt with the
                    // contact's getModifiedAt value. For example, range 1001 to 1003 gives three
                    // data rows under a single contact.
                    while (startNumber <= endNumber) {
                        contactRecord2.setSentAt(contactRecord.getModifiedAt());
                        phoneNumber = "" + startNumber;
                        contactRecord2.setData1Again(phoneNumber);
                        contactRecord2.setData2Alt(phoneNumber);
                        // data1 and setData2Alt hold the plain digits, while data4 holds them run
                        // twice through E164NumberUtils.normalizeNumber.
                        contactRecord2.setData4(E164NumberUtils.normalizeNumber(E164NumberUtils.normalizeNumber(phoneNumber)));
                        // setPreview receives the phone CONTENT_ITEM_TYPE, the same value the
                        // number lookups in this class pass for mimetype.
                        contactRecord2.setPreview(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        contactRecord2.insert();

                        startNumber++;
                    }
                }
            }else if(MyIDsApplication.getMainConfig().getSettings().isUsingNewRelationshipAdk()){
                SecureLog.info(TAG, "using new way of getting relationship numbers");
                HashMap<String, ContactEntry> relationMap = NativeContactSync.getRelationMap();
                // Each entry repeats the range path's steps of renaming and trimming an existing
                // contact, then inserting a contact and one data row.
                for (Map.Entry<String, ContactEntry> entry : relationMap.entrySet()) {
                    contactRecord = new ContactRecord();
                    contactRecord2 = new ContactRecord2();
                    String iconPath = identity.getName();
                    GlobalSettings config = MyIDsApplication.getMainConfig().getSettings();
                    if (!TextUtils.isEmpty(config.getDeviceLevelContactName())) {
                        iconPath = config.getDeviceLevelContactName();
                    }
                    // The map key is used as the phone number for both the lookup and the insert.
                    String phoneNumber = "" + entry.getKey();
                    String selection = "data1=? and identity=?";
                    String[] selArgs = new String[]{phoneNumber, "" + identity.getRowId()};
                    try {
                        boolean found = contactRecord2.searchSorted(selection, selArgs, null);
                        if (found) {
                            // Number already present: rename its contact and drop the contact's other numbers
                            long contactId = contactRecord2.getId();
                            if(contactRecord.loadById(contactId)) {
                                contactRecord.setIconPath(iconPath);
                                contactRecord.updateById(contactId);
                            }
                            selection = "data1!=? and contact_id=?";
                            selArgs = new String[]{phoneNumber, "" + contactId};
                            contactRecord2.deleteWhere(selection, selArgs);
                        }
                    } catch (Exception e) {
                        SecureLog.error(TAG, "ContactsUtil" + "exception : " + e.getMessage());
                    }

                    // Add Relationship numbers as contacts in MyIDs DB
                    contactRecord2.close();
                    contactRecord2 = new ContactRecord2();
                    contactRecord.setIconPath(iconPath);
                    contactRecord.setStarred(false);
                    contactRecord.setMuted(true);
                    contactRecord.setTimestamp(identity.getRowId());
                    contactRecord.insert();
                    contactRecord.setIdentity(contactRecord.getId());

                    phoneNumber = "" + entry.getKey();
                    contactRecord2.setSentAt(contactRecord.getModifiedAt());
                    contactRecord2.setData1Again(phoneNumber);
                    contactRecord2.setData2Alt(phoneNumber);
                    // As in the range path, data4 is the number normalized twice.
                    contactRecord2.setData4(E164NumberUtils.normalizeNumber(E164NumberUtils.normalizeNumber(phoneNumber)));
                    contactRecord2.setPreview(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    contactRecord2.insert();
                }
            }

        } catch (Exception e) {
            SecureLog.error(TAG, "ContactsUtil" + "exception : " + e.getMessage());
        } finally {
            // Closes the record objects held at this point, then the caller's identity.
            if (contactRecord != null) {
                contactRecord.close();
            }
            if (contactRecord2 != null) {
                contactRecord2.close();
            }
            if (identity != null) {
                identity.close();
            }
        }
    }

    /**
     * Makes sure the identity's private number has a contact. With a positive rangeStart, that
     * number is rangeStart itself and is named with the private_number string; otherwise the
     * number comes from the relation map. If a data row already exists for the number under this
     * identity, only its contact's icon path is updated; if not, a new contact and phone data row
     * are inserted.
     */
    private static void addMyIDsPrivateContact(Identity identity) {
        SecureLog.info(TAG, "addMyIDsPrivateContact");
        ContactRecord contactRecord = null;
        ContactRecord2 contactRecord2 = null;
        try {
            contactRecord = new ContactRecord();
            contactRecord2 = new ContactRecord2();
            String phoneNumber = null, iconPath = null;
            // rangeStart must be above 0 here, while the caller's range check also accepts 0; a
            // start of 0 goes to the relation-map branch.
            if (identity != null && identity.getRangeStart() > 0) {
                phoneNumber = "" + identity.getRangeStart();
                iconPath = MyIDsApplication.getContext().getString(R.string.private_number);
            } else {
                SecureLog.info(TAG, "New implementation of addMyIDsPrivateContact ");
                HashMap<String, ContactEntry> relationMap = NativeContactSync.getRelationMap();
                // phoneNumber ends up as the last key visited in HashMap iteration order. iconPath
                // becomes private_number if any entry's name equals "Private" ignoring case, and
                // stays null if none does.
                for (Map.Entry<String, ContactEntry> entry : relationMap.entrySet()) {
                    phoneNumber = "" + entry.getKey();
                    ContactEntry contactEntry = relationMap.get(phoneNumber);
                    if (contactEntry.name != null && contactEntry.name.equalsIgnoreCase("Private")) {
                        iconPath = MyIDsApplication.getContext().getString(R.string.private_number);
                    }
                }
            }
            // An empty relation map leaves phoneNumber null, so nothing is searched, updated or
            // inserted.
            if (!TextUtils.isEmpty(phoneNumber)) {
                String selection = "data1=? and identity=?";
                String[] selArgs = new String[]{phoneNumber, "" + identity.getRowId()};
                boolean found = contactRecord2.searchSorted(selection, selArgs, null);
                if (found) {
                    long contactId = contactRecord2.getId();
                    // An existing row only has its contact's icon path changed; no contact or data
                    // row is inserted on this branch.
                    if(contactRecord.loadById(contactId)) {
                        contactRecord.setIconPath(iconPath);
                        contactRecord.updateById(contactId);
                    }
                } else {
                    contactRecord2 = new ContactRecord2();
                    contactRecord.setIconPath(iconPath);
                    contactRecord.setStarred(false);
                    contactRecord.setMuted(true);
                    contactRecord.setTimestamp(identity.getRowId());
                    // The contact is inserted first, so the values read from it for the data row
                    // exist when that row is built.
                    contactRecord.insert();
                    contactRecord.setIdentity(contactRecord.getModifiedAt());
                    contactRecord2.setSentAt(contactRecord.getId());
                    contactRecord2.setData1Again(phoneNumber);
                    contactRecord2.setData2Alt(phoneNumber);
                    // Here data4 is normalized once, while the range rows normalize it twice.
                    contactRecord2.setData4(E164NumberUtils.normalizeNumber(phoneNumber));
                    contactRecord2.setPreview(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    contactRecord2.insert();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "addMyIDsPrivateContact exception : " + e.getMessage());
        } finally {
            if (contactRecord != null) {
                contactRecord.close();
            }
            if (contactRecord2 != null) {
                contactRecord2.close();
            }
        }
    }

        /**
         * Counts the active identity's contacts whose in_visible_group is 1 in the app provider.
         * The projection only limits the fetched columns, and 0 is returned when the query fails
         * or returns null.
         */
        public static int getContactsCount() {
        int count = 0;

        Cursor cursor = null;
        try {
            // Run query
            Uri uri = ContactsUris.CONTACTS_URI;
            final String[] projection = new String[]{
                    "display_name",
                    "_id",
                    "has_phone_number",
                    "starred"
            };
            long identityId = MyIDsApplication.getActiveIdentityId();
            SecureLog.infoRedacted(TAG,"Identity: " +identityId);

            // A negative active identity id gives a null selection, so the query is not filtered
            // by identity or visibility.
            final String selection = identityId >= 0 ? "identity=? and in_visible_group=?" : null;
            cursor = MAMContentResolverManagement.query(MyIDsApplication.getContext().getContentResolver(), uri,
                     projection, selection,
                     new String[]{String.valueOf(identityId), "1"}, null);
            if (cursor != null) {
                // Only the row count is used; the cursor is closed right away and again in
                // finally.
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "checkContactsExist Exception :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * The contacts' data rows are deleted before the contacts. Failures are logged only.
     */
    public static void clearContacts(Context context) {
        try {
            // A null selection matches every row, so each table is emptied for all identities.
            MAMContentResolverManagement.delete(context.getContentResolver(), ContactsUris.CONTACTS_DATA_URI, null, null);
            MAMContentResolverManagement.delete(context.getContentResolver(), ContactsUris.CONTACTS_URI, null, null);
        } catch (Exception e) {
            SecureLog.error(TAG , "clearContacts Exception :" + e.getMessage());
        }
    }

    /**
     * Builds an "org, first nick" name, treating the literal text "null" as absent for each part.
     * ("Ann","Bo","Acme") gives "Acme, Ann Bo", (null,"Bo","Acme") gives "Acme", ("Ann",null,null)
     * gives "Ann", and (null,"Bo",null) or all parts absent give null.
     */
    public static String createAltDisplayName(final String firstName, final String nickName, final String org) {
        String altDisplayName = null;

        try {
            String firstNameTrack = firstName;
            String nickNameTrack = nickName;
            String orgTrack = org;
            if (TextUtils.equals(firstName, "null")) {
                firstNameTrack = null;
            }
            if (TextUtils.equals(nickName, "null")) {
                nickNameTrack = null;
            }
            if (TextUtils.equals(org, "null")) {
                orgTrack = null;
            }

            // Both flags are taken before the nickname is merged in. A nickname alone therefore
            // never counts as a first name, and with no first name the result is the org or null.
            boolean orgMissing = TextUtils.isEmpty(orgTrack);
            boolean firstNameMissing = TextUtils.isEmpty(firstNameTrack);

            if (!TextUtils.isEmpty(nickNameTrack)) {
                if (firstNameMissing) {
                    firstNameTrack = nickNameTrack;
                } else {
                    // With both present, the nickname follows the first name after a space, for
                    // example "Ann" and "Bo" give "Ann Bo".
                    firstNameTrack += " " + nickNameTrack;
                }
            }

            if (!orgMissing && !firstNameMissing) {
                altDisplayName = orgTrack + ", " + firstNameTrack;
            } else if (firstNameMissing) {
                if (!orgMissing) {
                    altDisplayName = orgTrack;
                }
            } else {
                altDisplayName = firstNameTrack;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "createAltDisplayName() - exception: " + e.getMessage());
        }

        return altDisplayName;
    }

    /**
     * Constructs a viewable display name from first, middle, and last names.
     */
    public static String createDisplayName(final String firstName, final String middleName, final String lastName) {
        String displayName = null;

        String firstNameTrack = firstName;
        try {
            // Unlike createAltDisplayName, the literal text "null" is not treated as missing here.
            boolean lastNameMissing = TextUtils.isEmpty(lastName);
            boolean firstNameMissing = TextUtils.isEmpty(firstName);
            boolean middleNameMissing = TextUtils.isEmpty(middleName);

            if (lastNameMissing && firstNameMissing && middleNameMissing) {
                return displayName;
            }

            // A middle name joins the first name, or stands in for it when the first name is
            // missing; it is used only if a first name exists, as shown below.
            if (!middleNameMissing) {
                if (firstNameMissing) {
                    firstNameTrack = middleName;
                } else {
                    firstNameTrack = firstName + " " + middleName;
                }
            }

            // ("Ann","B","Lee") gives "Ann B Lee", ("Ann","B",null) gives "Ann B",
            // (null,"B","Lee") gives "Lee", and (null,"B",null) gives null, because the last
            // branch clears the value when both first and last names are missing.
            displayName = lastName;

            if (!lastNameMissing && !firstNameMissing) {
                displayName = firstNameTrack + " " + lastName;
            } else if (!firstNameMissing) {
                displayName = firstNameTrack;
            } else if (lastNameMissing) {
                displayName = null;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "createDisplayName() - exception: " + e.getMessage());
        }

        return displayName;
    }

    /**
     * Opens AncillaryActivity with SwapFragment 9 for the contact. FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it.
     */
    public static void startContactNewTask(Context context, long contactId) {
        Intent contactIntent = new Intent(context, AncillaryActivity.class);
        contactIntent.putExtra("SwapFragment", 9);
        contactIntent.putExtra("ContactID", contactId);
        contactIntent.putExtra("ContactMoveInvisible", false);
        contactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(contactIntent);
    }

    /**
     * Does the same as startContactNewTask, adding PhoneNumber and leaving out the
     * ContactMoveInvisible extra.
     */
    public static void startContactNewTaskWithNumber(Context context, long contactId, String phoneNumber) {
        Intent contactIntent = new Intent(context, AncillaryActivity.class);
        contactIntent.putExtra("SwapFragment", 9);
        contactIntent.putExtra("ContactID", contactId);
        contactIntent.putExtra("PhoneNumber", phoneNumber);
        contactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(contactIntent);
    }

    /**
     * Starts AncillaryActivity with SwapFragment 16, ContactAdd true and the number to add. No
     * new-task flag is set, so an Activity context is expected.
     */
    public static void startAddContactWithNumber(Context context, long contactId, String newPhoneNumber) {
        Intent contactIntent = new Intent(context, AncillaryActivity.class);
        contactIntent.putExtra("SwapFragment", 16);
        contactIntent.putExtra("ContactID", contactId);
        contactIntent.putExtra("ContactAdd", true);
        contactIntent.putExtra("ContactMoveInvisible", false);
        contactIntent.putExtra("NewPhoneNumber", newPhoneNumber);
        context.startActivity(contactIntent);
    }

    /**
     * Starts AncillaryActivity with SwapFragment 17 and ContactAdd false, passing the current
     * number, the new number and the contact name together.
     */
    public static void startEditContactWithNumber(Context context, long contactId, String phoneNumber,
                                                  String newPhoneNumber, String contactName) {
        Intent contactIntent = new Intent(context, AncillaryActivity.class);
        contactIntent.putExtra("SwapFragment", 17);
        contactIntent.putExtra("ContactID", contactId);
        contactIntent.putExtra("ContactAdd", false);
        contactIntent.putExtra("PhoneNumber", phoneNumber);
        contactIntent.putExtra("NewPhoneNumber", newPhoneNumber);
        contactIntent.putExtra("ContactMoveInvisible", false);
        contactIntent.putExtra("ContactName", contactName);
        context.startActivity(contactIntent);
    }

        /**
         * Posts a MeetingInfo on the default EventBus, with the network-unreachable strings in
         * subject and location, only when ConnectivityReceiver reports no connection. A connected
         * device gets no event.
         */
        public static void postNetworkUnreachableAlert(Context context){
        try {
            if (!ConnectivityReceiver.isConnected(context)){
                MeetingInfo info = new MeetingInfo();
                SecureLog.infoRedacted(TAG, "Posting an AlertEvent - No Network to Update Exchange");
                info.subject = context.getString(R.string.call_network_unreachable);
                info.location = context.getString(R.string.no_network_update_exchange);
                info.allDay = false;
                EventBus.getDefault().post(info);
            }
        }catch (Exception e){
            SecureLog.error(TAG, "postQueueNetworkError Exception :" + e.getMessage());
        }
    }

    /**
     * Replaces every dot with a dash, for example "555.123.4567" gives "555-123-4567"; null or
     * empty input is returned unchanged.
     */
    public static String formatExchangePhoneNumber(String phoneNumber) {
        String formattedNumber = null;
        try {
            if(!TextUtils.isEmpty(phoneNumber)) {
                formattedNumber = phoneNumber.replaceAll("[.]", "-");
            }else{
                formattedNumber = phoneNumber;
            }
        }catch(Exception e){
            SecureLog.error(TAG,"formatExchangePhoneNo exception : "+e.getMessage());
        }
        return formattedNumber;
    }

    /**
     * Starts AncillaryActivity with SwapFragment 8 and only the contact id.
     */
    public static void startContactView(Context context, long contactId) {
        Intent contactIntent = new Intent(context, AncillaryActivity.class);
        contactIntent.putExtra("SwapFragment", 8);
        contactIntent.putExtra("ContactID", contactId);
        context.startActivity(contactIntent);
    }

    /**
     * Opens the same fragment value as startContactView and adds the IsItemExchangeContact flag.
     */
    public static void startExchangeContactView(Context context, long contactId, boolean isItemExchangeContact) {
        Intent contactIntent = new Intent(context, AncillaryActivity.class);
        contactIntent.putExtra("SwapFragment", 8);
        contactIntent.putExtra("ContactID", contactId);
        contactIntent.putExtra("IsItemExchangeContact", isItemExchangeContact);
        context.startActivity(contactIntent);
    }
    /**
     * Looks type up in custom_address_type. Negative or too-large values give null, and a null
     * Integer fails when unboxed, which is logged and gives null.
     */
    public static String getAddressTypeLabel(Context context, Integer type) {
        String label = null;

        try {
            if (type >= 0) {
                String[] customTypeNames = context.getResources().getStringArray(R.array.custom_address_type);
                if (type < customTypeNames.length) {
                    label = customTypeNames[type];
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getEmailTypeLabel() - exception: " + e.getMessage());
        }

        return label;
    }

    /**
     * Returns the stored display name, or builds one from the structured name data and saves it.
     * The contact is closed afterwards.
     */
    public static String getAnyDisplayName(GenericContact genericContact) {
        String result = null;
        String displayName;
        RecordWrapper nameData = null;

        try {

            // A non-empty nickname is returned as is, and no name data is read or written.
            result = genericContact.getNickname();
            if (TextUtils.isEmpty(result)) {
                result = null;
                // Name fields are read only when structured name data exists; the getNameData
                // result is closed in finally.
                nameData = genericContact.getNameData();
                if (nameData != null) {
                    String firstName = genericContact.getFirstName();
                    String middleName = genericContact.getMiddleName();
                    String lastName = genericContact.getLastName();

                    displayName = ContactsUtil.createDisplayName(firstName, middleName, lastName);
                    if (!TextUtils.isEmpty(displayName)) {
                        // Middle and last names fill the nickname and org slots, so
                        // "Ann","B","Lee" gives "Ann B Lee" and the alternate name "Lee, Ann B".
                        String altDisplayName = ContactsUtil.createAltDisplayName(firstName, middleName, lastName);
                        // The two names are stored through setCompany and setJobTitle, and
                        // countByRawId is then called with the contact id. Nothing is written when
                        // displayName is empty.
                        genericContact.setCompany(displayName);
                        genericContact.setJobTitle(altDisplayName);
                        genericContact.countByRawId(genericContact.getContactId());
                        result = displayName;
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getAnyDisplayName() - exception: " + e.getMessage());
            // Any exception gives null, even when a nickname was already read.
            result = null;
        } finally {
            if (nameData != null) {
                nameData.close();
            }
            if (genericContact != null) {
                genericContact.close();
            }
        }
        return result;
    }

    /**
     * Joins the non-empty parts into lines that each end with CRLF: street, then "city, state
     * country", then the postal code. ("1 Main St","Springfield","IL","62701","US") gives "1 Main
     * St\r\nSpringfield, IL US\r\n62701\r\n", and all parts empty gives "" rather than null.
     */
    public static String getFullPostalAddress(String address, String city, String state, String postal, String country) {
        String fullAddress = null;

        try{
            StringBuffer addressBuffer = new StringBuffer();

            if (!TextUtils.isEmpty(address)) {
                addressBuffer.append(address);
                addressBuffer.append("\r\n");
            }

            // The postal code is not part of this test because it gets its own line below.
            if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(country)) {
                String cityStatCountry = new String();
                if (!TextUtils.isEmpty(city)) {
                    cityStatCountry = city + ", ";
                }
                if (!TextUtils.isEmpty(state)) {
                    cityStatCountry = cityStatCountry + state + " ";
                }
                if (!TextUtils.isEmpty(country)) {
                    cityStatCountry = cityStatCountry + country;
                }

                addressBuffer.append(cityStatCountry);
                addressBuffer.append("\r\n");
            }

            if (!TextUtils.isEmpty(postal)) {
                addressBuffer.append(postal);
                addressBuffer.append("\r\n");
            }

            fullAddress = addressBuffer.toString();
        }catch (Exception e){
            SecureLog.error(TAG,"getFullPostalAddress Exception :" + e.getMessage());
        }
        return fullAddress;
    }

    /**
     * Returns a RecordWrapper positioned on the contact's structured-name data row, or null when
     * there is none. The caller must close a non-null result.
     */
    public static RecordWrapper getContactNameData(long contactId) {
        RecordWrapper nameData = null;

        try {
            nameData = RecordWrapper.create();
            boolean found = nameData.query("contact_id=? AND mimetype=?",
                    new String[] {String.valueOf(contactId),
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
            if (!found) {
                nameData = null;
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "getContactNameData Exception :" + e.getMessage());
            if(nameData != null){
                nameData.close();
            }
        }

        return nameData;
    }
    /**
     * Performs the same structured-name lookup through ContactRecord2.searchSorted in the app's
     * own store. The caller must close a non-null result.
     */
    public static ContactRecord2 getAppContactNameData(long contactId) {
        ContactRecord2 nameData = new ContactRecord2();

        try {
            boolean found = nameData.searchSorted("contact_id=? AND mimetype=?",
                    new String[] {String.valueOf(contactId),
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
            if (!found) {
               nameData = null;
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "getContosoContactNameData Exception :" + e.getMessage());
            nameData.close();
        }

        return nameData;
    }

    /**
     * Reports whether the active identity has no contacts. In native mode the count covers the
     * account contacts that GenericContact.ofAccount loads; otherwise the rows are filtered by
     * identity. A failed check returns false, so an error is never reported as an empty list.
     */
    public static boolean isContactListEmpty() {
        boolean emptyContactList = false;
        GenericContact genericContact = null;
        long accountId = MyIDsApplication.getActiveIdentityId();
        // The per-identity contacts source picks the branch here, not the global setting used by
        // getOverlayDisplayName.
        int currentMode = MyIDsApplication.getContactsUseFor(accountId);
        try {
            genericContact = GenericContact.ofAccount(accountId);
            if(currentMode == ContactsSource.Native.getCode()){
                genericContact.moveToFirst();
                if (genericContact.count() <= 0) {
                    emptyContactList = true;
                }
            } else {
                genericContact.queryWith("identity=?", new String[]{String.valueOf(accountId)}, null);
                if (genericContact.count() <= 0) {
                    emptyContactList = true;
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "hasNoContactList Exception :" + e.getMessage());
        } finally {
            if (genericContact != null) {
                genericContact.close();
            }
        }
        return emptyContactList;
    }

    public static boolean isPrivateCall(String phoneNumber) {
        boolean privateCall;
        try {
            // Separators are removed before Identity.lookupByNumber, and the result is that
            // identity's isVisible flag. A failing lookup, including a null result, gives false.
            privateCall = Identity.lookupByNumber(PhoneUtil.removeSeparators(phoneNumber)).isVisible;
        } catch (Exception e) {
            SecureLog.error(TAG, "isPrivateCall exception" + e.getMessage());
            privateCall = false;
        }
        return privateCall;
    }

    /**
     * Resolves a number to the account's owned contact through getContactFromNumber and returns it
     * only when its contact id is positive. The caller must close a non-null result.
     */
    public static GenericContact getContact(long contactAccountId, String phoneNumber) {
        GenericContact contact = null;
        try {
            String normalizedNumber = phoneNumber;
            if (normalizedNumber == null) {
                normalizedNumber = E164NumberUtils.normalizeNumber(normalizedNumber);
            }
            contact = getContactFromNumber(normalizedNumber, contactAccountId);
            // Contact ids of 0 or below are treated as not found, and null is returned.
            if (contact != null && contact.getContactId() > 0) {
                return contact;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getContact exception" + e.getMessage());
            if(contact != null){
                contact.close();
            }
        }
        return null;
    }

    /**
     * Returns one contactData.copy() entry for each data row of the given contact, queried under
     * the active identity's account. The list is empty when there is no match or an exception
     * occurs.
     */
    public static List<RecordWrapper> getContactDataList(GenericContact selectedGenericContact) {
        List<RecordWrapper> contactDataList = new ArrayList<RecordWrapper>();
        long accountId;
        accountId = MyIDsApplication.getActiveIdentityId();
        RecordWrapper contactData = RecordWrapper.createForAccount(accountId);
        try {
            boolean found = contactData.query("contact_id=?",
                    new String[] { String.valueOf(selectedGenericContact.getContactId()) }, null);
            if (found) {
                // A true found means the wrapper already sits on the first row, so the do-while
                // adds that row before moving on.
                do {

                    contactDataList.add(contactData.copy());

                } while (contactData.moveToNext());
                contactData.close();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getContactDataForContact() - exception: " + e.getMessage());
        } finally {
            if (contactData != null) {
                contactData.close();
            }
        }
        return contactDataList;
    }

    /**
     * Finds the account contact that owns a phone row whose data4, or else data1, equals the
     * number exactly. Unlike getContactFromNumber, it tries no LIKE variants. Outside native mode
     * the rows are also filtered by this account's identity. Null is returned for an empty number
     * or when no matching row belongs to an owned raw contact.
     */
    public static GenericContact getBlockedContact(String phoneNumber, long accountId) {
        GenericContact contact = null;
        RecordWrapper contactData = null;
        boolean found = false;
        try {
            contactData = RecordWrapper.createForAccount(accountId);
            contact = GenericContact.ofAccount(accountId);
            GenericContact blockedContact = null;
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Match on data4 first, then on data1
                if (contactData.isNativeMode()) {
                    found = contactData.query("mimetype=? and data4=?",
                            new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneNumber}, null);
                } else {
                    found = contactData.query("mimetype=? and data4=? AND identity=?",
                            new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneNumber, String.valueOf(accountId)}, null);
                }
                if (!found) {
                    if (contactData.isNativeMode()) {
                        found = contactData.query("mimetype=? and data1=?",
                                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneNumber}, null);
                    } else {
                        found = contactData.query("mimetype=? and data1=? AND identity=?",
                                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneNumber, String.valueOf(accountId)}, null);
                    }
                }
                if (found) {
                    long blockedContactId;
                    // Stops at the first row whose raw contact loads and is owned. When none
                    // qualify, the loop ends on the last row and no contact is returned.
                    do {
                        blockedContactId = contactData.getRawContactId();
                    } while ((!contact.moveToRawId(blockedContactId) || !contact.isOwned()) && contactData.moveToNext());
                    contactData.close();

                    // isOwned is checked again because the loop can end on its last row after that
                    // row failed the test.
                    if (blockedContactId >= 1 && contact.isOwned()) {
                        blockedContact = contact;
                    }
                }
            }
            // blockedContact stays null on every path that found nothing, so the result is null in
            // those cases.
            contact = blockedContact;
        } catch (Exception e) {
            SecureLog.error(TAG, "getBlockedContactFromNumber() - exception: " + e.getMessage());
        } finally {
            if (contactData != null) {
                contactData.close();
            }
            if (contact != null) {
                contact.close();
            }
        }

        return contact;
    }

    /**
     * Maps a numeric type string to its entry in phone_exchange_custom_phone_type. A null or empty
     * type gives null, and an index out of range gives "". A non-numeric string makes parseInt
     * throw, which is logged, and also gives "". For example, "2" gives the third entry.
     */
    public static String getExchangePhoneLabel(Context context, String strType) {
        String label = "";
        try{
            if(!TextUtils.isEmpty(strType)) {
                String[] customTypeNames = context.getResources().getStringArray(R.array.phone_exchange_custom_phone_type);
                int type = Integer.parseInt(strType);
                if (type >= 0 && type < customTypeNames.length) {
                    label = customTypeNames[type];
                }
            } else{
                return null;
            }
        }catch(Exception e){
            SecureLog.error(TAG , "getExchangePhoneLabelFromType Exception :" + e.getMessage());
        }

        return label;
    }

    /**
     * Reverse of getExchangePhoneLabel: returns the index of the first entry equal to strLabel, or
     * -1 when no entry matches or reading the array fails.
     */
    public static int getExchangePhoneType(Context context, String strLabel) {
        try{
            String[] customTypeNames = context.getResources().getStringArray(R.array.phone_exchange_custom_phone_type);
            for (int i = 0; i < customTypeNames.length; i++) {
                if(TextUtils.equals(customTypeNames[i], strLabel)) {
                    return i;
                }
            }
        }catch(Exception e){
            SecureLog.error(TAG,"getExchangePhoneTypeFromLabel Exception :"+e.getMessage());
        }
        return -1;
    }

    /**
     * Finds the account's contact owning a phone row that matches the number in any of several
     * spellings: the phone's data4 column first, then its data1 column. Returns the account
     * contact moved to the first owned raw contact that matches. The caller owns the returned
     * contact and must close it. An empty number returns null, and so does any exception.
     */
    public static GenericContact getContactFromNumber(String normalizedNumber, long accountId) {
        SecureLog.info(TAG,"getContactFromNumber method");
        if (TextUtils.isEmpty(normalizedNumber)) {
            return null;
        }

        RecordWrapper contactData = RecordWrapper.createForAccount(accountId);
        boolean isNewContact = false;
        GenericContact contact = GenericContact.ofAccount(accountId);

        GenericContact contactInDB = null;
        try {
            // Builds the spellings to try: the formatted number, the normalized number, the
            // normalized number without "+", the formatted number without spaces, the normalized
            // number with parentheses, spaces and dashes removed, and a variant without the
            // leading country part.
            String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
            String normalized = E164NumberUtils.normalizeNumber(normalizedNumber);
            String plainNumber = null;
            // plainNumber is taken from normalized before the cleanup a few lines down, so it can
            // still hold those separators.
            if (normalized != null)
                plainNumber = normalized.replace("+", "");
            String compactNumber = null;
            if (formattedNumber != null)
                compactNumber = formattedNumber.replaceAll(" ", "");
            if (!TextUtils.isEmpty(normalized)) {
                normalized = normalized.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
            }

            // With a dash and a space present, the second whitespace-separated token is used, e.g.
            // "+1 555-123-4567" gives "555-123-4567". Otherwise only the plus signs are removed.
            String[] separator = formattedNumber.split("\\s+");

            String dNNumberWithOneCarrierCode = "";
            if (formattedNumber.contains("-") && separator.length > 1) {
                dNNumberWithOneCarrierCode = separator[1];
            } else if (formattedNumber.contains("+")) {
                dNNumberWithOneCarrierCode = formattedNumber.replaceAll("\\+", "");
            } else {
                dNNumberWithOneCarrierCode = formattedNumber;
            }

            SecureLog.infoStrict(TAG, "getContactFromNumber No CC number: "+ normalizedNumber);

            if (!TextUtils.isEmpty(normalizedNumber)) {
                String selection;
                String[] selectionArgs;
                // Now MIME_TYPE is used for discriminating data stored in contacts database.
                // MIME_TYPE value differs where the accessed information is phone no,
                // displayname, firstname, lastname,etc.
                //MIME_TYPE for phone no. is CONTENT_ITEM_TYPE.
                // This is for phone no. case only. For other cases other MIME_TYPE may be needed.

                if (contactData != null && contactData.isNativeMode()) {
                    // No % wildcards are added to the arguments, so each LIKE compares the whole
                    // column value. normalizedNumber fills both the third and the seventh
                    // placeholder.
                    selection = "mimetype=? and (data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ?)";

                    selectionArgs = new String[] {
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            plainNumber,
                            compactNumber,
                            normalizedNumber,
                            formattedNumber,
                            normalized,
                            dNNumberWithOneCarrierCode,
                            normalizedNumber
                    };
                } else {
                    // Outside native mode the account id is the last argument, matching the
                    // trailing AND identity=? in the selection.
                    selectionArgs = new String[] {
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            plainNumber,
                            compactNumber,
                            normalizedNumber,
                            formattedNumber,
                            normalized,
                            dNNumberWithOneCarrierCode,
                            normalizedNumber,
                            String.valueOf(accountId)

                    };

                    selection = "mimetype=? and (data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ?) AND identity=?";
                }

                if (contactData != null) {
                    boolean found = contactData.query(selection, selectionArgs, null);

                    // Retries the data1 column with the same spellings only when no data4 row
                    // matched.
                    if (!found) {
                        if (contactData != null && contactData.isNativeMode()) {
                            selection = "mimetype=? and (data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ?)";

                            selectionArgs = new String[]{
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    plainNumber,
                                    compactNumber,
                                    normalizedNumber,
                                    formattedNumber,
                                    normalized,
                                    dNNumberWithOneCarrierCode,
                                    normalizedNumber
                            };
                        } else {
                            selectionArgs = new String[]{
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    plainNumber,
                                    compactNumber,
                                    normalizedNumber,
                                    formattedNumber,
                                    normalized,
                                    dNNumberWithOneCarrierCode,
                                    normalizedNumber,
                                    String.valueOf(accountId)

                            };

                            selection = "mimetype=? and (data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ?) AND identity=?";
                        }
                        found = contactData.query(selection, selectionArgs, null);
                    }
                    if (found) {
                        long rawContactId;

                        // Walks the matched rows until one maps to a raw contact that loads and is
                        // owned; contact is left positioned on that raw contact.
                        do {
                            rawContactId = contactData.getRawContactId();
                            if (contact != null && contact.moveToRawId(rawContactId) && contact.isOwned()) {
                                isNewContact = true;
                                break;
                            }
                        } while (contactData.moveToNext());
                        contactData.close();

                        // isNewContact is set only on the break, and rawContactId must be 1 or
                        // more, so a row with a zero or negative id is never returned.
                        if (isNewContact && rawContactId >= 1L) {
                            contactInDB = contact;
                        }
                    }
                } else {
                    // Reached only if createForAccount returned null; the account contact is then
                    // returned without being positioned.
                    contactInDB = contact;
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "getContactFromNumber exception : " + e.getMessage());
            contactInDB = null;
        } finally {
            if (contactData != null) {
                contactData.close();
            }
        }

        return contactInDB;
    }

    /**
     * Matches like getContactFromNumber, but the seventh spelling is the number after
     * E164NumberUtils.stripCountryCode with hasCountryCode, not the input repeated. The caller
     * must close a non-null result.
     */
    public static GenericContact getContactFromNumberWithCountryCode(String normalizedNumber, long accountId, boolean hasCountryCode) {
        SecureLog.info(TAG,"getContactFromNumber method");
        if (TextUtils.isEmpty(normalizedNumber)) {
            return null;
        }

        RecordWrapper contactData = RecordWrapper.createForAccount(accountId);
        boolean isNewContact = false;
        GenericContact contact = GenericContact.ofAccount(accountId);
        GenericContact contactInDB = null;
        try {
            String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
            String normalized = E164NumberUtils.normalizeNumber(normalizedNumber);
            String plainNumber = null;
            if (normalized != null)
                plainNumber = normalized.replace("+", "");
            String compactNumber = null;
            if (formattedNumber != null)
                compactNumber = formattedNumber.replaceAll(" ", "");
            if (!TextUtils.isEmpty(normalized)) {
                normalized = normalized.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
            }

            String[] separator = formattedNumber.split("\\s+");

            String dNNumberWithOneCarrierCode = "";
            if (formattedNumber.contains("-") && separator.length > 1) {
                dNNumberWithOneCarrierCode = separator[1];
            } else if (formattedNumber.contains("+")) {
                dNNumberWithOneCarrierCode = formattedNumber.replaceAll("\\+", "");
            } else {
                dNNumberWithOneCarrierCode = formattedNumber;
            }

            // This stripped form replaces the repeated normalizedNumber in the last LIKE slot of
            // both the data4 and data1 queries.
            String strippedNumber = E164NumberUtils.stripCountryCode(normalizedNumber,hasCountryCode);
            SecureLog.infoStrict(TAG, "getContactFromNumber No CC number: "+ strippedNumber);


            if (!TextUtils.isEmpty(normalizedNumber)) {
                String selection;
                String[] selectionArgs;
                // Now MIME_TYPE is used for discriminating data stored in contacts database.
                // MIME_TYPE value differs where the accessed information is phone no,
                // displayname, firstname, lastname,etc.
                //MIME_TYPE for phone no. is CONTENT_ITEM_TYPE.
                // This is for phone no. case only. For other cases other MIME_TYPE may be needed.

                if (contactData != null && contactData.isNativeMode()) {
                    selection = "mimetype=? and (data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ?)";

                    selectionArgs = new String[] {
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            plainNumber,
                            compactNumber,
                            normalizedNumber,
                            formattedNumber,
                            normalized,
                            dNNumberWithOneCarrierCode,
                            strippedNumber
                    };
                } else {
                    selectionArgs = new String[] {
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            plainNumber,
                            compactNumber,
                            normalizedNumber,
                            formattedNumber,
                            normalized,
                            dNNumberWithOneCarrierCode,
                            strippedNumber,
                            String.valueOf(accountId)

                    };

                    selection = "mimetype=? and (data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ? OR data4 like ?) AND identity=?";
                }

                if (contactData != null) {
                    boolean found = contactData.query(selection, selectionArgs, null);

                    if (!found) {
                        if (contactData != null && contactData.isNativeMode()) {
                            selection = "mimetype=? and (data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ?)";

                            selectionArgs = new String[]{
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    plainNumber,
                                    compactNumber,
                                    normalizedNumber,
                                    formattedNumber,
                                    normalized,
                                    dNNumberWithOneCarrierCode,
                                    strippedNumber
                            };
                        } else {
                            selectionArgs = new String[]{
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    plainNumber,
                                    compactNumber,
                                    normalizedNumber,
                                    formattedNumber,
                                    normalized,
                                    dNNumberWithOneCarrierCode,
                                    strippedNumber,
                                    String.valueOf(accountId)

                            };

                            selection = "mimetype=? and (data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ? OR data1 like ?) AND identity=?";
                        }
                        found = contactData.query(selection, selectionArgs, null);
                    }
                    if (found) {
                        long rawContactId;

                        do {
                            rawContactId = contactData.getRawContactId();
                            if (contact != null && contact.moveToRawId(rawContactId) && contact.isOwned()) {
                                isNewContact = true;
                                break;
                            }
                        } while (contactData.moveToNext());
                        contactData.close();

                        if (isNewContact && rawContactId >= 1L) {
                            contactInDB = contact;
                        }
                    }
                } else {
                    contactInDB = contact;
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG , "getContactFromNumber exception : " + e.getMessage());
            contactInDB = null;
        } finally {
            if (contactData != null) {
                contactData.close();
            }
        }

        return contactInDB;
    }

    /**
     * Returns the id of the owned contact matching the number, or -1 when none matches or an error
     * occurs. hasCountryCode set to true routes the search through the country-code-stripping
     * lookup. The contact found is closed in finally, so only its id leaves this method.
     */
    public static long getContactId(long accountId, String phoneNumber, boolean hasCountryCode) {
        GenericContact contact = null;
        try {
            if (phoneNumber == null) {
                phoneNumber = E164NumberUtils.normalizeNumber(phoneNumber);
            }
            contact = hasCountryCode
                    ? getContactFromNumberWithCountryCode(phoneNumber, accountId, hasCountryCode)
                    : getContactFromNumber(phoneNumber, accountId);
            // A null contact and a contact whose id is -1 both give the same -1 result.
            if (contact == null || contact.getContactId() == -1L) {
                return -1L;
            }
            return contact.getContactId();
        } catch (Exception e) {
            SecureLog.error(TAG, "getContactId exception:" + e.getMessage());
        } finally {
            if (contact != null) {
                contact.close();
            }
        }
        return -1L;
    }

    /**
     * Looks type up in custom_email_type. Negative or too-large values give null, and a null
     * Integer fails when unboxed in the comparison, which is logged and also gives null.
     */
    public static String getEmailTypeLabel(Context context, Integer type) {
        String label = null;

        try {
            if (type >= 0) {
                String[] customTypeNames = context.getResources().getStringArray(R.array.custom_email_type);
                if (type < customTypeNames.length) {
                    label = customTypeNames[type];
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getEmailTypeLabel() - exception: " + e.getMessage());
        }

        return label;
    }

    /**
     * Falls back from getAnyDisplayName to the first email address, then to the first phone
     * number. The result can still be null or empty when the contact has neither.
     */
    public static String getBestDisplayName(GenericContact contact) {
        String bestName = getAnyDisplayName(contact);
        List<RecordWrapper> emailList;

        if (TextUtils.isEmpty(bestName)) {
            emailList = contact.getAllEmailData();
            // Only the first entry of each list is read, in the order getAllEmailData and
            // getAllPhoneData return them.
            if (emailList.size() > 0) {
                RecordWrapper record = emailList.get(0);
                bestName = record.getEmailAddress();
            }
        }

        if (TextUtils.isEmpty(bestName)) {
            List<RecordWrapper> dataList = contact.getAllPhoneData();

            if (dataList.size() > 0) {
                RecordWrapper record = dataList.get(0);
                bestName = record.getPhoneNumber();
            }
        }
        return bestName;
    }

    /**
     * Returns initials from the first and last space-separated words, upper-cased. "ann b lee"
     * gives "AL", "ann" gives "A", and null or "" gives "". A leading space makes the first word
     * empty, so charAt throws and the result is "".
     */
    public static String getPhotoLetters(String name) {

        String photoLetter = "";

        try{
            if (!TextUtils.isEmpty(name)) {
                String[] splitName = name.split(" ");
                if (splitName != null && splitName.length > 0) {
                    photoLetter += splitName[0].charAt(0);

                    if (splitName.length > 1) {
                        // Words split on single spaces, so "ann  lee" still takes "lee" as the
                        // last word, while trailing spaces are dropped by split.
                        photoLetter += splitName[splitName.length - 1].charAt(0);
                    }
                }
            }
        }catch(Exception e){
            SecureLog.error(TAG,"getPhotoLetter exception : "+e.getMessage() );
        }
        return photoLetter.toUpperCase().trim();
    }

    /**
     * Looks type up in phone_custom_phone_type, which is indexed like the address and email
     * lookups. Because type is an int, there is no unboxing failure; negative or too-large values
     * give null.
     */
    public static String getPhoneTypeLabel(Context context, int type) {
        String label = null;

       try {
           if (type >= 0) {
               String[] customTypeNames = context.getResources().getStringArray(R.array.phone_custom_phone_type);
               if (type < customTypeNames.length) {
                   label = customTypeNames[type];
               }
           }
       } catch (Exception e) {
           SecureLog.error(TAG, "getPhoneTypeLabel() - exception: " + e.getMessage());
       }

        return label;
    }
}
