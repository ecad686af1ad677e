package com.sydera.myids.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.sydera.adkserver.AdkServer;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ProviderTestSupportAccess;
import com.sydera.myids.start.ShadowJobIntentService;
import com.sydera.webclientlibrary.UrlRegistry;
import com.sydera.webclientlibrary.WebRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.contact.Identity;

/**
 * Test set-up shared by the services tests: the provisioning server stand-in on a free loopback
 * port (the app's server setting points there), one device signed up on it by its device number with
 * one line, that line stored as the app's identity, and the events the app posts on EventBus.
 */
public class OnboardedLine {

    public static final String LINE = "15550100002";
    /** The device number that the device signed up with (the settings store's device number). */
    public static final String DEVICE_NUMBER = "15550100099";
    public AdkServer server;
    /** The device's SIP user name, as the server created it. */
    public String device;
    public String password;
    /** The device's token as the server issued it at creation. */
    public String token;
    public long identityRow;
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public class Listener {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    private final Listener listener = new Listener();

    public OnboardedLine start() throws Exception {
        server = new AdkServer().start(0);
        server.addOrganization("ACME", "42", "Acme", "+15550100001", "+" + LINE);
        MyIDsApplication.getMainConfig().getInitialConfig().setDefaultIp("localhost");
        BackProcessorService.initWebRequest();
        WebRequest request = BackProcessorService.getWebRequest();
        request.setServer("http", server.getPort());
        // signed up as the app does: the PIN goes to the device number (stored as PasswordFetcher stores it)
        post("GET_PWD", "device_number", DEVICE_NUMBER, "orgid", "42");
        MyIDsApplication.getSettingsStore().setDeviceNumber(DEVICE_NUMBER);
        Bundle created = post("CREATE_IDENTITY", "identity", "+" + LINE, "otp", server.getOtpFor(DEVICE_NUMBER),
                "orgid", "42", "device_type", "android", "device_number", DEVICE_NUMBER);
        device = created.getString("device_data[1].sip_username[1]");
        password = created.getString("device_data[1].sip_password[1]");
        token = created.getString("device_data[1].myid_token[1]");
        ProviderTestSupportAccess.forgetHelpers();
        appProvidersSeeTheAppAsCaller();
        Identity identity = new Identity();
        identity.setNumber(LINE);
        identity.setSipPassword(password);
        assertTrue(identity.insert());
        identityRow = identity.getId();
        assertTrue(identityRow > 0);
        EventBus.getDefault().register(listener);
        return this;
    }

    /**
     * What an action still does after its event (a call log row) ends before the next test's app,
     * and that app opens its own databases.
     */
    public void stop() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MyIDsApplication.getThreadPool();
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 10; i++) {
            quiet = pool.getActiveCount() > 0 || ShadowJobIntentService.pendingWork() > 0 ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        EventBus.getDefault().unregister(listener);
        server.stop();
        ProviderTestSupportAccess.forgetHelpers();
    }

    /** As StartHost.providerCallers, for the app's own providers only (WorkManager's starts once per process). */
    private static void appProvidersSeeTheAppAsCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo info : own.providers) {
            if (info.name.startsWith("com.sydera.")) {
                ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(info.authority.split(";")[0]);
                Shadows.shadowOf(client.getLocalContentProvider()).setCallingPackage(app.getPackageName());
                client.close();
            }
        }
    }

    /** A request to the server as the app sends it (action name of ServiceEndpoints, form body). */
    public Bundle post(String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return BackProcessorService.getWebRequest().postXml(UrlRegistry.getInstance().getUrl(action),
                UrlRegistry.getInstance().buildQuery(params), false);
    }

    /** The next event of this type that the app posts (10 s). */
    @SuppressWarnings("unchecked")
    public <T> T next(Class<T> type) throws InterruptedException {
        Object event;
        while ((event = events.poll(10, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(event)) {
                return (T) event;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " posted");
    }

    /** Polls a condition that background work makes true (no event marks it). */
    public static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }
}
