/*
 * Registers a SIP line from OnboardedLine against a registrar on loopback and runs calls through
 * the dialer, the call screen and incoming INVITEs. Work, the line's identity, is made current;
 * Personal is a second identity with its own number. registerTheDevice stores the SIP settings and
 * a playable default ringtone, starts the SIP stack and requires registration. Each test settles
 * the main looper after an action and reads call state from SipCallObserver. tearDown ends calls,
 * stops the line and clears shared state, because call state and accounts are process-wide.
 */
package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.start.UserSteps;
import com.sydera.myids.util.AuralFeedback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.contact.CallRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.sip.SipService;
import app.sip.account.SipManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Calls of two identities whose calls go over SIP (Work, the provisioning server's line and the current
 * identity, and Personal), with the line registered through SipService at the pjsua2 stand-in's
 * registrar on loopback (the peer there answers every INVITE).
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallScreenTest {

    private Application app;
    private OnboardedLine line;
    private Identity personal;

    @Before
    public void registerTheLine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The started line supplies the identity row, device name and password used below.
        line = new OnboardedLine().start();
        // configuredIdentity makes Personal current, but Work's row is updated next and made
        // current, so Work is the current identity during the tests.
        personal = MainUiHost.configuredIdentity("Personal", "15550100001");
        Identity work = new Identity(line.identityRow);
        work.setName("Work");
        work.setCallMechanismOut(1);
        work.updateById(line.identityRow);
        // This overrides the selection configuredIdentity made for Personal.
        MyIDsApplication.setCurrentIdentityId(line.identityRow);
        registerTheDevice(line.device, line.password);
    }

    /** The SIP settings that provisioning stores, the device's ringtone, and the line registered at the stand-in. */
    static void registerTheDevice(String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        // The registrar address is loopback, port 5060.
        settings.setSipAddress("127.0.0.1:5060");
        settings.saveDataOnly(true);
        settings.setSipUsername(username);
        settings.setSipPassword(password);
        settings.setSipRegistrationInterval(300);

        // the device's default ringtone, which its media player can play
        Uri ringtone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.apple);
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, ringtone);
        // Without media info the shadow media player cannot open the ringtone. Here it gets a 3000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        SipService.getInstance().startSipStack("test", true);
        MainUiHost.settle(500);
        // Registration must complete within the half-second settle.
        assertTrue(SipManager.isRegistered());
    }

    /** Ends what a test left ringing or connected; the call state is process-wide. */
    public static void endTheCalls() throws Exception {
        // The looper is settled after hanging up so the hangup is processed before the accounts
        // are destroyed.
        SipManager.endCurrentCall("test");
        MainUiHost.settle(500);
        SipManager.destroyAccounts();
    }

    @After
    public void tearDown() throws Exception {
        // Calls are ended before the line stops, and shared state is cleared last.
        endTheCalls();
        line.stop();
        MainUiHost.forget();
    }

    static Intent nextStarted(Class<?> screen) {
        Intent next;
        // Drains the application's queue of started activities: intents ahead of a match are
        // discarded. Returns null if the queue runs out without a match.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Types the number on the dialer that the intent opens and presses call. */
    private void dial(Intent dialerIntent, String digits) throws Exception {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, dialerIntent).setup().get();
        for (char digit : digits.toCharArray()) {
            // Keys are clicked directly, with no check that they are visible.
            dialer.findViewById(DIGIT_KEYS[digit - '0']).performClick();
        }
        dialer.findViewById(R.id.dialer_image_call_button).performClick();
        // A short settle lets the call be placed before awaitConnected starts polling.
        MainUiHost.settle(250);
    }

    private static final int[] DIGIT_KEYS = {R.id.dialer_button_0, R.id.dialer_button_1, R.id.dialer_button_2,
            R.id.dialer_button_3, R.id.dialer_button_4, R.id.dialer_button_5, R.id.dialer_button_6,
            R.id.dialer_button_7, R.id.dialer_button_8, R.id.dialer_button_9};

    /** Waits for the SIP call to the number to be placed (after the server reachability check) and connected. */
    private CallRecord awaitConnected(String number) throws Exception {
        CallRecord call = null;
        // Polls every 250 ms for up to 15000 ms (60 rounds) until the call exists and reports a
        // nonzero connected value.
        for (int waited = 0; waited < 15000 && (call == null || call.getConnected() == 0); waited += 250) {
            MainUiHost.settle(250);
            call = SipCallObserver.findCall(number);
        }
        // After the loop, only the call's presence is asserted.
        assertNotNull(call);
        return call;
    }

    /** The stand-in's calls as SipManager keeps them, by the peer's number. */
    @SuppressWarnings("unchecked")
    public static Map<String, ? extends Call> standInCalls() {
        try {
            Field calls = SipManager.class.getDeclaredField("calls");
            calls.setAccessible(true);
            // SipManager's private static "calls" map is read by reflection, so the field owner
            // passed to get is null.
            return (Map<String, ? extends Call>) calls.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are wrapped so that callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /** A peer's INVITE to the identity's number. */
    public static void invite(String caller, String identity) throws Exception {
        // Builds a raw INVITE for the first account. From carries the caller, To carries the
        // identity's number, and the X-CAFE headers repeat both plus a session id. Lines end in
        // CRLF, and a blank line ends the headers.
        SipManager.getInstance().accounts.get(0).receiveCall("INVITE sip:" + identity + "@127.0.0.1 SIP/2.0\r\n"
                + "From: <sip:" + caller + "@127.0.0.1>;tag=1\r\nTo: <sip:" + identity + "@127.0.0.1>\r\n"
                + "X-CAFE-IDENTITY: " + identity + "\r\nX-CAFE-DN: " + caller + "\r\nX-CAFE-SESSION-ID: abc-" + caller + "\r\n\r\n");
        // Half a second lets the call be recorded, the ringtone start and the call screen be
        // started.
        MainUiHost.settle(500);
    }

    @Test
    public void aNumberDialedFromTheDialerIsCalledHeldMutedAndHungUp() throws Exception {
        dial(new Intent(app, DialerActivity.class), "5550100987");
        // A dialed number is tracked in "+1" form, unlike the plain numbers of incoming invites.
        CallRecord call = awaitConnected("+15550100987");
        assertFalse(call.isIncoming());
        // The outgoing call belongs to Work, the current identity.
        assertEquals(line.identityRow, call.getIdentity());
        assertEquals(1, SipCallObserver.getActiveCalls().size());
        Intent screenIntent = nextStarted(CallScreenActivity.class);
        assertNotNull(screenIntent);
        assertEquals("+15550100987", screenIntent.getStringExtra("PhoneNumber"));

        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, screenIntent).setup().get();
        MainUiHost.settle(200);
        // The contact name shows the number formatted, since no contact matches it.
        assertEquals("+1 555-010-0987", ((TextView) screen.findViewById(R.id.ics_contact_name)).getText().toString());

        screen.findViewById(R.id.ics_call_button_hold).performClick();
        MainUiHost.settle(200);
        // Each press of hold toggles the state, so the second press takes the call off hold.
        assertTrue(SipCallObserver.findCall("+15550100987").isOnHold());
        screen.findViewById(R.id.ics_call_button_hold).performClick();
        MainUiHost.settle(200);
        assertFalse(SipCallObserver.findCall("+15550100987").isOnHold());
        screen.findViewById(R.id.ics_call_button_mic).performClick();
        MainUiHost.settle(200);
        // The mic button mutes the call.
        assertTrue(SipCallObserver.findCall("+15550100987").isMuted());

        screen.findViewById(R.id.ics_call_button_hangup).performClick();
        MainUiHost.settle(500);
        assertEquals(0, SipCallObserver.getCallCount());
        // Hanging up leaves no calls and finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCallToPersonalRingsWithAnswerAndDeclineAndIsAnsweredOrDeclined() throws Exception {
        // The invite goes to Personal's number, so the call belongs to Personal even though Work
        // is current.
        invite("15550100555", "15550100001");
        // Incoming calls are looked up by the caller number exactly as sent, without a "+".
        CallRecord call = SipCallObserver.findCall("15550100555");
        assertTrue(call.isIncoming());
        assertEquals(personal.getRowId(), call.getIdentity());
        assertTrue(AuralFeedback.getInstance().isRingtonePlaying());

        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, nextStarted(CallScreenActivity.class)).setup().get();
        MainUiHost.settle(200);
        // The call screen names the identity that is being called.
        assertEquals("MyIDs_Personal", ((TextView) screen.findViewById(R.id.ics_identity_name)).getText().toString());
        screen.findViewById(R.id.ics_call_button_notification_answer).performClick();
        MainUiHost.settle(500);
        // Answering also stops the ringtone.
        assertTrue(call.isAnswered());
        assertFalse(AuralFeedback.getInstance().isRingtonePlaying());
        screen.findViewById(R.id.ics_call_button_hangup).performClick();
        MainUiHost.settle(500);
        assertEquals(0, SipCallObserver.getCallCount());

        // A second invite tests decline. Its call screen is taken from the started-activity queue
        // again.
        invite("15550100666", "15550100001");
        screen = Robolectric.buildActivity(CallScreenActivity.class, nextStarted(CallScreenActivity.class)).setup().get();
        MainUiHost.settle(200);
        screen.findViewById(R.id.ics_call_button_notification_dismiss).performClick();
        MainUiHost.settle(500);
        assertEquals(0, SipCallObserver.getCallCount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCallAfterOneWhoseRingtoneCouldNotBeLoadedStillRings() throws Exception {
        // the device's ringtone is now a sound its media player cannot open: the first call finds no ringtone to play
        Uri unplayable = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sony);
        // registerTheDevice gave media info only for the apple resource, so the media player
        // cannot open the sony one.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, unplayable);
        invite("15550100555", "15550100001");
        // No ringtone was loaded for this first call.
        assertNull(ringtone());
        // The peer hangs up through the call kept in SipManager's map under the caller's number.
        standInCalls().get("15550100555").peerHangup();
        MainUiHost.settle(500);
        assertEquals(0, SipCallObserver.getCallCount());

        // the user picks a playable ringtone again: the next call rings
        Uri playable = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.apple);
        // Back to the ringtone that has media info.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, playable);
        invite("15550100666", "15550100001");
        // A failed load on one call must not stop the next call from loading a ringtone and
        // ringing.
        assertNotNull("the next call does not ring", ringtone());
        assertTrue(AuralFeedback.getInstance().isRingtonePlaying());
    }

    @Test
    public void aTapOnTheIconOfATransferTurnedOffOnTheCallWaitingScreenDoesNotTransfer() throws Exception {
        // the line's call transfer is off
        Identity work = new Identity(line.identityRow);
        // Call transfer is stored as the string "false".
        work.setCallTransfer("false");
        work.updateById(line.identityRow);
        // The extras open AncillaryActivity on its call-waiting screen for Work and a caller.
        Intent waiting = new Intent(app, AncillaryActivity.class)
                .putExtra("SwapFragment", AncillaryActivity.SWAP_CALL_WAITING_EXTRA)
                .putExtra("Identity", line.identityRow).putExtra("PhoneNumber", "15550100555");
        AncillaryActivity screen = Robolectric.buildActivity(AncillaryActivity.class, waiting).setup().get();
        MainUiHost.settle(200);
        View transfer = screen.findViewById(R.id.ics_call_button_transfer);
        // With transfer off, the transfer control is disabled.
        assertFalse(transfer.isEnabled());

        // Clearing the log first means only messages written by the tap below are checked.
        ShadowLog.clear();
        UserSteps.tap(transfer.findViewById(R.id.call_control_icon));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The transfer path is detected through its log: no message may mention
            // handleHardTransfer.
            assertFalse(item.msg, item.msg.contains("handleHardTransfer"));
        }
    }

    /** The ringtone that AuralFeedback last loaded for an incoming call. */
    private static Ringtone ringtone() throws ReflectiveOperationException {
        // The private ringtone field of the AuralFeedback instance is read by reflection; it is
        // null when no ringtone was loaded.
        Field field = AuralFeedback.class.getDeclaredField("ringtone");
        field.setAccessible(true);
        return (Ringtone) field.get(AuralFeedback.getInstance());
    }
}
