/*
 * Builds HomeActivity under Robolectric after MainUiHost has stored a "Work" identity and made it
 * current. The tests then check Home's title and tabs, its window flags, and its broadcast
 * receivers. Each test seeds the identity, drives the activity through setup, and idles the main
 * looper with settle before asserting. tearDown clears the process-wide state so that the next
 * test starts with fresh database helpers and is signed out.
 */
package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydera.multilineforintune.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The home screen of a configured app. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @After
    public void tearDown() throws Exception {
        // This runs after every test, pass or fail. The provider helpers, the sign-in flag and the
        // messages-tab fragment otherwise outlive the test in the same process.
        MainUiHost.forget();
    }

    @Test
    public void homeShowsTheCurrentIdentityAndItsTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainUiHost.configuredIdentity("Work", "15551230000");

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        // setup only drives the lifecycle. Work handed to the main looper from background threads
        // fills the title and tabs, so the looper is idled for about half a second first.
        MainUiHost.settle(500);

        assertFalse(home.isFinishing());
        // The stored "15551230000" comes back with a country code and separators, as "+1
        // 555-123-0000", after the identity's name and a colon.
        assertEquals("Work: +1 555-123-0000", ((TextView) home.findViewById(R.id.titleAndSubTitle)).getText().toString());
        // the calls, messages and contacts tabs
        assertNotNull(home.findViewById(R.id.calls_list));
        assertNotNull(home.findViewById(R.id.message_list));
        assertNotNull(home.findViewById(R.id.lvContacts));
    }

    @Test
    public void homeIsKeptOutOfScreenshotsWhenCaptureIsBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainUiHost.configuredIdentity("Work", "15551230000");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup().get();
        MainUiHost.settle(500);

        // the device blocks screen capture and no debug logging is on, as on the login and lock screens
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void aBroadcastReachesHomeOnceAfterADialogPausedIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainUiHost.configuredIdentity("Work", "15551230000");

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup();
        MainUiHost.settle(500);
        Intent loginDone = new Intent("Login_Done");
        // The receiver count for the "Login_Done" action after the first resume is the baseline
        // for the check at the end.
        int receivers = shadowOf(app).getReceiversForIntent(loginDone).size();
        assertTrue(receivers > 0);

        // a dialog over Home pauses it and gives it back without stopping it
        controller.pause().resume();
        MainUiHost.settle(500);

        // If Home registered its receiver again on each resume, the count would grow by one and
        // the broadcast would reach Home twice. An equal count shows the registration is
        // unchanged.
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(loginDone).size());
    }
}
