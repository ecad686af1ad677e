/*
 * Feeds push payloads to the app's Firebase messaging service and checks what each kind leaves
 * behind: a diagnostics flag, an emergency flag with the alarm that clears it, a stored
 * relationship row, a renewed SIP registration, a message marked read, and a saved token with a
 * new SIP password. Each test gets its own OnboardedLine, started before the test and stopped
 * after it. setUp writes that line's identity row, device number and password into the global
 * settings, and only then creates the service, so the service acts as that device. Payloads are
 * either built by push or taken as queued by the line's server.
 */
package com.sydera.myids.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.proclet.LogMessageHandler;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.service.actions.RunDiagnosticsAction;
import com.sydera.myids.ui.setting.RunDiagnosticsActivity;
import com.sydera.myids.ui.util.MessageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.RelationshipRecord;
import app.sip.SipService;
import app.sip.account.SipManager;
import app.contacts.events.SmsEntry;

/**
 * Pushes as Firebase hands them to the app's messaging service: the service reads the "message"
 * and "type" data of each and starts what the push asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh line.
     */
    private final OnboardedLine line = new OnboardedLine();
    private MoviusFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        line.start();
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.setCurrentIdentityLocal(line.identityRow);
        settings.setSipUsernameLocal(line.device);
        settings.setSipPasswordLocal(line.password);
        // Created last so that the service's onCreate already sees the settings written above.
        service = Robolectric.buildService(MoviusFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        line.stop();
    }

    /**
     * Sends the payload with the device number as sender. A null type leaves the "type" key out of
     * the map entirely.
     */
    private void push(String message, String type) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        if (type != null) {
            data.put("type", type);
        }
        service.onMessageReceived(new RemoteMessage.Builder(line.device).setData(data).build());
    }

    @Test
    public void diagnosticsPushTestComesBackThroughTheServersPush() throws Exception {
        // The flag is static and may already be true, so it is cleared first; otherwise a true
        // value left from earlier would make the final assertion pass on its own.
        RunDiagnosticsActivity.pushTestPassed = false;
        RunDiagnosticsAction.startPushTest(OnboardedLine.LINE, line.password, line.device, "android");
        SmsEntry asked = line.next(SmsEntry.class);
        assertEquals("0", asked.address);

        // Exactly one payload must be queued. It is handed back to the service unchanged, as
        // Firebase would deliver it.
        List<Map<String, String>> pushes = line.server.takePushes();
        assertEquals(1, pushes.size());
        service.onMessageReceived(new RemoteMessage.Builder(line.device).setData(pushes.get(0)).build());
        assertTrue(RunDiagnosticsActivity.pushTestPassed);
    }

    @Test
    public void emergencyCallPushHoldsTheE911FlagUntilItsDayAlarmFires() throws Exception {
        // The call is dated one hour ago, in epoch seconds. A day after it is 23 hours from now,
        // which is why the remaining time below must lie in (22 h, 23 h].
        line.server.emergencyCalled(line.device, System.currentTimeMillis() / 1000 - 3600);
        for (Map<String, String> push : line.server.takePushes()) {
            service.onMessageReceived(new RemoteMessage.Builder(line.device).setData(push).build());
        }
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm may be set from background work, so this polls until one is scheduled.
        OnboardedLine.await("day alarm set", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertTrue(identity().getE911TwentyFourHrsEnable());
        // Unlike peek, this takes the alarm off the shadow's list.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Measured against elapsed realtime, the clock this alarm is expected to be set on.
        long remaining = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(remaining > 22 * 3600_000L && remaining <= 23 * 3600_000L);
        // Firing the PendingIntent only posts the receiver. Idling the main looper runs it before
        // the flag is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(identity().getE911TwentyFourHrsEnable());
    }

    @Test
    public void tdmCallPushStoresTheRelationItNames() throws Exception {
        // The colon-separated fields carry the relation number, the device, the guest number and
        // the line. No type key is sent.
        push("TDMCALL:15550109001:" + line.device + ":+15557770001:" + OnboardedLine.LINE, null);
        RelationshipRecord relation = new RelationshipRecord();
        // The leading % matches the number whatever prefix it was stored with.
        assertTrue(relation.searchSorted("relation_num like ?", new String[]{"%15550109001"}, null));
        assertEquals(line.identityRow, relation.getIdentity());
        assertEquals("+15557770001", relation.getGuestNum());
        relation.close();
    }

    /** The line's SIP stack runs but its registration has lapsed: the push registers it again. */
    @Test
    public void wakeUpPushRegistersTheLineAgain() throws Exception {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.setSipAddress("127.0.0.1:5060");
        settings.saveDataOnly(true);
        settings.setSipRegistrationInterval(300);
        try {
            // a new process: no stack left from an earlier start
            SipManager.destroyAccounts();
            // The stack must register before the lapse is made, or the wake-up push would prove
            // nothing.
            SipService.getInstance().startSipStack("test", true);
            awaitRegistered(true);
            // Deregistering simulates the lapsed registration.
            SipManager.deRegisterAll();
            awaitRegistered(false);

            push("WAKEUP", null);
            awaitRegistered(true);
        } finally {
            // Destroyed even on failure, so no live stack or account carries into the next test.
            SipManager.destroyAccounts();
        }
    }

    /**
     * Idles the main looper on each poll, so that work posted there runs while the test waits.
     */
    private static void awaitRegistered(boolean registered) throws Exception {
        OnboardedLine.await("registered " + registered, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return SipManager.isRegistered() == registered;
        });
    }

    @Test
    public void readStatusPushMarksTheThreadRead() throws Exception {
        long now = System.currentTimeMillis();
        // Logs one incoming message stamped a minute ago; it is stored unread.
        LogMessageHandler.getInstance().logIncomingMessage("+15557770001", "are you there?", OnboardedLine.LINE, null,
                "m9", MessageUtils.formatTimestamp(now - 60_000), null, false, null, null, null, null, null, null);
        OnboardedLine.await("message stored", () -> readFlag() == 0);

        // The receipt's timestamp is now, which is later than the message's own stamp of one
        // minute ago.
        push("SMS:READSTATUS:t=t1;s=" + OnboardedLine.LINE + ";d=15557770001;sq=1;ts="
                + MessageUtils.formatTimestamp(now), null);
        OnboardedLine.await("message read", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return readFlag() == 1;
        });
    }

    /**
     * Reads the read flag of the first stored message, or -1 when there is none. Waiting for 0
     * therefore also waits for the message to exist.
     */
    private static int readFlag() {
        MessageRecord message = new MessageRecord();
        try {
            return message.searchSorted(null, null, null) ? message.getRead() : -1;
        } finally {
            message.close();
        }
    }

    /**
     * Loads a fresh Identity each time, so each call sees what is stored now.
     */
    private Identity identity() {
        Identity identity = new Identity();
        identity.loadById(line.identityRow);
        identity.close();
        return identity;
    }

    @Test
    public void newTokenIsKeptAndTheDeviceUpdatedWithTheServersNewPassword() throws Exception {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.setConfigured(true);
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", settings.getMyidToken());

        // The new password arrives through the server asynchronously, so this polls until the
        // setting changes.
        OnboardedLine.await("password updated", () -> !line.password.equals(settings.getSipPassword()));
        assertNotEquals(line.password, settings.getSipPassword());
        // The server must accept a request authenticated with the new password.
        assertEquals("0", line.post("GET_DO_NOT_DISTURB", "device_number", line.device, "sip_password", settings.getSipPassword(),
                "identity", OnboardedLine.LINE).getString("return[1]"));
    }
}
