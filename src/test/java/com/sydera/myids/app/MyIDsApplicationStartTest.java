package com.sydera.myids.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;

import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.ScreenReceiver;
import com.sydera.webclientlibrary.WebRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import app.contact.GlobalSettings;

/**
 * The app's start as its host runs it: the Application from the manifest, a fresh install. Its onCreate
 * loads the main configuration, prepares the databases through the SQLCipher stand-in, points the web
 * client at the server-address setting and registers the connectivity and screen receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class MyIDsApplicationStartTest {


    @Test
    public void freshInstallStartsWholeButUnconfigured() {
        assertSame(RuntimeEnvironment.getApplication(), MyIDsApplication.getInstance());
        GlobalSettings settings = MyIDsApplication.getMainConfig().getInitialConfig();
        assertFalse(settings.isConfigured());
        // No database file existed, so the migration records a fresh, migrated install.
        assertTrue(settings.isDbMigrated());
        assertTrue(settings.isFreshInstall());

        WebRequest request = BackProcessorService.getWebRequest();
        assertEquals("http", request.baseUrl);
        assertEquals(Integer.valueOf(8020), request.port);
        assertEquals(settings.getDefaultIp(), request.host);

        List<Class<?>> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver r = w.broadcastReceiver;
            receivers.add(r.getClass());
        }
        assertTrue(receivers.contains(ConnectivityReceiver.class));
        assertTrue(receivers.contains(ScreenReceiver.class));
        assertNotNull(MyIDsApplication.getThreadPool());

        // The identities database answers once its provider sees this app as the caller.
        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class)
                .create("com.sydera.multilineforintune.Identities.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        assertEquals(0, MyIDsApplication.countIdentities());
    }
}
