package com.sydera.myids_vvm.sms;

import com.sydera.myids.provider.ProviderTestSupportAccess;
import app.mail.client.api.LoopbackImaps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.sydera.adkserver.AdkServer;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.myids.messaging.model.ThreadListQuery;
import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.messaging.provider.RecipientContentProvider;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.GeoServerContentProvider;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.start.ShadowJobIntentService;
import com.sydera.webclientlibrary.UrlRegistry;
import com.sydera.myids_vvm.receivers.VVMReceiver;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;


import app.contact.Identity;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * Visual voicemail's start for an identity: the device registers for VVM with the provisioning
 * server (its stand-in), the mailbox's OMTP STATUS SMS provisions the IMAP settings, and the app
 * logs in to the mailbox (GreenMail over IMAPS on loopback) through those settings alone; the inbox
 * sync then lists the voicemail in the thread list.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VvmProvisioningOverImapTest {

    private static final String LINE = "15550100002";
    private static final String EXTRA = "com.sydera.myids.service.extra.";

    private AdkServer adk;
    private GreenMail mail;
    private LoopbackImaps imaps;
    private Application app;
    private String device;
    private String sipPassword;
    private long identityId;

    @Before
    public void setUp() throws Exception {
        imaps = new LoopbackImaps(LINE + "/omtp/0/amr");
        mail = imaps.server;
        GreenMailUser user = imaps.user;
        user.deliver(voicemail());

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
        for (Object[] provider : new Object[][]{{VVMContentProvider.class, "com.sydera.multilineforintune.vvm.providers"},
                {MessagesContentProvider.class, "com.sydera.multilineforintune.Messages"},
                {RecipientContentProvider.class, "com.sydera.multilineforintune.Recipient"}}) {
            @SuppressWarnings("unchecked")
            Class<? extends android.content.ContentProvider> type = (Class<? extends android.content.ContentProvider>) provider[0];
            Shadows.shadowOf(Robolectric.buildContentProvider(type).create((String) provider[1]).get())
                    .setCallingPackage("com.sydera.multilineforintune");
        }
        // The VVM server address is kept with the server addresses.
        Shadows.shadowOf(Robolectric.buildContentProvider(GeoServerContentProvider.class)
                .create("com.sydera.multilineforintune.GeoServer.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        // The servers that onboarding stores from the server's reply (this organization names no VVM server).
        MyIDsApplication.getHelper().initGeoServers("localhost", "localhost", "localhost", "localhost", null);
        Identity identity = new Identity();
        identity.setName("Work");
        identity.setNumber(LINE);
        identity.setSipPassword(sipPassword);
        assertTrue(identity.insert2());
        identityId = identity.getId();
        MyIDsApplication.setCurrentIdentityId(identityId);
        // A screen in front registers the voicemail receiver (MoviusAppCompactActivity.onResume).
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
    }

    @After
    public void tearDown() throws Exception {
        imaps.stop();
        adk.stop();
        // The open helpers are process-wide singletons: the next test gets its own database files.
        ProviderTestSupportAccess.forgetHelpers();
    }

    private static Bundle post(WebRequest request, String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return request.postXml(UrlRegistry.getInstance().getUrl(action), UrlRegistry.getInstance().buildQuery(params), false);
    }

    private static MimeMessage voicemail() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("15550101234@localhost");
        message.setSentDate(new Date(1700000000000L));
        message.addHeader("X-MCPFrom", "15550101234");
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("call me back");
        parts.addBodyPart(text);
        MimeBodyPart audio = new MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{35, 33, 65, 77, 82, 10, 9, 8}, "audio/amr")));
        audio.setHeader("Content-Type", "audio/amr");
        audio.addHeader("Content-Duration", "7");
        parts.addBodyPart(audio);
        message.setContent(parts);
        message.saveChanges();
        return message;
    }

    /** The identity's voicemail entries in the thread list: their senders' numbers. */
    private List<String> listedVoicemails() {
        List<String> numbers = new ArrayList<>();
        ThreadListQuery query = new ThreadListQuery();
        try {
            if (query.searchSorted(query.buildMessageListSelection(0, 0, identityId, null), null, null)) {
                do {
                    if (query.getCursor().getInt(query.getCursor().getColumnIndex("thread_type")) == 1) {
                        numbers.add(query.getCursor().getString(query.getCursor().getColumnIndex("phone_number")));
                    }
                } while (query.getCursor().moveToNext());
            }
        } finally {
            query.close();
        }
        return numbers;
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
    public void registeredDeviceIsProvisionedByTheStatusSmsLogsInAndListsItsVoicemail() throws Exception {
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

        await(() -> broadcastSent(Utils.loginDoneMessage));
        assertEquals("127.0.0.1", MyIDsApplication.getHelper().getVvmAddress());

        // Logged in, the inbox sync brings the voicemail (its headers; the body comes when it is
        // played) into the thread list.
        await(() -> !listedVoicemails().isEmpty());
        assertEquals(1, listedVoicemails().size());
        assertTrue(listedVoicemails().toString(), listedVoicemails().get(0).endsWith("15550101234"));
        // The greetings sync that the login also started ends before the next test.
        await(() -> ShadowJobIntentService.pendingWork() == 0);
    }
}
