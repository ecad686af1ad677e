package com.sydera.myids.ui.setting;

import android.content.ContentProvider;

import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;
import com.sydera.myids.provider.SchedulesContentProvider;
import com.sydera.myids.provider.SchedulesDBHelper;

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

    private static void register(Class<? extends ContentProvider> provider) {
        ContentProvider instance = Robolectric.buildContentProvider(provider).create().get();
        // The providers only answer this app's own package.
        Shadows.shadowOf(instance).setCallingPackage("com.sydera.multilineforintune");
    }

    /** The open helpers are process-wide singletons; the next test gets its own database files. */
    static void forget() throws Exception {
        for (Class<?> helper : new Class<?>[]{IdentitiesDbHelper.class, SchedulesDBHelper.class}) {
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
