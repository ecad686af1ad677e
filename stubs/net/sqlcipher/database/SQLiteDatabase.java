/* Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its native library does not load on
 * the JVM), written from this app's callers. It hands on to android.database.sqlite, which Robolectric runs.
 * THE PASSWORD IS TAKEN AND NOT APPLIED: the database files are plain, unencrypted SQLite.
 * Wraps an android.database.sqlite.SQLiteDatabase; errors come out as this package's SQLiteException. The
 * SQLCipher statements the app runs (ATTACH ... KEY, sqlcipher_export) are done without encryption (see rawExecSQL). */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;
import java.util.Locale;

public class SQLiteDatabase implements SupportSQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;

    /** Only a parameter type here: the callers pass null. */
    public interface CursorFactory {}

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) { this.database = database; }

    /** Nothing to load: plain SQLite needs no native library of its own. */
    public static void loadLibs(Context context) {}

    /** The password is not applied (see the top of this file). */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** The password is not applied (see the top of this file); the hook is called around where a key would go. */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase db;
        try {
            db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
        if (hook != null) {
            hook.preKey(db);
            hook.postKey(db);
        }
        return db;
    }

    private static final java.util.regex.Pattern ATTACH_WITH_KEY =
            java.util.regex.Pattern.compile("(?is)\\s*(ATTACH\\s+DATABASE\\s+.+?\\s+AS\\s+\\w+)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");
    private static final java.util.regex.Pattern EXPORT =
            java.util.regex.Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final java.util.regex.Pattern CREATE =
            java.util.regex.Pattern.compile("(?is)^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

    /** Besides plain SQL: ATTACH ... KEY attaches without the key, and sqlcipher_export copies this
     * database (schema and rows) into the attached one, as SQLCipher does. */
    public void rawExecSQL(String sql) {
        java.util.regex.Matcher m = ATTACH_WITH_KEY.matcher(sql);
        if (m.matches()) {
            execSQL(m.group(1));
            return;
        }
        m = EXPORT.matcher(sql);
        if (m.matches()) {
            export(m.group(1));
            return;
        }
        execSQL(sql);
    }

    private void export(String target) {
        java.util.List<String> tables = new java.util.ArrayList<>(), tableSql = new java.util.ArrayList<>(), otherSql = new java.util.ArrayList<>();
        try (Cursor c = database.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%'", null)) {
            while (c.moveToNext()) {
                String create = CREATE.matcher(c.getString(2)).replaceFirst("$1" + target + ".");
                if ("table".equals(c.getString(0))) {
                    tables.add(c.getString(1));
                    tableSql.add(create);
                } else {
                    otherSql.add(create);
                }
            }
        }
        for (String create : tableSql) execSQL(create);
        for (String table : tables) {
            String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
            execSQL("INSERT INTO " + target + "." + quoted + " SELECT * FROM main." + quoted);
        }
        for (String create : otherSql) execSQL(create);
    }

    @Override public void execSQL(String sql) {
        try { database.execSQL(sql); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    @Override public void execSQL(String sql, Object[] bindArgs) {
        try { database.execSQL(sql, bindArgs); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    @Override public long insert(String table, int conflictAlgorithm, ContentValues values) {
        try { return database.insertWithOnConflict(table, null, values, conflictAlgorithm); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try { return database.update(table, values, whereClause, whereArgs); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    @Override public int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs) {
        try { return database.updateWithOnConflict(table, values, whereClause, strings(whereArgs), conflictAlgorithm); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try { return database.delete(table, whereClause, whereArgs); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    @Override public int delete(String table, String whereClause, Object[] whereArgs) {
        return delete(table, whereClause, strings(whereArgs));
    }

    /**
     * These query overloads return Android's cursor without the SQLCipherCursor wrapper that
     * rawQuery adds, so a cast of their result to net.sqlcipher.Cursor fails here, while
     * SQLCipher's query methods return that type.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        try { return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try { return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try { return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try { return new SQLCipherCursor(database.rawQuery(sql, selectionArgs)); } catch (android.database.sqlite.SQLiteException e) { throw new SQLiteException(e.getMessage(), e); }
    }

    @Override public Cursor query(String query) { return rawQuery(query, null); }

    /**
     * Each bind argument goes through strings, so every argument other than null is bound as text
     * here, whereas SQLCipher binds each one by its Java type; the update and delete overloads
     * that take Object[] convert their arguments the same way.
     */
    @Override public Cursor query(String query, Object[] bindArgs) { return rawQuery(query, strings(bindArgs)); }

    /**
     * These three throw UnsupportedOperationException here, whereas SQLCipher's own SQLiteDatabase
     * runs a SupportSQLiteQuery and compiles statements for SupportSQLiteDatabase callers.
     */
    @Override public Cursor query(SupportSQLiteQuery query) { throw new UnsupportedOperationException("not used by this app"); }

    @Override public Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal) { throw new UnsupportedOperationException("not used by this app"); }

    @Override public SupportSQLiteStatement compileStatement(String sql) { throw new UnsupportedOperationException("not used by this app"); }

    @Override public void beginTransaction() { database.beginTransaction(); }
    @Override public void beginTransactionNonExclusive() { database.beginTransactionNonExclusive(); }
    @Override public void beginTransactionWithListener(SQLiteTransactionListener listener) { database.beginTransactionWithListener(listener); }
    @Override public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener listener) { database.beginTransactionWithListenerNonExclusive(listener); }
    @Override public void endTransaction() { database.endTransaction(); }
    @Override public void setTransactionSuccessful() { database.setTransactionSuccessful(); }
    @Override public boolean inTransaction() { return database.inTransaction(); }
    @Override public boolean isDbLockedByCurrentThread() { return database.isDbLockedByCurrentThread(); }
    /** Android's connection pool never locks the database against other threads. */
    public boolean isDbLockedByOtherThreads() { return false; }
    @Override public boolean yieldIfContendedSafely() { return database.yieldIfContendedSafely(); }
    @Override public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) { return database.yieldIfContendedSafely(sleepAfterYieldDelay); }
    @Override public int getVersion() { return database.getVersion(); }
    @Override public void setVersion(int version) { database.setVersion(version); }
    @Override public long getMaximumSize() { return database.getMaximumSize(); }
    @Override public long setMaximumSize(long numBytes) { return database.setMaximumSize(numBytes); }
    @Override public long getPageSize() { return database.getPageSize(); }
    @Override public void setPageSize(long numBytes) { database.setPageSize(numBytes); }
    @Override public boolean isReadOnly() { return database.isReadOnly(); }
    @Override public boolean isOpen() { return database.isOpen(); }
    @Override public boolean needUpgrade(int newVersion) { return database.needUpgrade(newVersion); }
    @Override public String getPath() { return database.getPath(); }
    @Override public void setLocale(Locale locale) { database.setLocale(locale); }
    @Override public void setMaxSqlCacheSize(int cacheSize) { database.setMaxSqlCacheSize(cacheSize); }
    @Override public void setForeignKeyConstraintsEnabled(boolean enable) { database.setForeignKeyConstraintsEnabled(enable); }
    @Override public boolean enableWriteAheadLogging() { return database.enableWriteAheadLogging(); }
    @Override public void disableWriteAheadLogging() { database.disableWriteAheadLogging(); }
    @Override public boolean isWriteAheadLoggingEnabled() { return database.isWriteAheadLoggingEnabled(); }
    @Override public List<Pair<String, String>> getAttachedDbs() { return database.getAttachedDbs(); }
    @Override public boolean isDatabaseIntegrityOk() { return database.isDatabaseIntegrityOk(); }
    @Override public void close() { database.close(); }

    private static String[] strings(Object[] args) {
        if (args == null) return null;
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) out[i] = args[i] == null ? null : String.valueOf(args[i]);
        return out;
    }

    private static final class SQLCipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        SQLCipherCursor(Cursor cursor) { super(cursor); }
    }
}
