package com.sydera.myids.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydera.adkserver.AdkServer;
import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.intunemamsdk.auth.AccountStore;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.ui.onboarding.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The start, short: from the launcher the app signs the account in through the MSAL stand-in, and the
 * onboarding, done as a user does it against the ADK server stand-in, goes on up to the purchase check.
 * The market code's host is on this machine through the tests' name service (src/test/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AdkServer adk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        adk = new AdkServer().start(AdkServer.HTTP_PORT);
        adk.addOrganization("ACME01", "1001", "Acme", "15550100001", "15550100002");
        app = RuntimeEnvironment.getApplication();
        StartHost.deviceFacts(app);
        StartHost.providerCallers(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("msal.account");
        ValritorAuthManager.signInInProgress = false;
        if (adk != null) {
            adk.stop();
        }
    }

    @Test
    public void fromTheLauncherTheUserSignsInAndOnboardsUpToThePurchaseCheck() throws Exception {
        System.setProperty("msal.account", "user@acme.example");
        // a fresh valritor app is not signed in: its first screen is the Valritor sign-in, which signs the account in
        Activity screen = next(launch());
        assertEquals(ValritorStartActivty.class, screen.getClass());
        screen = next(next(screen));
        assertEquals(SplashScreenActivity.class, screen.getClass());
        assertEquals("user@acme.example", AccountStore.load(app).getUpn());

        // the walkthrough on the splash: the user skips it
        click(await(screen, R.id.btnNavigation));
        screen = next(screen);
        assertEquals(OnboardingActivity.class, screen.getClass());

        // contact access: the user accepts and allows what the system asks
        click(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        // display over other apps: the user says yes, turns it on in the system settings, comes back
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        StartHost.settle(Duration.ofSeconds(1));
        // and accepts again
        click(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        print(screen);
        assertNull("contact access did not move on", visible(screen, R.id.contact_accept));

        // market code: the code the operator gave the user
        type(screen, R.id.market_code, "ACME01");
        click(visible(screen, R.id.menu_next));
        print(screen);
        // sign up: the device number; the server sends the PIN to it
        type(screen, R.id.sign_up_number, DEVICE);
        click(visible(screen, R.id.menu_next));
        print(screen);
        // security PIN: the code the user received (the PIN screen shows once the server has sent it)
        await(screen, R.id.pin);
        type(screen, R.id.pin, adk.getOtpFor(DEVICE));
        click(visible(screen, R.id.menu_next));
        // the purchase check stays in force: a valritor first set-up's getidentities carries the purchase receipt
        // (none while billing is unpaid) instead of the PIN, the server refuses it and the PIN screen goes to the terms
        assertNotNull("no terms after the PIN", await(screen, R.id.accept_terms_agree));
        print(screen);
        assertEquals("-2", MyIDsApplication.getSettingsStore().getPrefsMap().get("GET_IDENTITIES"));
    }

    private static final String DEVICE = "15550100099";

    private static void type(Activity activity, int id, String text) throws InterruptedException {
        View field = await(activity, id);
        assertNotNull("no field to type into", field);
        ((TextView) field).setText(text);
        StartHost.settle(Duration.ofSeconds(1));
    }

    private Activity launch() throws InterruptedException {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private Activity start(Intent intent) throws InterruptedException {
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            StartHost.settle(Duration.ofSeconds(5));
            print(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the app started last, as the host does. */
    private Activity next(Activity from) throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started after " + from.getClass().getSimpleName(), intent);
        return start(intent);
    }

    /** The system's permission dialog, where the user taps Allow (it answers at once for what is granted). */
    private void allowRequestedPermissions(Activity activity) throws InterruptedException {
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertNotNull("no permission asked", dialog);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
        StartHost.settle(Duration.ofSeconds(3));
    }

    /** The view with this id once it is on screen; the server's answers come in real time. */
    private static View await(Activity activity, int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        View view = visible(activity, id);
        while (view == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
            Thread.sleep(100);
            view = visible(activity, id);
        }
        return view;
    }

    private static void clickDialogButton(int which) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            click(((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
        } else {
            click(((android.app.AlertDialog) dialog).getButton(which));
        }
    }

    private static void click(View view) throws InterruptedException {
        assertNotNull("nothing to tap", view);
        view.performClick();
        StartHost.settle(Duration.ofSeconds(3));
    }

    /** The view with this id that is on screen (a pager holds several). */
    private static View visible(Activity activity, int id) {
        return visible(activity.getWindow().getDecorView(), id);
    }

    private static View visible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
