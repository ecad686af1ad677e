/*
 * Copies contacts from the device address book into the app's encrypted contacts database and
 * links each copied contact to one identity. A request is queued through BackProcessorService.
 * runAction then moves the work to the app thread pool, which calls importAllContacts or
 * importContacts. Both methods walk the raw-contacts entity rows, which are sorted by contact id.
 * For each contact they build one contacts row and one data row per name, phone, email or address
 * entry, and write groups of about 250 contacts in one transaction each. Afterwards they notify
 * observers, report the final progress, clear the in-progress flag and start the master-contact
 * fix-up and a sync.
 */
package com.sydera.myids.service.actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.contact.ContactBatch;
import app.contacts.events.EventPoster;
import app.log.SecureLog;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.ContactsDBHelper;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.PhotoFileHelper;
import com.sydera.myids.util.CollectionUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.TypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Runs as the BackProcessorService handler for the contact import action. Its state is set in
 * runAction and read by every import step.
 */
public class ContactImporter  extends BaseServiceAction {
    private static final String TAG = "ContactImporter";
    private static final String ACTION_CONTACT_IMPORT  = "com.sydera.myids.service.action.contactImport";
    private static final int BATCH_SIZE = 250;
    /**
     * Stays null until runAction assigns the application context. The import methods need it for
     * the content resolver, the database helper and progress reporting, so they must only run
     * after runAction.
     */
    private Context mContext = null;
    /**
     * Supplies the random avatar colour given to each imported contact.
     */
    private AvatarStyle mColors = AvatarStyle.DEFAULT;

    /**
     * Holds the four data kinds that are imported: structured name, phone, email and postal
     * address. buildMimeTypeSelection reads them in this order to build its placeholders and
     * selection arguments.
     */
    private static List<String> MIME_TYPES = new ArrayList<>();
    static {
        MIME_TYPES.add("vnd.android.cursor.item/name");
        MIME_TYPES.add("vnd.android.cursor.item/phone_v2");
        MIME_TYPES.add("vnd.android.cursor.item/email_v2");
        MIME_TYPES.add("vnd.android.cursor.item/postal-address_v2");
    }

