package com.sydera.myids.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.LikeEscaper;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.TypeUtils;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Content Provider for the usual CRUD operations on Contacts.
 */
public class ContactsContentProvider extends CustomContentProvider
{
    private static final String LOG_TAG = "ContactsContentProvider";

    /**
     * {@link android.net.Uri} authority for this content provider.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String AUTHORITY = "com.sydera.multilineforintune.contacts.providers";

    /**
     * When set, data change notifications are not sent.
     */
    private static boolean suppressNotify = false;

    /**
     * Sets whether the content provider should notify caller of data changes or not.
     *
     * @param suppress  {@code true} to NOT notify the caller;  {@code false} to indicate that
     *                  data changes should be broadcasts to the caller.
     */
    @SuppressWarnings({ "WeakerAccess", "SameParameterValue" })
    public static void setSuppressNotify(boolean suppress) {
        // The flag is static, so it affects every instance of this provider in the process until
        // it is set again.
        suppressNotify = suppress;
    }

    /**
     * This class defines the available URIs for the ContactsContentProvider.
     */
    @SuppressWarnings("WeakerAccess")
    public interface ContactsUris {
        /**
         * The path in the URI that indicates operation is for the base contacts table.
         */
        String CONTACTS_PATH = "Contacts";

        /**
         * The path in the URI that indicates operation is for the visible contacts table.
         */
        String CONTACTS_VISIBLE_PATH = "Contacts_Visible";
        /**
         * The path in the URI that indicates operation is for the contacts data table.
         */
        String CONTACTS_DATA_PATH = "Contacts_Data";

        /**
         * The path in the URI that indicates operation is for the contacts data table that includes any contacts whether they
         * have a phone or not.
         */
        String CONTACTS_ANY_VISIBILITY_PATH = "Contacts_Any_Visibility";

        /**
         * The path in the URI that indicates operation is for the identity_contact join table.
         */
        String IDENTITY_CONTACT_PATH = "identity_contact";

        /**
         * This is the path of the favorite_contact table, which is separate from the starred-based
         * FAVORITES query.
         */
        String FAVORITE_CONTACT_PATH = "favorite_contact";

        /**
         * The Uri for querying and updating all new contacts in the address book.
         */
        Uri CONTACTS_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_PATH);

