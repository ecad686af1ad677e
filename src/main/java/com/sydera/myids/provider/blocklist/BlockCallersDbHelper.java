/*
 * Singleton SQLCipher open helper for the shared "multiIdentities" database at version 72, plus
 * static routines that create and migrate the block_callers table. getDatabase opens the database
 * with the passphrase from SchemaManager.getKey(), while onCreate and onUpgrade delegate all
 * schema work to SchemaManager. create and upgradeSchema are static and take the database as a
 * parameter, so they need no helper instance. The nested interfaces hold the table and column
 * names that the content provider also uses.
 */
package com.sydera.myids.provider.blocklist;

import android.content.Context;

import com.sydera.myids.provider.SchemaManager;
import app.log.SecureLog;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class BlockCallersDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "BlockCallersDBHelper";
    private static BlockCallersDbHelper instance;

    private BlockCallersDbHelper(Context context) {
        // Private so instances come only from getInstance; version 72 is compared with the stored
        // version to choose between onCreate and onUpgrade.
        super(context, "multiIdentities", null, 72);
    }

    /**
     * Create is a static function which builds the block callers table.
     * <p>
     * It takes a parameter of type SQLiteDatabase and does the actual building.
     */
    public static void create(SQLiteDatabase db) {
        SecureLog.error(TAG, "create() - BlockCallers Bootstrapping database version: 72");

        createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {

        // IF NOT EXISTS lets create and upgradeSchema both run this on a database that already has
        // the table; the new table already includes phone_type.
        String tableDescription =
                "CREATE TABLE IF NOT EXISTS " + BlockCallersTable.TABLE_NAME + " ( " +
                        BlockCallersColumns.ID + " integer primary key NOT NULL " + "," +
                        BlockCallersColumns.CONTACT_ID + " integer " + "," +
                        BlockCallersColumns.PHONE_NUMBER + " text " + "," +
                        BlockCallersColumns.PHOTO_THUMB_URI + " text " + "," +
                        BlockCallersColumns.IDENTITY + " integer " + "," +
                        BlockCallersColumns.DISPLAY_NAME + " text " + "," +
                        BlockCallersColumns.PHONE_TYPE + " text " +
                        ");";

        db.execSQL(tableDescription);
    }

    public static synchronized BlockCallersDbHelper getInstance(Context context) {

        // synchronized makes the null check and construction one step, so concurrent callers share
        // a single instance that keeps the first caller's context.
        if (instance == null) {
            instance = new BlockCallersDbHelper(context);
        }
        return instance;
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases from version 53 or earlier get the table, e.g. an upgrade from 50 creates it.
        if (oldVersion <= 53){
            createTable(db);
        }
        // Runs for every target of 54 or more, whatever oldVersion is; if phone_type already
        // exists, as after createTable above, SQLite rejects the ALTER and the catch only logs it,
        // e.g. 50 to 72 creates the table and then logs the failed ALTER.
        if (newVersion >= 54) {
            try {
                String tableDescription = "alter table " + BlockCallersTable.TABLE_NAME + " add column " + BlockCallersColumns.PHONE_TYPE + " text";
                db.execSQL(tableDescription);
            }catch (Exception e){
                SecureLog.error(TAG, "upgrade() - Exception: " + e.getMessage());
            }
        }
    }

    public SQLiteDatabase getDatabase(boolean readOnly) {
        SQLiteDatabase db;
        if (readOnly) {
            // Both branches pass the SchemaManager key as the SQLCipher passphrase; the open
            // helper keeps the opened database, so later calls reuse it while it stays open.
            db = getReadableDatabase(SchemaManager.getKey());
        } else {
            db = getWritableDatabase(SchemaManager.getKey());
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // handled by SchemaManager
        SchemaManager.createSchema(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /**
         * This is handled by SchemaManager.
         */
        try {
            SchemaManager.upgradeSchema(db, oldVersion, newVersion);
        } catch (IOException e) {
            // The IOException is rethrown, so the upgrade transaction is not committed and the
            // helper does not record the new version.
            SecureLog.error(TAG, "onUpgrade exception :" + e);
            throw new RuntimeException(e);
        }
    }

    public interface BlockCallersColumns {
        /**
         * Android cursor adapters expect a column named _id; the provider also matches it against
         * the last URI segment.
         */
        String ID = "_id";
        String CONTACT_ID = "contact_id";
        String PHONE_NUMBER = "phone_number";
        String IDENTITY = "_identity";
        String PHOTO_THUMB_URI = "photo_thumb_uri";
        String DISPLAY_NAME = "display_name";
        String PHONE_TYPE = "phone_type";

    }

    public interface BlockCallersTable {
        String TABLE_NAME = "block_callers";
    }
}
