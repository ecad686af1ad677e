/*
 * Names the call-log tables and columns as string constants, and builds projections and join
 * clauses from them. It opens the SQLCipher database "multiIdentities" at version 72 through one
 * shared helper instance; ContactsDBHelper names the same file and version. bootstrap writes the
 * version-72 layout of Call_Groups, calls and call_cdr from nothing. upgrade instead moves an
 * older database forward, and each of its blocks runs only when oldVersion lies below that block's
 * threshold. getDatabase hands out readable or writable handles opened with the key from
 * SchemaManager, and the open-helper callbacks pass creation and upgrades to SchemaManager.
 */
package com.sydera.myids.provider;

import android.content.Context;

import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQL helper that defines the tables.
 */
public class CallsDBHelper extends SQLiteOpenHelper
{

    /**
     * Table names. CALL_TABLES holds only calls and call_groups, so code that loops over it does
     * not reach call_cdr.
     */
    static public interface CallsTables
    {
        String CALLS = "calls";
        String CALL_GROUPS = "call_groups";
        String CALL_CDR = "call_cdr";
        String[] CALL_TABLES = {CALLS, CALL_GROUPS};
    }

    public interface CallsMarkerA
    {
    }

    /**
     * Column names of call_groups. NUMBER, NUMBER_PRESENTATION, NUMBER_E164, DISPLAY, CONTACT and
     * PHOTO_URI appear only in the version-40 upgrade's CREATE TABLE, not in bootstrap.
     */
    public interface CallGroupsColumns
    {
        String ID = "_id";
        String IDENTITY = "identity";
        String NUMBER = "number";
        String NUMBER_PRESENTATION = "number_presentation";
        String NUMBER_E164 = "number_e164";
        String IS_READ = "is_read";
        String DISPLAY = "display";
        String LAST_DATE = "last_date";
        String CONTACT = "contact";
        String LAST_DURATION = "last_duration";
        String COUNT = "count";
        String PHOTO_URI = "photo_uri";
        String STATUS_1 = "status_1";
        String STATUS_2 = "status_2";
        String STATUS_3 = "status_3";
        String MISSED = "missed";
        String MISSED_COUNT = "missed_count";
        String RECIPIENT_CONTACT_ID = "recipient_contact_id";
    }

    public interface CallsMarkerB
    {
    }

    /**
     * Column names of calls. CALLS_ID carries the table prefix because CALLS_JOIN_TABLE also pulls
     * in call_groups, which has its own _id, and a bare _id would be ambiguous there.
     */
    public interface CallsColumns
    {
        String CALLS_ID = "calls._id";
        String IDENTITY = "identity";
        String DATE = "date";
        String DURATION = "duration";
        String IS_READ = "is_read";
        String GEOCODED_LOCATION = "geocoded_location";
        String CACHED_NUMBER_TYPE = "cached_number_type";
        String INCOMING = "incoming";
        String COMPLETED = "completed";
        String CONNECTED = "connected";
        String CALL_GROUP = "call_group";
        String CALL_TYPE = "call_type";
    }

    public interface CallsMarkerC
    {
    }

    /**
     * Column names of call_cdr. IDENTITY_ID references Identities(_id) with ON DELETE CASCADE, so
     * when SQLite foreign keys are enabled, deleting an identity removes its CDR rows.
     */
    public interface CallCdrColumns
    {
        String ID = "_id";
        String IDENTITY_ID = "identity_id";
        String XCAFE_SESSION_ID = "xcafe_session_id";
        String CDR_REPORT = "cdr_report";
        String DELIVERY_STATUS = "delivery_status";
        String CREATED_ON = "created_on";

    }

    public interface CallProjections
    {
        /**
         * Selects every calls column defined here. The prefixed _id lets the same projection run
         * against the plain calls table or against CALLS_JOIN_TABLE.
         */
        String[] CALLS_PROJECTION = new String[]{CallsColumns.CALLS_ID, CallsColumns.IDENTITY,
                CallsColumns.DATE, CallsColumns.DURATION, CallsColumns.IS_READ, CallsColumns.GEOCODED_LOCATION,
                CallsColumns.CACHED_NUMBER_TYPE, CallsColumns.INCOMING, CallsColumns.COMPLETED, CallsColumns.CONNECTED, CallsColumns.CALL_GROUP, CallsColumns.CALL_TYPE};

