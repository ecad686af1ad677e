/*
 * Sends system broadcasts to the app, or calls receivers directly, and checks what each receiver
 * stores or triggers. It covers an SMS code reaching onboarding, tracking and logging of cellular
 * calls to relationship numbers, the ring-vibration setting, the locale and data-saver flags,
 * network changes reaching listeners, the split-billing baseline, a call ended by the error-call
 * alarm, and Exchange sync alarms after boot. After each sendBroadcast the main looper is idled,
 * so receivers run before the assertions; TdmCallReceiver is called directly instead. SIP tests
 * start a loopback stack and always destroy its accounts in finally.
 */
package com.sydera.myids.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.util.splitbilling.SplitBillingAlarmReceiver;
import com.sydera.myids.util.splitbilling.SplitBillingAlarmScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import app.contact.CallRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.provider.ContactsSource;
import app.sip.SipService;
import app.sip.account.SipManager;
import app.contacts.events.ContactMerger;
import app.contacts.events.ExchangeCredentials;

/**
 * The broadcasts the system sends the app (SMS, phone-line call states, locale, network, data
 * saver), each reaching the receiver the app declares or registers at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final OnboardedLine line = new OnboardedLine();
    private Application app;

    @Before
    public void setUp() throws Exception {
        line.start();
        // Receivers are reached through this application's broadcasts and system services.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        line.stop();
    }

    /** An SMS-DELIVER from +15550106666 with the text "123456" (GSM 7-bit), as the radio hands it on. */
    private static final String PDU = "00040B915155106066F60000622151300000000631D98C56B301";

    @Test
    public void smsCodeWhileAPinIsAwaitedGoesToTheOnboardingScreen() throws Exception {
        // With a PIN request outstanding, the SMS receiver hands the code to onboarding; the test
        // also asserts below that the flag is cleared.
        MyIDsApplication.getSettingsStore().setPinRequestOutstanding(true);
        // Every two hex characters become one byte, so the array is half the string's length.
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // "pdus" and "format" are the extras that Telephony.Sms.Intents.getMessagesFromIntent
        // reads.
        sms.putExtra("pdus", new Object[]{pdu});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();

        // The code reaches onboarding as an ExchangeCredentials event whose password is the SMS
        // text.
        ExchangeCredentials code = line.next(ExchangeCredentials.class);
        assertEquals("123456", code.password);
        assertFalse(MyIDsApplication.getSettingsStore().isPinRequestOutstanding());
    }

    /**
     * The number extra is added only when one is given; IDLE is sent without one.
     */
    private static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        return intent;
    }

    /** The line gets the range 1 555 010 5000-5999 of relationship numbers; callVibration, when given, is stored too. */
    private void giveTheLineARelationshipRange(Boolean callVibration) {
        Identity identity = new Identity();
        identity.loadById(line.identityRow);
        // Both ends are given so that +15550105001, used below, falls inside the range.
        identity.setRangeStart(15550105000L);
        identity.setRangeEnd(15550105999L);
        identity.setAlgorithm(1);
        if (callVibration != null) {
            identity.setCallVibration(callVibration);
        }
        // Writes the changes back to the same row, so receivers that load the identity see them.
        identity.updateById(line.identityRow);
        identity.close();
    }

    @Test
    public void cellularCallToARelationshipNumberIsTrackedAndLoggedWhenItEnds() throws Exception {
        giveTheLineARelationshipRange(null);
        TdmCallReceiver receiver = new TdmCallReceiver();

        // A ring from a number inside the range is tracked as one ongoing call. OFFHOOK then IDLE
        // closes it, bringing the count back to 0.
        receiver.onReceive(app, phoneState("RINGING", "+15550105001"));
        assertEquals(1, TdmCallReceiver.getOngoingCallCount());
        receiver.onReceive(app, phoneState("OFFHOOK", "+15550105001"));
        receiver.onReceive(app, phoneState("IDLE", null));
        assertEquals(0, TdmCallReceiver.getOngoingCallCount());

        CallRecord logged = new CallRecord();
        // The log entry is written asynchronously, so this polls. Ringing then going off-hook
        // makes the call incoming and completed.
        OnboardedLine.await("call logged", () -> logged.query("phone_number like ?", new String[]{"%15550105001"}));
        assertTrue(logged.isIncoming());
        assertTrue(logged.isCompleted());
        logged.close();
    }

    @Test
    public void ringingOnALineWithoutVibrationLeavesTheSystemRingVibrationOff() throws Exception {
        giveTheLineARelationshipRange(false);
        // The system setting starts at 0, so the assertion shows the receiver did not switch it on
        // for this line.
        Settings.System.putInt(app.getContentResolver(), "vibrate_when_ringing", 0);
        TdmCallReceiver receiver = new TdmCallReceiver();

        receiver.onReceive(app, phoneState("RINGING", "+15550105001"));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "vibrate_when_ringing"));
        // Ending the call leaves no tracked call behind.
        receiver.onReceive(app, phoneState("IDLE", null));
    }

    @Test
    public void localeChangeIsNotedForTheNextStart() {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
        // Cleared first, so the assertion can only pass if the broadcast set the flag.
        settings.saveOnDeviceLangChange(false);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isOnDeviceLangChange());
    }

    @Test
    public void networkChangeReachesTheListeningScreensAndDataSaverChangeIsNoted() throws Exception {
        // While listening is on, a connectivity broadcast must produce a ContactMerger event on
        // the line. Listening is switched off afterwards.
        ConnectivityReceiver.setListening(app, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(line.next(ContactMerger.class));
        ConnectivityReceiver.setListening(app, false);

        // a configured app registers its battery and data-saver receiver when its set-up finishes
        GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
        settings.setConfiguredWithSetup(true, "42");
        // Lets the receiver registration posted by the set-up run before the data-saver broadcast
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared first so that only the broadcast can set it.
        settings.setDataSaverModeChanged(false);
        app.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isDataSaverModeChanged());
    }

    /** The split-billing alarm on mobile data, where the device counts no traffic per app, stores no baseline. */
    @Test
    public void splitBillingAlarmWithoutPerAppTrafficCountsLeavesTheBaselinesUnset() {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        // Called directly rather than broadcast, so nothing waits on the main looper.
        new SplitBillingAlarmReceiver().onReceive(app, new Intent(SplitBillingAlarmScheduler.ALARM_ACTION));
        assertEquals(0, settings.getDataRx());
    }

    /** The error-call alarm, firing while a call is up and the line's registration is lost, ends the call. */
    @Test
    public void errorCallAlarmEndsTheCallOfALineNoLongerRegistered() throws Exception {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.setCurrentIdentityLocal(line.identityRow);
        settings.setSipUsernameLocal(line.device);
        settings.setSipPasswordLocal(line.password);
        // Same loopback SIP set-up as the wake-up push test, with the line's credentials written
        // first.
        settings.setSipAddress("127.0.0.1:5060");
        settings.saveDataOnly(true);
        settings.setSipRegistrationInterval(300);
        try {
            // a new process: no stack left from an earlier start
            SipManager.destroyAccounts();
            SipService.getInstance().startSipStack("test", true);
            awaitMain("registered", SipManager::isRegistered);
            // A raw INVITE from 15550100555 to the line is handed to the first account as if it
            // came over the network. The same number is then used to find and answer the call.
            SipManager.getInstance().accounts.get(0).receiveCall("INVITE sip:" + OnboardedLine.LINE + "@127.0.0.1 SIP/2.0\r\n"
                    + "From: <sip:15550100555@127.0.0.1>;tag=1\r\nTo: <sip:" + OnboardedLine.LINE + "@127.0.0.1>\r\n"
                    + "X-CAFE-IDENTITY: " + OnboardedLine.LINE + "\r\nX-CAFE-DN: 15550100555\r\n\r\n");
            awaitMain("ringing", () -> SipCallObserver.getCallCount() == 1);
            SipManager.answerCall("15550100555");
            awaitMain("answered", () -> SipCallObserver.findCall("15550100555").isAnswered());
            // Registration is lost only after the call is answered, so the alarm fires while a
            // call is up.
            SipManager.deRegisterAll();
            awaitMain("registration lost", () -> !SipManager.isRegistered());

            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            // Finds the alarm whose PendingIntent targets OnErrorCallAlarm. Alarms with no
            // PendingIntent are skipped, since they have no intent to inspect.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null
                    && OnErrorCallAlarm.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                    .findFirst().orElse(null);
            assertNotNull("no error-call alarm set", alarm);
            // Fires that one alarm directly, without advancing the clock for the others.
            shadowOf(alarms).fireAlarm(alarm);
            awaitMain("call ended", () -> SipCallObserver.getCallCount() == 0);
        } finally {
            SipManager.destroyAccounts();
        }
    }

    /** After boot each of two lines that sync their contacts with Exchange gets its own sync alarm again. */
    @Test
    public void bootSetsUpTheExchangeSyncOfEachExchangeLine() {
        // The existing line becomes an hourly Exchange line.
        Identity identity = new Identity();
        identity.loadById(line.identityRow);
        identity.setContactsUseNative(ContactsSource.Exchange.getCode());
        identity.setExchangeSyncInterval(AlarmManager.INTERVAL_HOUR);
        identity.updateById(line.identityRow);
        identity.close();
        // A second hourly Exchange line is inserted as a new row.
        Identity second = new Identity();
        second.setNumber("15550100003");
        second.setContactsUseNative(ContactsSource.Exchange.getCode());
        second.setExchangeSyncInterval(AlarmManager.INTERVAL_HOUR);
        assertTrue(second.insert());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The "_id" extras of all sync alarms must equal exactly the two rows' ids. A missing
        // extra reads as 0 and fails the match.
        assertEquals(new HashSet<>(Arrays.asList(line.identityRow, second.getId())), shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && ExchangeSyncReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .map(a -> shadowOf(a.operation).getSavedIntent().getLongExtra("_id", 0)).collect(Collectors.toSet()));
    }

    /**
     * Idles the main looper before each check, so posted work runs while the test waits.
     */
    private static void awaitMain(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        OnboardedLine.await(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.call();
        });
    }
}
