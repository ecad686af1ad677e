package com.sydera.myids.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import app.contact.GlobalSettings;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.webclientlibrary.UrlRegistry;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, short: from the launcher the app signs the account in through the MSAL stand-in, and the
 * classic onboarding, done as a user does it against the ADK server stand-in, goes past the purchase
 * check's refusal through the set-up of a number and the terms to home (StartedLine).
 * The market code's host is on this machine through the tests' name service (src/test/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final StartedLine line = new StartedLine();

    @Before
    public void setUp() throws Exception {
        line.host();
    }

    @After
    public void tearDown() {
        line.stop();
    }

    @Test
    public void fromTheLauncherTheUserSignsInOnboardsAndSetsUpANumberUpToHome() throws Exception {
        assertEquals(HomeActivity.class.getName(), line.toHome().getComponent().getClassName());
        assertEquals(Collections.singleton(StartedLine.LINE), line.adk.getLineNumbers());
    }

    /**
     * A typed existing number that the server does not hold is refused in the app's words and Agree can be tapped
     * again; back on Customize ID, with the field emptied and a listed number picked, Agree goes on to Home.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTypedNumberTheServerDoesNotHoldIsRefusedAndAListedOneGoesOnToHome() throws Exception {
        Activity screen = line.toCustomizeId();
        // Customize ID: the listed second number, the name, and the user's existing number typed in
        ((Spinner) await(screen, R.id.selectnumber)).setSelection(1);
        type(screen, R.id.idname, "Personal");
        type(screen, R.id.idExistingNumber, "+1 503 555 0142");
        tap(visible(screen, R.id.menu_next));
        tap(await(screen, R.id.menu_next));
        // the terms: Agree, and the server's refusal in the app's words
        View agree = await(screen, R.id.accept_terms_agree);
        Dialog overlayAsked = ShadowDialog.getLatestDialog();
        tap(agree);
        until(() -> ShadowDialog.getLatestDialog() != overlayAsked);
        AppStart.show(60, screen);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No number is available for a new identity.\nOK\n", texts(refused.getWindow().getDecorView()));
        tap(refused.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue("Agree is off", agree.isEnabled());
        // back to the set-up, its line: Customize ID comes with the field empty; the listed second number, and on to Home
        screen.onBackPressed();
        StartHost.settle(Duration.ofSeconds(1));
        tap(((ListView) await(screen, R.id.list_plans)).getChildAt(0));
        ((Spinner) await(screen, R.id.selectnumber)).setSelection(1);
        tap(visible(screen, R.id.menu_next));
        tap(await(screen, R.id.menu_next));
        tap(await(screen, R.id.accept_terms_agree));
        destroyFinished();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Collections.singleton(StartedLine.LINE), line.adk.getLineNumbers());
    }

    /** After the onboarding's typed PIN, SMS from a relation number, a code among them, are stored in its thread. */
    @Test
    public void afterTheOnboardingSmsFromARelationNumberAreStoredInItsThread() throws Exception {
        line.toHome();
        // the guest texts the relation number that the server gave the line for them
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        Bundle params = new Bundle();
        for (String[] kv : new String[][]{{"device_number", settings.getSipUsername()}, {"sip_password", settings.getSipPassword()},
                {"identity", StartedLine.LINE}, {"guest", "15557770001"}}) {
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
        Activity home = start(line.toHome());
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
        line.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{bytes}).putExtra("format", "3gpp"));
        StartHost.settle(Duration.ofSeconds(1));
    }
}
