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

    @Before
    public void identityWithNoSchedule() {
        SettingDatabases.open();
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        assertTrue(identity.insert2());
        identity.setRowId(identity.getId());
    }

    @After
    public void forgetDatabases() throws Exception {
        SettingDatabases.forget();
    }

    @Test
    public void aDaysWindowIsStoredOnceAndReadBack() {
        assertEquals("0|96", SettingPersist.getIdentitySetting2(SettingItem.IdentityAvailabilityMon, identity));
        assertEquals(1, mondayRows());

        SettingPersist.putIdentitySetting2(SettingItem.IdentityAvailabilityMon, identity, "8|72");

        assertEquals("8|72", SettingPersist.getIdentitySetting2(SettingItem.IdentityAvailabilityMon, identity));
        assertEquals("the day's row is updated, not added again", 1, mondayRows());
        // Other days keep their own rows.
        assertEquals("0|96", SettingPersist.getIdentitySetting2(SettingItem.IdentityAvailabilityTue, identity));
    }

    @Test
    public void aWindowWithoutBothEndsChangesNothing() {
        SettingPersist.putIdentitySetting2(SettingItem.IdentityAvailabilityFri, identity, "8|72");

        SettingPersist.putIdentitySetting2(SettingItem.IdentityAvailabilityFri, identity, "40");
        SettingPersist.putIdentitySetting2(SettingItem.IdentityAvailabilityFri, identity, "");

        assertEquals("8|72", SettingPersist.getIdentitySetting2(SettingItem.IdentityAvailabilityFri, identity));
    }

    @Test
    public void theOutboundChoiceIsOneTickedBoxReadFromTheStoredRow() {
        SettingPersist.putIdentitySetting2(SettingItem.OutboundMinutes, identity, "true");
        Identity stored = reloaded();
        assertEquals("true", SettingPersist.getIdentitySetting2(SettingItem.OutboundMinutes, stored));
        assertEquals("false", SettingPersist.getIdentitySetting2(SettingItem.OutboundMobileData, stored));
        assertEquals("false", SettingPersist.getIdentitySetting2(SettingItem.ChooseOnDialer, stored));

        SettingPersist.putIdentitySetting2(SettingItem.ChooseOnDialer, identity, "true");
        stored = reloaded();
        assertEquals("true", SettingPersist.getIdentitySetting2(SettingItem.ChooseOnDialer, stored));
        assertEquals("false", SettingPersist.getIdentitySetting2(SettingItem.OutboundMinutes, stored));
    }

    @Test
    public void hidingTheCallerIdIsStoredAsBlockingIt() {
        SettingPersist.putIdentitySetting2(SettingItem.IdentityShowCallerId, identity, "false");

        Identity stored = reloaded();
        assertTrue(stored.getBlockCallerId());
        assertEquals("false", SettingPersist.getIdentitySetting2(SettingItem.IdentityShowCallerId, stored));
    }

    @Test
    public void doNotDisturbOrForwardingEndsAlwaysAvailable() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.schedule_always_available),
                SettingPersist.getIdentitySetting2(SettingItem.IdentityAvailability, reloaded()));

        SettingPersist.putIdentitySetting2(SettingItem.IdentityDoNotDisturb, identity, "true");
        assertEquals(context.getString(R.string.schedule_availability_set),
                SettingPersist.getIdentitySetting2(SettingItem.IdentityAvailability, reloaded()));

        SettingPersist.putIdentitySetting2(SettingItem.IdentityDoNotDisturb, identity, "false");
        SettingPersist.putIdentitySetting2(SettingItem.IdentityCallForwarding, identity, "true");
        assertEquals(context.getString(R.string.schedule_availability_set),
                SettingPersist.getIdentitySetting2(SettingItem.IdentityAvailability, reloaded()));
    }

    private Identity reloaded() {
        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        return stored;
    }

    private int mondayRows() {
        return new Schedule().countWhere("days=? AND identity=?",
                new String[]{SettingPersist.toDayIndexString(SettingItem.IdentityAvailabilityMon),
                        String.valueOf(identity.getRowId())});
    }
}
