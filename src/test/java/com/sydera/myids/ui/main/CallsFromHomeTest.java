package com.sydera.myids.ui.main;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartedLine;

import app.sip.account.SipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Calls from home, as StartTest's user reaches it with the line 15550100002 registered at the pjsua2
 * stand-in, whose peers answer every call: the dial pad's dialer, transfers (through the ADK stand-in's
 * call server), a second call, swap and merge, and the incoming call's notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsFromHomeTest {

    private final StartedLine line = new StartedLine();
    private Application app;
    private Activity home;

    @Before
    public void toHome() throws Exception {
        app = RuntimeEnvironment.getApplication();
        line.host();
        line.toHome();
        waitUntil("the line did not register", SipManager::isRegistered);
        Object account = SipManager.getInstance().accounts.get(0);
        home = start(new Intent(app, HomeActivity.class));
        // Home's start fetches the line's identities, and their answer switches the SIP account: a call ringing
        // then would be dropped, so the steps begin once the new account is registered
        waitUntil("Home's start did not switch the account", () -> !SipManager.getInstance().accounts.isEmpty()
                && SipManager.getInstance().accounts.get(0) != account && SipManager.isRegistered());
    }

    @After
    public void tearDown() throws Exception {
        SipCallScreenTest.endTheCalls();
        line.stop();
        MainUiHost.forget();
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp") // a phone's screen
    public void theDialPadCallsTwoNumbersAndTheSecondCallIsTransferredJoinedAndMerged() throws Exception {
        StartedLine.setsUpTheEmergencyAddress();
        click(await(home, R.id.rlCallButton));
        dial("5550100987");
        // a call added and ended: the first call's screen, covered meanwhile, comes back showing its call held,
        // and one Hold tap resumes it
        ActivityController<CallScreenActivity> covered = Robolectric.buildActivity(CallScreenActivity.class, answered("+15550100987")).setup();
        Activity screen = covered.get();
        tap(screen.findViewById(R.id.ics_call_button_add_caller));
        covered.pause().stop();
        dial("5550100986");
        tap(callScreen("+15550100986").findViewById(R.id.ics_call_button_hangup));
        waitUntil("the added call did not end", () -> SipCallObserver.findCall("+15550100986") == null);
        covered.restart().start().resume();
        AppStart.show(45, screen);
        tap(screen.findViewById(R.id.ics_call_button_hold));
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, media("+15550100987"));
        tap(screen.findViewById(R.id.ics_call_button_hangup));
        assertEquals(0, SipCallObserver.getCallCount());

        // a second call session: a second call is added, and transferred blind (the call server ends it)
        click(await(home, R.id.rlCallButton));
        dial("5550100988");
        Activity first = callScreen("+15550100988");
        tap(first.findViewById(R.id.ics_call_button_add_caller));
        dial("5550100989");
        screen = callScreen("+15550100989");
        assertTrue(SipCallObserver.findCall("+15550100988").isOnHold());
        // Swap on either screen takes the held call off hold and holds the other
        AppStart.show(41, screen);
        tap(screen.findViewById(R.id.ics_call_button_swap));
        assertFalse(SipCallObserver.findCall("+15550100988").isOnHold());
        assertTrue(SipCallObserver.findCall("+15550100989").isOnHold());
        AppStart.show(42, screen);
        tap(first.findViewById(R.id.ics_call_button_swap));
        assertTrue(SipCallObserver.findCall("+15550100988").isOnHold());
        assertFalse(SipCallObserver.findCall("+15550100989").isOnHold());
        AppStart.show(43, first);
        // each screen's Hold shows its call's state: one tap on the held call's resumes it
        assertFalse(screen.findViewById(R.id.ics_call_button_hold).isSelected());
        tap(first.findViewById(R.id.ics_call_button_hold));
        assertFalse(SipCallObserver.findCall("+15550100988").isOnHold());
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, media("+15550100988"));
        assertFalse(first.findViewById(R.id.ics_call_button_hold).isSelected());
        AppStart.show(44, first);
        tap(first.findViewById(R.id.ics_call_button_hold));
        // the call server refuses a transfer to the line the call is on: its error shows, the call stays
        tap(screen.findViewById(R.id.ics_call_button_transfer));
        dial(StartedLine.LINE);
        waitUntil("no refusal shown", () -> "Call transfer is not configured.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(SipCallObserver.findCall("+15550100989"));
        tap(screen.findViewById(R.id.ics_call_button_transfer));
        dial("5550109999");
        waitUntil("the transferred call is up", () -> SipCallObserver.findCall("+15550100989") == null);
        // only the ended call's screen closes
        assertTrue(screen.isFinishing());
        assertFalse("the held call's screen closed", first.isFinishing());
        // the next caller added is called, and merged with the held one
        tap(first.findViewById(R.id.ics_call_button_add_caller));
        dial("5550100990");
        screen = callScreen("+15550100990");
        tap(first.findViewById(R.id.ics_call_button_merge));
        assertEquals(2, SipCallObserver.getActiveCalls().size());
        // End call on one merged call ends it alone; the other's screen stays
        tap(screen.findViewById(R.id.ics_call_button_hangup));
        waitUntil("the call did not end", () -> SipCallObserver.findCall("+15550100990") == null);
        assertNotNull(SipCallObserver.findCall("+15550100988"));
        assertFalse("the other call's screen closed", first.isFinishing());
    }

    @Test
    public void callOnTheDialPadEmptiedWithBackspaceRecallsTheLastNumberCalled() throws Exception {
        StartedLine.setsUpTheEmergencyAddress();
        click(await(home, R.id.rlCallButton));
        dial("5550100987");
        tap(callScreen("+15550100987").findViewById(R.id.ics_call_button_hangup));
        waitUntil("the call did not end", () -> SipCallObserver.getCallCount() == 0);

        // a digit typed and taken back: the field is empty again, and call brings the last number back
        click(await(home, R.id.rlCallButton));
        Activity dialer = start(nextStarted(DialerActivity.class));
        dialer.findViewById(R.id.dialer_button_5).performClick();
        click(dialer.findViewById(R.id.dialer_image_backspace_button));
        TextView field = dialer.findViewById(R.id.dialer_text_number_dialed);
        assertEquals("", field.getText().toString());
        click(dialer.findViewById(R.id.dialer_image_call_button));
        assertTrue(field.getText().toString(), field.getText().toString().replaceAll("[^0-9]", "").endsWith("5550100987"));
        assertEquals(0, SipCallObserver.getCallCount());
    }

    @Test
    public void anAbortedSoftTransferLetsTheNextCallerBeCalled() throws Exception {
        StartedLine.setsUpTheEmergencyAddress();
        click(await(home, R.id.rlCallButton));
        dial("5550100987");
        Activity screen = callScreen("+15550100987");
        assertNull("Abort shown before a transfer", visible(screen, R.id.ics_call_abort_transfer));
        tap(screen.findViewById(R.id.ics_call_button_transfer_call));
        dial("5550109999");
        // the screen hears the transfer: once the target answers, Abort and Confirm show, with the message
        waitUntil("the target did not answer", () -> visible(screen, R.id.ics_call_confirm_transfer) != null);
        assertEquals("Transfer call connected", ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.ics_call_button_speaker));
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.endsWith("Speaker\nMute\nKeypad\nHold\nAdd call\nMerge\nSwap\nTransfer\nConsult transfer\nAdd call\nCancel\nConnect\nEnd call\n"));
        AppStart.show(40, screen);
        tap(visible(screen, R.id.ics_call_abort_transfer));
        waitUntil("the transfer was not aborted", () -> MyIDsApplication.getNotificationHelper().isIdle());
        assertNull("Abort still shown", visible(screen, R.id.ics_call_abort_transfer));
        assertNull("Confirm still shown", visible(screen, R.id.ics_call_confirm_transfer));
        assertEquals("Down", new OnboardedLine().post("TRANSFER_CALL_STATUS", "transfer_to", "15550109999").getString("status[1]"));

        tap(screen.findViewById(R.id.ics_call_button_add_caller));
        dial("5550100988");
        Activity second = callScreen("+15550100988");
        assertTrue(SipCallObserver.findCall("+15550100987").isOnHold());
        // a consult transfer's Connect hands the call over: the user's side of it ends, with its screen alone
        tap(second.findViewById(R.id.ics_call_button_transfer_call));
        dial("5550109998");
        waitUntil("the target did not answer", () -> visible(second, R.id.ics_call_confirm_transfer) != null);
        tap(visible(second, R.id.ics_call_confirm_transfer));
        waitUntil("the user's side is still up", () -> SipCallObserver.findCall("+15550100988") == null);
        assertTrue(second.isFinishing());
        assertFalse("the held call's screen closed", screen.isFinishing());
    }

    @Test
    public void anIncomingCallsNotificationAnswersItAndDeclinesTheNext() throws Exception {
        SipCallScreenTest.invite("15550100555", "15550100002");
        tapOnTheCallNotification(R.id.ics_call_button_notification_answer);
        waitUntil("the call was not answered", () -> SipCallObserver.findCall("15550100555").isAnswered());
        Activity screen = start(SipCallScreenTest.nextStarted(CallScreenActivity.class));
        tap(screen.findViewById(R.id.ics_call_button_hangup));
        assertEquals(0, SipCallObserver.getCallCount());

        SipCallScreenTest.invite("15550100666", "15550100002");
        tapOnTheCallNotification(R.id.ics_call_button_notification_dismiss);
        waitUntil("the call was not declined", () -> SipCallObserver.getCallCount() == 0);
    }

    /** A number dialed whole with Nigeria's calling code is called as dialed, without the line's own code put before it. */
    @Test
    public void aNumberDialedWithNigeriasCallingCodeIsCalledAsDialed() throws Exception {
        StartedLine.setsUpTheEmergencyAddress();
        click(await(home, R.id.rlCallButton));
        dial("2348031234567");
        tap(callScreen("+2348031234567").findViewById(R.id.ics_call_button_hangup));
        waitUntil("the call did not end", () -> SipCallObserver.getCallCount() == 0);
    }

    /** Types the number on the dialer that the app opened and presses call. */
    private void dial(String digits) throws Exception {
        Activity dialer = start(nextStarted(DialerActivity.class));
        assertFalse("the dialer closed", dialer.isFinishing());
        for (char digit : digits.toCharArray()) {
            dialer.findViewById(KEYS[digit - '0']).performClick();
        }
        click(dialer.findViewById(R.id.dialer_image_call_button));
    }

    private static final int[] KEYS = {R.id.dialer_button_0, R.id.dialer_button_1, R.id.dialer_button_2,
            R.id.dialer_button_3, R.id.dialer_button_4, R.id.dialer_button_5, R.id.dialer_button_6,
            R.id.dialer_button_7, R.id.dialer_button_8, R.id.dialer_button_9};

    /** The screen of the call to the number, once the peer has answered. */
    private Activity callScreen(String number) throws Exception {
        return start(answered(number));
    }

    /** What opens the screen of the call to the number, once the peer has answered. */
    private static Intent answered(String number) throws Exception {
        waitUntil(number + " not called", () -> SipCallObserver.findCall(number) != null && SipCallObserver.findCall(number).getConnected() != 0);
        return SipCallScreenTest.nextStarted(CallScreenActivity.class);
    }

    /** The call's audio at the pjsua2 stand-in. */
    private static int media(String number) throws Exception {
        return SipCallScreenTest.standInCalls().get(number).getInfo().getMedia().get(0).getStatus();
    }

    /** The peers and the servers answer in real time (15 s at most). */
    private static void waitUntil(String failure, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            MainUiHost.settle(250);
        }
        assertTrue(failure, done.getAsBoolean());
    }

    /** The call notification in the shade, where the user taps the button. */
    private void tapOnTheCallNotification(int button) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(262018);
        assertNotNull("no call notification", shown.contentView);
        FrameLayout shade = new FrameLayout(app);
        shade.addView(shown.contentView.apply(app, shade));
        assertEquals(((TextView) shade.findViewById(R.id.ics_contact_name)).getText() + "\nDecline\nAnswer\n", texts(shade));
        click(shade.findViewById(button));
    }
}
