/*
 * Names the contact tables and columns as string constants, and builds projections and join
 * clauses over them. It opens the SQLCipher database "multiIdentities" at version 72 through one
 * shared helper instance, the same file and version CallsDBHelper uses. bootstrap writes the
 * version-72 layout of six contact tables from nothing. upgrade moves an older database forward,
 * each block running only when oldVersion is below and newVersion at or above its threshold.
 * Several steps go beyond schema changes: they backfill identity links and name rows, set
 * ExchangeSyncState.pendingContactDelete, and can start a thread that deletes dirty contacts and
 * restarts sync. getDatabase and the open-helper callbacks rely on SchemaManager for the key,
 * creation and upgrades.
 */
package com.sydera.myids.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.contact.ContactRecord;
import app.contact.ContactRecord2;
import app.contact.Identity;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.FlavorUtils;

import java.io.IOException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQL helper that defines the tables.
 */
public class ContactsDBHelper extends SQLiteOpenHelper
{

    /**
     * Column names of Groups. Its key column is _gid rather than _id, and CONTACT_GROUP_JOIN
     * matches on _gid.
     */
    public interface GroupsColumns
    {

        String GROUP_ID = "_gid";
        String PACKAGE_ID = "package_id";
        String ACCOUNT_ID = "account_id";
        String SOURCE_ID = "source_id";
        String VERSION = "version";
        String DIRTY = "dirty";
        String TITLE = "title";
        String NOTES = "notes";
        String SYSTEM_ID = "system_id";
        String DELETED = "deleted";
        String GROUP_VISIBLE = "group_visible";
        String SHOULD_SYNC = "should_sync";
        String AUTO_ADD = "auto_add";
        String FAVORITES = "favorites";
        String GROUP_IS_READ_ONLY = "group_is_read_only";
        String SYNC1 = "sync1";
        String SYNC2 = "sync2";
        String SYNC3 = "sync3";
        String SYNC4 = "sync4";
    }

    /**
     * Columns of Contact_Group, which links a contact to a group; contact_group is matched against
     * Groups._gid.
     */
    public interface ContactGroupLinkColumns
    {
        String CONTACT = "contact";
        String CONTACT_GROUP = "contact_group";
    }

    /**
     * Columns of Identity_Contact, which links contacts to identities. source is added by the
     * version-20 step and is absent from the version-8 rebuild.
     */
    public interface IdentityContactColumns
    {
        String IDENTITY = "identity";
        String CONTACT = "contact";
        String SOURCE = "source";
    }

    public interface FavoriteContactColumns
    {
        String ID = "_id";
        String UNIQUE_ID = "unique_id";
    }

    /**
     * Columns of Contacts_Data. The _ALIAS constants resolve to the same strings as data1 to data6
     * and data15, so each alias names the same column.
     */
    public interface DataFieldColumns
    {
        String DID = "_did";
        String MIMETYPE = "mimetype";
        String CONTACT_ID = "contact_id";
        String IS_PRIMARY = "is_primary";
        String DATA_VERSION = "data_version";
        String DATA1_COLUMN = "data1";
        String DATA2_COLUMN = "data2";
        String DATA3_COLUMN = "data3";
        String DATA4_COLUMN = "data4";
        String DATA5_COLUMN = "data5";
        String DATA6_COLUMN = "data6";
        String DATA7_COLUMN = "data7";
        String DATA8_COLUMN = "data8";
        String DATA9_COLUMN = "data9";
        String DATA10_COLUMN = "data10";
        String DATA11_COLUMN = "data11";
        String DATA12_COLUMN = "data12";
        String DATA13_COLUMN = "data13";
        String DATA14_COLUMN = "data14";
        String DATA15_COLUMN = "data15";
        String DATA1_ALIAS = DataNameColumns.DATA1;
        String DATA2_ALIAS = DataNameColumns.DATA2;
        String DATA3_ALIAS = DataNameColumns.DATA3;
        String DATA4_ALIAS = "data4";
        String DATA5_ALIAS = "data5";
        String DATA6_ALIAS = "data6";
        String DATA15_ALIAS = DATA15_COLUMN;
    }

