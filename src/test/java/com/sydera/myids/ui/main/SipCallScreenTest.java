package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.SipCallObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contact.CallRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.sip.SipService;
import app.sip.account.SipManager;

/**
 * Calls of an identity whose calls go over SIP, with the line registered through SipService at the
 * pjsua2 stand-in's registrar on loopback (the peer there answers every INVITE).
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallScreenTest {

    private Application app;

    @Before
    public void registerTheLine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Identity identity = MainUiHost.configuredIdentity("Work", "15551230000");
        identity.setCallMechanismOut(1);
        identity.updateById(identity.getRowId());
        // the SIP settings that provisioning stores
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.setSipAddress("127.0.0.1:5060");
        settings.saveDataOnly(true);
        settings.setSipUsername("15551230000");
        settings.setSipPassword("secret");
        settings.setSipRegistrationInterval(300);

        SipService.getInstance().startSipStack2("test", true);
        MainUiHost.settle(500);
        assertTrue(SipManager.isRegistered());
    }

    @After
    public void tearDown() throws Exception {
        SipManager.destroyAccounts();
        MainUiHost.forget();
    }

    private Intent nextCallScreen() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (CallScreenActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void aNumberDialedFromTheDialerIsCalledHeldMutedAndHungUp() throws Exception {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, new Intent(app, DialerActivity.class)).setup().get();
        for (int key : new int[]{R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_0,
                R.id.dialer_button_1, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_9,
                R.id.dialer_button_8, R.id.dialer_button_7}) {
            dialer.findViewById(key).performClick();
        }
        dialer.findViewById(R.id.dialer_image_call_button).performClick();
        // the SIP server reachability check runs in the background, then the call goes CALLING..CONFIRMED
        CallRecord call = null;
        for (int waited = 0; waited < 15000 && (call == null || SipCallObserver.getActiveCalls().isEmpty()); waited += 250) {
            MainUiHost.settle(250);
            call = SipCallObserver.findCall("+15550100987");
        }
        assertNotNull(call);
        assertFalse(call.isIncoming());
        assertEquals(1, SipCallObserver.getActiveCalls().size());
        Intent screenIntent = nextCallScreen();
        assertNotNull(screenIntent);
        assertEquals("+15550100987", screenIntent.getStringExtra("PhoneNumber"));

        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, screenIntent).setup().get();
        MainUiHost.settle(200);
        assertEquals("+1 555-010-0987", ((TextView) screen.findViewById(R.id.ics_contact_name)).getText().toString());

        screen.findViewById(R.id.ics_call_button_hold).performClick();
        MainUiHost.settle(200);
        assertTrue(SipCallObserver.findCall("+15550100987").isOnHold());
        screen.findViewById(R.id.ics_call_button_hold).performClick();
        MainUiHost.settle(200);
        assertFalse(SipCallObserver.findCall("+15550100987").isOnHold());
        screen.findViewById(R.id.ics_call_button_mic).performClick();
        MainUiHost.settle(200);
        assertTrue(SipCallObserver.findCall("+15550100987").isMuted());

        screen.findViewById(R.id.ics_call_button_hangup).performClick();
        MainUiHost.settle(500);
        assertEquals(0, SipCallObserver.getCallCount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredFromTheCallScreen() throws Exception {
        SipManager.getInstance().accounts.get(0).receiveCall("INVITE sip:15551230000@127.0.0.1 SIP/2.0\r\n"
                + "From: <sip:15550100555@127.0.0.1>;tag=1\r\nTo: <sip:15551230000@127.0.0.1>\r\n"
                + "X-CAFE-IDENTITY: 15551230000\r\nX-CAFE-DN: 15550100555\r\nX-CAFE-SESSION-ID: abc-123\r\n\r\n");
        MainUiHost.settle(500);

        CallRecord call = SipCallObserver.findCall("15550100555");
        assertNotNull(call);
        assertTrue(call.isIncoming());
        assertFalse(call.isAnswered());
        Intent ringing = nextCallScreen();
        assertNotNull(ringing);
        assertEquals("15550100555", ringing.getStringExtra("PhoneNumber"));

        // the answer action of the incoming call notification
        ringing.putExtra("accept_call", true);
        Robolectric.buildActivity(CallScreenActivity.class, ringing).setup();
        MainUiHost.settle(500);
        assertTrue(SipCallObserver.findCall("15550100555").isAnswered());

        SipManager.dismissCall("15550100555");
        MainUiHost.settle(500);
        assertEquals(0, SipCallObserver.getCallCount());
    }
}
