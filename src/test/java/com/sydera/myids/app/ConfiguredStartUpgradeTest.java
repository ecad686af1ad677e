/*
 * Robolectric tests of the configured start. Marking the settings as configured with setup runs a
 * pending upgrade step that clears the busy state, and each line whose contacts come from Exchange
 * gets an ExchangeQueueReceiver alarm. An OnboardedLine is started before each test and stopped
 * after it, and its identityRow is the line the tests change. Each test calls
 * setConfiguredWithSetup(true, "42") and idles the main looper so the work the start posts there
 * runs.
 */
package com.sydera.myids.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.service.receivers.ExchangeQueueReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.provider.ContactsSource;

/**
 * The data step of a configured start (MyIDsApplication.finalInit): a pending post-upgrade step
 * runs through BackProcessorService and lifts the busy state that the start set for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguredStartUpgradeTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own line.
     */
    private final OnboardedLine line = new OnboardedLine();

    @Before
    public void setUp() throws Exception {
        line.start();
    }

    @After
    public void tearDown() throws Exception {
        line.stop();
    }

    @Test
    public void configuredStartRunsThePendingUpgradeStep() throws Exception {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getInitialConfig();
        // Sets the state a start leaves for the upgrade step: an upgrade pending and the app busy.
        settings.setNeedsUpgrade(true);
        MyIDsApplication.setBusy(true);

        settings.setConfiguredWithSetup(true, "42");
        shadowOf(Looper.getMainLooper()).idle();
        // The pending mark is cleared once the looper idles, but the step lifts busy later, so the
        // test waits for it.
        assertFalse(settings.isNeedsUpgrade());
        OnboardedLine.await("upgrade step done", () -> !MyIDsApplication.isBusy());
    }

    /**
     * A line that takes its contacts from Exchange gets its queue sync due two seconds into the
     * configured start, on the clock of its alarm (time since boot, deep sleep included).
     */
    @Test
    public void configuredStartSchedulesTheExchangeQueueSyncSoon() throws Exception {
        lineTakesItsContactsFromExchange();
        // elapsedRealtime counts deep sleep and uptimeMillis doesn't, so after this hour a trigger
        // worked out on the uptime clock would be at least 3,600,000 ms behind now and would fail
        // the check below.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1)); // the phone slept for an hour since it booted

        MyIDsApplication.getMainConfig().getInitialConfig().setConfiguredWithSetup(true, "42");
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Picks the alarm whose PendingIntent targets ExchangeQueueReceiver, skipping alarms
        // without one.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null
                && ExchangeQueueReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElse(null);
        assertNotNull("no queue sync alarm set", alarm);
        long now = SystemClock.elapsedRealtime();
        // The alarm must be due after now and no more than 2,000 ms ahead.
        assertTrue("queue sync due at " + alarm.getTriggerAtMs() + ", now " + now,
                alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 2000);
    }

    /** Two lines that take their contacts from Exchange each get a queue sync alarm for their own row. */
    @Test
    public void configuredStartSchedulesTheQueueSyncOfEachExchangeLine() throws Exception {
        lineTakesItsContactsFromExchange();
        // The second line is a new identity row with its contacts source set to Exchange.
        Identity second = new Identity();
        second.setNumber("15550100003");
        second.setContactsUseNative(ContactsSource.Exchange.getCode());
        assertTrue(second.insert());

        MyIDsApplication.getMainConfig().getInitialConfig().setConfiguredWithSetup(true, "42");
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The _id extras of the queue sync alarms, read as 0 if absent, must give exactly the two
        // line rows.
        assertEquals(new HashSet<>(Arrays.asList(line.identityRow, second.getId())), shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && ExchangeQueueReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .map(a -> shadowOf(a.operation).getSavedIntent().getLongExtra("_id", 0)).collect(Collectors.toSet()));
    }

    /**
     * Loads the onboarded line's identity row, sets its contacts source to Exchange and writes it
     * back under the same id.
     */
    private void lineTakesItsContactsFromExchange() {
        Identity identity = new Identity();
        identity.loadById(line.identityRow);
        identity.setContactsUseNative(ContactsSource.Exchange.getCode());
        identity.updateById(line.identityRow);
        identity.close();
    }
}