    /**
     * Columns of Contacts. The SYNC*_ALIAS names equal the plain sync column names, and
     * SYNC4_ALIAS and SYNC4_SECOND_ALIAS are both "sync4".
     */
    public interface ContactsColumns
    {
        String SYNC3_ALIAS = "sync3";
        String SYNC4_ALIAS = "sync4";
        String ICON_COLOR = "icon_color";
        String SYNC1_ALIAS = "sync1";
        String SYNC4_SECOND_ALIAS = "sync4";
        String SYNC2_ALIAS = "sync2";
        String SORT_BY = "sort_by";
        String CONTACT_LAST_UPDATED_TIMESTAMP = "contact_last_updated_timestamp";
        String OUT_QUEUED = "out_queued";
        String LOCALLY_ADDED = "locally_added";
        String COMPANY_NAME = "company_name";

        String ID = "_id";
        String LOOKUP = "lookup";
        String DISPLAY_NAME = "display_name";
        String DISPLAY_NAME_ALT = "display_name_alt";
        String SORT_KEY = "sort_key";
        String PHOTO_URI = "photo_uri";
        String PHOTO_THUMB_URI = "photo_thumb_uri";
        String PHOTO_ID = "photo_id";
        String PHOTO_FILE_ID = "photo_file_id";
        String IN_VISIBLE_GROUP = "in_visible_group";
        String HAS_PHONE_NUMBER = "has_phone_number";
        String TIMES_CONTACTED = "times_contacted";
        String LAST_TIME_CONTACTED = "last_time_contacted";
        String STARRED = "starred";
        String PINNED = "pinned";
        String DELETED = "deleted";
        String CUSTOM_RINGTONE = "custom_ringtone";
        String SEND_TO_VOICEMAIL = "send_to_voicemail";
        String CONTACT_PRESENCE = "contact_presence";
        String CONTACT_STATUS = "contact_status";
        String CONTACT_STATUS_TS = "contact_status_ts";
        String CONTACT_STATUS_RES_PACKAGE = "contact_status_res_package";
        String CONTACT_STATUS_LABEL = "contact_status_label";
        String CONTACT_STATUS_ICON = "contact_status_icon";
        String SYNC1 = "sync1";
        String SYNC2 = "sync2";
    }

    public interface DataNameColumns{
        String DATA1="data1";
        String DATA2="data2";
        String DATA3="data3";
    }

    /**
     * ALL_TABLES holds the six tables bootstrap creates and leaves out NATIVE. SQLite table names
     * are case-insensitive, so "contacts" here matches the "Contacts" table created below.
     */
    static public interface ContactsTables
    {
        String CONTACTS = "contacts";
        String CONTACTS_DATA = "contacts_data";
        String GROUPS = "groups";
        String CONTACT_GROUP = "contact_group";
        String IDENTITY_CONTACT = "identity_contact";
        public static final String NATIVE = "native";
        public static final String FAVORITE_CONTACT = "favorite_contact";

        String[] ALL_TABLES = {CONTACTS, CONTACTS_DATA, GROUPS, CONTACT_GROUP, IDENTITY_CONTACT,FAVORITE_CONTACT};
    }

    public interface ContactsMarkerA
    {
    }

    public interface ContactsConstants{
        int DEFAULT_VALUE=0;
    }



    public interface ContactsMarkerB
    {
    }

    public interface ContactDataProjections
    {

        String[] EMPTY_PROJECTION = new String[0];

