/*
 * Each provider test calls register from setUp, before any resolver call, so the authority
 * resolves to a created provider, and forgetHelpers from tearDown, so the next test opens a new
 * database file.
 */
package com.sydera.myids.provider;

import android.content.ContentProvider;

import com.sydera.branding.provider.VvmDatabaseHelper;
import com.sydera.myids.messaging.provider.MessagesDataBaseHelper;
import com.sydera.myids.messaging.provider.RecipientDatabaseHelper;
import com.sydera.myids.provider.blocklist.BlockCallersDbHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Registers providers the way the manifest does and lets them see this app as their caller. */
final class ProviderTestSupport {

    /**
     * Package reported as the caller; the identities test shows that a provider refuses any other
     * package.
     */
    static final String APP_PACKAGE = "com.sydera.multilineforintune";

    private ProviderTestSupport() {
    }

    static <T extends ContentProvider> T register(Class<T> provider, String authority) {
        T instance = Robolectric.buildContentProvider(provider).create(authority).get();
        Shadows.shadowOf(instance).setCallingPackage(APP_PACKAGE);
        return instance;
    }

    /** The open helpers are process-wide singletons; each test starts with its own database file. */
    static void forgetHelpers() throws Exception {
        for (Class<?> c : new Class<?>[]{CallsDBHelper.class, ContactsDBHelper.class, IdentitiesDbHelper.class,
                RelationshipsDBHelper.class, SchedulesDBHelper.class, ScratchDBHelper.class, GeoServerDBHelper.class,
                BlockCallersDbHelper.class, VvmDatabaseHelper.class, RecipientDatabaseHelper.class,
                MessagesDataBaseHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields typed as the class itself are cleared, which is how each
                // helper holds its singleton; every such field must hold an SQLCipher open helper
                // or the cast below fails.
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object helper = f.get(null);
                    if (helper != null) {
                        ((net.sqlcipher.database.SQLiteOpenHelper) helper).close();
                    }
                    // Nulling the field keeps the next getInstance call from reusing the closed
                    // helper.
                    f.set(null, null);
                }
            }
        }
    }
}
