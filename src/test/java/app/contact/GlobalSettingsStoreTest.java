package app.contact;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydera.myids.app.MyIDsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings store every screen reads: server settings applied by key persist and come back in a
 * fresh instance, Local setters change only the instance, and keys without a setter change nothing.
 * Waits for app.contact.GlobalSettings to enter the default build.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsStoreTest {

    @Before
    public void emptyStore() {
        MyIDsApplication.setAppContext(RuntimeEnvironment.getApplication());
        // The preferences are cached process-wide, so each test starts from an empty store.
        new GlobalSettings().getPrefStore().clear();
    }

    @Test
    public void serverSettingsPersistAndReload() {
        GlobalSettings received = new GlobalSettings();
        received.applySetting("isSMSOnlyClient", "true");
        received.applySetting("e911_support", "true");
        received.applySetting("configured", "true");

        GlobalSettings reloaded = new GlobalSettings();
        reloaded.loadSettings();
        assertTrue(reloaded.isSmsOnlyClient());
        assertTrue(reloaded.isE911Support());
        assertTrue(reloaded.isConfigured());
    }

    @Test
    public void localSettersAndUnknownKeysDoNotPersist() {
        GlobalSettings settings = new GlobalSettings();
        settings.setSmsOnlyClientLocal(true);
        settings.applySetting("no_such_setting", "true");
        assertTrue(settings.isSmsOnlyClient());

        GlobalSettings reloaded = new GlobalSettings();
        reloaded.loadSettings();
        assertFalse(reloaded.isSmsOnlyClient());
    }
}
