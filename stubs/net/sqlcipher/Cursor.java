/* Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its native library does not load on
 * the JVM), written from this app's callers. It hands on to android.database.sqlite, which Robolectric runs.
 * THE PASSWORD IS TAKEN AND NOT APPLIED: the database files are plain, unencrypted SQLite. */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
