package com.sydera.myids.start;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contact.Identity;
import app.sip.account.SipManager;

import com.sydera.adkserver.AdkServer;
import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.intunemamsdk.auth.AccountStore;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.ui.ThreadScreenTest;
import com.sydera.myids.messaging.ui.fragments.ThreadListFragment;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.setting.E911Activity;
import com.sydera.myids.ui.setting.E911AddActivity;
import com.sydera.myids.ui.setting.E911DetailsActivity;
import com.sydera.myids.ui.setting.IdentitySettingActivity;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.ui.onboarding.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The start as a user runs it, for StartTest and the tests of what the user does from Home: the ADK
 * server stand-in on the app's port with one organisation (market code ACME01, three free numbers) and the
 * host's facts; then, from the launcher, the sign-in, the classic onboarding with the device number
 * 15550100099, the set-up of the organisation's second free number as "Personal", the terms, and Home.
 */
public class StartedLine {

    public static final String DEVICE = "15550100099";
    public static final String LINE = "15550100002";
    public AdkServer adk;
    public Application app;

    public StartedLine host() throws Exception {
        forgetMessagesTab();
        adk = new AdkServer().start(AdkServer.HTTP_PORT);
        adk.addOrganization("ACME01", "1001", "Acme", "15550100001", LINE, "15550100003");
        app = RuntimeEnvironment.getApplication();
        StartHost.deviceFacts(app);
        StartHost.providerCallers(app);
        return this;
    }

    /**
     * Home's messages tab is one fragment per process (ThreadListFragment.newInstance): an earlier test's
     * Home, never destroyed, holds it added, or a sync that ended late made it; this test's Home makes its own.
     */
    public static void forgetMessagesTab() throws ReflectiveOperationException {
        Field messagesTab = ThreadListFragment.class.getDeclaredField("instance");
        messagesTab.setAccessible(true);
        messagesTab.set(null, null);
    }

    public void stop() {
        System.clearProperty("msal.account");
        ValritorAuthManager.signInInProgress = false;
        SipManager.destroyAccounts(); // home registers the new line's SIP account
        if (adk != null) {
            adk.stop();
        }
        endOfflineResend();
    }

