/*
 * Robolectric tests of KeyValueStore over a real SharedPreferences file. They check that typed
 * values round-trip through a new store built with the same secret, that the raw stored text
 * differs from the value, that missing or unreadable entries give the caller's default, and that
 * remove and clear drop entries. setUp empties the kv-test file before each test.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("kv-test", Context.MODE_PRIVATE);
        // commit writes synchronously, so the file is empty before the test's first put.
        prefs.edit().clear().commit();
    }

    @Test
    public void typedValuesSurviveANewStoreWithTheSameSecret() {
        KeyValueStore store = new KeyValueStore(prefs, "secret");
        assertTrue(store.putString("name", "Ann"));
        store.putInt("count", 42);
        store.putLong("time", 1234567890123L);
        store.putFloat("mos", 3.5f);
        store.putBoolean("flag", true);

        // A second instance reads the values back from the preferences, not from the first store.
        KeyValueStore reopened = new KeyValueStore(prefs, "secret");
        assertEquals("Ann", reopened.getString("name"));
        assertEquals(42, reopened.getInt("count"));
        assertEquals(1234567890123L, reopened.getLong("time", 0));
        assertEquals(3.5f, reopened.getFloatOrDefault("mos", 0f), 0f);
        assertTrue(reopened.getBoolean("flag"));
    }

    @Test
    public void valuesAreNotKeptInPlainText() {
        new KeyValueStore(prefs, "secret").putString("PREF_AUTH_TOKEN", "token-123");
        String raw = prefs.getString("PREF_AUTH_TOKEN", null);
        // A null raw value fails too: the entry must be stored under its own key, just not as the
        // plain token.
        assertFalse(raw == null || raw.contains("token-123"));
    }

    @Test
    public void missingUnreadableOrUnparsableValuesGiveTheDefault() {
        KeyValueStore store = new KeyValueStore(prefs, "secret");
        assertNull(store.getString("absent"));
        assertFalse(store.getBoolean("absent"));
        assertEquals(7, store.getIntOrDefault("absent", 7));
        assertEquals("", store.getStringOrDefault("absent", ""));

        store.putString("number", "not a number");
        // Text that doesn't parse as an int gives the default, 5.
        assertEquals(5, store.getInt("number", 5));

        // Another secret can't read what this one wrote.
        KeyValueStore other = new KeyValueStore(prefs, "other");
        assertEquals("fallback", other.getString("number", "fallback"));
        // The default true comes back instead of false, so an unreadable entry is not taken as a
        // stored false.
        assertTrue(other.getBooleanOrDefault("number", true));
    }

    @Test
    public void removeAndClearDropEntries() {
        KeyValueStore store = new KeyValueStore(prefs, "secret");
        store.putString("overDail", "+15550100");
        store.putInt("serverValue", 1);
        assertTrue(store.contains("overDail"));
        assertTrue(store.remove("overDail"));
        assertFalse(store.contains("overDail"));
        assertTrue(store.clear());
        assertFalse(store.contains("serverValue"));
    }
}
