package com.sydera.myids.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.sydera.myids.start.UserSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.sip.account.SipManager;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;
import android.os.Bundle;
import android.provider.Telephony;
import app.contact.GlobalSettings;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.webclientlibrary.UrlRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, short: from the launcher the app signs the account in through the MSAL stand-in, and the
 * classic onboarding, done as a user does it against the ADK server stand-in, goes past the purchase
 * check's refusal through the set-up of a number and the terms to home.
 * The market code's host is on this machine through the tests' name service (src/test/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
        System.clearProperty("msal.account");
        ValritorAuthManager.signInInProgress = false;
        SipManager.destroyAccounts(); // home registers the new line's SIP account
        if (adk != null) {
            adk.stop();
        }
    }

    @Test
    public void fromTheLauncherTheUserSignsInOnboardsAndSetsUpANumberUpToHome() throws Exception {
        onboardUpToHome();
        assertEquals(Collections.singleton("15550100002"), adk.getLineNumbers());
    }

    /** After the onboarding's typed PIN, SMS from a relation number, a code among them, are stored in its thread. */
    @Test
    public void afterTheOnboardingSmsFromARelationNumberAreStoredInItsThread() throws Exception {
        onboardUpToHome();
        // the guest texts the relation number that the server gave the line for them
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        Bundle params = new Bundle();
        for (String[] kv : new String[][]{{"device_number", settings.getSipUsername()}, {"sip_password", settings.getSipPassword()},
                {"identity", "15550100002"}, {"guest", "15557770001"}}) {
            params.putString(kv[0], kv[1]);
        }
        String relation = "+" + BackProcessorService.getWebRequest().postXml(UrlRegistry.getInstance().getUrl("GET_RELATION"),
                UrlRegistry.getInstance().buildQuery(params), false).getString("sls_relationship[1]");
        sms(relation, "123456");
        sms(relation, "hello");
        List<String> stored = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 30_000; stored.size() < 2 && System.currentTimeMillis() < end; ) {
            StartHost.settle(Duration.ofMillis(250));
            stored.clear();
            MessageRecord message = new MessageRecord();
            if (message.searchSorted(null, null, null)) {
                do {
                    stored.add(message.getBody() + " from " + MessageHelper.getRecipientsForThread(message.getThreadId()).get(0).getPhoneNumber());
                } while (message.next());
            }
            message.close();
        }
        assertEquals(Arrays.asList("123456 from " + relation, "hello from " + relation), stored);
    }

    /** The dialer's debug crash code, confirmed: the crash screen. */
    @Test
    public void theDebugCrashShowsTheCrashScreen() throws Exception {
        Activity home = start(onboardUpToHome());
        click(await(home, R.id.rlCallButton));
        Activity dialer = start(nextStarted());
        for (int key : new int[]{R.id.dialer_button_pound, R.id.dialer_button_pound, R.id.dialer_button_3, R.id.dialer_button_7,
                R.id.dialer_button_7, R.id.dialer_button_pound, R.id.dialer_button_pound}) {
            dialer.findViewById(key).performClick();
        }
        try {
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            throw new AssertionError("no crash");
        } catch (RuntimeException crash) {
            // the main thread dies of it: the system hands it to the default handler
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        }
        Activity crashScreen = start(nextStarted());
        assertTrue(texts(crashScreen.getWindow().getDecorView()).contains("Something went wrong"));
    }

    /**
     * From the launcher: the sign-in, the classic onboarding done as a user does it, past the purchase
     * check's refusal through the set-up of the second of the organisation's free numbers and the terms; the
     * home screen it starts.
     */
    private Intent onboardUpToHome() throws Exception {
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

        // the terms ask for an identity first: the user goes back to the set-up, picks the second of the
        // organisation's three free numbers, and agrees: the identity is created on it, home opens
        return setUpAFreeNumberUpToHome(screen, 1);
    }

    /** An SMS as the radio hands it on (SMS-DELIVER, GSM 7-bit). */
    private void sms(String from, String text) throws InterruptedException {
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        StringBuilder pdu = new StringBuilder("00040B91");
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        pdu.append("000062215130000000").append(String.format("%02X", text.length()));
        int bits = 0;
        int septets = 0;
        for (char c : text.toCharArray()) {
            septets |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) {
                pdu.append(String.format("%02X", septets & 0xFF));
            }
        }
        if (bits > 0) {
            pdu.append(String.format("%02X", septets & 0xFF));
        }
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{bytes}).putExtra("format", "3gpp"));
        StartHost.settle(Duration.ofSeconds(1));
    }

    private static final String DEVICE = "15550100099";
}
