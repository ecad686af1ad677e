/*
 * Holds the generic scratch table: an identity, an integer type and fifteen text columns data1 to
 * data15. It also defines a singleton SQLCipher open helper for the shared "multiIdentities"
 * database at version 72. upgradeSchema creates the table when an upgrade crosses version 56.
 * onCreate and onUpgrade delegate the whole database to SchemaManager, and openDatabase supplies
 * SchemaManager's key.
 */
package com.sydera.myids.provider;

import android.content.Context;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.log.SecureLog;

public class ScratchDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "ScratchDBHelper";
    private static ScratchDBHelper instance = null;
    /**
     * Integer type codes defined alongside the scratch table: 0 to 4, then 100 for the custom
     * value, leaving a gap.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;
    public static final int TYPE_FOURTH = 4;
    public static final int TYPE_CUSTOM = 100;

    public interface ScratchMarkerA {
    }

    public interface ScratchMarkerB {
    }

    public interface ScratchTable {
        String TABLE_NAME = "scratch";

        String[] TABLE_NAMES = {TABLE_NAME};

    }

    public interface ScratchColumns {


        String ID = "_id";
        String IDENTITY = "identity";
        String TYPE = "type";
        String DATA1 = "data1";
        String DATA2 = "data2";
        String DATA3 = "data3";
        String DATA4 = "data4";
        String DATA5 = "data5";
        String DATA6 = "data6";
        String DATA7 = "data7";
        String DATA8 = "data8";
        String DATA9 = "data9";
        String DATA10 = "data10";
        String DATA11 = "data11";
        String DATA12 = "data12";
        String DATA13 = "data13";
        String DATA14 = "data14";
        String DATA15 = "data15";

    }

    public interface ScratchMarkerF {
    }


    public interface ScratchProjection {
        /**
         * Column order matches the CREATE statement, so index 2 is type and data1 starts at index
         * 3.
         */
        String[] COLUMNS = new String[]{
                ScratchColumns.ID,
                ScratchColumns.IDENTITY,
                ScratchColumns.TYPE,
                ScratchColumns.DATA1,
                ScratchColumns.DATA2,
                ScratchColumns.DATA3,
                ScratchColumns.DATA4,
                ScratchColumns.DATA5,
                ScratchColumns.DATA6,
                ScratchColumns.DATA7,
                ScratchColumns.DATA8,
                ScratchColumns.DATA9,
                ScratchColumns.DATA10,
                ScratchColumns.DATA11,
                ScratchColumns.DATA12,
                ScratchColumns.DATA13,
                ScratchColumns.DATA14,
                ScratchColumns.DATA15
        };
    }

    public static void createTable(SQLiteDatabase db) {
        SecureLog.error(TAG, "Scratch Bootstrapping database version: 72");
        // Every data column is text, so numeric values stored in them come back as strings.
        String create = "CREATE TABLE scratch ( _id integer primary key ,identity integer ,type integer ,data1 text , data2 text , data3 text , data4 text , data5 text , data6 text , data7 text , data8 text , data9 text , data10 text , data11 text , data12 text , data13 text , data14 text , data15 text );";
        SecureLog.infoStrict(TAG, create);
        db.execSQL(create);
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created only when the upgrade crosses version 56. For example, 55 to 72
        // creates it, 56 to 72 does nothing, and 40 to 50 does nothing.
        if (oldVersion < 56 && newVersion >= 56) {
            createTable(db);
        }

        SecureLog.infoRedacted(TAG, "upgrade complete");
    }

    /**
     * synchronized lazy singleton; the context from the first call is kept.
     */
    public static synchronized ScratchDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScratchDBHelper(context);
        }
        return instance;
    }

    private ScratchDBHelper(Context context) {
        // Shares its database name and version with the other helpers.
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
     * The IOException is wrapped with a message and rethrown, so the database open fails.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            SchemaManager.upgradeSchema(db, oldVersion, newVersion);
        } catch (IOException e) {
            SecureLog.error(TAG, "onUpgrade exception :" + e);
            throw new RuntimeException("Schema upgrade failed", e);
        }

        return;
    }


}
