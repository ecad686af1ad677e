package com.sydera.myids.provider;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.sydera.myids.app.MyIDsApplication;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import app.log.SecureLog;

public class SqlCipherDBMigrator {
    private static final String TAG = "SqlCipherDBMigrator";

    public static void checkAndMigrateDatabase(Context context, final String dbName, final String key){

        // A one-element array lets the anonymous hook store its result, because a captured local
        // variable must be effectively final.
        boolean[] status = new boolean[]{false};
        boolean isDbMigrated = MyIDsApplication.getMainConfig().getSettings().isDbMigrated();
        boolean isFreshInstall = MyIDsApplication.getMainConfig().getSettings().isFreshInstall();
        SecureLog.info(TAG, "checkAndMigrateDatabase: IsDbMigrated value : " +isDbMigrated+ "  isFreshInstall Value : " +isFreshInstall);

        if(context.getDatabasePath(dbName).exists()) {
            // Once a fresh install has been recorded, later calls with the file present do
            // nothing.
            if (!isFreshInstall) {

                SecureLog.info(TAG, "checkAndMigrateDatabase: Original File exist");

                final String databasePath = context.getDatabasePath(dbName).getAbsolutePath();
                SQLiteDatabase databaseTmp = null;

                try {
                    databaseTmp = SQLiteDatabase.openOrCreateDatabase(databasePath, key, null, new SQLiteDatabaseHook() {
                        @Override
                        public void preKey(SQLiteDatabase database) {
                        }

                        @Override
                        public void postKey(SQLiteDatabase database) {
                            database.rawExecSQL("PRAGMA cipher_default_compatibility=3;");
                            database.rawExecSQL("PRAGMA kdf_iter=1000;");
                            database.rawExecSQL("PRAGMA cipher_default_kdf_iter=1000;");

                            if (!isDbMigrated) {
                                // SQLCipher reports 0 from cipher_migrate on success. A
                                // non-numeric result makes valueOf throw before the flag is set,
                                // and that exception reaches the catch below.
                                String value = queryStringValue(database, "PRAGMA cipher_migrate");
                                status[0] = Integer.valueOf(value).intValue() == 0;
                                MyIDsApplication.getMainConfig().getSettings().setDbMigrated(true);
                                SecureLog.info(TAG, "checkAndMigrateDatabase status value: " + status[0]);
                            }
                        }
                    });

                    SecureLog.info(TAG, "checkAndMigrateDatabase DB version: " + databaseTmp.getVersion());
                } catch (Exception ex) {
                    // Open or migrate failures are only logged; the caller continues either way.
                    SecureLog.error(TAG, "Exception while trying to open db: " + ex);
                } finally {
                    if (databaseTmp != null) {
                        // The temporary handle is always closed here; this method does not hand it
                        // out.
                        databaseTmp.close();
                    }
                }
            }
        } else {
            SecureLog.info(TAG, "checkAndMigrateDatabase: Original File doesnot exist - fresh install");

            // With no file on disk there is nothing to migrate, so both flags are set up front.
            MyIDsApplication.getMainConfig().getSettings().setDbMigrated(true);
            MyIDsApplication.getMainConfig().getSettings().setFreshInstall(true);
            SecureLog.info(TAG, "checkAndMigrateDatabase else: IsDbMigrated value : " +MyIDsApplication.getMainConfig().getSettings().isDbMigrated()+ "  isFreshInstall Value : " +MyIDsApplication.getMainConfig().getSettings().isFreshInstall());
        }
    }

    /**
     * Returns the first column of the query's first row as a string, or "" if no cursor is
     * returned. It casts to net.sqlcipher.Cursor, so it expects a SQLCipher database.
     */
    public static String queryStringValue(SupportSQLiteDatabase database, String query) {
        net.sqlcipher.Cursor cursor = (net.sqlcipher.Cursor) database.query(query, new String[0]);
        if (cursor != null) {
            cursor.moveToFirst();
            String value = cursor.getString(0);
            cursor.close();
            return value;
        }
        return "";
    }
}