        /**
         * Uri for creating and deleting contacts using a unique lookup value.
         */
        Uri CONTACTS_LOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_PATH + "/lookup");

        /**
         * Uri for searching in the Contact table.
         */
        Uri CONTACTS_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_PATH + "/search");

        /**
         * Uri for searching in the visible contacts.
         */
        Uri CONTACTS_VISIBLE_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_VISIBLE_PATH + "/search");


        /**
         * Uri for querying / updating / deleting all new contact data items in the address book.
         */
        Uri CONTACTS_DATA_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH);

        /**
         * Uri for querying / updating / deleting all new contact phone numbers in the address book.
         */
        Uri PHONES_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH + "/phones");
        /**
         * The matcher requires a segment after "filter", so this URI matches only once a number is
         * appended.
         */
        Uri PHONES_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH + "/phones/filter");

        /**
         * Uri for querying / updating / deleting all new contact email addresses in the address book.
         */
        Uri EMAILS_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH + "/emails");

        /**
         * Uri for querying / updating / deleting all new contact postal addresses in the address book.
         */
        Uri ADDRESSES_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH + "/addresses");

        /**
         * Uri for querying / updating / deleting all new contact names in the address book.
         */
        Uri NAMES_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH + "/names");


        /**
         * Uri for querying / creating all new contacts in the address book marked as favorites.
         */
        Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_PATH + "/favorites");


        /**
         * URI to use for general database query for all contacts and data using keywords.
         */
        Uri DATA_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH + "/search");

        /**
         * Alternative URI for searching contacts and data using keywords.
         */
        Uri DATA_SEARCH_ALT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_DATA_PATH + "/search");


        /**
         * URI to use for all contacts without a visibility check
         */
        Uri ANY_VISIBILITY_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_ANY_VISIBILITY_PATH);

        /**
         * URI to use for Identity to Contacts join.
         */
        Uri IDENTITY_CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/" + IDENTITY_CONTACT_PATH);

        Uri FAVORITE_CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/" + FAVORITE_CONTACT_PATH);
    }

    //  Contants used for Uri matching with UriMatcher
    @SuppressWarnings("WeakerAccess")
    public interface MatchCodes {
        /**
         * Used for matching URIs for multiple contacts
         */
        int CONTACTS = 10;
        /**
         * Used for matching URIs for a single contact
         */
        int CONTACT_ID = 11;

        /**
         * Used for matching contact data URIs
         */
        int CONTACTS_DATA = 12;
        /**
         * Used for matching contact data URIs for a single data item using the _did field
         */
        int CONTACTS_DATA_ID = 13;
        /**
         * Used for matching contact phone data
         */
        int PHONES = 14;
        /**
         * Used for matching contact email data
         */
        int EMAILS = 15;
        /**
         * Used for matching contact postal address data
         */
        int ADDRESSES = 16;
        /**
         * Used for matching URIs for a specific contact and data.
         */
        int CONTACT_DATA = 17;
        /**
         * Used for matching contact data search URIs.
         */
        int DATA_SEARCH = 18;

        /**
         * Used for matching contact favorite data URI.
         */
        int FAVORITES = 19;

        /**
         * Used for matching URIs for contact lookup searches
         */
        int LOOKUP = 20;

        /**
         * Used for matching all URIs for contact search
         */
        int SEARCH = 21;

        /**
         * Used for matching filtered phone data:  used for calling using either number type or caller identity.
         */
        int PHONES_FILTER = 22;

        /**
         * Used to match all URIs for all contacts without a visibility check
         */
        int ANY_VISIBILITY = 23;

        /**
         * Used for matching all URIs for contact search
         */
        int VISIBLE_SEARCH = 24;

        /**
         * Additional matching for contact detailed or finder search.
         */
        int DATA_SEARCH_ALT = 25;

        /**
         * Inserts into the identity_contact join table like IDENTITY_CONTACT.
         */
        int IDENTITY_CONTACT_LEGACY = 30;

        /**
         * Used to match to the identity_contact join table.
         */
        int IDENTITY_CONTACT = 31;

        /**
         * Used for matching contact name data.
         */
        int NAMES = 34;

        int FAVORITE_CONTACT = 35;
    }

    private static final UriMatcher uriMatcher;

    /**
     * Initialize the AUTHORITY and paths to monitor with the URI matcher.
     * Note:  This is how you establish what sets of URI's the possible content
     * provider methods should Act upon.
     */
    static {
        // "#" matches one numeric segment and "*" any single segment, so Contacts/favorites never
        // matches CONTACT_ID.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // to get all contacts (view group membership needed)
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_PATH, MatchCodes.CONTACTS);

        // to get a single contact (view group membership needed)
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_PATH + "/#", MatchCodes.CONTACT_ID);

        // to get / update / remove all contact data
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH, MatchCodes.CONTACTS_DATA);

        // to get  / update / remove a single contact data value
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/#", MatchCodes.CONTACTS_DATA_ID);

        // to get  / update / remove contact phone data
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/phones", MatchCodes.PHONES);
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/phones/filter/*", MatchCodes.PHONES_FILTER);

        // to get  / update / remove contact email data
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/emails", MatchCodes.EMAILS);

        // to get  / update / remove contact name data
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/names", MatchCodes.NAMES);

        // to get / update / remove contact address data
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/addresses", MatchCodes.ADDRESSES);
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/addresses", MatchCodes.ADDRESSES);

        // to get / update / remove contact details data
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_PATH + "/#/data", MatchCodes.CONTACT_DATA);

        // to search contact data table for a matching value
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/search/*", MatchCodes.DATA_SEARCH);


        // to search contact data table for a matching value (alternative match code)
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_DATA_PATH + "/search/*", MatchCodes.DATA_SEARCH_ALT);

        // to get all contacts marked as Favorites
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_PATH + "/favorites", MatchCodes.FAVORITES);

        // to get all contacts using lookup value
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_PATH + "/lookup/*", MatchCodes.LOOKUP);

        // to search contact table for a matching value
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_PATH + "/search/*", MatchCodes.SEARCH);

        // to search Visible Contacts table for a matching value
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_VISIBLE_PATH + "/search/*", MatchCodes.VISIBLE_SEARCH);

        // to get all contacts regardless of visibility
        uriMatcher.addURI(AUTHORITY, ContactsUris.CONTACTS_ANY_VISIBILITY_PATH, MatchCodes.ANY_VISIBILITY);

        // Allows query, insert and delete for identity_contact join tables
        uriMatcher.addURI(AUTHORITY, ContactsUris.IDENTITY_CONTACT_PATH, MatchCodes.IDENTITY_CONTACT);

        uriMatcher.addURI(AUTHORITY, ContactsUris.FAVORITE_CONTACT_PATH, MatchCodes.FAVORITE_CONTACT);
    }

    private ContactsDBHelper databaseHelper;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

    /**
     * The clauses are joined with " and ", the existing selection in parentheses. Examples: (null, "starred=?") gives
     * "starred=?", and ("x=?", "starred=?") gives "(x=?) and starred=?".
     */
    private String appendSelection(String selection, String newClause) {

        String base = (( selection == null ) ? "" : "(" + selection +") and ");

        return base+newClause;
    }

    /**
     * This uses writeDatabase without opening it, so callers must have called openDatabase(true)
     * first. A null source is not put, which leaves that column to the table default.
     */
    private void insertIdentityContact(long identity, long contact, String source){

        ContentValues idCValues = new ContentValues();
        idCValues.put("identity", identity);
        idCValues.put("contact", contact);
        if (source != null){
            idCValues.put("source", source);
        }

        writeDatabase.insert("identity_contact", null, idCValues);
    }

    private boolean hasIdentityContact(long identity, long contact){

        // This opens the read handle itself. It returns false when the query yields no cursor or
        // no row.
        openDatabase(false);

        Cursor lookup = readDatabase.query(
                "identity_contact",
                null,
                "contact=? and identity=?",
                new String[]{""+contact, ""+identity}, null, null, null
        );

        if (lookup != null) {
            boolean found = lookup.moveToFirst();
            lookup.close();
            return found;
        }

        return false;

    }


    private Pair<Long, String> extractIdentity(ContentValues values)
    {
        // A value of -1 marks "no identity". A present identity must be numeric: getAsLong returns
        // null otherwise, and unboxing that null throws.
        long extractedIdentity = -1;

        if (values.containsKey("identity"))
        {
            extractedIdentity = values.getAsLong("identity");
            // Keys are removed from the caller's ContentValues, so that object is changed in
            // place.
            values.remove("identity");
        }


        String source = null;
        if (values.containsKey("source"))
        {
            source = values.getAsString("source");
            values.remove("source");
        }

        Pair<Long, String> result = new Pair<>(extractedIdentity, source);

        return result;
    }

    private int deleteIdentityContact(String contactId){

        return deleteAndNotify(ContactsUris.IDENTITY_CONTACT_URI, "identity_contact", "contact=?", new String[]{contactId});

    }


    /**
     * Deletes rows from the given table and notifies listeners.
     *
     * @param uri           the URI to notify
     * @param contactsTable the table to delete the rows from
     * @param whereClause   an optional WHERE clause that can specified to select specific
     *                      rows for deletion
     * @param whereArgs     Used in conjunction with the WHERE clause
     * @return an integer that tells how many records were deleted from the database.
     */
    private int deleteAndNotify(Uri uri, String contactsTable, String whereClause, String[] whereArgs) {

        // Listeners are notified even when no row matched the delete.
        openDatabase(true);

        /*
         * Here, delete the matching rows and notify caller.
         */

        int rowsDeleted = 0;

        rowsDeleted = writeDatabase.delete(contactsTable, whereClause, whereArgs);

        /*
         * Request notification from the resolver so that caller knows to update itself.
         */
        notifyChange(uri);

        //also notify calls that include contact details in their query.
        notifyChange(CallsContentProvider.CallsUris.CALLS_URI);

        //return the number rows deleted to the caller.
        return rowsDeleted;
    }


    /**
     * Insert a new row into the given table.
     *
     * @param uri           the URI of insertion for this row's data
     * @param contactsTable the table to insert the row data into
     * @param values        data may be NULL, in which case all values take on
     *                      their default values.
     * @return the ID of the newly inserted record
     */
    private long insertAndNotify(Uri uri, String contactsTable, ContentValues values)
    {
        // The insert returns -1 when the row was not written, and notifications are still sent in
        // that case.
        long newId = -1;

        openDatabase(true);

        /*
         * The ID returned from insert() is the ROW ID of the new record.
         */
        newId = writeDatabase.insert(contactsTable, null, values);

        /*
         * Request notification from the resolver so that caller knows to update themselves.
         */
        notifyChange(uri);
        notifyChange(CallsContentProvider.CallsUris.CALLS_URI);

        return newId;
    }

    /**
     * Updates rows of the given table.
     *
     * @param uri           the URI of the Contact data to update
     * @param contactsTable the table to update
     * @param values        data may be NULL, in which case all values take on
     *                      their default values.
     * @param selection     is used in conjunction with the selectionArgs
     * @param selectionArgs in case values are used in the selection
     * @return number of rows updated
     */
    private int updateAndNotify(Uri uri, String contactsTable, ContentValues values, String selection, String[] selectionArgs)
    {
        // The exception is logged and rethrown to the caller.
        int updateCount = -1;
        try {
            //Open the database for updating
            openDatabase(true);

            updateCount = writeDatabase.update(contactsTable, values, selection, selectionArgs);

            // and notify listeners, unless a contact import for the active identity is running:
            // the importer notifies once when its last batch is written
            if (!MyIDsApplication.getSettingsStore().isImportInProgress(MyIDsApplication.getActiveIdentityId())) {
                notifyChange(uri);
                //also notify calls that include contact details in their query.
                notifyChange(CallsContentProvider.CallsUris.CALLS_URI);
            }
        } catch(Exception ex)
        {
            SecureLog.error(LOG_TAG, "Update short Exception : "+ex.getMessage());
            throw new RuntimeException(ex);
        }

        return updateCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int bulkInsertMAM(Uri uri, ContentValues[] values) {
        // An unmatched URI falls to default and returns 0 instead of throwing.
        int matchCode = uriMatcher.match(uri);
        int insertCount = 0;

        super.bulkInsertMAM(uri, values);

        switch (matchCode)
        {
            case MatchCodes.CONTACTS:
            {
                insertCount = bulkInsertContacts(uri, values);
                break;
            }
            case MatchCodes.CONTACTS_DATA:
            {
                insertCount = bulkInsertData(uri, values, null);
                break;
            }
            case MatchCodes.NAMES:
            {
                insertCount = bulkInsertData(uri, values, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                break;
            }
            case MatchCodes.PHONES:
            {
                insertCount = bulkInsertData(uri, values, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                break;
            }
            case MatchCodes.EMAILS:
            {
                insertCount = bulkInsertData(uri, values, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                break;
            }
            case MatchCodes.ADDRESSES:
            {
                insertCount = bulkInsertData(uri, values, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                break;
            }
            default:
            {
                break;
            }

        }

        return insertCount;
    }

    /**
     * Method that will take an array of data values and insert them into the database as a single batch.
     *
     * @param uri    uri used to match the specific data type.
     * @param values documents to be inserted.
     * @param mimeType mime type to set on every row, or {@code null} to keep the given ones.
     * @return the number of documents inserted into the database.
     */
    public int bulkInsertData(Uri uri, ContentValues[] values, String mimeType)
    {

        int insertCount = 0;
        int matchCode = uriMatcher.match(uri);
        openDatabase(true);

        if (values.length > 0)
        {
            try
            {
                // All rows share one transaction. An exception skips setTransactionSuccessful, so
                // endTransaction in the finally block rolls back the whole batch.
                if (writeDatabase != null)
                {
                    //Start a new transaction in the DB
                    writeDatabase.beginTransaction();
                    ContentValues dataValues;

                    for (ContentValues value : values)
                    {
                        dataValues = value;

                        // Null or empty entries are skipped and not counted.
                        if ((dataValues != null) && (dataValues.size() > 0))
                        {
                            // Normalization runs only for these two match codes.
                            // normalizePhoneData itself acts only on rows that already carry the
                            // phone mimetype.
                            // A non-null mimeType overrides whatever mimetype each row carries.
                            if (mimeType != null){
                                dataValues.put(ContactsContract.Data.MIMETYPE, mimeType);
                            }

                            if ((matchCode == MatchCodes.CONTACTS_DATA) || (matchCode == MatchCodes.PHONES))
                            {
                                normalizePhoneData(dataValues);
                            }

                            long result = writeDatabase.insert("contacts_data", null, dataValues);

                            // A failed insert returns -1 and is not counted.
                            if (result > 0)
                            {
                                insertCount++;
                            }
                        }
                    }

                    writeDatabase.setTransactionSuccessful();
                }
            } catch (Exception e)
            {
                SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
                insertCount = 0;
            } finally
            {
                if (writeDatabase != null){
                    writeDatabase.endTransaction();
                }
            }
        }

        return insertCount;
    }

    /**
     * Method that will take an array of contact values and insert them into the database as a single batch.
     *
     * @param values contacts to be inserted.
     * @return the number of contacts inserted into the database.
     */
    public int bulkInsertContacts(Uri uri, ContentValues[] values)
    {

        int insertCount = 0;

        // The contacts source is read once for the whole batch and passed to prepareValues.
        boolean isExchangeContacts = (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode());

        openDatabase(true);

        if (values.length > 0)
        {
            try
            {
                // All rows share one transaction. An exception skips setTransactionSuccessful, so
                // endTransaction in the finally block rolls back the whole batch.
                if (writeDatabase != null)
                {
                    //Start a new transaction in the DB
                    writeDatabase.beginTransaction();
                    ContentValues contactValues;

                    for (ContentValues value : values)
                    {
                        contactValues = value;

                        if ((contactValues != null) && (contactValues.size() > 0))
                        {
                            prepareValues(contactValues, isExchangeContacts);

                            // Identity and source are removed after the sort, lookup and photo
                            // fields are filled, so the contacts row is written without them.
                            Pair<Long, String> identityInfo = extractIdentity(contactValues);
                            long identity = identityInfo.first;

                            long result = writeDatabase.insert("contacts", null, contactValues);

                            if (result > 0)
                            {
                                // The link row is written inside the same transaction, so a
                                // contact and its identity link commit or roll back together. An
                                // identity of -1 (absent) or 0 gets no link.
                                if(identity != -1 && identity !=0){
                                    insertIdentityContact(identity, result, identityInfo.second);
                                }
                                insertCount++;
                            }
                        }
                    }

                    writeDatabase.setTransactionSuccessful();
                }
            } catch (Exception e)
            {
                SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
                insertCount = 0;
            } finally
            {
                if (writeDatabase != null){
                    writeDatabase.endTransaction();
                }
            }
        }

        return insertCount;
    }

    @Override
    public int deleteMAM(Uri uri, String selection, String[] selectionArgs)
    {

        int deleteCount = 0;
        Cursor curs = null;
        try {
            int matchCode = uriMatcher.match(uri);
            String cid;
            openDatabase(true);

            super.deleteMAM(uri, selection, selectionArgs);

            switch (matchCode) {
                case MatchCodes.CONTACT_ID: {

                    cid = LikeEscaper.stringify(uri.getLastPathSegment());

                    deleteCount = deleteAndNotify(uri, "contacts", ContactsContract.Contacts._ID + "=?", new String[]{cid});

                    // Link rows are removed only when a contact row was actually deleted.
                    if (deleteCount > 0) {
                        deleteIdentityContact(cid);
                    }

                    break;
                }
                case MatchCodes.LOOKUP: {

                    String[] contactIdProjection = {ContactsContract.Contacts._ID};

                    String lookupValue = uri.getLastPathSegment();


                    // The contact id must be read before the delete. Once the row is gone, its
                    // lookup key can no longer be resolved to an id for the link cleanup.
                    curs = query(ContactsUris.CONTACTS_URI, contactIdProjection, ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[]{lookupValue}, null);

                    if (curs != null && curs.moveToFirst()) {
                        String contactId = curs.getString(0);
                        cid = contactId;
                        curs.close();
                    } else {
                        cid = null;
                    }


                    deleteCount = deleteAndNotify(uri, "contacts", ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[]{lookupValue});

                    // cid is null when the lookup query found no row, so no link rows are touched
                    // even if the delete removed contacts.
                    if (deleteCount > 0 && cid != null) {
                        deleteIdentityContact(cid);
                    }

                    break;
                }
                case MatchCodes.IDENTITY_CONTACT: {

                    if (writeDatabase != null) {

                        // Order matters here: links go first, then contacts left without any link,
                        // then data rows whose contact is gone (the left join gives them a null
                        // in_visible_group). Running these steps in another order would leave
                        // orphaned contacts or data rows behind.
                        deleteCount = writeDatabase.delete("identity_contact", selection, selectionArgs);

                        //cleanup.
                        //first get rid of all the contacts that are not a part of an identity
                        writeDatabase.delete("contacts", "_id in ( select _id from contacts left join identity_contact on contacts._id = identity_contact.contact where identity is null) ", null);

                        //now remove the data items for the gone contacts.
                        writeDatabase.delete("contacts_data", "_did in ( select _did from contacts_data left join contacts on contacts_data.contact_id=contacts._id left join identity_contact on contacts._id = identity_contact.contact where in_visible_group is null) ", null);
                        // Only CONTACTS_URI is notified here. This branch bypasses deleteAndNotify
                        // and sends no calls notification.
                        notifyChange(ContactsUris.CONTACTS_URI);
                    }

                    break;
                }
                case MatchCodes.FAVORITE_CONTACT:
                {
                    deleteCount = deleteAndNotify(uri, "favorite_contact", selection, selectionArgs);
                    break;
                }
                case MatchCodes.CONTACTS:
                {

                    //query to remove from identity contact first.


                    String[] contactIdProjection = {ContactsContract.Contacts._ID};

                    // The ids are collected before the delete, because the same selection matches
                    // nothing afterwards. Link rows are then removed one contact at a time.
                    curs = query(ContactsUris.ANY_VISIBILITY_URI, contactIdProjection, selection, selectionArgs, null);

                    if (curs != null && curs.moveToFirst()) {
                        do {
                            String contactId = curs.getString(0);
                            deleteIdentityContact(contactId);
                        }
                        while (curs.moveToNext());
                    }

                    deleteCount = deleteAndNotify(uri, "contacts", selection, selectionArgs);
                    break;
                }
                case MatchCodes.CONTACTS_DATA_ID: {
                    deleteCount = deleteAndNotify(uri, "contacts_data", "_did=?", new String[]{uri.getLastPathSegment()});
                    break;
                }
                case MatchCodes.CONTACTS_DATA: {
                    deleteCount = deleteAndNotify(uri, "contacts_data", selection, selectionArgs);
                    break;
                }
                // The throw is caught below, so an unknown URI makes delete return 0 rather than
                // throw.
                default: {
                    throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to delete()");
                }
            }
        } catch(Exception ex){
            // Every failure is logged and swallowed. The count returned is whatever was set before
            // the exception.
            SecureLog.error(LOG_TAG, "delete() - Exception: " + ex.getMessage());
        } finally {
            // The cursor is also closed here so the CONTACTS branch and early exceptions do not
            // leave it open.
            if( curs != null ) {
                curs.close();
            }
        }

        return deleteCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri)
    {
        super.getType(uri);

        String mimeType = null;

        int matchCode = uriMatcher.match(uri);

        // Only these three codes have a type; every other URI gets null.
        switch (matchCode)
        {
            case MatchCodes.CONTACT_ID:
            {
                mimeType = "vnd.android.cursor.item";
                break;
            }
            case MatchCodes.CONTACTS:
            {
                mimeType = "vnd.android.cursor.dir";
                break;
            }
            case MatchCodes.PHONES:
            {
                mimeType = "vnd.android.cursor.item/phone_v2";
                break;
            }
        }

        return mimeType;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insertMAM(Uri uri, ContentValues values)
    {
        Uri insertUri;
        long newId = -1;
        int matchCode = uriMatcher.match(uri);

        super.insertMAM(uri, values);

        switch (matchCode)
        {
            case MatchCodes.IDENTITY_CONTACT_LEGACY:
            case MatchCodes.IDENTITY_CONTACT:
            {
                newId = insertAndNotify(uri, "identity_contact", values);
                insertUri = Uri.parse(ContactsUris.CONTACTS_URI + "/" + newId);
                break;
            }
            case MatchCodes.CONTACTS:
            {

                // Identity and source are taken out of values before the insert so they are not
                // written as contacts columns. A value of -1 means the caller passed no identity.
                Pair<Long, String> identityInfo = extractIdentity(values);
                long identity = identityInfo.first;

                prepareInsertValues(values);

                newId = insertAndNotify(uri, "contacts", values);
                // newId is -1 when the insert fails, and then no link is written. Identity 0
                // passes this check, while the bulk path skips it.
                if (newId >= 0 && identity >= 0){
                    insertIdentityContact(identity, newId, identityInfo.second);
                }

                insertUri = Uri.parse(ContactsUris.CONTACTS_URI + "/" + newId);
                break;
            }

            case MatchCodes.CONTACTS_DATA:
            {
                normalizePhoneData(values);
                saveNameData(values);

                newId = insertAndNotify(uri, "contacts_data", values);
                insertUri = Uri.parse(ContactsUris.CONTACTS_DATA_URI + "/" + newId);
                break;
            }
            case MatchCodes.NAMES:
            {
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                saveNameData(values);
                newId = insertAndNotify(uri, "contacts_data", values);
                insertUri = Uri.parse(ContactsUris.CONTACTS_DATA_URI + "/" + newId);
                break;
            }
            case MatchCodes.EMAILS:
            {
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                newId = insertAndNotify(uri, "contacts_data", values);
                insertUri = Uri.parse(ContactsUris.CONTACTS_DATA_URI + "/" + newId);
                break;
            }
            case MatchCodes.PHONES:
            {
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                normalizePhoneData(values);
                newId = insertAndNotify(uri, "contacts_data", values);

                insertUri = Uri.parse(ContactsUris.CONTACTS_DATA_URI + "/" + newId);
                break;
            }
            case MatchCodes.ADDRESSES:
            {
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                newId = insertAndNotify(uri, "contacts_data", values);
                insertUri = Uri.parse(ContactsUris.CONTACTS_DATA_URI + "/" + newId);
                break;
            }
            case MatchCodes.FAVORITE_CONTACT:
            {
                newId = insertAndNotify(uri, "favorite_contact", values);
                insertUri = Uri.parse(ContactsUris.FAVORITE_CONTACT_URI + "/" + newId);
                break;
            }
            default:
            {
                // Unlike delete, insert lets an unknown URI throw to the caller.
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to insert()");
            }
        }

        return insertUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate()
    {
        Context context = getContext();

        databaseHelper = ContactsDBHelper.getInstance(context);

        return false;
    }

    /**
     * Sets empty photo fields to a default symbol: '#' or an initial of the display name.
     *
     * @param values Database field values
     * @param isExchangeContacts true indicates that we are on Exchange Contacts
     */
    public void fixupPhotoFields(ContentValues values, boolean isExchangeContacts)
    {

        String photoUri = values.getAsString(ContactsContract.Contacts.PHOTO_URI);
        String photoThumbUri = values.getAsString(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

        String name = values.getAsString(ContactsContract.Contacts.DISPLAY_NAME);

        String defaultPhotoSymbol = "#";

        if (!TextUtils.isEmpty(name)) {
            // The first-letter check runs before trim, so a name with leading spaces keeps the '#'
            // default. Examples: "Jane Mary Doe" gives "D" for Exchange (last word) and "M"
            // otherwise (second word). "Jane" gives "J", and "3D Labs" gives "#".
            if (name.matches("^[A-Za-z].*")) {

                name = name.trim();

                if (isExchangeContacts)
                {
                    String[] parts = TextUtils.split(name, " ");

                    // After trim the last split part is never empty, so substring(0, 1) has a
                    // character to take.
                    if (parts.length <= 1) {
                        defaultPhotoSymbol = name.substring(0, 1);
                    } else {
                        defaultPhotoSymbol = parts[parts.length-1].substring(0, 1);
                    }

                    defaultPhotoSymbol = defaultPhotoSymbol.toUpperCase();
                } else {
                    defaultPhotoSymbol = name.substring(0, 1);
                    defaultPhotoSymbol = defaultPhotoSymbol.toUpperCase();


                    String[] parts = TextUtils.split(name, " ");

                    if (parts.length > 1) {
                        // A double space yields an empty second part. For example, "Jane  Doe"
                        // keeps "J" and logs a warning.
                        if (!TextUtils.isEmpty(parts[1])) {
                            defaultPhotoSymbol = parts[1].substring(0, 1);
                            defaultPhotoSymbol = defaultPhotoSymbol.toUpperCase();
                        } else {
                            SecureLog.warn(LOG_TAG, "photoFixup() - TextUtils.split returned zero length array element! On: [" + name + "]");
                        }
                    }
                }
            }
        }

        // Existing photo values are kept; only empty ones receive the symbol.
        if (TextUtils.isEmpty(photoUri)) {
            values.put(ContactsContract.Contacts.PHOTO_URI, defaultPhotoSymbol);
        }

        if( TextUtils.isEmpty(photoThumbUri) ) {
            values.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, defaultPhotoSymbol);
        }
    }

    /**
     * {@inheritDoc}
     *
     * The table, selection, projection and sort order are chosen from the matched URI.
     */
    @Override
    public Cursor queryMAM(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        String tableToQuery;
        Uri notifyUri = ContactsUris.CONTACTS_URI;
        boolean distinctRows = false;

        int matchCode = uriMatcher.match(uri);

        // The caller's arguments are copied into a mutable list so that branches can append to it
        // or clear it.
        List<String> selectionArgList = null;

        if (selectionArgs != null) {
            selectionArgList = new ArrayList<>(Arrays.asList(selectionArgs));
        } else{
            selectionArgList = new ArrayList<String>();
        }

        super.queryMAM(uri, projection, selection, selectionArgs, sortOrder);

        // The caller's sort order is filtered through the whitelist before it reaches the query.
        // Most branches then fall back to SORT_KEY_PRIMARY when it is null.
        sortOrder = ContentProviderUtil.checkOrderByWhiteList(sortOrder);

        // A left join keeps contacts without any identity link, with their identity columns null.
        // It yields one row per link for a contact linked to several identities.
        String defaultTable = "contacts left join identity_contact on contacts._id = identity_contact.contact";

        // sort order used where the caller passes none
        String defaultSortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;

        switch (matchCode) {
            case MatchCodes.FAVORITES: {
                // Caller arguments stay first in selectionArgList, and each appended clause adds
                // its values at the end, so placeholder order stays aligned. Example: selection
                // "x=?" with args {"a"} becomes "(x=?) and starred=?" with {"a", "1"}.
                selection = appendSelection(selection, ContactsContract.Data.STARRED + "=?");
                selectionArgList.add(("1"));

                distinctRows = false;
                tableToQuery = defaultTable;

                if (sortOrder == null) {
                    sortOrder = defaultSortOrder;
                }

                break;

            }
            case MatchCodes.CONTACTS: {
                distinctRows = false;
                tableToQuery = defaultTable;

                // Plain contact queries return only rows with in_visible_group=1.
                selection = appendSelection(selection, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?");
                selectionArgList.add("1");

                if (sortOrder == null) {
                    sortOrder = defaultSortOrder;
                }

                break;
            }
            // No visibility filter is added here, so hidden contacts are returned as well.
            case MatchCodes.ANY_VISIBILITY:
            case MatchCodes.IDENTITY_CONTACT: {
                distinctRows = false;
                tableToQuery = defaultTable;

                if (sortOrder == null) {
                    sortOrder = defaultSortOrder;
                }

                break;
            }
            case MatchCodes.VISIBLE_SEARCH: {
                String searchParam = LikeEscaper.stripSeparators(uri.getLastPathSegment());
                if (searchParam != null) {
                    // There is one pattern per placeholder: display name, the number as stored
                    // (data1) and the normalized number (data4). Example: search "555" binds
                    // "%555%" three times. A null search term adds no filter, so every row is
                    // returned.
                    selection = appendSelection(selection, "(display_name like ? or _id in (select  contact_id from contacts_data where mimetype='vnd.android.cursor.item/phone_v2' and (data1 like ? OR data4 like ? )) )");
                    selectionArgList.add("%" + searchParam + "%");
                    selectionArgList.add("%" + searchParam + "%");
                    selectionArgList.add("%" + searchParam + "%");
                }

                distinctRows = false;
                tableToQuery = defaultTable;
                break;
            }
            case MatchCodes.CONTACT_ID: {
                distinctRows = false;
                tableToQuery = defaultTable;
                // The id from the path replaces both the caller's selection and its arguments.
                selection = ContactsContract.Contacts._ID + "=?";
                selectionArgList.clear();
                selectionArgList.add(LikeEscaper.stringify(uri.getLastPathSegment()));
                break;
            }
            case MatchCodes.LOOKUP: {
                distinctRows = false;
                tableToQuery = defaultTable;
                selection = ContactsContract.Contacts.LOOKUP_KEY + "=?";
                selectionArgList.clear();
                selectionArgList.add(uri.getLastPathSegment());
                break;
            }
            case MatchCodes.FAVORITE_CONTACT: {
                // The favorite_contact table is queried directly, with the caller's selection and
                // arguments unchanged.
                distinctRows = false;
                tableToQuery = "favorite_contact";
                break;
            }
            case MatchCodes.SEARCH: {

                distinctRows = false;
                tableToQuery = defaultTable;

                String searchStr = LikeEscaper.stripSeparators(uri.getLastPathSegment());
                if (searchStr != null){
                    // This uses the same three-placeholder filter as the visible search. A null
                    // search term leaves the caller's selection as it is.
                    selection = appendSelection(selection, "(display_name like ? or _id in (select  contact_id from contacts_data where mimetype='vnd.android.cursor.item/phone_v2' and (data1 like ? OR data4 like ? )) )");
                    selectionArgList.add("%" + searchStr + "%");
                    selectionArgList.add("%" + searchStr + "%");
                    selectionArgList.add("%" + searchStr + "%");
                }

                break;
            }
            case MatchCodes.DATA_SEARCH: {
                //Search for a contact via a data item
                notifyUri = ContactsUris.CONTACTS_DATA_URI;
                String searchValue = LikeEscaper.stripSeparators(uri.getLastPathSegment());

                selectionArgList.clear();
                selectionArgList.add("%" + searchValue + "%");
                selectionArgList.add("%" + searchValue + "%");
                selectionArgList.add("%" + searchValue + "%");
                distinctRows = false;

                if (sortOrder == null) {
                    sortOrder = defaultSortOrder;
                }

                projection = mapProjection(projection);

                tableToQuery = "contacts_data left join contacts on contacts_data.contact_id=contacts._id left join identity_contact on contacts._id = identity_contact.contact";
                selection = "display_name like ? or data4 like ? OR data1 like ?";
                break;
            }

            case MatchCodes.DATA_SEARCH_ALT: {
                notifyUri = ContactsUris.CONTACTS_DATA_URI;
                String searchValue = LikeEscaper.stripSeparators(uri.getLastPathSegment());
                // Keypad letters are mapped to digits so that letters typed on a dial pad can hit
                // stored numbers. For example, "JOHN" becomes "5646", which is matched against
                // data4.
                String searchDigits = PhoneNumberUtils.convertKeypadLettersToDigits(searchValue);

                selectionArgList.clear();
                selectionArgList.add("%" + searchValue + "%");
                selectionArgList.add("%" + searchValue + "%");
                selectionArgList.add("%" + searchDigits + "%");

                // The data join returns one row per matching data item, so a contact with several
                // matching items would repeat without DISTINCT.
                distinctRows = true;

                sortOrder = (sortOrder == null) ? defaultSortOrder : sortOrder;
                projection = mapProjection(projection);

                tableToQuery = "contacts_data left join contacts on contacts_data.contact_id=contacts._id left join identity_contact on contacts._id = identity_contact.contact";

                selection = "display_name like ? or data4 like ? or data4 like ?";

                break;
            }
            //Select data from contacts_data matching the data item  ContactsUris.PHONES_URI
            case MatchCodes.PHONES:
            case MatchCodes.EMAILS:
            case MatchCodes.NAMES:
            case MatchCodes.ADDRESSES: {
                notifyUri = ContactsUris.CONTACTS_DATA_URI;

                String mimetype = null;
                distinctRows = false;
                if (matchCode == MatchCodes.PHONES) {
                    selection = appendSelection(selection,ContactsContract.Data.MIMETYPE + "=?");
                    mimetype = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
                    selectionArgList.add(mimetype);

                    if (sortOrder == null) {
                        sortOrder = defaultSortOrder;
                    }

                    // Among the data types, only phone queries get the number/type/label aliasing.
                    projection = mapProjection(projection);
                } else if (matchCode == MatchCodes.EMAILS) {
                    selection = appendSelection(selection,ContactsContract.Data.MIMETYPE + "=?");
                    mimetype = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                    selectionArgList.add(mimetype);
                } else if (matchCode == MatchCodes.NAMES) {
                    selection = appendSelection(selection,ContactsContract.Data.MIMETYPE + "=?");
                    mimetype = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                    selectionArgList.add(mimetype);
                    distinctRows = true;
                } else if (matchCode == MatchCodes.ADDRESSES) {
                    selection = appendSelection(selection,ContactsContract.Data.MIMETYPE + "=?");
                    mimetype = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
                    selectionArgList.add(mimetype);
                }

                tableToQuery = "contacts_data left join contacts on contacts_data.contact_id=contacts._id left join identity_contact on contacts._id = identity_contact.contact";

                break;
            }

            case MatchCodes.PHONES_FILTER: {
                notifyUri = ContactsUris.CONTACTS_DATA_URI;

                distinctRows = false;
                selection = appendSelection(selection,Phone.MIMETYPE + "=?");
                selectionArgList.add(Phone.CONTENT_ITEM_TYPE);

                tableToQuery = "contacts_data left join contacts on contacts_data.contact_id=contacts._id left join identity_contact on contacts._id = identity_contact.contact";

                String filterValue = uri.getLastPathSegment();

                // check for filtering query
                if (null != filterValue) {
                    // The filter value is bound without % wildcards, so LIKE compares the whole
                    // data4 value: once with the value as given and once with its country code
                    // stripped.
                    String compareValue = E164NumberUtils.stripCountryCode(filterValue, false);

                    selection = appendSelection(selection,"(data4 like ? OR data4 like ?)");
                    selectionArgList.add(filterValue);
                    selectionArgList.add(compareValue);
                }

                if (sortOrder == null) {
                    sortOrder = defaultSortOrder;
                }

                projection = mapProjection(projection);

                break;
            }

            case MatchCodes.CONTACTS_DATA_ID: {
                distinctRows = false;
                tableToQuery = "contacts_data";
                // This is an id-only lookup on the raw table; the caller's selection and arguments
                // are dropped.
                selection = "_did=?";

                selectionArgList.clear();
                selectionArgList.add(uri.getLastPathSegment());
                break;
            }
            case MatchCodes.CONTACTS_DATA: {
                notifyUri = ContactsUris.CONTACTS_DATA_URI;

                distinctRows = false;
                tableToQuery = "contacts_data left join contacts on contacts_data.contact_id=contacts._id left join identity_contact on contacts._id = identity_contact.contact";

                if (sortOrder == null) {
                    sortOrder = defaultSortOrder;
                }

                projection = mapProjection(projection);
                break;
            }

            case MatchCodes.CONTACT_DATA: {
                notifyUri = ContactsUris.CONTACTS_DATA_URI;

                distinctRows = false;
                tableToQuery = "contacts_data left join contacts on contacts_data.contact_id=contacts._id left join identity_contact on contacts._id = identity_contact.contact";

                // Get all the sections from the Uri
                List<String> segments = uri.getPathSegments();

                // check to see if we have the required conditions to query
                if (segments.size() > 2) {
                    // set our selection and the string arguments
                    selection = ContactsContract.Data.CONTACT_ID + "=?";
                    // The matched path Contacts/<id>/data always has three segments, and the
                    // contact id is the second to last. If the size check fails, control falls
                    // through to default and the query returns null.
                    selectionArgList.add(segments.get(segments.size() - 2));

                    projection = mapProjection(projection);
                    break;
                }
                // otherwise the Uri is invalid: fall through
            }

            default: {
                SecureLog.error(LOG_TAG, "query() - Invalid Uri " + uri.toString());
                return null;
            }
        }

        // The database is opened only after the switch, so an unmatched URI returns null without
        // opening it.
        openDatabase(false);

        // Every exception is logged and swallowed, so the caller gets null whenever the query
        // fails.
        try {
            //Attempts to query the database
            cursor = readDatabase.query(distinctRows, tableToQuery, projection, selection, selectionArgList.toArray(new String[0]), null, null, sortOrder, null);

            Context context = getContext();
            if ((context != null) && (cursor != null)) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    // Data-table queries watch CONTACTS_DATA_URI and contact queries watch
                    // CONTACTS_URI. The cursor refreshes only for changes notified on that URI.
                    cursor.setNotificationUri(resolver, notifyUri);
                }
            }

        } catch (SQLiteException e)
        {
            SecureLog.error(LOG_TAG, "query() - Exception: " + tableToQuery + " " + selection, e);
        } catch (IllegalArgumentException e)
        {
            SecureLog.error(LOG_TAG, "query() - Exception: " + tableToQuery + "   selection: " + selection, e);
        } catch (DatabaseObjectNotClosedException e)
        {
            if (cursor != null){
                cursor.close();
            }
        }
        catch (RuntimeException e)
        {
            SecureLog.error(LOG_TAG, "query() - Exception: " + tableToQuery + " " + selection, e);
        } catch (Exception e)
        {
            SecureLog.error(LOG_TAG, "query() - Exception: " + tableToQuery + " " + selection, e);
        }

        return cursor;
    }

    /**
     * Handles requests to update one or more rows.
     *
     * @param uri           The URI to query. This can potentially have a record ID if this
     *                      is an update request for a specific record.
     * @param values        A set of column_name/value pairs to update in the database.
     *                      This must not be {@code null}.
     * @param selection     An optional restriction to apply to rows when updating.
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *                      the values from selectionArgs. The values will be bound as Strings.
     * @return The number of rows updated.
     * @throws IllegalArgumentException if the URI is not supported or the update fails
     */
    @Override
    public int updateMAM(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int updateCount = -1;
        try {
            int matchCode = uriMatcher.match(uri);

            super.updateMAM(uri, values, selection, selectionArgs);

            switch (matchCode) {
                case MatchCodes.CONTACTS: {
                    // Identity and source are taken from values only when the row id is present,
                    // since a link needs a concrete contact id.
                    if (values.containsKey(ContactsContract.Contacts._ID)){
                        long contactId = values.getAsLong(ContactsContract.Contacts._ID);

                        Pair<Long, String> identityInfo = extractIdentity(values);
                        long identity = identityInfo.first;


                        // Only -1 (no identity key) is skipped here, so identity 0 still gets a
                        // link. The existing link is checked first so that repeated updates do not
                        // add duplicate identity_contact rows.
                        if(identity != -1 && !hasIdentityContact(identity, contactId)){
                            insertIdentityContact(identity, contactId, identityInfo.second);
                        }
                    }

                    updateCount = updateAndNotify(uri, "contacts", values, selection, selectionArgs);
                    break;
                }
                case MatchCodes.CONTACT_ID: {
                    String contactId = uri.getLastPathSegment();
                    long longContactId = TypeUtils.parseLongOrDefault(contactId, -1L);

                    Pair<Long, String> identityInfo = extractIdentity(values);
                    long identity = identityInfo.first;

                    // Unlike the CONTACTS branch, this branch skips identity 0. It also skips a
                    // last segment that does not parse as a long, which is parsed as -1. The link
                    // row is written before the update runs and outside any transaction.
                    if(identity != -1 && longContactId != -1 && identity !=0){
                        if(!hasIdentityContact(identity, longContactId)){
                            insertIdentityContact(identity, longContactId, identityInfo.second);
                        }
                    }

                    updateCount = updateAndNotify(uri, "contacts", values, ContactsContract.Contacts._ID + "=?", new String[]{contactId});
                    break;
                }
                case MatchCodes.CONTACTS_DATA: {
                    saveNameData(values);
                    updateCount = updateAndNotify(uri, "contacts_data", values, selection, selectionArgs);
                    break;
                }
                case MatchCodes.CONTACTS_DATA_ID: {
                    saveNameData(values);
                    updateCount = updateAndNotify(uri, "contacts_data", values, "_did=?", new String[]{uri.getLastPathSegment()});
                    break;
                }
                case MatchCodes.FAVORITE_CONTACT: {
                    updateCount = updateAndNotify(uri, "favorite_contact", values, selection, selectionArgs);
                    break;
                }
                case MatchCodes.LOOKUP: {
                    updateCount = updateAndNotify(uri, "contacts", values, ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[]{uri.getLastPathSegment()});
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to update()");
                }
            }
        } catch (Exception ex){
            SecureLog.error(LOG_TAG, "Update exception : "+ex.getMessage());
            // Every failure, including a database error, reaches the caller as
            // IllegalArgumentException with the invalid-URI message.
            throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to update()");
        }

        return updateCount;
    }

    /**
     * Called as part of the insert & updates when a name data item is saved to ensure that
     * the contact's display name matches the current name data.
     *
     * @param values The data item
     */
    private void saveNameData(ContentValues values) {

        // This runs only when the data item carries contact_id, mimetype, given name and family
        // name. An update with only part of the name leaves the display name alone.
        if (values.containsKey("contact_id") &&
                values.containsKey("mimetype") &&
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.get("mimetype")) &&
                values.containsKey(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) &&
                values.containsKey(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
        {
            long cid = values.getAsLong("contact_id");
            String firstName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            String lastName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);

            ContactProviderUtils.updateDisplayName(cid, firstName, lastName);
        }
    }

    /**
     * Called as part of the insert & updates when a phone data item is saved: fills in the
     * normalized number and ensures that the contact's phone flag reflects the fact that
     * the contact does have a phone number.

     * @param values The data item
     */
    private void normalizePhoneData(ContentValues values) {
        if (values.containsKey("mimetype") && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(values.get("mimetype")))
        {

            // A data4 value passed by the caller is kept; otherwise it is derived from data1.
            if (values.containsKey("data1") && (!values.containsKey("data4")))
            {
                String numberString = E164NumberUtils.normalizeNumber(values.getAsString("data1"));

                values.put("data4", numberString);
            }

            // Phone rows must carry contact_id: getAsLong returns null for a missing key, and
            // unboxing that null throws NullPointerException.
            long cid = values.getAsLong("contact_id");

            ContactProviderUtils.markHasPhoneNumber(cid);

        }

    }

    /**
     * Maps aliased fields to fields acceptable to database.
     *
     * @param projection The user provided projection.
     * @return A new projection containing fields acceptable to database.
     */
    private String[] mapProjection(String[] projection) {
        String[] newProjection = null;

        if (null != projection) {
            List<String> tempList = new ArrayList<>();

            for (String field : projection) {
                // The phone column names that callers expect are mapped onto data1..data3 with
                // aliases, so the cursor still exposes "number", "type" and "label". A null
                // projection stays null and selects all columns.
                if (TextUtils.equals(field, "number")) {
                    tempList.add("data1 as number");
                } else if (TextUtils.equals(field, "type")) {
                    tempList.add("data2 as type");
                } else if (TextUtils.equals(field, "label")) {
                    tempList.add("data3 as label");
                } else {
                    tempList.add(field);
                }

            }

            newProjection = tempList.toArray(new String[tempList.size()]);
        }

        return newProjection;
    }

    /**
     * Opens the database for reading or writing.
     *
     * @param isWriteable {@code true} to open for writing, {@code false} to open for reading.
     */
    private void openDatabase(boolean isWriteable)
    {
        // Failures are only logged. The field keeps its previous handle, which may still be null
        // on first use.
        try {
            if (databaseHelper == null) {
                databaseHelper = ContactsDBHelper.getInstance(getContext());
            }

            if (databaseHelper != null) {
                if (isWriteable) {
                    // The handle is fetched again on every call rather than kept from an earlier
                    // one.
                    writeDatabase = databaseHelper.getDatabase(isWriteable);
                } else {
                    readDatabase = databaseHelper.getDatabase(isWriteable);
                }
            }
        } catch (Exception ex)
        {
            SecureLog.error(LOG_TAG, "ObtainDB exception : " + ex.getMessage());
        }
    }

    /**
     * Sends a notification to the Content Resolver to indicate that data at the specified URI has changed.
     *
     * @param uri The URI of the data that has changed.
     */
    private void notifyChange(Uri uri) {
        Context context = getContext();

        // suppressNotify is static, so it silences every instance in the process.
        if ((context != null) && (!suppressNotify)) {
            ContentResolver resolver = context.getContentResolver();

            if (resolver != null) {
                resolver.notifyChange(uri, null);
            }
        }
    }

    /**
     * Performs a all required actions for each insert operation.
     *
     * @param values the values being inserted.
     */
    private void prepareInsertValues(ContentValues values) {
        // create the sort key if the user didn't pass one
        if (values.containsKey(ContactsContract.Contacts.DISPLAY_NAME) && !values.containsKey(ContactsContract.Contacts.SORT_KEY_PRIMARY))
        {
            String sortString = values.getAsString(ContactsContract.Contacts.DISPLAY_NAME);

            if (!TextUtils.isEmpty(sortString))
            {
                // For example, "Jane Doe" gets the sort key "JANE DOE". Locale.US keeps the
                // upper-casing independent of the device locale.
                values.put(ContactsContract.Contacts.SORT_KEY_PRIMARY, sortString.toUpperCase(Locale.US));
            }
        }

        // create the lookup value if the user didn't pass one
        if (!values.containsKey(ContactsContract.Contacts.LOOKUP_KEY))
        {
            // The lookup key is a random UUID without dashes: 32 hexadecimal characters.
            String lookupString = UUID.randomUUID().toString().replaceAll("-", "");

            values.put(ContactsContract.Contacts.LOOKUP_KEY, lookupString);
        }

        // The contacts source is read on every single insert here, while the bulk path reads it
        // once and calls prepareValues.
        boolean isExchangeContact = (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode());

        fixupPhotoFields(values, isExchangeContact);
    }

    /**
     * Performs a all required actions for each insert operation.
     *
     * @param values the values being inserted.
     */
    private void prepareValues(ContentValues values, boolean isExchangeContact) {
        // create the sort key if the user didn't pass one
        if (values.containsKey(ContactsContract.Contacts.DISPLAY_NAME) && !values.containsKey(ContactsContract.Contacts.SORT_KEY_PRIMARY))
        {
            String sortString = values.getAsString(ContactsContract.Contacts.DISPLAY_NAME);

            if (!TextUtils.isEmpty(sortString))
            {
                values.put(ContactsContract.Contacts.SORT_KEY_PRIMARY, sortString.toUpperCase(Locale.US));
            }
        }

        // create the lookup value if the user didn't pass one
        if (!values.containsKey(ContactsContract.Contacts.LOOKUP_KEY))
        {
            String lookupString = UUID.randomUUID().toString().replaceAll("-", "");

            values.put(ContactsContract.Contacts.LOOKUP_KEY, lookupString);
        }

        fixupPhotoFields(values, isExchangeContact);
    }

}