        /**
         * Mixes Contacts_Data and Contacts columns, so it needs a join that supplies both tables,
         * such as CONTACT_DATA_JOIN. _did is prefixed with its table.
         */
        String[] CONTACT_DATA_PROJECTION = new String[]
                {
                        ContactsTables.CONTACTS_DATA + "." + DataFieldColumns.DID, // 0
                        DataFieldColumns.MIMETYPE, // 1
                        DataFieldColumns.CONTACT_ID,
                        DataFieldColumns.IS_PRIMARY,
                        DataFieldColumns.DATA_VERSION,
                        DataFieldColumns.DATA1_COLUMN,
                        DataFieldColumns.DATA2_COLUMN,
                        DataFieldColumns.DATA3_COLUMN,
                        DataFieldColumns.DATA4_COLUMN,
                        DataFieldColumns.DATA5_COLUMN,
                        DataFieldColumns.DATA6_COLUMN,
                        DataFieldColumns.DATA7_COLUMN,
                        DataFieldColumns.DATA8_COLUMN,
                        DataFieldColumns.DATA9_COLUMN,
                        DataFieldColumns.DATA10_COLUMN,
                        DataFieldColumns.DATA11_COLUMN,
                        DataFieldColumns.DATA12_COLUMN,
                        DataFieldColumns.DATA13_COLUMN,
                        DataFieldColumns.DATA14_COLUMN,
                        DataFieldColumns.DATA15_COLUMN,
                        ContactsColumns.LOOKUP,
                        ContactsColumns.DISPLAY_NAME,
                        ContactsColumns.SORT_KEY,
                        ContactsColumns.PHOTO_ID,
                        ContactsColumns.PHOTO_FILE_ID,
                        ContactsColumns.ICON_COLOR,
                        ContactsColumns.PHOTO_URI,
                        ContactsColumns.PHOTO_THUMB_URI,
                        ContactsColumns.IN_VISIBLE_GROUP,
                        ContactsColumns.HAS_PHONE_NUMBER,
                        ContactsColumns.TIMES_CONTACTED,
                        ContactsColumns.LAST_TIME_CONTACTED,
                        ContactsColumns.STARRED,
                        ContactsColumns.PINNED,
                        ContactsColumns.DELETED,
                        ContactsColumns.CUSTOM_RINGTONE,
                        ContactsColumns.SEND_TO_VOICEMAIL,
                        ContactsColumns.CONTACT_PRESENCE,
                        ContactsColumns.CONTACT_STATUS,
                        ContactsColumns.CONTACT_STATUS_TS,
                        ContactsColumns.CONTACT_STATUS_RES_PACKAGE,
                        ContactsColumns.CONTACT_STATUS_LABEL,
                        ContactsColumns.CONTACT_STATUS_ICON,
                        ContactsColumns.SORT_BY,
                        ContactsColumns.CONTACT_LAST_UPDATED_TIMESTAMP,
                        ContactsColumns.OUT_QUEUED,
                        ContactsColumns.LOCALLY_ADDED,
                        ContactsColumns.COMPANY_NAME,
                };

        /**
         * Selects the three Identity_Contact columns, which all exist only from version 20 on.
         */
        String[] IDENTITY_CONTACT_PROJECTION = new String[]
                {
                        IdentityContactColumns.IDENTITY,
                        IdentityContactColumns.CONTACT,
                        IdentityContactColumns.SOURCE
                };

        String[] FAVORITE_PROJECTION = new String[]
                {
                        FavoriteContactColumns.ID,
                        FavoriteContactColumns.UNIQUE_ID
                };

    }


    public interface ContactsMarkerC
    {
    }

    public interface ContactJoinQueries
    {
        /**
         * Because this is a left join, a link whose contact_group matches no Groups._gid still
         * appears, with null group columns.
         */
        String CONTACT_GROUP_JOIN = ContactsDBHelper.ContactsTables.CONTACT_GROUP + " left join " + ContactsTables.GROUPS + " on " +
                ContactsTables.CONTACT_GROUP + "." + ContactGroupLinkColumns.CONTACT_GROUP + "= " + ContactsTables.GROUPS + "." + GroupsColumns.GROUP_ID;

        /**
         * Starts from the data rows, adds the owning contact, then the contact's identity links.
         * Example: a contact linked to two identities yields each of its data rows twice; one with
         * no link yields them once, with null identity columns.
         */
        String CONTACT_DATA_JOIN = ContactsTables.CONTACTS_DATA +
                " left join " + ContactsTables.CONTACTS + " on " + ContactsTables.CONTACTS_DATA + "." + DataFieldColumns.CONTACT_ID + "="+ ContactsTables.CONTACTS + "." + ContactsColumns.ID  +
                " left join " + ContactsTables.IDENTITY_CONTACT + " on " + ContactsTables.CONTACTS + "." + ContactsColumns.ID + " = " + ContactsTables.IDENTITY_CONTACT + "." + IdentityContactColumns.CONTACT;

