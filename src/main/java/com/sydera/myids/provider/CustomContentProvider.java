/*
 * A content provider that answers no data: query, getType and insert return null, and delete,
 * update and bulkInsert return 0. Each of these first calls enforceAllowedCaller, which throws
 * SecurityException unless the calling package matches one fixed name. The operations are the
 * MAMContentProvider variants, named with a MAM suffix. No state is kept between calls.
 */
package com.sydera.myids.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.content.MAMContentProvider;

public class CustomContentProvider extends MAMContentProvider {

    private static final String TAG = "CustomContentProvider";

        @Override
        public boolean onCreate() {
            // Returning false tells Android the provider did not load successfully, and nothing is
            // initialised here.
            return false;
        }

    @Nullable
    @Override
    public Cursor queryMAM(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                           @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The check comes before the return, so a rejected caller gets a SecurityException rather
        // than a null cursor.
        enforceAllowedCaller(uri);
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        enforceAllowedCaller(uri);
        return null;
    }

    @Nullable
    @Override
    public Uri insertMAM(@NonNull Uri uri, @Nullable ContentValues values) {
        enforceAllowedCaller(uri);
        return null;
    }

    @Override
    public int deleteMAM(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        enforceAllowedCaller(uri);
        return 0;
    }

    @Override
    public int updateMAM(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                         @Nullable String[] selectionArgs) {
        enforceAllowedCaller(uri);
        return 0;
    }

    @Override
    public int bulkInsertMAM(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Rejected callers throw here too, even for an empty values array.
        enforceAllowedCaller(uri);
        return 0;
    }

    /**
     * Rejects calls from any package other than the allowed caller.
     * @param uri Content Provider Uri
     */
    public void enforceAllowedCaller(Uri uri) {
        // getCallingPackage() may return null, and null is rejected. Any package other than this
        // app's own is rejected too. The match is exact and case-sensitive.
        String caller = getCallingPackage();
        if (caller == null || !caller.equals("com.sydera.multilineforintune"))
            throw new SecurityException("CustomContentProviderProvider does not allow granting of Uri permissions");
    }
}
