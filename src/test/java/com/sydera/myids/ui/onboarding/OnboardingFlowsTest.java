package com.sydera.myids.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.sip.account.SipManager;

import com.sydera.adkserver.AdkServer;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.multilineforintune.R;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.new_onboarding.EasyOnboardingSplashScreen;
import com.sydera.myids.ui.new_onboarding.WelcomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * The onboarding flows as a new user goes through them, signed in, against the ADK stand-in with one
 * organisation "ACME01" holding three free numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowsTest {

    /**
     * The market code's hosts on this machine, as StartTest sets them: the classic onboarding's
     * (acme01.markets.example) and the new onboarding's (acme01.backend.example). It takes effect
     * when set before the JVM's first name lookup.
     */
    @ClassRule
    public static final ExternalResource MARKET_DNS = new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            File hosts = File.createTempFile("hosts", ".txt");
            hosts.deleteOnExit();
            File own = new File("/etc/hosts");
            String entries = own.exists() ? new String(Files.readAllBytes(own.toPath()), StandardCharsets.US_ASCII) : "127.0.0.1 localhost\n";
            Files.write(hosts.toPath(), (entries + "\n127.0.0.1 acme01.markets.example acme01.backend.example\n").getBytes(StandardCharsets.US_ASCII));
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        }
    };

    private static final String DEVICE = "15550100077";

    private AdkServer adk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        adk = new AdkServer().start(AdkServer.HTTP_PORT);
        adk.addOrganization("ACME01", "1001", "Acme", "15550100001", "15550100002", "15550100003");
        app = RuntimeEnvironment.getApplication();
        StartHost.deviceFacts(app);
        StartHost.providerCallers(app);
        ValritorAuthManager.signInInProgress = true;
    }

    @After
    public void tearDown() {
        ValritorAuthManager.signInInProgress = false;
        SipManager.destroyAccounts(); // home registers the new line's SIP account
        adk.stop();
    }

    @Test
    public void classicOnboardingSetsUpAChosenNumberAndReachesHome() throws Exception {
        Activity screen = start(new Intent(app, OnboardingActivity.class));
        // contact access: the user accepts, allows what the system asks and the display over other apps
        click(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        StartHost.settle(Duration.ofSeconds(1));
        click(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        type(screen, R.id.market_code, "ACME01");
        click(visible(screen, R.id.menu_next));
        type(screen, R.id.sign_up_number, DEVICE);
        click(visible(screen, R.id.menu_next));
        type(screen, R.id.pin, otp());
        click(visible(screen, R.id.menu_next));
        // getidentities is refused (a valritor first set-up sends a purchase receipt: none while
        // unpaid), so the terms come first and ask for an identity: back to the set-up
        click(await(screen, R.id.accept_terms_agree));
        screen.onBackPressed();
        StartHost.settle(Duration.ofSeconds(1));
        ListView plans = (ListView) await(screen, R.id.list_plans);
        plans.performItemClick(plans.getChildAt(0), 0, 0);
        StartHost.settle(Duration.ofSeconds(1));
        // the identity: one of the three free numbers, and a name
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
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Collections.singleton("15550100002"), adk.getLineNumbers());
    }

    @Test
    public void newOnboardingManualEntryRefusesAWrongPinAndReachesHomeWithTheRightOne() throws Exception {
        Activity screen = start(new Intent(app, EasyOnboardingSplashScreen.class));
        StartHost.settle(Duration.ofSeconds(3));
        screen = start(shadowOf(app).getNextStartedActivity());
        assertEquals(WelcomeScreenActivity.class, screen.getClass());
        click(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        // manual entry: the company, the user's e-mail and password
        click(await(screen, R.id.manual_entry_btn));
        type(screen, R.id.company_id_edt, "ACME01");
        type(screen, R.id.username_edt, "user@acme.example");
        type(screen, R.id.etPassword, "secret12");
        click(visible(screen, R.id.verify_me_btn));
        // a new user: the device number, to which the PIN goes by SMS
        type(screen, R.id.device_number_edt, "+" + DEVICE);
        click(visible(screen, R.id.send_verification_btn));
        String pin = otp();
        // a wrong PIN is refused with the server's reason; the right one opens home
        type(screen, R.id.pin_edt, String.format("%06d", (Integer.parseInt(pin) + 1) % 1000000));
        click(visible(screen, R.id.verify_pin_btn));
        long end = System.currentTimeMillis() + 30_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
        }
        assertEquals("Invalid device number or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(screen, R.id.pin_edt, pin);
        click(visible(screen, R.id.verify_pin_btn));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private Activity start(Intent intent) throws InterruptedException {
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            StartHost.settle(Duration.ofSeconds(5));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The PIN the server sent to the device number, once it has; its answers come in real time. */
    private String otp() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (adk.getOtpFor(DEVICE) == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
        }
        assertNotNull("no PIN sent", adk.getOtpFor(DEVICE));
        return adk.getOtpFor(DEVICE);
    }

    /** The screen the app starts next; the server's answers come in real time. */
    private Intent nextStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no screen started", next);
        return next;
    }

    private void allowRequestedPermissions(Activity activity) throws InterruptedException {
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertNotNull("no permission asked", dialog);
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        StartHost.settle(Duration.ofSeconds(3));
    }

    private static void type(Activity activity, int id, String text) throws InterruptedException {
        View field = await(activity, id);
        assertNotNull("no field to type into", field);
        ((TextView) field).setText(text);
        StartHost.settle(Duration.ofSeconds(1));
    }

    private static void clickDialogButton(int which) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        click(dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which));
    }

    private static void click(View view) throws InterruptedException {
        assertNotNull("nothing to tap", view);
        view.performClick();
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

    /** The visible texts under this view. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
