package com.sydera.myids.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydera.myids.service.OnboardedLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contact.GlobalSettings;

/**
 * The data step of a configured start (MyIDsApplication.finalInit): a pending post-upgrade step
 * runs through BackProcessorService and lifts the busy state that the start set for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguredStartUpgradeTest {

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
        settings.setNeedsUpgrade(true);
        MyIDsApplication.setBusy(true);

        settings.setConfiguredWithSetup(true, "42");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isNeedsUpgrade());
        OnboardedLine.await("upgrade step done", () -> !MyIDsApplication.isBusy());
    }
}