    /**
     * Looks up the aggregate contact for the current entity row and copies its display, photo,
     * status and sync fields into a row for the local contacts table. The counter only goes up
     * after the whole row is built. If the id column is missing, the values come back empty. If an
     * exception happens partway, the values hold only the fields put so far.
     */
    private ContentValues buildContactValues(Cursor cr, ImportCounter counter) {
        ContentValues contactData = new ContentValues();
        // getLongColumn returns -1 when the column is absent, so -1 means there is no contact to
        // look up.
        long archId = getLongColumn(cr, ContactsContract.RawContacts.CONTACT_ID);
        if (archId > -1L) {
            Cursor c = null;
            try {
                // Reads the single Contacts row whose _ID matches. The Intune MAM wrapper is used
                // in place of a direct resolver query.
                c = MAMContentResolverManagement.query(mContext.getContentResolver(),
                        ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.Contacts._ID + "=?",
                        new String[] { archId + "" }, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        contactData.put(
                                ContactsContract.Contacts.LOOKUP_KEY,
                                getStringColumn(c,
                                        ContactsContract.Contacts.LOOKUP_KEY));

                        contactData.put(
                                ContactsContract.Contacts.DISPLAY_NAME,
                                getStringColumn(c,
                                        ContactsContract.Contacts.DISPLAY_NAME));

                        contactData.put(
                                ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
                                getStringColumn(
                                        c,
                                        ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));

                        contactData.put(
                                ContactsContract.Contacts.SORT_KEY_PRIMARY,
                                getStringColumn(c,
                                        ContactsContract.Contacts.SORT_KEY_PRIMARY));

                        contactData.put(
                                ContactsContract.Contacts.PHOTO_URI,
                                getStringColumn(c,
                                        ContactsContract.Contacts.PHOTO_URI));

                        contactData.put(
                                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                                getStringColumn(c,
                                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                        contactData.put(
                                ContactsContract.Contacts.PHOTO_ID,
                                getLongColumn(c,
                                        ContactsContract.Contacts.PHOTO_ID));

                        contactData.put(
                                ContactsContract.Contacts.PHOTO_FILE_ID,
                                getStringColumn(c,
                                        ContactsContract.Contacts.PHOTO_FILE_ID));

                        // Every imported contact is marked visible, whatever the device's own
                        // group setting is.
                        contactData.put(
                                ContactsContract.Contacts.IN_VISIBLE_GROUP, "1");
                        contactData
                                .put(ContactsContract.Contacts.HAS_PHONE_NUMBER,
                                        getIntColumn(
                                                c,
                                                ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        contactData
                                .put(ContactsContract.Contacts.TIMES_CONTACTED,
                                        getIntColumn(
                                                c,
                                                ContactsContract.Contacts.TIMES_CONTACTED));

                        contactData
                                .put(ContactsContract.Contacts.LAST_TIME_CONTACTED,
                                        getLongColumn(
                                                c,
                                                ContactsContract.Contacts.LAST_TIME_CONTACTED));

                        contactData.put(ContactsContract.Contacts.STARRED,
                                getIntColumn(c,
                                        ContactsContract.Contacts.STARRED));

                        // The pinned column only exists from API 21.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            contactData.put(ContactsContract.Contacts.PINNED,
                                    getIntColumn(c, ContactsContract.Contacts.PINNED));
                        }
                        contactData.put(
                                ContactsContract.Contacts.CUSTOM_RINGTONE,
                                getStringColumn(c,
                                        ContactsContract.Contacts.CUSTOM_RINGTONE));

                        contactData
                                .put(ContactsContract.Contacts.SEND_TO_VOICEMAIL,
                                        getIntColumn(
                                                c,
                                                ContactsContract.Contacts.SEND_TO_VOICEMAIL));

                        contactData
                                .put(ContactsContract.Contacts.CONTACT_PRESENCE,
                                        getStringColumn(
                                                c,
                                                ContactsContract.Contacts.CONTACT_PRESENCE));

                        contactData
                                .put(ContactsContract.Contacts.CONTACT_STATUS,
                                        getStringColumn(
                                                c,
                                                ContactsContract.Contacts.CONTACT_STATUS));

                        System.currentTimeMillis();
                        // The local table uses its own status timestamp key, filled from the
                        // device's last-updated timestamp column.
                        contactData
                                .put("contact_status_ts",
                                        getStringColumn(
                                                c,
                                                "contact_last_updated_timestamp"));

                        contactData
                                .put(ContactsContract.Contacts.CONTACT_STATUS_RES_PACKAGE,
                                        getStringColumn(
                                                c,
                                                ContactsContract.Contacts.CONTACT_STATUS_RES_PACKAGE));

                        contactData
                                .put(ContactsContract.Contacts.CONTACT_STATUS_LABEL,
                                        getStringColumn(
                                                c,
                                                ContactsContract.Contacts.CONTACT_STATUS_LABEL));

                        contactData
                                .put(ContactsContract.Contacts.CONTACT_STATUS_ICON,
                                        getStringColumn(
                                                c,
                                                ContactsContract.Contacts.CONTACT_STATUS_ICON));

                        // sync2 stores the name raw contact id and sync4 stores the device contact
                        // id. Together they tie the local row back to its device contact.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            contactData
                                    .put("sync2",
                                            getStringColumn(
                                                    c,
                                                    ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
                        }
                        contactData.put("sync4",
                                archId);
                        contactData.put("sync1",
                                getIntColumn(c, ContactsContract.Data.DATA_VERSION));

                        // Each import picks a new random colour, so re-importing a contact can
                        // change its avatar colour.
                        contactData.put("icon_color", String.valueOf(mColors.getRandomColor()));

                        contactData
                                .put("contact_last_updated_timestamp",
                                        getStringColumn(
                                                c,
                                                "contact_last_updated_timestamp"));
                        // Unlike the guarded getters, this read is not protected by a column
                        // check. Any exception it raises goes to the outer catch, which skips
                        // fillMissingFields and the counter increment.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            contactData.put("pinned",
                                    c.getString(c.getColumnIndex("pinned")));
                        }
                        // The counter only counts contacts whose values were built completely. The
                        // batch flush in the import loops depends on this count.
                        fillMissingFields(contactData);
                        counter.count++;
                    }
                    c.close();
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception :" + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return contactData;
    }

    /**
     * Copies one entity row into a contacts_data row. For phone rows it also rewrites the number
     * and fills a normalized form. The rowId value is only a placeholder, because insertBatch
     * overwrites contact_id with the id of the inserted contact.
     */
    private ContentValues buildDataValues(Cursor cr, long rowId) {
        ContentValues dataValues = new ContentValues();
        dataValues.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, rowId);
        String phoneNumber = getStringColumn(cr,
                ContactsContract.CommonDataKinds.Phone.NUMBER);
        String mimeType = getStringColumn(cr,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE);
        if (!TextUtils.isEmpty(phoneNumber)
                && TextUtils.equals(mimeType,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
            // Strips every leading zero from a phone number. For example, "0044123" becomes
            // "44123" before the country prefix is looked up.
            for (; (!TextUtils
                    .isEmpty(phoneNumber))
                    && (phoneNumber.startsWith("0")); phoneNumber = phoneNumber
                    .substring(1))
                ;
            if (!TextUtils.isEmpty(phoneNumber)) {
                // getCountryPrefix gives back whatever digits normalization adds in front of the
                // stripped number. Those digits are put back in front of it.
                String prefix = getCountryPrefix(phoneNumber);
                if (!TextUtils.isEmpty(prefix))
                    phoneNumber = prefix + phoneNumber;
            }
        }
        String normalizedPhoneNumber = getStringColumn(cr,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
        if (TextUtils.equals(mimeType,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
            // If the device gives no normalized number, one is made from the number with dashes
            // and spaces removed. If only the normalized number exists, it becomes the number, and
            // a normalized copy of it is stored as the normalized value.
            if ((TextUtils.isEmpty(normalizedPhoneNumber))
                    && (!TextUtils.isEmpty(phoneNumber))) {
                normalizedPhoneNumber = E164NumberUtils.normalizeNumber(
                        phoneNumber).replace("-", "").replace(" ", "");
            } else if ((TextUtils.isEmpty(phoneNumber))
                    && (!TextUtils.isEmpty(normalizedPhoneNumber))) {
                String temp = E164NumberUtils.normalizeNumber(
                        normalizedPhoneNumber).replace("-", "").replace(" ", "");
                phoneNumber = normalizedPhoneNumber;
                normalizedPhoneNumber = temp;
            }
        }
        // The Phone column names are the generic data1, data2 and data3 slots. For name, email and
        // address rows these lines copy those kinds' own first three fields.
        dataValues.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                mimeType);

        dataValues.put(ContactsContract.Data.IS_PRIMARY,
                getIntColumn(cr, ContactsContract.Data.IS_PRIMARY));

        dataValues.put(ContactsContract.Data.DATA_VERSION,
                getIntColumn(cr, ContactsContract.Data.DATA_VERSION));

        dataValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                phoneNumber);

        dataValues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                getStringColumn(cr, ContactsContract.CommonDataKinds.Phone.TYPE));

        dataValues.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                getStringColumn(cr, ContactsContract.CommonDataKinds.Phone.LABEL));

        // data4 is where the platform keeps a phone's normalized number. The value worked out
        // above is written there.
        dataValues.put("data4", normalizedPhoneNumber);

        dataValues.put("data5", getStringColumn(cr, "data5"));

        dataValues.put("data6", getStringColumn(cr, "data6"));

        dataValues.put("data7", getStringColumn(cr, "data7"));

        dataValues.put("data8", getStringColumn(cr, "data8"));

        dataValues.put("data9", getStringColumn(cr, "data9"));

        dataValues.put("data10", getStringColumn(cr, "data10"));

        dataValues.put("data11", getStringColumn(cr, "data11"));
        dataValues.put("data12", getStringColumn(cr, "data12"));
        // data15 keeps the device data row id, so an imported row can be traced back to its
        // source.
        dataValues.put("data15", getIntColumn(cr, "data_id"));
        dataValues.put("data13", getStringColumn(cr, "data13"));
        return dataValues;
    }

    /**
     * Runs after the data is committed. It starts the master-contact fix-up first and then a
     * contact sync.
     */
    private void onImportFinished(SQLiteDatabase db) {
        MasterContactFixUp masterFix = MasterContactFixUp.getInstance();
        masterFix.start(mContext);
        ContactSync.runSync();
    }

    /**
     * Works out the prefix from the length difference between the normalized digits and the input.
     * For example, if "5551234567" normalized to "+15551234567", there are 11 digits against 10,
     * so the prefix is "1". Equal lengths give "", and a shorter result gives null.
     */
    private String getCountryPrefix(String original) {
        String prefix = null;
        if (!TextUtils.isEmpty(original)) {
            String normalizedPhoneNumber = E164NumberUtils
                    .normalizeNumber(original);
            if (!TextUtils.isEmpty(normalizedPhoneNumber)) {
                String justNumbers = normalizedPhoneNumber.replace("+", "");
                if (justNumbers.length() >= original.length()) {
                    int endmark = Math.max(0,
                            justNumbers.length() - original.length());
                    prefix = justNumbers.substring(0, endmark);
                }
            }
        }
        return prefix;
    }

    private String stripLeadingZeros(String number) {
        while ((!TextUtils.isEmpty(number)) && (number.startsWith("0"))) {
            number = E164NumberUtils.normalizeNumber(number.substring(1));
        }
        return number;
    }

    /**
     * Returns one "?" placeholder per kind in MIME_TYPES, for example "?,?,?,?", and appends the
     * matching kinds to mimeTypes. The caller's list then lines up with the placeholders. Calling
     * it twice with the same list appends the kinds again.
     */
    public static String buildMimeTypeSelection(List<String> mimeTypes) {
        String mimeSelection = new String();
        for (String mimeType : MIME_TYPES) {
            if (mimeSelection.length() > 0) {
                mimeSelection = mimeSelection + ",";
            }
            mimeSelection = mimeSelection + "?";
            mimeTypes.add(mimeType);
        }
        return mimeSelection;
    }

    /**
     * Joins the ids into a comma-separated literal list. For example, {3, 7, 9} gives "3,7,9". The
     * ids go into the SQL text itself, not into selection arguments.
     */
    private String buildIdSelection(int[] rowIds, List<String> selectionArgs) {
        String selection = new String();
        for (int i = 0; i < rowIds.length; i++) {
            if (i > 0) {
                selection = selection + ",";
            }
            selection = selection + rowIds[i];
        }
        return selection;
    }

    /**
     * When a contact has no photo, its photo and thumbnail URI fields get a one-character
     * placeholder. The character comes from the initial of the last word of the display name, or
     * the first letter when there is one word, or "#" when the name does not start with an ASCII
     * letter. For example, "Jane Doe" gives "D", "jane" gives "J" and "42 Club" gives "#".
     */
    private void setPhotoDefaults(ContentValues contactData) {
        String photoUri = contactData
                .getAsString(ContactsContract.Contacts.PHOTO_URI);
        String photoThumbnailUri = contactData
                .getAsString(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        String defaultEmptyPhoto = "";

        String displayName = contactData.getAsString("display_name");
        String firstLetter = "#";
        if ((!TextUtils.isEmpty(displayName)) && (displayName.matches("^[A-Za-z].*")))
        {
            firstLetter = displayName.substring(0, 1).toUpperCase();
            // TextUtils.split treats the space as a regular expression, so two spaces in a row
            // produce an empty part. "Jane  Doe" splits into "Jane", "" and "Doe", which takes the
            // warning branch and keeps "J".
            String[] displayNameParts = TextUtils.split(displayName, " ");
            if (displayNameParts.length > 1)
            {
                if (!TextUtils.isEmpty(displayNameParts[1]))
                {
                    String lastName = displayNameParts[(displayNameParts.length - 1)];
                    if (!TextUtils.isEmpty(lastName))
                        firstLetter = lastName.substring(0, 1).toUpperCase();
                }
                else
                {
                    SecureLog.warn(TAG, "TextUtils.split returned zero length array element! On: [" + displayName + "]");
                }
            }
            defaultEmptyPhoto = firstLetter;
        }
        else
        {
            defaultEmptyPhoto = "#";
        }
        // Existing photo URIs are never replaced. Only empty or missing ones get the placeholder.
        if (TextUtils.isEmpty(photoUri)) {
            contactData.put(ContactsContract.Contacts.PHOTO_URI, defaultEmptyPhoto);
        }
        if (TextUtils.isEmpty(photoThumbnailUri)) {
            contactData.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, defaultEmptyPhoto);
        }
    }

    /**
     * Fills in defaults before insert. A sort key is the display name in US upper case, but only
     * when the name key is present and the sort key is absent. A lookup key is a dash-free UUID
     * when none is set. Photo placeholders are filled last.
     */
    private void fillMissingFields(ContentValues contactData) {
        if ((!contactData.containsKey(ContactsContract.Contacts.DISPLAY_NAME))
                || (contactData
                .containsKey(ContactsContract.Contacts.SORT_KEY_PRIMARY))) {
        } else {
            String displayName = contactData
                    .getAsString(ContactsContract.Contacts.DISPLAY_NAME);

            if ((!TextUtils.isEmpty(displayName))) {
                String sortKey = displayName.toUpperCase(Locale.US);
                contactData.put(ContactsContract.Contacts.SORT_KEY_PRIMARY,
                        sortKey);
            }
        }
        if (!contactData.containsKey(ContactsContract.Contacts.LOOKUP_KEY)) {
            String lookupKey = PhotoFileHelper.generateUuid().replaceAll("-", "");

            contactData.put(ContactsContract.Contacts.LOOKUP_KEY, lookupKey);
        }
        setPhotoDefaults(contactData);
    }

    /**
     * Queues an import for the identity. A null list means a full address-book import, and a
     * non-null list limits the import to those device contact ids. The handler is registered on
     * the first call and reused after that.
     */
    public static void startImport(Context context, String identity, int[] list) {
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_CONTACT_IMPORT);
        intent.putExtra("com.sydera.myids.service.extra.ID", identity);
        intent.putExtra("com.sydera.myids.service.extra.LIST", list);
        if(!BackProcessorService.hasHandler(ACTION_CONTACT_IMPORT)){
            BackProcessorService.registerHandler(ACTION_CONTACT_IMPORT, new ContactImporter());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    /**
     * Writes one group of contacts in a single transaction. For each contact it inserts the
     * contacts row, then the identity_contact link, then the contact's data rows. Entries with no
     * contact values are logged and skipped.
     */
    private void insertBatch(Context context, SQLiteDatabase db, List<ContactBatch> list, long identity) {
        // start transaction
        db.beginTransaction();
        for(ContactBatch contactBatch : list){
            if (contactBatch != null && contactBatch.values != null && contactBatch.values.size() > 0) {
                // add contact
                long contact = db.insert("contacts", null, contactBatch.values);
                // A failed insert returns -1. In that case the link row and the data rows for that
                // contact are skipped.
                if(contact > 0){
                    // map contact to identity
                    ContentValues values = new ContentValues();
                    values.put("identity",identity);
                    values.put("contact",contact);
                    values.put("source", contact);
                    db.insert("identity_contact", null,
                            values);
                    // add data rows for this contact
                    if (contactBatch.rows != null){
                        for(ContentValues cv : contactBatch.rows){
                            if(cv != null){
                                if(cv.size()>0){
                                    // Replaces the placeholder contact id set by buildDataValues.
                                    // The caller's ContentValues is changed in place.
                                    cv.put("contact_id", contact);
                                    db.insert("contacts_data", null, cv);
                                }
                            }
                        }
                    }
                }
            }
            else {
                SecureLog.debug(TAG, "mDataValues is Empty and mContactValues is Null");
            }
        }
        // The transaction is only marked successful after every contact in the group has been
        // inserted.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Lets buildContactValues raise a count that the import loop can see, because a plain int
     * argument would be copied.
     */
    class ImportCounter {
        public int count;

    }

    /**
     * Reads the identity and optional id list from the queued bundle and hands them to
     * importInBackground. TypeUtils parses the identity string into the long the database rows
     * use.
     */
    @Override
    public void runAction(Bundle bundle) {
        mContext = MyIDsApplication.getContext();
        String identity = bundle.getString("com.sydera.myids.service.extra.ID");
        int[] list = bundle.getIntArray("com.sydera.myids.service.extra.LIST");
        String text = bundle.getString("com.sydera.myids.service.extra.TEXT");
        if(list == null){
            // for address book sync
            importInBackground(TypeUtils.parseLong(identity), null);
        } else {
            // for list import
            importInBackground(TypeUtils.parseLong(identity), list);
        }
    }

    /**
     * Returns -1 when the column is absent or the read throws. A real value of -1 looks the same
     * as a missing column.
     */
    int getIntColumn(Cursor c, String columnName) {
        int val = -1;
        try {
            int col = c.getColumnIndex(columnName);
            if (col > -1) {
                val = c.getInt(col);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }
        return val;
    }

    /**
     * Returns -1 when the column is absent or the read throws. The import loops use -1 to mean
     * that no contact has been seen yet.
     */
    long getLongColumn(Cursor c, String columnName) {
        long val = -1L;
        try {
            int col = c.getColumnIndex(columnName);
            if (col > -1) {
                val = c.getLong(col);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }
        return val;
    }

    /**
     * Returns "" when the column is absent or the read throws. A column that holds SQL NULL gives
     * whatever the cursor returns for it, which can be null.
     */
    String getStringColumn(Cursor c, String columnName) {
        String val = "";
        try {
            int col = c.getColumnIndex(columnName);
            if (col > -1) {
                val = c.getString(col);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }
        return val;
    }
    /**
     * Imports every device contact that has a name, phone, email or address row. It marks the
     * identity as importing, reports zero progress and then builds the rows. When the cursor is
     * null, it only clears the in-progress flag and reports completion.
     */
    public void importAllContacts(long identity) {
        MyIDsApplication.getSettingsStore().setImportInProgress(identity, true);
        SendProgressAction.sendProgress(mContext, 0L, 0L, false, identity, null);
        SecureLog.verbose(TAG, "importNativeContacts() Identity: " + identity);
        long progress = 0L;
        List<String> mimeTypes = new ArrayList<String>();
        String selection = "mimetype IN ("
                + buildMimeTypeSelection(mimeTypes) + ")";
        // Sorting by contact id keeps each contact's rows next to each other. The loop below needs
        // this to group them by watching for a change of id.
        Cursor cr = MAMContentResolverManagement.query(mContext.getContentResolver(),
                ContactsContract.RawContactsEntity.CONTENT_URI, null,
                selection, CollectionUtil.toStringArray(mimeTypes),
                ContactsContract.Data.CONTACT_ID);
        long contactID = -1L;
        ContactBatch mContactBatch = null;
        long count = 0L;
        if (cr != null) {
            count = cr.getCount();
            List<ContactBatch> mContactBatchList = new ArrayList<>();
            SQLiteDatabase db = ContactsDBHelper.getInstance(mContext).getDatabase(true);

            // An empty cursor skips the loop, but one batch is still added and passed to
            // insertBatch. Its empty values are logged and skipped there.
            boolean scanning = cr.moveToFirst();
            ImportCounter counter = new ImportCounter();
            counter.count = 0;
            mContactBatch = new ContactBatch();
            Map<Long, Long> rawIds = new HashMap<>();
            while (scanning) {
                // Progress counts entity rows, not contacts, so the reported total is the number
                // of rows in the cursor.
                long rawContactId = getLongColumn(cr, ContactsContract.Data.CONTACT_ID);
                // If we're working with a contact who is different from the
                // last one we had... process.
                if (contactID != rawContactId) {
                    if (contactID != -1L) {
                        mContactBatchList.add(mContactBatch);
                        mContactBatch = new ContactBatch();
                    }
                    // The finished contact is added before this check, so the flushed group holds
                    // exactly the counted contacts. For example, after contact 250's values are
                    // built the count is 250. When contact 251's first row arrives, the 250
                    // batches are written. Because the count only grows on successful lookups, a
                    // count that stays at a multiple of 250 triggers a flush at each later
                    // boundary.
                    if (counter.count != 0 && counter.count % BATCH_SIZE == 0) {
                        insertBatch(mContext, db, mContactBatchList, identity);
                        mContactBatchList.clear();
                        SecureLog.debug(TAG, "inserts: " + counter.count);
                        SendProgressAction.sendProgress(mContext, progress, count, false, identity, null);
                    }
                    mContactBatch.values = buildContactValues(cr, counter);
                    contactID = rawContactId;
                }
                // Every entity row, the first row of a contact included, becomes one data row of
                // the current batch.
                ContentValues dataValues = buildDataValues(cr, -1L);
                mContactBatch.rows.add(dataValues);

                scanning = cr.moveToNext();
                progress += 1L;
            }
            // The last contact is never followed by an id change, so it is added here and written
            // with any remaining batches.
            cr.close();
            mContactBatchList.add(mContactBatch);
            insertBatch(mContext, db, mContactBatchList, identity);
            mContactBatchList.clear();

            // Observers of the contacts URI are only notified once all rows are committed.
            mContext.getContentResolver().notifyChange(ContactsContentProvider.ContactsUris.CONTACTS_URI, null);
            SendProgressAction.postProgressWithFlag(count, count, true, identity, null, true);
            MyIDsApplication.getSettingsStore().setImportInProgress(identity, false);
            EventPoster.postRefresh();
            onImportFinished(db);
        } else {
            MyIDsApplication.getSettingsStore().setImportInProgress(identity, false);
        }
        // Completion progress is sent in both cases, so listeners always get a final event.
        SendProgressAction.sendProgress(mContext, progress, count, true, identity, null);
    }

    /**
     * Works like importAllContacts but is limited to the given device contact ids. Unlike
     * importAllContacts, it posts the refresh event at the very end, even when the query returns
     * null.
     */
    public void importContacts(long identity, int[] rowIds) {
        MyIDsApplication.getSettingsStore().setImportInProgress(identity,
                true);
        SendProgressAction.sendProgress(mContext, 0L, 0L, false, identity, null);
        SecureLog.verbose(TAG, "importNativeContacts() Identity: " + identity);
        long progress = 0L;
        List<String> mimeTypes = new ArrayList<String>();
        String selection = "mimetype IN ("
                + buildMimeTypeSelection(mimeTypes) + ")";
        selection = selection + " AND ";
        // The mime kinds use bound placeholders and the ids are embedded as literals. For example,
        // ids {3, 7} give "mimetype IN (?,?,?,?) AND contact_id IN(3,7)".
        selection = selection + "contact_id IN("
                + buildIdSelection(rowIds, mimeTypes) + ")";
        Cursor cr = MAMContentResolverManagement.query(mContext.getContentResolver(),
                ContactsContract.RawContactsEntity.CONTENT_URI, null,
                selection, CollectionUtil.toStringArray(mimeTypes),
                ContactsContract.Data.CONTACT_ID);
        long count = 0L;
        if (cr != null) {
            count = cr.getCount();
            boolean scanning = cr.moveToFirst();
            ImportCounter counter = new ImportCounter();
            counter.count = 0;
            long contactID = -1L;
            ContactBatch mContactBatch = new ContactBatch();
            List<ContactBatch> mContactBatchList = new ArrayList<>();
            SQLiteDatabase db = ContactsDBHelper.getInstance(mContext).getDatabase(
                    true);

            Map<Long, Long> rawIds = new HashMap<>();
            while (scanning) {
                long rawContactId = getLongColumn(cr,
                        ContactsContract.Data.CONTACT_ID);

                // If we're working with a contact who is different from the
                // last one we had... process.
                if (contactID != rawContactId) {
                    if (contactID != -1L) {
                        mContactBatchList.add(mContactBatch);
                        mContactBatch = new ContactBatch();
                    }

                    if (counter.count != 0 && counter.count % BATCH_SIZE == 0) {
                        insertBatch(mContext, db, mContactBatchList, identity);
                        mContactBatchList.clear();
                        SecureLog.debug(TAG, "inserts: " + counter.count);
                        SendProgressAction.sendProgress(mContext, progress, count, false, identity, null);
                    }

                    mContactBatch.values = buildContactValues(cr, counter);
                    contactID = rawContactId;
                }

                ContentValues dataValues = buildDataValues(cr, -1L);
                mContactBatch.rows.add(dataValues);

                scanning = cr.moveToNext();
                progress += 1L;
            }
            cr.close();
            mContactBatchList.add(mContactBatch);
            insertBatch(mContext, db, mContactBatchList, identity);
            mContactBatchList.clear();
            mContext.getContentResolver().notifyChange(ContactsContentProvider.ContactsUris.CONTACTS_URI, null);
            SendProgressAction.postProgressWithFlag(count, count, true, identity, null, true);
            MyIDsApplication.getSettingsStore().setImportInProgress(identity, false);
            onImportFinished(db);
        } else {
            MyIDsApplication.getSettingsStore().setImportInProgress(identity, false);
        }
        SendProgressAction.sendProgress(mContext, progress, count, true, identity, null);
        EventPoster.postRefresh();
    }

    /**
     * Runs the chosen import on the app thread pool, so runAction returns before any contacts are
     * read.
     */
    public void importInBackground(final long identity, final int[] ids)
    {

        // Do actual work off UI thread
        MyIDsApplication.getThreadPool().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // A null id list selects the full import, matching startImport's meaning for a
                // null list.
                if(ids == null) {
                    importAllContacts(identity);
                }
                else
                {
                    importContacts(identity, ids);
                }
            }
        });
    }
}
