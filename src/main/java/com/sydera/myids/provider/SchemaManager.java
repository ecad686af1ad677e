/*
 * Builds and upgrades the shared SQLCipher schema by calling each table helper in a fixed order,
 * and converts an unencrypted database file into an encrypted one. upgradeSchema records the
 * versions in static fields, and getCurrentVersion reads them back. The key comes from a native
 * method.
 */
package com.sydera.myids.provider;

import android.content.Context;

import app.log.SecureLog;

import com.sydera.branding.provider.VvmDatabaseHelper;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.provider.MessagesDataBaseHelper;
import com.sydera.myids.messaging.provider.RecipientDatabaseHelper;
import com.sydera.myids.provider.blocklist.BlockCallersDbHelper;
import com.sydera.myids.util.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class SchemaManager {

    private static final	String	TAG	= "SchemaManager";
    public static final String DATABASE_NAME = "multiIdentities";
    private static int newVersion;
    public static final int DATABASE_VERSION = 72;
    private static int oldVersion;
    
    public static void encryptDatabase(Context context, String dbName, String password) throws IOException {
        // Returns early unless the file starts with the plain SQLite header, so an already
        // encrypted file is left untouched.
        if (!isPlainDatabase(context, dbName)) return;

        File originalFile = context.getDatabasePath(dbName);

        if (originalFile.exists()) {
            // The encrypted copy is built in a temp file in the cache directory and replaces the
            // original only after the export has finished.
            File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

            // quotes are doubled so the values stay inside their SQL string literals
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                    newFile.getAbsolutePath().replace("'", "''"), String.valueOf(password).replace("'", "''")));
            // Copies every table of the open plain database into the attached encrypted one.
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted;");

            // The schema version is read before closing and written into the new file, so the
            // encrypted copy reports the same version as the original.
            int version = db.getVersion();
            db.close();

            db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), password, null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            originalFile.delete();
            newFile.renameTo(originalFile);
        }
    }

    private static boolean isPlainDatabase(Context context, String dbName) {

        boolean result = true;
        File file = context.getDatabasePath(dbName);
        FileInputStream in = null;

        try {
            // A plain SQLite file begins with the text "SQLite format 3", which is fifteen bytes
            // long. A file shorter than that counts as not plain.
            byte[] buffer = new byte[15];
            in = FileUtils.openInputStream(file);
            if (in.read(buffer) == 15) {
                String stringBuffer = new String(buffer);
                String SQLITE3MAGIC = "SQLite format 3";

                result = SQLITE3MAGIC.equals(stringBuffer);
            } else {
                result = false;
            }
        } catch (IOException e) {
            SecureLog.error(TAG, "IOException value : " + e.getMessage() );
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
                SecureLog.error( TAG, "IOException value2 : " + e1.getMessage() );
            }
        }
        return result;
    }

    public static String getKey() {

        return getValue();

    }

    public static int getNewVersion() {
        return newVersion;
    }

    public static int getCurrentVersion() {
        // oldVersion is set only by upgradeSchema, so before any upgrade in this process the
        // version is read from the database through ContactsDBHelper.
        if (oldVersion > 0) {
            return oldVersion;
        } else {
            return ContactsDBHelper.getVersion(MyIDsApplication.getContext());
        }
    }

    public static void createSchema(SQLiteDatabase db) {
        SecureLog.info(TAG, "onCreate");
        CallsDBHelper.bootstrap(db);
        ContactsDBHelper.bootstrap(db);
        IdentitiesDbHelper.createIdentitiesTable(db);
        RelationshipsDBHelper.createTable(db);
        SchedulesDBHelper.createTable( db);
        ScratchDBHelper.createTable(db);
        VvmDatabaseHelper.createTables(db);
        GeoServerDBHelper.createTable( db );
        BlockCallersDbHelper.create( db );
        RecipientDatabaseHelper.createTable( db );
        MessagesDataBaseHelper.createTables( db );
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion,
                                     int newVersion) throws IOException {
        SecureLog.info(TAG, "OnUpgrade");
        CallsDBHelper.upgrade(db, oldVersion, newVersion);
        IdentitiesDbHelper.upgradeDatabase(db, oldVersion, newVersion);
        RelationshipsDBHelper.upgradeSchema(db, oldVersion, newVersion);
        ContactsDBHelper.upgrade(db, oldVersion, newVersion);
        SchedulesDBHelper.upgradeSchema( db, oldVersion, newVersion );
        ScratchDBHelper.upgradeSchema( db, oldVersion, newVersion );
        VvmDatabaseHelper.upgradeSchema( db, oldVersion, newVersion );
        GeoServerDBHelper.upgrade( db, oldVersion, newVersion );
        BlockCallersDbHelper.upgradeSchema( db, oldVersion, newVersion );
        RecipientDatabaseHelper.upgradeTable( db, oldVersion, newVersion );
        MessagesDataBaseHelper.upgrade( db, oldVersion, newVersion );
        SchemaManager.oldVersion = oldVersion;
        SchemaManager.newVersion = newVersion;
        MyIDsApplication.getMainConfig().getSettings().saveOldDbVer(oldVersion);
        // Runs only when an upgrade crosses version 72. For example, 70 to 72 deletes the channel,
        // but 72 to 73 does not.
        if (oldVersion < DATABASE_VERSION && newVersion >= DATABASE_VERSION) {
            NotificationHelper.deleteCallBackgroundChannel();
        }
        
    }

    private static native String getValue();

}
