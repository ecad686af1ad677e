/*
 * Robolectric tests of how SettingPersist writes one identity's settings through the identities
 * and schedules providers that SettingDatabases registers, and how it reads them back. Each test
 * starts from a newly inserted identity and writes with putIdentitySetting. Most reads use a copy
 * reloaded by row id, so the stored row is what must pass, not the object in memory. The
 * providers' helpers are forgotten after each test, so the next insert goes to fresh database
 * files.
 */
package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydera.multilineforintune.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contact.Identity;
import app.contact.Schedule;

/**
 * An identity's settings as the settings screens write and read them back: weekly availability (each
 * day's "start|end" window in quarter hours is one schedule row per identity and day; a day never set
 * reads as the whole day and is stored as such), the outbound call choice and caller id of "manage
 * calls", and the availability line that do-not-disturb and forwarding change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPersistTest {

    private Identity identity;

    /**
     * The providers are registered before the identity is inserted.
     */
    @Before
    public void identityWithNoSchedule() {
        SettingDatabases.open();
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        assertTrue(identity.insert());
        // Every later load, update and schedule count uses getRowId, so it is copied from the id
        // the insert produced.
        identity.setRowId(identity.getId());
    }

    @After
    public void forgetDatabases() throws Exception {
        SettingDatabases.forget();
    }

    @Test
    public void aDaysWindowIsStoredOnceAndReadBack() {
        // An unset day reads 0|96: 96 quarter hours × 15 minutes makes 24 hours, the whole day.
        assertEquals("0|96", SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityMon, identity));
        // Only a read has happened so far, yet one Monday row exists, so the read itself stored
        // the default.
        assertEquals(1, mondayRows());

        // In quarter hours, 8|72 means 02:00 (8 × 15 = 120 minutes) to 18:00 (72 × 15 = 1080
        // minutes).
        SettingPersist.putIdentitySetting(SettingItem.IdentityAvailabilityMon, identity, "8|72");

        assertEquals("8|72", SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityMon, identity));
        assertEquals("the day's row is updated, not added again", 1, mondayRows());
        // Other days keep their own rows.
        assertEquals("0|96", SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityTue, identity));
    }

    @Test
    public void aWindowWithoutBothEndsChangesNothing() {
        SettingPersist.putIdentitySetting(SettingItem.IdentityAvailabilityFri, identity, "8|72");

        // "40" has no separator and "" is empty. Neither has both ends, so the stored 8|72 stays.
        SettingPersist.putIdentitySetting(SettingItem.IdentityAvailabilityFri, identity, "40");
        SettingPersist.putIdentitySetting(SettingItem.IdentityAvailabilityFri, identity, "");

        assertEquals("8|72", SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityFri, identity));
    }

    @Test
    public void theOutboundChoiceIsOneTickedBoxReadFromTheStoredRow() {
        SettingPersist.putIdentitySetting(SettingItem.OutboundMinutes, identity, "true");
        // Read from a reloaded identity, so the value comes from the stored row.
        Identity stored = reloaded();
        assertEquals("true", SettingPersist.getIdentitySetting(SettingItem.OutboundMinutes, stored));
        // After minutes is ticked, the other two outbound options read false: only one box is
        // ticked at a time.
        assertEquals("false", SettingPersist.getIdentitySetting(SettingItem.OutboundMobileData, stored));
        assertEquals("false", SettingPersist.getIdentitySetting(SettingItem.ChooseOnDialer, stored));

        // This is written through the original object, yet the reload shows minutes cleared, so
        // writing one choice replaces the others.
        SettingPersist.putIdentitySetting(SettingItem.ChooseOnDialer, identity, "true");
        stored = reloaded();
        assertEquals("true", SettingPersist.getIdentitySetting(SettingItem.ChooseOnDialer, stored));
        assertEquals("false", SettingPersist.getIdentitySetting(SettingItem.OutboundMinutes, stored));
    }

    @Test
    public void hidingTheCallerIdIsStoredAsBlockingIt() {
        // Showing the caller id set to false is stored as getBlockCallerId true, and it reads back
        // as false.
        SettingPersist.putIdentitySetting(SettingItem.IdentityShowCallerId, identity, "false");

        Identity stored = reloaded();
        assertTrue(stored.getBlockCallerId());
        assertEquals("false", SettingPersist.getIdentitySetting(SettingItem.IdentityShowCallerId, stored));
    }

    @Test
    public void doNotDisturbOrForwardingEndsAlwaysAvailable() {
        Context context = RuntimeEnvironment.getApplication();
        // A new identity with neither do-not-disturb nor forwarding reads as always available.
        assertEquals(context.getString(R.string.schedule_always_available),
                SettingPersist.getIdentitySetting(SettingItem.IdentityAvailability, reloaded()));

        SettingPersist.putIdentitySetting(SettingItem.IdentityDoNotDisturb, identity, "true");
        assertEquals(context.getString(R.string.schedule_availability_set),
                SettingPersist.getIdentitySetting(SettingItem.IdentityAvailability, reloaded()));

        // Do-not-disturb off on its own is never read. Forwarding is turned on straight after, and
        // it alone gives the "set" line.
        SettingPersist.putIdentitySetting(SettingItem.IdentityDoNotDisturb, identity, "false");
        SettingPersist.putIdentitySetting(SettingItem.IdentityCallForwarding, identity, "true");
        assertEquals(context.getString(R.string.schedule_availability_set),
                SettingPersist.getIdentitySetting(SettingItem.IdentityAvailability, reloaded()));
    }

    /**
     * Loads a fresh Identity by row id; the assert fails the test if no row is found.
     */
    private Identity reloaded() {
        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        return stored;
    }

    private int mondayRows() {
        // Counts the schedule rows for Monday's day index and this identity. The index string
        // comes from SettingPersist, so it matches the value the rows are written with.
        return new Schedule().countWhere("days=? AND identity=?",
                new String[]{SettingPersist.toDayIndexString(SettingItem.IdentityAvailabilityMon),
                        String.valueOf(identity.getRowId())});
    }
}
