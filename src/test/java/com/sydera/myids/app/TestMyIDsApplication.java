package com.sydera.myids.app;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;

import java.lang.reflect.Field;

/**
 * MyIDsApplication as the tests' host creates it. On a device each start of the app is a new process;
 * here every test creates the Application again in one JVM, so TrustKit's once-per-process state, which
 * MyIDsApplication initialises on each start, is cleared first.
 */
public class TestMyIDsApplication extends MyIDsApplication {
    @Override
    public void onCreate() {
        clear(TrustKit.class, "trustKitInstance");
        clear(TrustManagerBuilder.class, "baselineTrustManager");
        super.onCreate();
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