        /**
         * contact_id, e164_phone_number, phone_number and profile_pic are never created in
         * call_groups by this class. The projection therefore only resolves against a join that
         * supplies them, such as CALL_GROUPS_JOIN_TABLE.
         */
        String[] CALL_GROUPS_PROJECTION = new String[] {CallsTables.CALL_GROUPS + "." + CallGroupsColumns.ID, CallGroupsColumns.IDENTITY,
                CallGroupsColumns.IS_READ, CallGroupsColumns.LAST_DATE, CallGroupsColumns.LAST_DURATION,
                CallGroupsColumns.COUNT, CallGroupsColumns.STATUS_1, CallGroupsColumns.STATUS_2,
                CallGroupsColumns.STATUS_3, CallGroupsColumns.MISSED, CallGroupsColumns.MISSED_COUNT, CallGroupsColumns.RECIPIENT_CONTACT_ID,
                ContactsDBHelper.ContactsColumns.ID, ContactsDBHelper.ContactsColumns.DISPLAY_NAME,
                "contact_id", "e164_phone_number",
                "phone_number", "profile_pic"};
    }

    public interface CallJoinQueries
    {
        String CALLS_TABLE = CallsTables.CALLS;
        /**
         * Because this is a left join, a group whose recipient_contact_id is null or matches no
         * MMLRecipientContacts row still yields one row, with every contact column null.
         */
        String CALL_GROUPS_JOIN_TABLE=CallsTables.CALL_GROUPS + " left join MMLRecipientContacts on " + CallsTables.CALL_GROUPS + "." + CallGroupsColumns.RECIPIENT_CONTACT_ID + " = MMLRecipientContacts._id";

        /**
         * Links each call to its group through call_group, then the group to its recipient
         * contact. Example: a call whose call_group is null still appears once, with all
         * call_groups and contact columns null.
         */
        String CALLS_JOIN_TABLE=CallsTables.CALLS + " left join " + CallsTables.CALL_GROUPS + " on " + CallsTables.CALLS + "." + CallsColumns.CALL_GROUP + " = " + CallsTables.CALL_GROUPS + "." + CallGroupsColumns.ID + " left join MMLRecipientContacts on " + CallsTables.CALL_GROUPS + "." + CallGroupsColumns.RECIPIENT_CONTACT_ID + " = MMLRecipientContacts._id";

    }


    private final static String TAG = "CallsDBHelper";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CallsDBHelper s_instance;

    /**
     * synchronized, so two threads making the first call together still build only one helper. The
     * Context from that first call is the one kept; Contexts passed later are ignored.
     */
    public static synchronized CallsDBHelper getInstance(Context context)
    {
        if (s_instance == null)
        {
            s_instance = new CallsDBHelper(context);
        }
        return s_instance;
    }

    private CallsDBHelper(Context context)
    {
        // Uses the same file name and version as ContactsDBHelper, so both helpers open one
        // database; a version change has to be made in both places.
        super(context, "multiIdentities", null, 72);
    }


    /**
     * Uses plain CREATE TABLE for Call_Groups and calls, so execSQL throws if either table already
     * exists. Only call_cdr, created through the shared helper, tolerates being created twice.
     */
    public static void bootstrap(SQLiteDatabase db)
    {
        SecureLog.error(TAG, "Calls Bootstrapping database version: 72");
        db.execSQL("CREATE TABLE Call_Groups ( "
                + "_id integer primary key NOT NULL"
                + " ," + CallGroupsColumns.IDENTITY + " integer"
                + " ," + CallGroupsColumns.IS_READ + " boolean"
                + " ," + CallGroupsColumns.LAST_DATE + " integer"
                + " ," + CallGroupsColumns.LAST_DURATION + " integer"
                + " ," + CallGroupsColumns.COUNT + " integer"
                + " ," + CallGroupsColumns.STATUS_1 + " text"
                + " ," + CallGroupsColumns.STATUS_2 + " text"
                + " ," + CallGroupsColumns.STATUS_3 + " text"
                + " ," + CallGroupsColumns.MISSED + " boolean"
                + " ," + CallGroupsColumns.MISSED_COUNT + " integer"
                + " ," + CallGroupsColumns.RECIPIENT_CONTACT_ID + " integer"
                + " );");

        // Only writes the calls DDL to the log; the identical statement is executed right below,
        // and the two strings have to be edited together.
        SecureLog.infoStrict(TAG, "CREATE TABLE " + CallsTables.CALLS + " ( "
                + "_id integer primary key"
                + " ," + CallsColumns.IDENTITY + " integer"
                + " ," + CallsColumns.DATE + " integer"
                + " ," + CallsColumns.DURATION + " integer"
                + " ," + CallsColumns.IS_READ + " integer"
                + " ," + CallsColumns.GEOCODED_LOCATION + " text"
                + " ," + CallsColumns.CACHED_NUMBER_TYPE + " integer"
                + " ," + CallsColumns.INCOMING + " boolean"
                + " , " + CallsColumns.COMPLETED + " boolean"
                + " , " + CallsColumns.CONNECTED + " integer"
                + " ," + CallsColumns.CALL_GROUP + " integer"
                + " ," + CallsColumns.CALL_TYPE + " integer"
                + " );");

        db.execSQL("CREATE TABLE " + CallsTables.CALLS + " ( "
                + "_id integer primary key"
                + " ," + CallsColumns.IDENTITY + " integer"
                + " ," + CallsColumns.DATE + " integer"
                + " ," + CallsColumns.DURATION + " integer"
                + " ," + CallsColumns.IS_READ + " integer"
                + " ," + CallsColumns.GEOCODED_LOCATION + " text"
                + " ," + CallsColumns.CACHED_NUMBER_TYPE + " integer"
                + " ," + CallsColumns.INCOMING + " boolean"
                + " , " + CallsColumns.COMPLETED + " boolean"
                + " , " + CallsColumns.CONNECTED + " integer"
                + " ," + CallsColumns.CALL_GROUP + " integer"
                + " ," + CallsColumns.CALL_TYPE + " integer"
                + " );");

        createCallCdrTable(db);
    }

