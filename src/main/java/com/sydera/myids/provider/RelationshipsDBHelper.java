/*
 * Holds the Relationships table's name, column names, reusable where clauses and full projection,
 * together with a singleton SQLCipher open helper for the "multiIdentities" database at version
 * 72. The static createTable and upgradeSchema cover only this table. The helper's onCreate and
 * onUpgrade hand the whole database to SchemaManager, and openDatabase supplies SchemaManager's
 * key on every open.
 */
package com.sydera.myids.provider;

import android.content.Context;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.log.SecureLog;

public class RelationshipsDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "RelationshipsDBHelper";
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static RelationshipsDBHelper instance = null;

    public interface RelationshipsMarkerB {
    }

    public interface RelationshipsMarkerC {
    }

    public interface RelationshipsTable {

        String TABLE_NAME = "Relationships";


        String[] TABLE_NAMES = {TABLE_NAME};

    }

    public interface RelationshipsColumns {
        String ID = "_id";
        String IDENTITY = "identity";
        String IDENTITY_NUMBER = "identity_number";
        String RELATION_NUM = "relation_num";
        String DEVICE_NUM = "device_num";
        String GUEST_NUM = "guest_num";
        String LAST_ACCESS = "last_access";
        String RESERVED = "reserved";
    }

    public interface RelationshipsMarkerF {
    }

    public interface RelationshipsWhere {
        /**
         * Takes three arguments in order: device number, guest number, identity.
         */
        String WHERE_DEVICE_GUEST_IDENTITY = RelationshipsColumns.DEVICE_NUM + "=? and " + RelationshipsColumns.GUEST_NUM + " =? and " + RelationshipsColumns.IDENTITY + "=?";
        String WHERE_DEVICE_RELATION = RelationshipsColumns.DEVICE_NUM + "=? and " + RelationshipsColumns.RELATION_NUM + "=?";
        /**
         * Takes the identity and then two patterns for relation_num; the caller supplies any %
         * wildcards.
         */
        String WHERE_IDENTITY_RELATION_LIKE = RelationshipsColumns.IDENTITY + "=? and (" + RelationshipsColumns.RELATION_NUM + " like ?" +
                " OR " + RelationshipsColumns.RELATION_NUM + " like ?)";
        /**
         * Matches the literal guest value 'private', so only the identity is passed as an
         * argument.
         */
        String WHERE_IDENTITY_PRIVATE = RelationshipsColumns.IDENTITY + "=? and " + RelationshipsColumns.GUEST_NUM + " ='private'";
        String WHERE_IDENTITY_GUEST_NULL = RelationshipsColumns.IDENTITY + "=? and " + RelationshipsColumns.GUEST_NUM + " IS NULL";
        String WHERE_GUEST_NULL = RelationshipsColumns.GUEST_NUM + " IS NULL";

    }

    public interface RelationshipsProjection {
        /**
         * The order matches the CREATE statement, so cursor column indexes follow this array.
         */
        String[] COLUMNS = new String[]{
                RelationshipsColumns.ID,
                RelationshipsColumns.IDENTITY,
                RelationshipsColumns.IDENTITY_NUMBER,
                RelationshipsColumns.RELATION_NUM,
                RelationshipsColumns.DEVICE_NUM,
                RelationshipsColumns.GUEST_NUM,
                RelationshipsColumns.LAST_ACCESS,
                RelationshipsColumns.RESERVED
        };
    }

    public static void createTable(SQLiteDatabase db) {
        SecureLog.info(TAG, "create() - Relationship Bootstrapping database version: 72");

        // The column order here matches RelationshipsProjection.COLUMNS.
        db.execSQL("CREATE TABLE Relationships ( _id integer  primary key ,identity integer ,identity_number text ,relation_num text ,device_num text ,guest_num text ,last_access integer ,reserved integer );");
    }

    /**
     * Makes no schema change for any version pair; it only logs.
     */
    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        SecureLog.infoRedacted(TAG, "upgrade()");
    }

    /**
     * synchronized so concurrent first calls create only one helper; the context from the first
     * call is the one kept.
     */
    public static synchronized RelationshipsDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RelationshipsDBHelper(context);
        }
        return instance;
    }

    private RelationshipsDBHelper(Context context) {
        // Uses the same file name and version as the other helpers, so all of them open one shared
        // database.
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
     * An IOException from SchemaManager is wrapped in a RuntimeException, so opening the database
     * fails instead of continuing with a partly upgraded schema.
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
