/*
 * Robolectric tests that bring up the SIP stack against a loopback registrar and check the line
 * state SipManager reports as the line registers, un-registers, re-registers and stops. Each test
 * starts the line with startLine and then idles the main looper, because the state is read only
 * after the tasks posted there have run. tearDown destroys the accounts and ends the offline
 * resend after every test, so a line left up by one test is gone before the next one starts.
 */
package app.sip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydera.myids.start.StartedLine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.sip.SipService;

import sip.media.MediaHandler;
import sip.observer.NullObserver;

/**
 * The SIP line over the pjsua2 stand-in, which plays a registrar on loopback that accepts every
 * REGISTER with the expiry asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class SipLineRegistrationTest {

    @After
    public void tearDown() {
        // Runs even when the test has already destroyed the accounts itself, as the first test
        // does.
        SipManager.destroyAccounts();
        StartedLine.endOfflineResend();
    }

    /** The steps of SipManager.startStack, with the settings it reads given here. */
    private static SipAccount startLine() {
        SipManager manager = SipManager.getInstance();
        manager.setMediaHandler(new MediaHandler(0, "test-agent", null, false, null));
        manager.createEndpoint();
        manager.setObserver(new NullObserver());
        manager.startLibrary(false);
        return manager.addAccount("127.0.0.1", "sip:", 5060, "15550100001", "secret",
                "15550100001", false, 300);
    }

    @Test
    public void theLineRegistersAndUnregisters() {
        SipAccount account = startLine();
        assertNotNull(account);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SipAccount.STATE_REGISTERED, SipManager.getSipState());
        assertTrue(SipManager.isRegistered());
        assertTrue(SipManager.isReadyForCalls());
        assertFalse(SipManager.isSipDown(SipManager.getSipState()));

        // a 200 to the un-REGISTER (expiry 0) leaves the line down
        SipManager.deRegisterAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SipAccount.STATE_UNREGISTERED, SipManager.getSipState());
        assertTrue(SipManager.isSipDown(SipManager.getSipState()));

        SipManager.destroyAccounts();
        assertFalse(SipManager.isReadyForCalls());
    }

    @Test
    public void reRegisteringKeepsTheLineUp() {
        startLine();
        shadowOf(Looper.getMainLooper()).idle();

        // Registering an account that is already registered must leave it registered.
        SipManager.getInstance().registerAccounts();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SipManager.isRegistered());
    }

    @Test
    public void aStopDroppedWhileARequestIsInProcessLeavesTheNextOneToRun() {
        startLine();
        shadowOf(Looper.getMainLooper()).idle();
        // AsyncTasks now run on the calling thread, so the start task that a stop goes through
        // finishes inside stopSip.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // before the background channel exists, a stop goes through the start task
        SipService.requestInProcess = true;
        // With requestInProcess set, this stop is dropped and the line stays ready for calls. The
        // flag is cleared afterwards so the next stop runs and takes the line down.
        SipService.getInstance().stopSip();
        SipService.requestInProcess = false;
        assertTrue(SipManager.isReadyForCalls());

        SipService.getInstance().stopSip();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SipManager.isReadyForCalls());
    }
}
