/*
 * Runs each background action directly through runAction with a Bundle of extras, against a line
 * that StartedLine hosts and takes through the app's start steps to the home screen. setUp reads
 * the device number from the settings store and the SIP password and row id from the stored
 * identity, then registers a listener that queues every EventBus event. extras builds the string
 * extras most actions read under one shared prefix, and next waits for an action's outcome event.
 */
package com.sydera.myids.service.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.contact.Identity;
import app.contacts.events.CallForwardSettingEvent;
import app.contacts.events.CallSettings;
import app.contacts.events.ContactExport;
import app.contacts.events.ContactRecord2;
import app.contacts.events.ForwardResult;
import app.contacts.events.Session;

/**
 * The background actions that BackProcessorService hands each queued intent to, for the line that the
 * start set up against the provisioning server stand-in on this machine.
 * Each posts its outcome on EventBus, where the screens pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceActionsTest {

    /**
     * Every extra key is this prefix followed by a name such as DEVICE_NUM or SIP_PASSWORD.
     */
    private static final String EXTRA = "com.sydera.myids.service.extra.";
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final StartedLine line = new StartedLine();
    private String device;
    private String password;
    private long identityRow;

    public class Listener {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    private final Listener listener = new Listener();

    /** The line that the start set up, as the app stored it: its device number and its SIP password. */
    @Before
    public void setUp() throws Exception {
        line.host();
        UserSteps.start(line.toHome());
        Identity identity = line.identity();
        device = MyIDsApplication.getSettingsStore().getDeviceNumber();
        password = identity.getSipPassword();
        identityRow = identity.getRowId();
        // Registered only after the start steps, so events they posted are not in the queue.
        EventBus.getDefault().register(listener);
    }

    @After
    public void tearDown() {
        // Unregistered before the line stops, so no event from shutdown is queued.
        EventBus.getDefault().unregister(listener);
        line.stop();
    }

    /**
     * Device number, SIP password and line are put first, so a later pair with the same name
     * replaces them, as IDENTITY does in the refused-forwarding test.
     */
    private Bundle extras(String... keyValues) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA + "DEVICE_NUM", device);
        extras.putString(EXTRA + "SIP_PASSWORD", password);
        extras.putString(EXTRA + "IDENTITY", StartedLine.LINE);
        for (int i = 0; i < keyValues.length; i += 2) {
            extras.putString(EXTRA + keyValues[i], keyValues[i + 1]);
        }
        return extras;
    }

    @SuppressWarnings("unchecked")
    private <T> T next(Class<T> type) throws InterruptedException {
        Object event;
        // Each poll waits up to 10 s; events of other types are taken off the queue and lost.
        while ((event = events.poll(10, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(event)) {
                return (T) event;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " posted");
    }

    @Test
    public void doNotDisturbSetIsWhatTheNextGetReads() throws Exception {
        // The get afterwards returns the stored value "true" in the name field of its event.
        new DoNotDisturbService().runAction(extras("VALUE", "true"));
        assertEquals("0", next(CallSettings.class).user);

        new GetDndAction().runAction(extras());
        ContactExport state = next(ContactExport.class);
        assertEquals("0", state.email);
        assertEquals("true", state.name);
        assertFalse(state.starred);
    }

    @Test
    public void forwardingNumberSetIsWhatTheNextGetReads() throws Exception {
        new SetCallForwardingAction().runAction(extras("NUMBER", "15550109999"));
        ForwardResult set = next(ForwardResult.class);
        assertEquals("0", set.returnCode);
        assertTrue(set.forwarded);

        new ForwardingNumberService().runAction(extras());
        CallForwardSettingEvent read = next(CallForwardSettingEvent.class);
        assertEquals("0", read.returnCode);
        assertEquals("15550109999", read.number);
    }

    @Test
    public void forwardingTheServerRefusesIsPostedAsFailed() throws Exception {
        // The identity is replaced with a line the server does not hold, so the server refuses and
        // the event is marked failed.
        new SetCallForwardingAction().runAction(extras("IDENTITY", "15550100003", "NUMBER", "15550109999"));
        ForwardResult set = next(ForwardResult.class);
        assertTrue(set.failed);
    }

    @Test
    public void e911StatusIsAskedWithTheDeviceNumberTheCallerGave() throws Exception {
        // Built by hand: this action takes the row id as a long under USER_ID and the password
        // under PASSWORD, not the keys extras puts in.
        Bundle extras = new Bundle();
        extras.putLong(EXTRA + "USER_ID", identityRow);
        extras.putString(EXTRA + "PASSWORD", password);
        extras.putString(EXTRA + "DEVICE_NUM", device);
        new E911StatusAction().runAction(extras);
        Session status = next(Session.class);
        assertEquals("0", status.token);
        assertNotNull(status.host);
    }

    /** Data usage is no billing: the line's counters of what the server served it. */
    @Test
    public void cycleUsageCountsTheDataAndMessagesServedToTheLine() throws Exception {
        // One message is delivered to the line first, so the message counter is expected to be
        // exactly 1.
        line.adk.deliverMessage(StartedLine.LINE, "15550107777", "hello");
        Bundle extras = new Bundle();
        // The line goes under ID instead of IDENTITY, so these extras are built by hand too.
        extras.putString(EXTRA + "ID", StartedLine.LINE);
        extras.putString(EXTRA + "SIP_PASSWORD", password);
        new GetCycleUsageProclet().runAction(extras);
        ContactRecord2 usage = next(ContactRecord2.class);
        assertEquals(0, usage.resultCode);
        assertEquals(1L, usage.messages);
        assertTrue(usage.data > 0);
    }
}