        /**
         * Joins from the contact side, so the result has one row per contact per linked identity,
         * and one row with null link columns for a contact with no link.
         */
        String CONTACTS_JOIN = ContactsTables.CONTACTS +
                " left join " + ContactsTables.IDENTITY_CONTACT + " on " + ContactsTables.CONTACTS + "." + ContactsColumns.ID + " = " + ContactsTables.IDENTITY_CONTACT + "." + IdentityContactColumns.CONTACT;
    }

    private static final String TAG = "ContactsDBHelper";
    private static ContactsDBHelper s_instance;
    /**
     * synchronized, so two threads making the first call together still build only one helper. The
     * Context from that first call is kept, and Contexts passed later are ignored.
     */
    public static synchronized ContactsDBHelper getInstance(Context context)
    {
        if (s_instance == null)
        {
            s_instance = new ContactsDBHelper(context);
        }
        return s_instance;
    }

    private ContactsDBHelper(Context context)
    {
        // Uses the same file name and version as CallsDBHelper, so both helpers open one database
        // and their version numbers have to stay equal.
        super(context, "multiIdentities", null, 72);
    }

    /**
     * Uses plain CREATE TABLE throughout, so it needs a database that has none of these tables.
     * Favorite_Contact comes from the same helper the version-72 upgrade calls.
     */
    public static void bootstrap(SQLiteDatabase db)
    {
        SecureLog.error(TAG, "create() - Contacts Bootstrapping database version: 72");
        db.execSQL("CREATE TABLE Contacts ( "
                + "_id integer primary key"
                + "," + ContactsColumns.LOOKUP + " text"
                + "," + ContactsColumns.DISPLAY_NAME + " text"
                + "," + ContactsColumns.SORT_KEY + " text"
                + "," + ContactsColumns.PHOTO_ID + " text"
                + "," + ContactsColumns.PHOTO_FILE_ID + " text"
                + "," + ContactsColumns.PHOTO_URI + " text"
                + "," + ContactsColumns.PHOTO_THUMB_URI + " text"
                + "," + ContactsColumns.IN_VISIBLE_GROUP + " integer"
                + "," + ContactsColumns.HAS_PHONE_NUMBER + " integer"
                + "," + ContactsColumns.TIMES_CONTACTED + " integer"
                + "," + ContactsColumns.LAST_TIME_CONTACTED + " integer"
                + "," + ContactsColumns.STARRED + " integer"
                + "," + ContactsColumns.PINNED + " integer"
                + "," + ContactsColumns.DELETED + " integer"
                + "," + ContactsColumns.CUSTOM_RINGTONE + " text"
                + "," + ContactsColumns.SEND_TO_VOICEMAIL + " integer"
                + "," + ContactsColumns.CONTACT_PRESENCE + " integer"
                + "," + ContactsColumns.CONTACT_STATUS + " text"
                + "," + ContactsColumns.CONTACT_STATUS_TS + " integer"
                + "," + ContactsColumns.CONTACT_STATUS_RES_PACKAGE + " text"
                + "," + ContactsColumns.CONTACT_STATUS_LABEL + " integer"
                + "," + ContactsColumns.CONTACT_STATUS_ICON + " integer"
                + "," + ContactsColumns.SYNC1 + " text"
                + "," + ContactsColumns.SYNC2 + " text"
                + "," + ContactsColumns.SYNC3_ALIAS + " text"
                + "," + ContactsColumns.SYNC4_SECOND_ALIAS + " text"
                + "," + ContactsColumns.ICON_COLOR + " integer"
                + "," + ContactsColumns.SORT_BY + " integer"
                + ", " + ContactsColumns.DISPLAY_NAME_ALT + " text"
                + "," + ContactsColumns.CONTACT_LAST_UPDATED_TIMESTAMP + " text"
                + "," + ContactsColumns.OUT_QUEUED + " boolean"
                + ", " + ContactsColumns.LOCALLY_ADDED + " integer"
                + ", " + ContactsColumns.COMPANY_NAME + " text"
                + ");");


        // Column names here are literal strings rather than DataFieldColumns constants, so
        // renaming a column means changing both places.
        db.execSQL("CREATE TABLE Contacts_Data ( "
                + DataFieldColumns.DID + " integer primary key"
                + ", mimetype text"
                + ", contact_id integer"
                + ", is_primary integer"
                + ", data_version integer"
                + ", data1 text"
                + ", data2 text"
                + ", data3 text"
                + ", data4 text"
                + ", data5 text"
                + ", data6 text"
                + ", data7 text"
                + ", data8 text"
                + ", data9 text"
                + ", data10 text"
                + ", data11 text"
                + ", data12 text"
                + ", data13 text"
                + ", data14 text"
                + ", data15 text"
                + ");");

        db.execSQL("CREATE TABLE Groups ( "
                + GroupsColumns.GROUP_ID + " integer primary key"
                + "," + GroupsColumns.PACKAGE_ID + " integer"
                + "," + GroupsColumns.ACCOUNT_ID + " integer"
                + "," + GroupsColumns.SOURCE_ID + " text"
                + "," + GroupsColumns.VERSION + " integer"
                + "," + GroupsColumns.DIRTY + " integer"
                + "," + GroupsColumns.TITLE + " text"
                + "," + GroupsColumns.NOTES + " text"
                + "," + GroupsColumns.SYSTEM_ID + " text"
                + "," + GroupsColumns.DELETED + " integer"
                + "," + GroupsColumns.GROUP_VISIBLE + " integer"
                + "," + GroupsColumns.SHOULD_SYNC + " integer"
                + "," + GroupsColumns.AUTO_ADD + " integer"
                + "," + GroupsColumns.FAVORITES + " integer"
                + "," + GroupsColumns.GROUP_IS_READ_ONLY + " integer"
                + "," + GroupsColumns.SYNC1 + " text"
                + "," + GroupsColumns.SYNC2 + " text"
                + "," + GroupsColumns.SYNC3 + " text"
                + "," + GroupsColumns.SYNC4 + " text"
                + ");");

        db.execSQL("CREATE TABLE Contact_Group ( "
                + ContactGroupLinkColumns.CONTACT + " integer"
                + "," + ContactGroupLinkColumns.CONTACT_GROUP + " integer"
                + ");");

        db.execSQL("CREATE TABLE Identity_Contact ( "
                + IdentityContactColumns.IDENTITY + " integer"
                + " ," + IdentityContactColumns.CONTACT + " integer"
                + " ," + IdentityContactColumns.SOURCE + " text"
                + " );");

        createFavoriteContactTable(db);
    }

