package com.sydera.myids.app;

import androidx.core.content.FileProvider;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;
import com.sydera.myids.provider.ProviderTestSupportAccess;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import app.sip.StartSipServiceTask;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * MyIDsApplication as the tests' host creates it. On a device each start of the app is a new process;
 * here every test creates the Application again in one JVM, so TrustKit's once-per-process state, which
 * MyIDsApplication initialises on each start, the default EventBus (and the call-transfer helper on it), the
 * secure preferences, the database helpers and FileProvider's roots are cleared first.
 */
public class TestMyIDsApplication extends MyIDsApplication {
    @Override
    public void onCreate() {
        clear(TrustKit.class, "trustKitInstance");
        clear(TrustManagerBuilder.class, "baselineTrustManager");
        clear(EventBus.class, "defaultInstance"); // its main-thread poster can hold a message the last test's looper dropped
        clear(PreferenceStore.class, "securePrefs"); // the last test's app's preferences (its "configured" and the rest)
        clear(StartSipServiceTask.class, "instance"); // a SIP start whose completion the last test's looper dropped
        clear(MyIDsApplication.class, "notificationHelper"); // on the last test's EventBus it misses this one's transfer answers
        clear(TdmCallReceiver.class, "relationshipNumber"); // the last test's TDM call push: a phone state without a number would take it
        forgetDatabases();
        forgetFileProviderRoots();
        super.onCreate();
    }

    /** The open-helper singletons of the last test's app hold that app's database files: a new process has none. */
    private static void forgetDatabases() {
        try {
            ProviderTestSupportAccess.forgetHelpers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** FileProvider keeps its roots once per process: the last test's app's files folder, where this one's files are not. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
