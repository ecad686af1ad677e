/*
 * Holds the schedules table's name, columns and projection, and a singleton SQLCipher open helper
 * for the shared "multiIdentities" database at version 72. createTable issues the full current
 * CREATE statement. upgradeSchema adds the later columns only when upgrading from version 1.
 * onCreate and onUpgrade delegate the whole database to SchemaManager, and openDatabase supplies
 * SchemaManager's key.
 */
package com.sydera.myids.provider;

import android.content.Context;

import java.io.IOException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.log.SecureLog;

public class SchedulesDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "SchedulesDBHelper";
    private static SchedulesDBHelper instance = null;

    public interface SchedulesMarkerA {
    }

    public interface SchedulesMarkerB {
    }

    public interface SchedulesTable {

        String TABLE_NAME = "schedules";


        String[] TABLE_NAMES = {TABLE_NAME};

    }

    public interface SchedulesColumns {


        String ID = "_id";
        String IDENTITY = "identity";
        String ACTIVE = "active";
        String FORWARDING = "forwarding";
        String NAME = "name";
        String START = "start";
        String DURATION = "duration";
        String END = "end";
        String DAYS = "days";
        String ALL_DAY_EVENT = "alldayevent";
        String SEND_TO_VM = "sendtovm";
        String NUMBER = "number";
        String COLOR = "color";

    }

    public interface SchedulesMarkerF {
    }

    public interface SchedulesProjection {
        /**
         * The order matches the CREATE statement in createTable.
         */
        String[] COLUMNS = new String[]{
                SchedulesColumns.ID,
                SchedulesColumns.IDENTITY,
                SchedulesColumns.ACTIVE,
                SchedulesColumns.FORWARDING,
                SchedulesColumns.NAME,
                SchedulesColumns.START,
                SchedulesColumns.DURATION,
                SchedulesColumns.END,
                SchedulesColumns.DAYS,
                SchedulesColumns.ALL_DAY_EVENT,
                SchedulesColumns.SEND_TO_VM,
                SchedulesColumns.NUMBER,
                SchedulesColumns.COLOR

        };
    }

    public static void createTable(SQLiteDatabase db) {
        // The bootstrap message is logged at error level, and the full statement is logged below
        // at strict info level.
        SecureLog.error(TAG, "create() - Schedules Bootstrapping database version: 72");

        String value =
                "CREATE TABLE schedules ( _id integer primary key ,identity integer ,active boolean ,forwarding boolean ,name text ,start integer ,duration integer ,end integer ,days integer , alldayevent integer ,sendtovm integer ,number text , color integer );";
        SecureLog.infoStrict(TAG, "create() - value: " + value);
        db.execSQL(value
        );
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The loop body runs at least once and calls addNewColumns only on the pass where
        // oldVersion is 1. For example, going from 1 to 72 adds the columns once and then just
        // counts up to 72, while going from 5 to 72 adds nothing.
        while (true) {
            if (oldVersion == 1) {
                addNewColumns(db);
            }
            oldVersion++;
            if (oldVersion >= newVersion) {
                break;
            }
        }


        SecureLog.infoRedacted(TAG, "upgrade() - complete");
    }

    /**
     * Adds the five columns that are not in the version-1 table. If one ALTER fails, the remaining
     * ones are skipped, the exception is only printed, and the upgrade carries on.
     */
    private static void addNewColumns(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.execSQL("ALTER TABLE schedules ADD COLUMN days INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE schedules ADD COLUMN alldayevent INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE schedules ADD COLUMN sendtovm INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE schedules ADD COLUMN number TEXT");
                // A new color column defaults to -1; the three flag-like columns default to 0 and
                // number has no default.
                db.execSQL("ALTER TABLE schedules ADD COLUMN color INTEGER DEFAULT -1");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * synchronized so only one helper is ever created; later calls ignore their context argument.
     */
    public static synchronized SchedulesDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SchedulesDBHelper(context);
        }
        return instance;
    }

    private SchedulesDBHelper(Context context) {
        // The same database name and version as the other helpers, so this helper opens the shared
        // file.
        super(context, "multiIdentities", null, 72);
    }

    public SQLiteDatabase openDatabase(boolean writable) {
        return writable ? getWritableDatabase(SchemaManager.getKey()) : getReadableDatabase(SchemaManager.getKey());
    }

    public void onCreate(SQLiteDatabase db) {
        SchemaManager.createSchema(db);
    }

    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * A failed SchemaManager upgrade is rethrown unchecked, so the open fails.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            SchemaManager.upgradeSchema(db, oldVersion, newVersion);

        } catch (IOException e) {
            SecureLog.error(TAG, "onUpgrade exception :" + e);
            throw new RuntimeException(e);
        }
        return;
    }

}
