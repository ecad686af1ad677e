package com.sydera.myids_vvm.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sydera.adkserver.AdkServer;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.GeoServerContentProvider;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.webclientlibrary.UrlRegistry;
import com.sydera.webclientlibrary.WebRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.contact.Identity;
import app.main.VvmApp;
import app.model.UserAccount;

/**
 * Visual voicemail's start for an identity: the device registers for VVM with the provisioning
 * server (its stand-in), the mailbox's OMTP STATUS SMS provisions the IMAP settings, and the app
 * logs in to the mailbox (GreenMail over IMAPS on loopback) through those settings alone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VvmProvisioningOverImapTest {

    private static final String LINE = "15550100002";
    private static final String EXTRA = "com.sydera.myids.service.extra.";

    private AdkServer adk;
    private GreenMail mail;
    private SSLContext previousDefault;
    private Application app;
    private String device;
    private String sipPassword;

    @Before
    public void setUp() throws Exception {
        File keyStoreFile = File.createTempFile("loopback-imaps", ".p12");
        keyStoreFile.deleteOnExit();
        try (InputStream in = getClass().getResourceAsStream("/app/mail/client/api/loopback-imaps.p12")) {
            Files.copy(in, keyStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("greenmail.tls.keystore.file", keyStoreFile.getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(context);
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort());
        mail.start();
        mail.setUser("vm@localhost", LINE + "/omtp/0/amr", "secret");

        adk = new AdkServer().start(AdkServer.HTTP_PORT);
        adk.addOrganization("ACME", "42", "Acme", "+15550100001", "+" + LINE);
        MyIDsApplication.getMainConfig().getInitialConfig().setDefaultIp("localhost");
        BackProcessorService.initWebRequest();
        WebRequest request = BackProcessorService.getWebRequest();
        post(request, "VERIFY_INFO", "email_id", "user@acme.example");
        Bundle created = post(request, "CREATE_IDENTITY", "identity", "+" + LINE,
                "otp", adk.getOtpFor("user@acme.example"), "orgid", "42", "device_type", "android");
        device = created.getString("device_data[1].sip_username[1]");
        sipPassword = created.getString("device_data[1].sip_password[1]");
        MyIDsApplication.getSettingsStore().setDeviceNumber(device);

        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class)
                .create("com.sydera.multilineforintune.Identities.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        // The VVM server address is kept with the server addresses.
        Shadows.shadowOf(Robolectric.buildContentProvider(GeoServerContentProvider.class)
                .create("com.sydera.multilineforintune.GeoServer.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        Identity identity = new Identity();
        identity.setName("Work");
        identity.setNumber(LINE);
        identity.setSipPassword(sipPassword);
        assertTrue(identity.insert2());
        MyIDsApplication.setCurrentIdentityId(identity.getId());
    }

    @After
    public void tearDown() throws Exception {
        SSLContext.setDefault(previousDefault);
        mail.stop();
        adk.stop();
        for (Field f : IdentitiesDbHelper.class.getDeclaredFields()) {
            if (f.getType() == IdentitiesDbHelper.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object helper = f.get(null);
                if (helper != null) {
                    ((net.sqlcipher.database.SQLiteOpenHelper) helper).close();
                }
                f.set(null, null);
            }
        }
    }

    private static Bundle post(WebRequest request, String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return request.postXml(UrlRegistry.getInstance().getUrl(action), UrlRegistry.getInstance().buildQuery(params), false);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean broadcastSent(String action) {
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registeredDeviceIsProvisionedByTheStatusSmsAndLogsInToItsMailbox() throws Exception {
        Bundle extras = new Bundle();
        extras.putString(EXTRA + "DEVICE_TYPE", "androidmyIDs");
        extras.putString(EXTRA + "COMMAND", "activate");
        extras.putString(EXTRA + "DEVICE_NUM", device);
        extras.putString(EXTRA + "VIRTUAL_NUMBER", LINE);
        extras.putString(EXTRA + "SIP_PASSWORD", sipPassword);
        // As BackProcessorService hands the queued registration to its action.
        new RegisterVvmAction().runAction(extras);
        await(() -> "ACTIVATED".equals(Utils.getInstance().getAppState()));
        assertTrue(adk.getRequestLog().toString(), adk.getRequestLog().toString().contains("registerVVM"));

        // The mailbox's STATUS SMS, as VvmMessageReceiver hands on an incoming //VVM: text.
        SMSReceiver.handleTextMessage("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;tui=123;dn=999;ipt="
                + mail.getImaps().getPort() + ";u=" + LINE + "/omtp/0/amr;pw=secret;spt=25", app);

        Thread.sleep(3000);//DEBUG
        UserAccount a = VvmApp.getConfig().getUserSettings(LINE);//DEBUG
        System.out.println("DEBUG " + a.getStatusText() + " " + a.getEmail() + " " + a.getLastSeenTime() + " " + VvmApp.getConfig().getNotificationSound() + " " + mail.getImaps().getPort());//DEBUG
        await(() -> broadcastSent(Utils.loginDoneMessage));
        assertEquals("127.0.0.1", MyIDsApplication.getHelper().getVvmAddress());
    }
}
