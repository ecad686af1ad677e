package com.sydera.myids.service.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sydera.adkserver.AdkServer;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.webclientlibrary.UrlRegistry;
import com.sydera.webclientlibrary.WebRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
 * The background actions that BackProcessorService hands each queued intent to, run against the
 * provisioning server stand-in on this machine (the app's server-address setting points there).
 * Each posts its outcome on EventBus, where the screens pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceActionsTest {

    private static final String EXTRA = "com.sydera.myids.service.extra.";
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private AdkServer server;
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

    @Before
    public void setUp() throws Exception {
        server = new AdkServer().start(0);
        server.addOrganization("ACME", "42", "Acme", "+15550100001", "+15550100002");
        MyIDsApplication.getMainConfig().getInitialConfig().setDefaultIp("localhost");
        BackProcessorService.initWebRequest();
        WebRequest request = BackProcessorService.getWebRequest();
        request.setServer("http", server.getPort());
        post(request, "VERIFY_INFO", "email_id", "user@acme.example");
        Bundle created = post(request, "CREATE_IDENTITY", "identity", "+15550100002",
                "otp", server.getOtpFor("user@acme.example"), "orgid", "42", "device_type", "android");
        device = created.getString("device_data[1].sip_username[1]");
        password = created.getString("device_data[1].sip_password[1]");
        MyIDsApplication.getSettingsStore().setDeviceNumber(device);

        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class)
                .create("com.sydera.multilineforintune.Identities.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        Identity identity = new Identity();
        identity.setNumber("15550100002");
        identity.setSipPassword(password);
        assertTrue(identity.insert2());
        identityRow = identity.getRowId();
        EventBus.getDefault().register(listener);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(listener);
        server.stop();
    }

    private static Bundle post(WebRequest request, String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return request.postXml(UrlRegistry.getInstance().getUrl(action), UrlRegistry.getInstance().buildQuery(params), false);
    }

    private Bundle extras(String... keyValues) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA + "DEVICE_NUM", device);
        extras.putString(EXTRA + "SIP_PASSWORD", password);
        extras.putString(EXTRA + "IDENTITY", "15550100002");
        for (int i = 0; i < keyValues.length; i += 2) {
            extras.putString(EXTRA + keyValues[i], keyValues[i + 1]);
        }
        return extras;
    }

    @SuppressWarnings("unchecked")
    private <T> T next(Class<T> type) throws InterruptedException {
        Object event;
        while ((event = events.poll(10, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(event)) {
                return (T) event;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " posted");
    }

    @Test
    public void doNotDisturbSetIsWhatTheNextGetReads() throws Exception {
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
    public void e911StatusIsAskedWithTheDeviceNumberTheCallerGave() throws Exception {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA + "USER_ID", identityRow);
        extras.putString(EXTRA + "PASSWORD", password);
        extras.putString(EXTRA + "DEVICE_NUM", device);
        new E911StatusAction().runAction(extras);
        Session status = next(Session.class);
        assertEquals("0", status.token);
        assertNotNull(status.host);
    }

    @Test
    public void cycleUsageAnswersAsAnUnpaidAccount() throws Exception {
        Bundle extras = new Bundle();
        extras.putString(EXTRA + "ID", "15550100002");
        extras.putString(EXTRA + "SIP_PASSWORD", password);
        new GetCycleUsageProclet().runAction(extras);
        ContactRecord2 usage = next(ContactRecord2.class);
        assertTrue(usage.resultCode < 0);
        assertEquals(0L, usage.voiceMinutes);
    }
}
