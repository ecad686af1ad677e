/* Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its native library does not load on
 * the JVM), written from this app's callers. It hands on to android.database.sqlite, which Robolectric runs.
 * THE PASSWORD IS TAKEN AND NOT APPLIED: the database files are plain, unencrypted SQLite.
 * Thrown in place of android.database.sqlite.SQLiteException by this stand-in's database calls. */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message, Throwable cause) { super(message, cause); }
}