    /**
     * Shared by bootstrap and upgrade. IF NOT EXISTS makes repeated calls harmless, and a null db
     * skips both the log and the statement.
     */
    private static void createCallCdrTable(SQLiteDatabase db)
    {
        if(null != db)
        {
            SecureLog.infoStrict(TAG, "CREATE TABLE IF NOT EXISTS " + CallsTables.CALL_CDR +
                    " ( "
                    + CallCdrColumns.ID + " integer primary key NOT NULL "
                    + "," + CallCdrColumns.IDENTITY_ID + " integer "
                    + "," + CallCdrColumns.XCAFE_SESSION_ID + " text NOT NULL "
                    + "," + CallCdrColumns.CDR_REPORT + " text "
                    + "," + CallCdrColumns.DELIVERY_STATUS + " boolean "
                    + "," + CallCdrColumns.CREATED_ON + " integer "
                    + "," + "FOREIGN KEY " + "(" + CallCdrColumns.IDENTITY_ID + ") "
                    + "REFERENCES Identities (_id) "
                    + "ON DELETE CASCADE ON UPDATE NO ACTION "
                    + ");");


            db.execSQL("CREATE TABLE IF NOT EXISTS " + CallsTables.CALL_CDR +
                    " ( "
                    + CallCdrColumns.ID + " integer primary key NOT NULL "
                    + "," + CallCdrColumns.IDENTITY_ID + " integer "
                    + "," + CallCdrColumns.XCAFE_SESSION_ID + " text NOT NULL "
                    + "," + CallCdrColumns.CDR_REPORT + " text "
                    + "," + CallCdrColumns.DELIVERY_STATUS + " boolean "
                    + "," + CallCdrColumns.CREATED_ON + " integer "
                    + "," + "FOREIGN KEY " + "(" + CallCdrColumns.IDENTITY_ID + ") "
                    + "REFERENCES Identities (_id) "
                    + "ON DELETE CASCADE ON UPDATE NO ACTION "
                    + ");");
        }
    }
    /**
     * One call applies every missing step in ascending order. Example: oldVersion 40 to newVersion
     * 72 runs the call_cdr step (40 <= 69), both version-41 blocks and the 46 and 65 steps, but
     * skips the 4 and 40 steps.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        SecureLog.infoRedacted(TAG, "upgrade oldVersion : " + oldVersion);
        // Tests oldVersion only, so any upgrade from version 69 or lower creates call_cdr,
        // whatever newVersion is.
        if(oldVersion <= 69)
        {
            createCallCdrTable(db);
        }

        if(oldVersion <= 4 && newVersion > 4)
        {

            SecureLog.infoRedacted(TAG, "Adding 'connected' column");
            // Unlike the later ALTERs, this one has no try block, so a failure here propagates out
            // of upgrade and the remaining steps are not applied.
            db.execSQL("alter table " + CallsTables.CALLS + " add column " + CallsColumns.CONNECTED + " integer;");
            // Backfills every existing call row: identity becomes the id of the identity active at
            // upgrade time, and connected becomes 0.
            long me = MyIDsApplication.getActiveIdentityId();
            db.execSQL("UPDATE calls SET identity=" + me  + ";");
            db.execSQL("UPDATE calls SET connected=0;");
        }

        if(oldVersion < 40  && newVersion >= 40)
        {
            // Because of "if not exists", a Call_Groups table that already exists is left as it is
            // and gains none of the columns listed here.
            db.execSQL("CREATE TABLE if not exists Call_Groups ( "
                    + "_id integer primary key NOT NULL"
                    + " ," + CallGroupsColumns.IDENTITY + " integer"
                    + " ," + CallGroupsColumns.NUMBER + " text"
                    + " ," + CallGroupsColumns.NUMBER_PRESENTATION + " text"
                    + " ," + CallGroupsColumns.NUMBER_E164 + " text"
                    + " ," + CallGroupsColumns.IS_READ + " boolean"
                    + " ," + CallGroupsColumns.DISPLAY + " text"
                    + " ," + CallGroupsColumns.LAST_DATE + " integer"
                    + " ," + CallGroupsColumns.CONTACT + " integer"
                    + " ," + CallGroupsColumns.LAST_DURATION + " integer"
                    + " ," + CallGroupsColumns.COUNT + " integer"
                    + " ," + CallGroupsColumns.PHOTO_URI + " text"
                    + " ," + CallGroupsColumns.STATUS_1 + " text"
                    + " ," + CallGroupsColumns.STATUS_2 + " text"
                    + " ," + CallGroupsColumns.STATUS_3 + " text"
                    + " ," + CallGroupsColumns.MISSED + " boolean"
                    + " );");
            // ALTER TABLE ADD COLUMN throws when the column already exists. The catch only logs a
            // warning, so the upgrade carries on to the next step.
            try
            {
                db.execSQL("alter table " + CallsTables.CALLS + " add column " + CallsColumns.CALL_GROUP + " integer; ");

            }
            catch (Exception e)
            {
                SecureLog.warn(TAG, "call group column already present");
            }


        }

        if(oldVersion < 41  && newVersion >= 41) {
            try
            {
                db.execSQL("alter table Call_Groups add column " + CallGroupsColumns.MISSED + " boolean; ");

            } catch (Exception e){
                SecureLog.warn(TAG, "call group column already present");
            }
        }
        // Same ALTER under the same condition as the block above. If that block added the column,
        // this one throws and only the warning is logged.
        if(oldVersion < 41  && newVersion >= 41)
        {
            try
            {
                db.execSQL("alter table Call_Groups add column " + CallGroupsColumns.MISSED + " boolean; ");

            } catch (Exception e){
                SecureLog.warn(TAG, "call group column already present");
            }
        }

        //Missed_count added
        if(oldVersion < 46  && newVersion >= 46)
        {
            try
            {
                db.execSQL("alter table Call_Groups add column " + CallGroupsColumns.MISSED_COUNT + " integer; ");
            }
            catch (Exception e)
            {
                SecureLog.warn(TAG, "call group column already present");
            }

        }

        // The two columns are added in separate try blocks, so an already present
        // recipient_contact_id does not stop call_type from being added.
        if(oldVersion < 65  && newVersion >= 65)
        {
            try
            {
                db.execSQL("alter table Call_Groups add column " + CallGroupsColumns.RECIPIENT_CONTACT_ID + " integer; ");
            }
            catch (Exception e)
            {
                SecureLog.warn(TAG,  "upgrade() - call group column RECIPIENT_CONTACT_ID already present");
            }

            try
            {
                db.execSQL("alter table " + CallsTables.CALLS + " add column " + CallsColumns.CALL_TYPE + " integer; ");

            } catch (Exception e){
                SecureLog.warn(TAG, "upgrade() - call column CALL_TYPE already present");
            }
        }
    }

    /**
     * wr true opens for writing, false for reading, and both pass SchemaManager's key. Whichever
     * open comes first may make SQLiteOpenHelper run onCreate or onUpgrade before returning.
     */
    public SQLiteDatabase getDatabase(boolean wr)
    {

        SQLiteDatabase db;
        if (wr == true) {
            db = getWritableDatabase(SchemaManager.getKey());
        } else {
            db = getReadableDatabase(SchemaManager.getKey());
        }
        return db;
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Creation of the file is delegated to SchemaManager; this method does not call bootstrap
        // itself.
        SchemaManager.createSchema(sqLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase1, int oldVersion, int newVersion) {
        // An IOException from the upgrade is logged and rethrown, so SQLiteOpenHelper does not
        // store the new version and the upgrade is tried again on the next open.
        try{
            SchemaManager.upgradeSchema(sqLiteDatabase1, oldVersion, newVersion);
        }catch(IOException e){
            SecureLog.error(TAG, "onUpgrade exception :" + e);
            throw new RuntimeException(e);
        }
    }

}
