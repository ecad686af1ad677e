/* Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its native library does not load on
 * the JVM), written from this app's callers. It hands on to android.database.sqlite, which Robolectric runs.
 * THE PASSWORD IS TAKEN AND NOT APPLIED: the database files are plain, unencrypted SQLite.
 * An android.database.sqlite.SQLiteOpenHelper beneath, whose callbacks are handed on with the
 * database wrapped. */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override public void onCreate(android.database.sqlite.SQLiteDatabase db) { SQLiteOpenHelper.this.onCreate(wrap(db)); }
            @Override public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
            @Override public void onOpen(android.database.sqlite.SQLiteDatabase db) { SQLiteOpenHelper.this.onOpen(wrap(db)); }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.database != db) wrapped = new SQLiteDatabase(db);
        return wrapped;
    }

    /** The password is not applied (see the top of this file). */
    public SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrap(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** The password is not applied (see the top of this file). */
    public SQLiteDatabase getReadableDatabase(String password) {
        try {
            return wrap(helper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() { helper.close(); }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {}
}
