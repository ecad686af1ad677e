/*
 * Robolectric tests of how ValritorStartActivty starts. Without the Company Portal the screen
 * shows an install prompt and finishes when the prompt is declined. A MAM compliance notification
 * sets ContactsFeature.complianceChanged, and the next resume starts the session's login intent,
 * finishes the screen and clears the flag. With the portal installed, a sign-in that ends without
 * an account shows a toast and stores nothing. setUp resets the static flag and initialises
 * ContactsFeature with a fresh Session whose fields record what the screen stores.
 */
package com.sydera.intunemamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMComplianceNotification;
import com.sydera.intunemamsdk.auth.AccountStore;
import com.sydera.multilineforintune.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.SessionController;

/**
 * The MSAL sign-in and MAM screen, over the MSAL and MAM stand-ins (no account is named, so a sign-in
 * ends as a cancel; the device is not enrolled).
 */
@RunWith(RobolectricTestRunner.class)
public class ValritorStartActivtyTest {

    /** The session the app hands to ContactsFeature.init; records what the screen stores. */
    static class Session implements SessionController {
        /**
         * Both stay null unless the screen calls the setters, which the last test checks.
         */
        String sessionKey;
        String authToken;
        @Override public boolean isRegistered() { return false; }
        @Override public String getAuthToken() { return authToken; }
        @Override public void setAuthToken(String token) { authToken = token; }
        @Override public String getSessionDeviceId() { return null; }
        @Override public void setDeviceId(String token) { }
        @Override public boolean isLoggedIn() { return false; }
        @Override public boolean isAuthorized(Context context) { return true; }
        /**
         * The action test.LOGIN is how the compliance test recognises the intent the screen
         * starts.
         */
        @Override public Intent createLoginIntent(Context context) { return new Intent("test.LOGIN"); }
        @Override public void logout() { }
        @Override public void clearSession() { }
        @Override public void setSessionKey(String key) { sessionKey = key; }
    }

    private Application app;
    private Session session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = new Session();
        // The flag is static, so it is reset before each test.
        ContactsFeature.complianceChanged = false;
        ContactsFeature.init(app, session, R.raw.valritor_auth_config);
    }

    @Test
    public void withoutTheCompanyPortalTheUserIsAskedToInstallIt() {
        ActivityController<ValritorStartActivty> controller =
                Robolectric.buildActivity(ValritorStartActivty.class).setup();
        ValritorStartActivty activity = controller.get();

        // The install prompt is already showing when setup returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.company_portal_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // no token is asked for while the Company Portal is missing
        shadowOf(Looper.getMainLooper()).idle();
        // No toast means no token answer came back.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Declining the prompt finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aComplianceChangeTakesTheUserOnToTheApp() {
        ActivityController<ValritorStartActivty> controller =
                Robolectric.buildActivity(ValritorStartActivty.class).setup();
        ValritorStartActivty activity = controller.get();
        assertNull(shadowOf(activity).getNextStartedActivity());

        MAMComponents.get(MAMNotificationReceiverRegistry.class)
                .sendNotification(new MAMComplianceNotification());
        // Sending the notification sets the flag at once, before the screen resumes.
        assertTrue(ContactsFeature.complianceChanged);

        // The flag is acted on at resume, so a pause and a resume carry the user on.
        controller.pause().resume();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("test.LOGIN", started.getAction());
        assertTrue(activity.isFinishing());
        // handled once
        assertFalse(ContactsFeature.complianceChanged);
    }

    private void installCompanyPortal() {
        PackageInfo info = new PackageInfo();
        // A package installed under this name is what lets the screen go on to ask for a token.
        info.packageName = "com.microsoft.windowsintune.companyportal";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void aSignInThatEndsWithoutAnAccountStoresNoToken() throws Exception {
        installCompanyPortal();
        ActivityController<ValritorStartActivty> controller =
                Robolectric.buildActivity(ValritorStartActivty.class).setup();
        ValritorStartActivty activity = controller.get();

        // the token request runs on a worker thread; its answer comes back on the main thread
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds: the sleep gives the worker thread time, and each idle runs
        // any answer it posted.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With no account named, the sign-in ends as a cancel, and its message is shown as a
        // toast.
        assertEquals("User cancelled auth attempt", ShadowToast.getTextOfLatestToast());
        assertNull(session.sessionKey);
        assertNull(session.authToken);
        // Nothing was saved to AccountStore either.
        assertNull(AccountStore.load(app));
        // A cancel leaves the screen open and starts nothing.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