    /**
     * The stop, with the app's background work ended with its process (this test), not in the next test's
     * app: what the screens still load, and the actions on the app's pool (which would open this app's
     * providers); the messages' singletons go with it.
     */
    public void stopWithTheAppsWork() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        until(drained::isDone);
        assertTrue("the screens' loads did not end", drained.isDone());
        ExecutorService pool = MyIDsApplication.getThreadPool();
        pool.shutdownNow();
        pool.awaitTermination(10, TimeUnit.SECONDS);
        stop();
        MessageHelper.getInstance().cancelOfflineThread();
        ThreadScreenTest.forgetSingletons(MessageHelper.class, ThreadListFragment.class);
    }

    /**
     * The offline resend that a SIP registration starts ends before the next test's app starts: a resend
     * still opening the database then holds it while that app's start waits to close it.
     */
    public static void endOfflineResend() {
        try {
            Field running = MessageHelper.class.getDeclaredField("offlineThread");
            running.setAccessible(true);
            Thread resend = (Thread) running.get(null);
            if (resend != null) {
                resend.join(10_000);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The host, the start up to Home, and Home as the app starts it, settled. */
    public ActivityController<HomeActivity> home() throws Exception {
        host();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, toHome()).setup();
        StartHost.settle(Duration.ofSeconds(5));
        return home;
    }

    /** From the launcher up to the set-up's last terms; returns the screen that the app starts then (Home). */
    public Intent toHome() throws Exception {
        // Customize ID: the user picks the second of the organisation's three free numbers and names it
        Activity screen = toCustomizeId();
        Spinner numbers = (Spinner) await(screen, R.id.selectnumber);
        assertEquals(3, numbers.getCount());
        numbers.setSelection(1);
        type(screen, R.id.idname, "Personal");
        click(visible(screen, R.id.menu_next));
        String setUp = texts(screen.getWindow().getDecorView());
        assertTrue(setUp, setUp.contains("Personal\n+1 555-010-0002"));
        // Next, and the terms: the user agrees, the identity is created on the chosen number, home opens
        click(await(screen, R.id.menu_next));
        click(await(screen, R.id.accept_terms_agree));
        destroyFinished();
        return nextStarted();
    }

    /** From the launcher through the sign-up and its PIN to the terms, and back to Customize ID of the free numbers. */
    public Activity toCustomizeId() throws Exception {
        System.setProperty("msal.account", "user@acme.example");
        // a fresh valritor app is not signed in: its first screen is the Valritor sign-in, which signs the account in
        Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        screen = start(nextStarted());
        assertEquals(ValritorStartActivty.class, screen.getClass());
        screen = start(nextStarted());
        screen = start(nextStarted());
        assertEquals(SplashScreenActivity.class, screen.getClass());
        assertEquals("user@acme.example", AccountStore.load(app).getUpn());

        // the walkthrough on the splash: the user skips it
        click(await(screen, R.id.btnNavigation));
        screen = start(nextStarted());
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
        assertNull("contact access did not move on", visible(screen, R.id.contact_accept));

        // market code: the code the operator gave the user; sign up: the device number, to which the server sends the PIN
        type(screen, R.id.market_code, "ACME01");
        click(visible(screen, R.id.menu_next));
        type(screen, R.id.sign_up_number, DEVICE);
        click(visible(screen, R.id.menu_next));
        // security PIN: the code the user received (the PIN screen shows once the server has sent it)
        await(screen, R.id.pin);
        type(screen, R.id.pin, adk.getOtpFor(DEVICE));
        click(visible(screen, R.id.menu_next));
        // the purchase check stays in force: a valritor first set-up's getidentities carries the purchase receipt
        // (none while billing is unpaid) instead of the PIN, the server refuses it and the PIN screen goes to the terms
        assertNotNull("no terms after the PIN", await(screen, R.id.accept_terms_agree));
        assertEquals("-2", MyIDsApplication.getSettingsStore().getPrefsMap().get("GET_IDENTITIES"));

        // the terms ask for an identity first: the user goes back to the set-up, to the organisation's free numbers
        toTheFreeNumbers(screen);
        return screen;
    }

    /** From the terms that ask for an identity first, back to the set-up, where the user picks the free numbers' plan. */
    public static void toTheFreeNumbers(Activity screen) throws InterruptedException {
        click(await(screen, R.id.accept_terms_agree));
        screen.onBackPressed();
        StartHost.settle(Duration.ofSeconds(1));
        ListView plans = (ListView) await(screen, R.id.list_plans);
        for (long end = System.currentTimeMillis() + 30_000; plans.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            StartHost.settle(Duration.ofMillis(250)); // the free numbers come from the server
            Thread.sleep(50);
        }
        plans.performItemClick(plans.getChildAt(0), 0, 0);
        StartHost.settle(Duration.ofSeconds(1));
    }

    /**
     * The emergency address that the terms Home opens ask for before a call (for CallsFromHomeTest and the
     * customer care call): the phone's location is on; the user allows the microphone and location, accepts,
     * types an address and saves it; the server takes it.
     */
    public static void setsUpTheEmergencyAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity terms = start(nextStarted(E911Activity.class));
        allowRequestedPermissions(terms);
        click(await(terms, R.id.accept_terms_agree));
        allowRequestedPermissions(terms);
        Activity form = start(nextStarted(E911AddActivity.class));
        typeTheAddress(form);
        awaitTheAppsBackgroundWork();
        shadowOf(form).clickMenuItem(R.id.e911save);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // the server's answer: the form shows the stored address (the terms screen, which a phone stops
        // under the form, still hears that answer here and starts the form once more: passed by)
        Activity details = start(nextStarted(E911DetailsActivity.class));
        assertTrue(texts(details.getWindow().getDecorView()).contains("12 Harbor Rd"));
        assertEquals(1, MyIDsApplication.getCurrentIdentity().getE911Status());
        details.onBackPressed();
    }

    /**
     * Home's start asks the server for the line's emergency status and writes the answer over the whole
     * identity, address included: a user filling in the form takes longer than that round trip, so the save
     * waits until the app's background work (its thread pool and queued service work) has ended.
     */
    private static void awaitTheAppsBackgroundWork() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MyIDsApplication.getThreadPool();
        until(() -> pool.getActiveCount() == 0 && ShadowJobIntentService.pendingWork() == 0);
    }

    /** The user types an address in Portland, Oregon into an emergency-address form. */
    public static void typeTheAddress(Activity form) {
        String[] typed = {"Dana", "Quill", "4B", "12 Harbor Rd", "Portland", "97201"};
        int[] fields = {R.id.firstname, R.id.lastname, R.id.unitnumber, R.id.address1, R.id.city, R.id.postalcode};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) form.findViewById(fields[i])).setText(typed[i]);
        }
        Spinner state = form.findViewById(R.id.statespinner);
        for (int i = 0; i < state.getCount(); i++) {
            if (state.getItemAtPosition(i).equals("Oregon(OR)")) {
                state.setSelection(i);
            }
        }
    }

    /** Home's menu, Settings: the settings screen that the app opens. */
    public static SettingActivity settings(HomeActivity home) throws InterruptedException {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        return (SettingActivity) start(nextStarted(IdentitySettingActivity.class));
    }

    /** The line as the app stored it at the set-up. */
    public Identity identity() {
        Identity line = new Identity();
        assertTrue(line.searchSorted("number=?", new String[]{LINE}, null));
        return line;
    }
}