    /**
     * Has no IF NOT EXISTS, so calling it when Favorite_Contact already exists makes execSQL
     * throw.
     */
    static void createFavoriteContactTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE Favorite_Contact ( "
                + FavoriteContactColumns.ID + " integer"
                + " ," + FavoriteContactColumns.UNIQUE_ID + " text"
                + " );");
    }

    /**
     * IF NOT EXISTS makes repeat calls harmless. As a composite index on (mimetype, contact_id),
     * it serves lookups that filter by mimetype, or by mimetype and then contact_id.
     */
    public static void createDataPhoneIndex(SQLiteDatabase db)
    {

        db.execSQL("create index if not exists data_contact_phones on Contacts_Data (" + DataFieldColumns.MIMETYPE +
                " , " + DataFieldColumns.CONTACT_ID + ")");

    }

    //--------------------------------------------------------------------------------------------------------------

    public static int getVersion(Context context)
    {
        // Opening the writable database makes SQLiteOpenHelper run onCreate or onUpgrade first if
        // they are due. The value returned is the schema version stored after that.
        return ContactsDBHelper.getInstance(context).getDatabase(true).getVersion();
    }


    /**
     * Returns at once. A new thread first polls until no thread holds the database lock, then does
     * its work only when the current contacts source code equals ContactsSource.Exchange.
     */
    private static void resyncExchange(final SQLiteDatabase db)
    {
        SecureLog.debug(TAG, "reSyncExchange Method");
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // wait needs the monitor of the object it is called on, so the loop locks this
                // Runnable. Nothing in this code calls notify on it, so each wait lasts the full
                // 2500 ms before the lock is checked again.
                synchronized (this)
                {
                    while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                    {
                        try
                        {
                            this.wait(2500);
                        }
                        catch (InterruptedException e)
                        {
                            // Restores the interrupt flag and logs the interruption; the loop then
                            // checks the database lock again.
                            Thread.currentThread().interrupt();
                            SecureLog.error(TAG, "InterruptedException value : " + e.getMessage());
                        }
                    }

                    if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode())
                    {
                        ContactRecord contact = new ContactRecord();
                        // Records are walked only when get() returns true, and next() advances
                        // after each record.
                        if (contact.get())
                        {
                            do
                            {
                                // Deletes a dirty contact's field rows before the contact itself.
                                // The value from getModifiedAt() is used both as the contact_id
                                // filter and as the id passed to deleteById.
                                if (contact.isDirty())
                                {
                                    ContactRecord2 fields = new ContactRecord2();
                                    if (fields.searchSorted("contact_id=?", new String[]
                                                    {
                                                            "" + contact.getModifiedAt()
                                                    },
                                            null))
                                    {
                                        do
                                        {
                                            fields.deleteById(fields.getRowId());
                                        }
                                        while (fields.next());
                                    }
                                    // Closed whether or not the search found any rows.
                                    fields.close();
                                    contact.deleteById(contact.getModifiedAt());
                                }
                            }
                            while (contact.next());
                        }
                        contact.close();

                        // Runs after the deletions, so sync for the current identity restarts on
                        // the pruned data, and the identity is then closed. With no current
                        // identity, nothing is restarted.
                        Identity identity = MyIDsApplication.getCurrentIdentity();
                        if (identity != null)
                        {
                            FlavorUtils.restartSyncService(MyIDsApplication.getContext(), identity);
                        }
                        if (identity != null)
                        {
                            identity.close();
                        }
                    }
                }
            }
        })).start();
    }

    private static void noop()
    {

    }

    /**
     * Each block tests oldVersion < N and newVersion >= N. Example: 33 to 72 runs the 34, 37, 39,
     * 49, 61, 71 and 72 steps in that order. Most ALTERs here have no try block, so a failing one
     * stops the later steps and propagates.
     */
    public static void upgrade(final SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 8 && newVersion >= 8)
        {
            // Dropping the table discards any existing identity links before the rebuild. Only
            // identity and contact columns exist at this step; source follows in the version-20
            // step.
            db.execSQL("DROP TABLE if exists Identity_Contact");
            db.execSQL("CREATE TABLE Identity_Contact ( "
                    + IdentityContactColumns.IDENTITY + " integer"
                    + " ," + IdentityContactColumns.CONTACT + " integer"
                    + " );");


            /* We now need to build the identity/contact table */
            new Runnable()
            {

                @Override
                public void run()
                {
                    // run() is called directly rather than on a thread, so the backfill ends
                    // before later steps. identity_id starts at 1 and becomes the _id of the first
                    // Identities row, if there is one.
                    long identity_id = 1;

                    // find the current identity in use if there are any
                    Cursor cursor = db.rawQuery("SELECT * FROM Identities", null);
                    if (cursor.moveToFirst())
                    {
                        identity_id = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                    cursor.close();
                    /* Plug in all the contact records into the mapping table */
                    cursor = db.rawQuery("select * from " + ContactsDBHelper.ContactsTables.CONTACTS, null);
                    int count = cursor.getCount();
                    if (cursor.moveToFirst())
                    {
                        // With count > 1, a single contact does not set native_contacts_imported;
                        // with 0 or 1 contacts, the flag stays as it was.
                        if (count > 1)
                        {
                            try
                            {
                                SecureLog.info(TAG, "upgrade: Set native_contacts_imported=1");
                                db.execSQL("UPDATE Identities SET native_contacts_imported=1" + " WHERE _ID=" + identity_id);
                            }
                            catch (SQLException e)
                            {
                                SecureLog.error(TAG, "SQLException :" + e.getMessage());
                            }
                        }
                        while (!cursor.isAfterLast())
                        {
                            try
                            {
                                // The two values fill the two columns the table has at this step
                                // and link each contact _id to identity_id. A failed insert is
                                // logged, and the loop moves on to the next contact.
                                String insert_cmd = "INSERT INTO Identity_Contact VALUES (" + identity_id + "," + cursor.getLong(cursor.getColumnIndex(ContactsDBHelper.ContactsColumns.ID)) + ")";
                                SecureLog.info(TAG, "upgrade: insertCmd=" + insert_cmd);
                                db.execSQL(insert_cmd);
                            }
                            catch (SQLException e)
                            {
                                SecureLog.error(TAG, "SQLException :" + e.getMessage());
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }.run();

        }
        if (oldVersion < 20 && newVersion >= 20)
        {
            try
            {
                SecureLog.debug(TAG, "Adding Identity_Contact column  source 'text'");
                db.execSQL("alter table Identity_Contact add column " + IdentityContactColumns.SOURCE + " text");
            }
            catch (Exception e)
            {
                SecureLog.error(TAG, "Exception :" + e.getMessage());
            }
        }

        if (oldVersion < 21 && newVersion >= 21)
        {
            // The whole pass sits in one try block, so an exception on any contact ends the pass
            // for the remaining contacts; it is logged and the upgrade continues with later steps.
            try
            {
                SecureLog.debug(TAG, "Fixing first and last name additions");
                String first = "";
                String last = "";
                String fullname = "";

                Cursor name = db.rawQuery("SELECT * FROM " + ContactsDBHelper.ContactsTables.CONTACTS, null);

                if (name.moveToFirst())
                {

                    do
                    {
                        fullname = name.getString(name.getColumnIndex(ContactsDBHelper.ContactsColumns.DISPLAY_NAME));
                        // Splits on single spaces. Example: "Ana Maria Lopez" gives first "Ana"
                        // and last "Maria Lopez"; "Cher" gives first "Cher" and last null; a null
                        // name gives an empty array, so first and last are both null.
                        String parse[] = fullname == null ? new String[0] : fullname.split(" ");
                        if (parse.length > 1)
                        {
                            first = parse[0];
                            last = parse[1];
                            int i = 2;
                            while (i < parse.length)
                            {
                                last = last + " " + parse[i];
                                i++;
                            }
                        }
                        else
                        {
                            last = null;
                            first = fullname;
                        }
                        // Inserts one name row per contact into Contacts_Data: data1 holds the
                        // full name, data2 the first part, data3 the rest, with data_version 1.
                        ContentValues values = new ContentValues();
                        values.put(DataFieldColumns.MIMETYPE, "vnd.android.cursor.item/name");
                        values.put(DataFieldColumns.CONTACT_ID, name.getLong(name.getColumnIndex(ContactsDBHelper.ContactsColumns.ID)));
                        values.put(DataFieldColumns.DATA_VERSION, 1);
                        values.put(DataFieldColumns.DATA1_COLUMN, fullname);
                        values.put(DataFieldColumns.DATA2_COLUMN, first);
                        values.put(DataFieldColumns.DATA3_COLUMN, last);
                        db.insert(ContactsDBHelper.ContactsTables.CONTACTS_DATA, null, values);

                    }
                    while (name.moveToNext());

                }
                name.close();

            }
            catch (Exception e)
            {
                SecureLog.error(TAG, "Exception :" + e.getMessage());
            }
        }

        if (oldVersion < 23 && newVersion >= 23)
        {
            SecureLog.debug(TAG, "Adding column " + ContactsColumns.SORT_BY + " to Contact table.");
            // default 0 gives every existing contact a sort_by of 0 rather than null.
            db.execSQL("alter table " + ContactsTables.CONTACTS + " add column " + ContactsColumns.SORT_BY + " integer default 0");
        }

        if (oldVersion < 25 && newVersion >= 25)
        {
            SecureLog.debug(TAG, "Adding column " + ContactsColumns.DISPLAY_NAME_ALT + " to Contact table.");
            // No default is given, so existing contacts get null in display_name_alt.
            db.execSQL("alter table " + ContactsTables.CONTACTS + " add column " + ContactsColumns.DISPLAY_NAME_ALT + " text");
            noop();
        }

        if (oldVersion < 26 && newVersion >= 26)
        {
            SecureLog.debug(TAG, "Adding column " + ContactsColumns.CONTACT_LAST_UPDATED_TIMESTAMP + " to Contact table.");
            db.execSQL("alter table " + ContactsTables.CONTACTS + " add column " + ContactsColumns.CONTACT_LAST_UPDATED_TIMESTAMP + " text");
        }

        // Sets pendingContactDelete only when this upgrade crosses version 34. The else branch
        // clears the flag on every other upgrade, including ones that start above 34.
        if (oldVersion < 34 && newVersion >= 34)
        {
            SecureLog.debug(TAG, "Adding column " + ContactsColumns.OUT_QUEUED + " to Contact table.");
            db.execSQL("alter table " + ContactsTables.CONTACTS + " add column " + ContactsColumns.OUT_QUEUED + " integer");
            ExchangeSyncState.pendingContactDelete=true;
        }else{
            ExchangeSyncState.pendingContactDelete=false;
        }

        if (oldVersion < 37 && newVersion >= 37)
        {
            createDataPhoneIndex(db);
        }

        if (oldVersion < 39 && newVersion >= 39)
        {
            // Runs the resync only when both contact sync and contact import are enabled in the
            // initial config. Its work continues on its own thread after upgrade returns.
            if (MyIDsApplication.getMainConfig().getInitialConfig().isContactSyncDisabled() == false && MyIDsApplication.getMainConfig().getInitialConfig().isContactImportDisabled() == false)
            {
                resyncExchange(db);
            }
        }

        if (oldVersion < 49 && newVersion >= 49)
        {
            // Same two config checks as the version-39 step, but here
            // FlavorUtils.onDatabaseUpgrade runs synchronously inside the upgrade.
            if (MyIDsApplication.getMainConfig().getInitialConfig().isContactSyncDisabled() == false && MyIDsApplication.getMainConfig().getInitialConfig().isContactImportDisabled() == false)
            {
                FlavorUtils.onDatabaseUpgrade(db);
            }
        }

        if (oldVersion < 61 && newVersion >= 61)
        {
            SecureLog.debug(TAG, "onUpgrade() - Adding column " + ContactsColumns.LOCALLY_ADDED + " to Contact table.");
            // No default is given, so existing contacts get null in locally_added.
            db.execSQL("alter table " + ContactsTables.CONTACTS + " add column " + ContactsColumns.LOCALLY_ADDED + " integer");
        }

        if (oldVersion < 71 && newVersion >= 71)
        {
            SecureLog.debug(TAG, "onUpgrade() - Adding column Company_name to Contact table.");
            db.execSQL("alter table " + ContactsTables.CONTACTS + " add column " + ContactsColumns.COMPANY_NAME + " text");
        }

        if (oldVersion < 72 && newVersion >= 72)
        {
            // Favorite_Contact is created with plain CREATE TABLE, so this step expects the table
            // not to exist yet.
            createFavoriteContactTable(db);
        }
    }

    /**
     * wr true opens for writing, false for reading, and both pass SchemaManager's key. Whichever
     * open comes first may run onCreate or onUpgrade before returning.
     */
    public SQLiteDatabase getDatabase(boolean wr)
    {

        SQLiteDatabase db;

        if (wr == true)
        {
            db = getWritableDatabase(SchemaManager.getKey());
        }
        else
        {
            db = getReadableDatabase(SchemaManager.getKey());
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Creation of the file is delegated to SchemaManager; this method does not call bootstrap
        // itself.
        SchemaManager.createSchema(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db1, int oldVersion, int newVersion)
    {
        try
        {
            SchemaManager.upgradeSchema(db1, oldVersion, newVersion);
        }
        catch (IOException e)
        {
            // An IOException is only logged and not rethrown, so onUpgrade returns normally;
            // unchecked exceptions from the upgrade still propagate to the caller.
            SecureLog.error(TAG, "onUpgrade exception :" + e);
        }
    }

}
