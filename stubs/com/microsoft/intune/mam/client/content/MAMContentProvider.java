/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A ContentProvider whose query/insert/update/delete/bulkInsert are handed on to the *MAM methods. */
package com.microsoft.intune.mam.client.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class MAMContentProvider extends ContentProvider {
    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryMAM(uri, projection, selection, selectionArgs, sortOrder);
    }
    public abstract Cursor queryMAM(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    @Override public final Uri insert(Uri uri, ContentValues values) { return insertMAM(uri, values); }
    public abstract Uri insertMAM(Uri uri, ContentValues values);

    @Override public final int bulkInsert(Uri uri, ContentValues[] values) { return bulkInsertMAM(uri, values); }
    public int bulkInsertMAM(Uri uri, ContentValues[] values) { return super.bulkInsert(uri, values); }

    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateMAM(uri, values, selection, selectionArgs);
    }
    public abstract int updateMAM(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) { return deleteMAM(uri, selection, selectionArgs); }
    public abstract int deleteMAM(Uri uri, String selection, String[] selectionArgs);
}
