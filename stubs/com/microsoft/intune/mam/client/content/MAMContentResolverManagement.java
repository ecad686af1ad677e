/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * Each call goes straight to the ContentResolver, as with no MAM policy in force. */
package com.microsoft.intune.mam.client.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class MAMContentResolverManagement {
    private MAMContentResolverManagement() {}

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    public static Uri insert(ContentResolver resolver, Uri uri, ContentValues values) {
        return resolver.insert(uri, values);
    }

    public static int bulkInsert(ContentResolver resolver, Uri uri, ContentValues[] values) {
        return resolver.bulkInsert(uri, values);
    }

    public static int update(ContentResolver resolver, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return resolver.update(uri, values, where, selectionArgs);
    }

    public static int delete(ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        return resolver.delete(uri, where, selectionArgs);
    }

    public static ContentProviderResult[] applyBatch(ContentResolver resolver, String authority, ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        return resolver.applyBatch(authority, operations);
    }

    public static String getType(ContentResolver resolver, Uri uri) {
        return resolver.getType(uri);
    }

    public static InputStream openInputStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        return resolver.openInputStream(uri);
    }

    public static OutputStream openOutputStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        return resolver.openOutputStream(uri);
    }

    public static AssetFileDescriptor openAssetFileDescriptor(ContentResolver resolver, Uri uri, String mode) throws FileNotFoundException {
        return resolver.openAssetFileDescriptor(uri, mode);
    }
}
