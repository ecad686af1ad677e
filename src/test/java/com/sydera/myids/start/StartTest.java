package com.sydera.myids.start;

import static org.junit.Assert.assertEquals;

import com.sydera.myids.ui.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The start, short: from the launcher the app signs the account in through the MSAL stand-in, and the
 * classic onboarding, done as a user does it against the ADK server stand-in, goes past the purchase
 * check's refusal through the set-up of a number and the terms to home (StartedLine).
 * The market code's host is on this machine through the tests' name service (src/test/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final StartedLine line = new StartedLine();

    @Before
    public void setUp() throws Exception {
        line.host();
    }

    @After
    public void tearDown() {
        line.stop();
    }

    @Test
    public void fromTheLauncherTheUserSignsInOnboardsAndSetsUpANumberUpToHome() throws Exception {
        assertEquals(HomeActivity.class.getName(), line.toHome().getComponent().getClassName());
        assertEquals(Collections.singleton(StartedLine.LINE), line.adk.getLineNumbers());
    }
}
