/*
 * Robolectric tests of DeviceUtil, run after the app's installed version name is set to 2.31.01
 * and DeviceUtil.init is given the application. They check the stripped application id, how a
 * comma-separated list of allowed names is split, how a server's minimum version is compared with
 * the installed one, and how an SSL handshake failure is recognised from error text.
 */
package com.sydera.myids.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The checks the onboarding screens run on the server's answer: the allowed application names,
 * the minimum client version and the SSL handshake failure.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // This is set before DeviceUtil.init, so every version check below compares against
        // 2.31.01.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.31.01";
        DeviceUtil.init(app);
    }

    @Test
    public void allowedApplicationNamesMatchTheStrippedApplicationId() {
        String id = DeviceUtil.getStrippedApplicationId();
        assertEquals("multilineforintune", id);
        // The allowed-name list is split on commas, and the stripped id must be one of its
        // entries.
        assertTrue(Arrays.asList(DeviceUtil.splitList("otherapp," + id)).contains(id));
        // entries are compared as configured: no trimming, no case folding
        assertArrayEquals(new String[]{"a", " B"}, DeviceUtil.splitList("a, B"));
        // Empty input gives null, not an empty array.
        assertNull(DeviceUtil.splitList(""));
    }

    @Test
    public void minimumClientVersionComparesDottedNumbers() {
        // An empty minimum version always passes.
        assertTrue(DeviceUtil.isVersionSupported(""));
        // Parts are compared as numbers, so "1" equals the installed "01".
        assertTrue(DeviceUtil.isVersionSupported("2.31.1"));
        assertTrue(DeviceUtil.isVersionSupported("2.30.99"));
        assertTrue(DeviceUtil.isVersionSupported("2.9"));
        // 2 is greater than the installed 1 in the last part, so this minimum is refused.
        assertFalse(DeviceUtil.isVersionSupported("2.31.02"));
        // 10 is greater than 2 as a number, though "10" sorts before "2" as text.
        assertFalse(DeviceUtil.isVersionSupported("10.0"));
    }

    @Test
    public void sslHandshakeFailureIsRecognisedFromTheErrorText() {
        assertTrue(DeviceUtil.isSslHandshakeError("javax.net.ssl.SSLHandshakeException: Trust anchor not found"));
        assertFalse(DeviceUtil.isSslHandshakeError("java.net.SocketTimeoutException: timeout"));
        assertFalse(DeviceUtil.isSslHandshakeError(null));
    }
}
