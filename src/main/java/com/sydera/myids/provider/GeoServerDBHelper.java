package com.sydera.myids.provider;

import android.content.Context;
import android.provider.BaseColumns;

import java.io.IOException;

import app.log.SecureLog;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Database Helper for the GeoServer table.
 */
public class GeoServerDBHelper extends SQLiteOpenHelper {

    /**
     * Tag for debugging purposes
     */
    private static final String TAG = "GeoServerDBHelper";

    // States GeoServer Schema Version
    private static final int SCHEMA_VERSION         = 72;
    /**
     * Thresholds used by upgrade. At 14 the GeoServer table is created, and at 16 the
     * vvm_addresses column is added. Both lie below SCHEMA_VERSION.
     */
    private static final int SCHEMA_VERSION__bc8    = 14;

    private static final int SCHEMA_VERSION_bc8 = 16;

    public interface ColumnMarker {}
    public interface ColumnNames {
        String ID               = BaseColumns._ID;

        String NAME             = "name";

        String SIP_ADDRESSES    = "sip_addresses";

        String ADK_ADDRESSES    = "adk_addresses";

        String AUTH_ADDRESSES   = "auth_addresses";

        String STUN_ADDRESSES   = "stun_addresses";

        String VVM_ADDRESSES    = "vvm_addresses";
    }

    public interface Columns {
        String[] COLUMNS = {
                ColumnNames.ID                  ,
                ColumnNames.NAME                ,
                ColumnNames.SIP_ADDRESSES       ,
                ColumnNames.ADK_ADDRESSES       ,
                ColumnNames.AUTH_ADDRESSES      ,
                ColumnNames.STUN_ADDRESSES      ,
                ColumnNames.VVM_ADDRESSES       ,

        };
    }

    /** Singleton implementation */
    private static GeoServerDBHelper instance;

    /**
     * Obtain the singleton helper instance, creating it on first use.
     *
     * @param rContext context.
     * @return the shared {@link GeoServerDBHelper}.
     */
    public static synchronized GeoServerDBHelper getInstance(Context rContext) {
        // synchronized stops two threads from building two helpers. Only the Context from the
        // first call is used.
        if(null == instance) {
            instance = new GeoServerDBHelper(rContext);
        }

        return instance;
    }

    /**
     * Constructor.
     *
     * @param rContext context.
     */
    private GeoServerDBHelper(Context rContext) {
        // A file whose stored version is lower than SCHEMA_VERSION gets onUpgrade with the old and
        // new numbers.
        super(rContext, "multiIdentities", null, SCHEMA_VERSION);
    }

    /**
     * Open a database handle using the schema key.
     *
     * @param rIsWritable open a writable or readable connection to the database.
     * @return a handle to the database.
     */
    public SQLiteDatabase getDatabase(boolean rIsWritable) {
        // Obtain database handle.
        SQLiteDatabase tDatabase = rIsWritable ? getWritableDatabase(SchemaManager.getKey()) : getReadableDatabase(SchemaManager.getKey());

        return tDatabase;
    }


    public static void createTable(SQLiteDatabase rDatabase) {
        SecureLog.info(TAG, "create() - Bootstrapping database version: " + SCHEMA_VERSION);

        // This builds the full current layout: seven columns including vvm_addresses, in the same
        // order as Columns.COLUMNS.
        String tStatement = "CREATE TABLE GeoServer ( " +
                ColumnNames.ID                  + " integer primary key NOT NULL ,"  +
                ColumnNames.NAME                + " text ," +
                ColumnNames.SIP_ADDRESSES       + " text ," +
                ColumnNames.ADK_ADDRESSES       + " text ," +
                ColumnNames.AUTH_ADDRESSES      + " text ," +
                ColumnNames.STUN_ADDRESSES      + " text ," +
                ColumnNames.VVM_ADDRESSES       + " text"  +
                " );";
        rDatabase.execSQL(tStatement);
    }

    @Override
    public void onCreate(SQLiteDatabase rDatabase) {
        SchemaManager.createSchema(rDatabase);
    }


    public static void upgrade(SQLiteDatabase rDatabase, int rOldVersion, int rUpdateVersion) {
        String tStatement = "";

        // Each step runs only when the range from rOldVersion to rUpdateVersion crosses its
        // threshold. "if not exists" keeps this from failing when the table is already present.
        // The table is created without vvm_addresses.
        if (rOldVersion < SCHEMA_VERSION__bc8 && rUpdateVersion >= SCHEMA_VERSION__bc8) {
            SecureLog.info(TAG, "upgrade() - Upgrading from version " + rOldVersion + " to " + rUpdateVersion);
            tStatement = "CREATE TABLE if not exists GeoServer ( " +
                    ColumnNames.ID                  + " integer primary key NOT NULL ,"  +
                    ColumnNames.NAME                + " text ," +
                    ColumnNames.SIP_ADDRESSES       + " text ," +
                    ColumnNames.ADK_ADDRESSES       + " text ," +
                    ColumnNames.AUTH_ADDRESSES      + " text ," +
                    ColumnNames.STUN_ADDRESSES      + " text"  +
                    " );";
            rDatabase.execSQL(tStatement);
        }

        // ALTER TABLE ADD COLUMN fails on an existing column, so this runs only from versions
        // below 16. For example, 15 to 20 adds it, while 16 to 20 skips it.
        if (rOldVersion < SCHEMA_VERSION_bc8 && rUpdateVersion >= SCHEMA_VERSION_bc8) {
            // Alter DB to add the VVM addresses column
            tStatement = "alter table GeoServer add column  "+ColumnNames.VVM_ADDRESSES+" text";
            rDatabase.execSQL(tStatement);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase rDatabase, int rOldVersion, int rNewVersion) {
        try {
            // An IOException is logged and rethrown, so the open fails and the stored version is
            // not bumped.
            SchemaManager.upgradeSchema(rDatabase, rOldVersion, rNewVersion);
        } catch (IOException ioe) {
            SecureLog.debug(TAG, "onUpgrade exception :" + ioe);
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

    }

    public interface TableMarker {}
    public interface GeoServerTable {
        /**
         * SQLite table names ignore case, so "geoserver" here names the same table as the
         * "GeoServer" used in the SQL above.
         */
        String TABLE_NAME       = "geoserver";

        String[] TABLE_NAMES = {TABLE_NAME};
    }

    public interface SortMarker {}
    public interface UriMarker {}
}
