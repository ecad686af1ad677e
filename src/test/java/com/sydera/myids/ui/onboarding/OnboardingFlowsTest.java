package com.sydera.myids.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.sydera.myids.start.UserSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import app.contacts.events.ExchangeCredentials;
import app.sip.account.SipManager;

import com.budiyev.android.codescanner.CodeScannerView;
import com.sydera.adkserver.AdkServer;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.new_onboarding.EasyOnboardingSplashScreen;
import com.sydera.myids.ui.new_onboarding.WelcomeScreenActivity;
import com.sydera.webclientlibrary.UrlRegistry;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The new onboarding as a user of a device that its EMM set up goes through it, from the launcher,
 * against the ADK stand-in with one organisation "ACME01" holding three free numbers (the classic
 * one runs in StartTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp") // a phone's screen
public class OnboardingFlowsTest {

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
    }

    @After
    public void tearDown() {
        MyIDsApplication.getSettingsStore().setOnboardingRawRes(R.raw.onboarding); // the EMM's, for this test's device only
        System.clearProperty("msal.account");
        ValritorAuthManager.signInInProgress = false;
        SipManager.destroyAccounts(); // home registers the new line's SIP account
        adk.stop();
    }

    @Test
    public void byHandTheUserIsRefusedAWrongPinAndWithTheRightOneReachesHomeWithALine() throws Exception {
        Activity screen = launchAppConfiguredByTheEmm();
        tap(await(screen, R.id.manual_entry_btn));
        hinted(screen, R.id.company_id_edt, R.id.username_edt, R.id.etPassword);
        type(screen, R.id.company_id_edt, "ACME01");
        type(screen, R.id.username_edt, "user@acme.example");
        type(screen, R.id.etPassword, "secret12");
        tap(visible(screen, R.id.verify_me_btn));
        // a new user: the device number, to which the PIN goes by SMS
        hinted(screen, R.id.device_number_edt);
        type(screen, R.id.device_number_edt, "+" + DEVICE);
        tap(visible(screen, R.id.send_verification_btn));
        String pin = otp(DEVICE);
        hinted(screen, R.id.pin_edt);
        // a wrong PIN is refused with the server's reason
        type(screen, R.id.pin_edt, String.format("%06d", (Integer.parseInt(pin) + 1) % 1000000));
        tap(visible(screen, R.id.verify_pin_btn));
        long end = System.currentTimeMillis() + 30_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
        }
        assertEquals("Invalid device number or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(screen, R.id.pin_edt, pin);
        tap(visible(screen, R.id.verify_pin_btn));
        toHomeAfterThePurchaseChecksRefusal("15550100001");
    }

    @Test
    public void aKnownUserScansTheQrCodeAndWithThePinReachesHomeWithALine() throws Exception {
        // the user's account, made earlier from another phone: its client token is in the QR code
        post("VERIFY_INFO", "email_id", "user@acme.example", "market_code", "ACME01");
        Bundle account = post("CREATE_IDENTITY", "identity", "15550100001", "otp", adk.getOtpFor("user@acme.example"),
                "orgid", "1001", "device_type", "android");
        Activity screen = launchAppConfiguredByTheEmm();
        tap(await(screen, R.id.scan_qr_btn));
        allowRequestedPermissions(screen);
        CodeScannerView camera = screen.findViewById(R.id.scanner_view);
        click(camera); // the preview starts on a tap once the camera is allowed (the preview has no height here)
        camera.decodeText(
                "myids://qr//acme01.backend.example/?ct=" + account.getString("device_data[1].myid_token[1]"));
        StartHost.settle(Duration.ofSeconds(3));
        type(screen, R.id.pin_edt, otp("user@acme.example"));
        tap(visible(screen, R.id.verify_pin_btn));
        toHomeAfterThePurchaseChecksRefusal("15550100001", "15550100002");
    }

    /**
     * The right PIN goes on as the classic PIN screen does: the first set-up's identities carry the
     * purchase receipt (none while billing is unpaid), the server refuses them, and the classic
     * onboarding's terms follow, the flow's failure target. From there the user sets up the
     * organisation's first free number and reaches Home with the line that the server holds.
     */
    private void toHomeAfterThePurchaseChecksRefusal(String... serverLines) throws Exception {
        Activity screen = start(nextStarted());
        assertEquals(OnboardingActivity.class, screen.getClass());
        assertNotNull("no terms after the PIN", await(screen, R.id.accept_terms_agree));
        assertFalse("the terms' accept has no word", ((TextView) visible(screen, R.id.accept_terms_agree)).getText().toString().isEmpty());
        assertTrue(adk.getRequestLog().contains("/adk/services/messaging/getidentities"));
        // the terms ask for an identity first: back to the set-up, the first free number, named
        StartedLine.toTheFreeNumbers(screen);
        assertEquals(4 - serverLines.length, ((Spinner) await(screen, R.id.selectnumber)).getCount());
        assertTrue(texts(screen.findViewById(R.id.toolbar)).contains(screen.getString(R.string.customize_id) + "\n"));
        type(screen, R.id.idname, "Work");
        tap(visible(screen, R.id.menu_next));
        // the set-up again, its bar named as the set-up (not the terms')
        AppStart.show(2, screen);
        assertTrue(texts(screen.findViewById(R.id.toolbar)).contains(screen.getString(R.string.title_setup) + "\n"));
        tap(await(screen, R.id.menu_next));
        tap(await(screen, R.id.accept_terms_agree));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(serverLines)), adk.getLineNumbers());
    }

    /**
     * The EMM's configuration gives the server but no organisation: the classic onboarding, past the
     * walkthrough to contact access, whose title reads on the action bar.
     */
    @Test
    public void anAppConfigurationWithoutTheOrganisationLeadsToTheClassicOnboarding() throws Exception {
        Activity splash = launch("serverIPAddress", "localhost");
        assertEquals(SplashScreenActivity.class, splash.getClass());
        tap(await(splash, R.id.btnNavigation));
        Activity screen = start(nextStarted());
        assertNotNull(await(screen, R.id.contact_accept));
        AppStart.show(1, screen);
        Toolbar bar = screen.findViewById(R.id.toolbar);
        int background = ((ColorDrawable) bar.getBackground()).getColor();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView && bar.getTitle().equals(((TextView) bar.getChildAt(i)).getText())) {
                assertTrue("title unreadable", ColorUtils.calculateContrast(((TextView) bar.getChildAt(i)).getCurrentTextColor(), background) >= 3);
            }
        }
    }

    /**
     * A primary-line organisation: at the classic onboarding's terms, with no number picked, Agree
     * sets up the device's own number as the line, with the PIN the sign-up sent.
     */
    @Test
    public void onAPrimaryLineTheTermsSetUpTheDeviceNumberWithTheSignUpsPin() throws Exception {
        adk.addOrganization("ACME01", "1001", "Acme", DEVICE);
        Activity screen = toTheClassicPinScreen();
        type(screen, R.id.pin, otp(DEVICE));
        tap(visible(screen, R.id.menu_next));
        assertNotNull("no terms after the PIN", await(screen, R.id.accept_terms_agree));

        MyIDsApplication.getMainConfig().getGlobalSettings().setPrimaryLineLocal(true);
        tap(visible(screen, R.id.accept_terms_agree));
        until(() -> !adk.getLineNumbers().isEmpty());
        assertEquals(Collections.singleton(DEVICE), adk.getLineNumbers());
    }

    /** A PIN request that the server refuses with its own code (here: no such organisation) says why on the PIN screen. */
    @Test
    public void aPinRequestRefusedWithTheServersCodeShowsWhyOnThePinScreen() throws Exception {
        Activity screen = toTheClassicPinScreen();
        // what the PIN request's action hands on for the server's answer
        EventBus.getDefault().post(new ExchangeCredentials("25001", "Organization not found", null));
        StartHost.settle(Duration.ofSeconds(1));
        assertNotNull("the reason is not shown", visible(screen, R.id.error_layout));
        assertEquals(screen.getString(R.string.getpwd_org_notfound), ((TextView) visible(screen, R.id.error_text)).getText().toString());
    }

    /** From the launcher through the classic onboarding's contact access, market code and sign-up to its PIN screen. */
    private Activity toTheClassicPinScreen() throws Exception {
        Activity screen = launch();
        assertEquals(SplashScreenActivity.class, screen.getClass());
        tap(await(screen, R.id.btnNavigation));
        screen = start(nextStarted());
        tap(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        StartHost.settle(Duration.ofSeconds(1));
        tap(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        type(screen, R.id.market_code, "ACME01");
        tap(visible(screen, R.id.menu_next));
        type(screen, R.id.sign_up_number, DEVICE);
        tap(visible(screen, R.id.menu_next));
        await(screen, R.id.pin);
        return screen;
    }

    /** The fields say what goes in them. */
    private static void hinted(Activity screen, int... fields) throws InterruptedException {
        for (int field : fields) {
            assertFalse("no hint", TextUtils.isEmpty(((TextView) await(screen, field)).getHint()));
        }
    }

    /** From the launcher to the new onboarding's welcome screen past contact access. */
    private Activity launchAppConfiguredByTheEmm() throws Exception {
        Activity screen = launch("serverIPAddress", "localhost", "orgID", "1001");
        assertEquals(EasyOnboardingSplashScreen.class, screen.getClass());
        StartHost.settle(Duration.ofSeconds(3));
        screen = start(nextStarted());
        assertEquals(WelcomeScreenActivity.class, screen.getClass());
        tap(visible(screen, R.id.contact_accept));
        allowRequestedPermissions(screen);
        return screen;
    }

    /**
     * From the launcher, signed in, to the onboarding's first screen, on a device whose EMM hands
     * the app this configuration.
     */
    private Activity launch(String... appConfig) throws Exception {
        System.setProperty("msal.account", "user@acme.example");
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(bundle(appConfig));
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        start(nextStarted()); // the sign-in, which starts the launcher screen again
        start(nextStarted());
        return start(nextStarted());
    }

    /** A request to the server as the user's earlier phone sent it. */
    private static Bundle post(String action, String... keyValues) {
        MyIDsApplication.getMainConfig().getInitialConfig().setDefaultIp("localhost");
        BackProcessorService.initWebRequest();
        return BackProcessorService.getWebRequest().postXml(UrlRegistry.getInstance().getUrl(action),
                UrlRegistry.getInstance().buildQuery(bundle(keyValues)), false);
    }

    private static Bundle bundle(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    /** The PIN the server sent to that address, once it has; its answers come in real time. */
    private String otp(String target) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (adk.getOtpFor(target) == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
        }
        assertNotNull("no PIN sent", adk.getOtpFor(target));
        return adk.getOtpFor(target);
    }
}
