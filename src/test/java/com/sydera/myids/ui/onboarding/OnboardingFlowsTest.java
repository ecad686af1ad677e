package com.sydera.myids.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.sydera.myids.start.UserSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The new onboarding as a new user goes through it, signed in, against the ADK stand-in with one
 * organisation "ACME01" holding three free numbers (the classic one runs in StartTest).
 */
@RunWith(RobolectricTestRunner.class)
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
        ValritorAuthManager.signInInProgress = true;
    }

    @After
    public void tearDown() {
        ValritorAuthManager.signInInProgress = false;
        SipManager.destroyAccounts(); // home registers the new line's SIP account
        adk.stop();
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

    /** The PIN the server sent to the device number, once it has; its answers come in real time. */
    private String otp() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (adk.getOtpFor(DEVICE) == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
        }
        assertNotNull("no PIN sent", adk.getOtpFor(DEVICE));
        return adk.getOtpFor(DEVICE);
    }
}
