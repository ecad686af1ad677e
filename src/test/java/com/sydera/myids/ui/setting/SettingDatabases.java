package com.sydera.myids.ui.setting;

import android.content.ContentProvider;

import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.ContactsDBHelper;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;
import com.sydera.myids.provider.SchedulesContentProvider;
import com.sydera.myids.provider.SchedulesDBHelper;
import com.sydera.myids.provider.blocklist.BlockCallersContentProvider;
import com.sydera.myids.provider.blocklist.BlockCallersDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The identities and schedules providers of the manifest, called by this app as on the device. */
final class SettingDatabases {

    private SettingDatabases() {
    }

    static void open() {
        register(IdentitiesContentProvider.class);
        register(SchedulesContentProvider.class);
    }

    /** The block list and the contacts it looks blocked numbers up in. */
    static void openBlockList() {
        register(BlockCallersContentProvider.class);
        register(ContactsContentProvider.class);
    }

    private static void register(Class<? extends ContentProvider> provider) {
        ContentProvider instance = Robolectric.buildContentProvider(provider).create().get();
        // The providers only answer this app's own package.
        Shadows.shadowOf(instance).setCallingPackage("com.sydera.multilineforintune");
    }

    /** The open helpers are process-wide singletons; the next test gets its own database files. */
    static void forget() throws Exception {
        for (Class<?> helper : new Class<?>[]{IdentitiesDbHelper.class, SchedulesDBHelper.class,
                BlockCallersDbHelper.class, ContactsDBHelper.class}) {
            for (Field f : helper.getDeclaredFields()) {
                if (f.getType() == helper && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object open = f.get(null);
                    if (open != null) {
                        ((net.sqlcipher.database.SQLiteOpenHelper) open).close();
                    }
                    f.set(null, null);
                }
            }
        }
    }
}
