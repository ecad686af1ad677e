package com.sydera.myids.ui.setting;

import static com.sydera.myids.start.UserSteps.nextStarted;
import static com.sydera.myids.start.UserSteps.scrollTo;
import static com.sydera.myids.start.UserSteps.start;
import static com.sydera.myids.start.UserSteps.tap;
import static com.sydera.myids.start.UserSteps.texts;
import static com.sydera.myids.start.UserSteps.until;
import static com.sydera.myids.start.UserSteps.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.main.CallScreenActivity;
import com.sydera.myids.ui.main.SipCallScreenTest;
import com.sydera.myids.ui.main.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** From Home's settings, help, customer care: the user's finger mails technical support and calls customer care. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerCareFromHomeTest {

    private final StartedLine line = new StartedLine();

    @After
    public void tearDown() throws Exception {
        SipCallScreenTest.endTheCalls();
        line.stop();
    }

    @Test
    public void customerCareMailsSupportAndCallsByTouch() throws Exception {
        HomeActivity home = line.home().get();
        StartedLine.setsUpTheEmergencyAddress();
        tap(scrollTo(StartedLine.settings(home).findControlById(SettingItem.Help)));
        SettingActivity help = (SettingActivity) start(nextStarted(HelpSettingsActivity.class));
        tap(help.findControlById(SettingItem.CustomerCare));
        Activity care = start(nextStarted(CustomerCareSettingActivity.class));
        AppStart.show(1, care);
        String shown = texts(care.getWindow().getDecorView());
        assertTrue(shown, shown.contains(care.getString(R.string.cc_technical_support)) && shown.contains(care.getString(R.string.call)));

        // The mail carries the app's log, which the phone's logcat (the host's, src/test/bin) writes when the app asks
        tap(visible(care, R.id.techSupportEmailLayout));
        Intent chooser = nextStarted();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = nextStarted(); // the system's permission requests and the E911 terms that Home asked for pass by
        }
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String address = ((TextView) visible(care, R.id.ccEmail1)).getText().toString();
        assertTrue(address, Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)).contains(address));

        // The call: the line has its emergency address, so the app calls customer care's number over SIP
        tap(visible(care, R.id.customerCareCallLayout));
        String number = "+" + ((TextView) visible(care, R.id.ccPhone1)).getText().toString().replaceAll("[^0-9]", "");
        // the app lists the call before its SIP stack places it: the peer answers, and the user ends it on the call screen
        until(() -> SipCallObserver.findCall(number) != null && SipCallObserver.findCall(number).getConnected() != 0);
        assertNotNull(number + " not called", SipCallObserver.findCall(number));
        assertTrue(number + " not connected", SipCallObserver.findCall(number).getConnected() != 0);
        Activity screen = start(nextStarted(CallScreenActivity.class));
        tap(screen.findViewById(R.id.ics_call_button_hangup));
        assertEquals(0, SipCallObserver.getCallCount());
    }
}
