/* Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its native library does not load on
 * the JVM), written from this app's callers. It hands on to android.database.sqlite, which Robolectric runs.
 * THE PASSWORD IS TAKEN AND NOT APPLIED: the database files are plain, unencrypted SQLite. */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) { builder.setTables(inTables); }

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        try {
            return builder.query(db.database, projection, selection, selectionArgs, groupBy, having, sortOrder);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
