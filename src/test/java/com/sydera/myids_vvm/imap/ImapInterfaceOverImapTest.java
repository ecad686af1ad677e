/*
 * Integration tests of ImapInterface against a GreenMail IMAPS server on loopback that holds one
 * voicemail. setUp delivers that voicemail and gives VvmApp proxy-built settings whose getters
 * return the login, the password, the server's port and a loopback address. Each test then logs in
 * through ImapInterface and acts on the mailbox. A new ImapInterface is made for each check, so
 * every check reads the mailbox again. tearDown stops the server after each test.
 */
package com.sydera.myids_vvm.imap;

import app.mail.client.api.LoopbackImaps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.mail.client.api.FlagType;
import app.mail.client.api.RelationBase;
import app.branding.AppConfig;
import app.main.VvmApp;
import app.model.Preferences;
import app.model.UserAccount;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.sydera.multilineforintune.R;
import com.sydera.myids.util.MyIDsHelper;
import com.sydera.myids_vvm.sms.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;


import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * Visual voicemail's mailbox jobs through ImapInterface, against an IMAP server over SSL on
 * loopback (GreenMail) that the identity's VVM settings point at: voicemails listed, played
 * (body with audio and transcript), marked heard, deleted to trash, restored, removed; greeting
 * upload. Waits for ImapInterface (and app.main.VvmApp, app.audio.VvmSettings, ...) to enter the
 * default build; the server certificate is src/test/resources/app/mail/client/api/loopback-imaps.p12.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImapInterfaceOverImapTest {

    /**
     * The line number; ImapInterface calls take it as their last argument.
     */
    private static final String SLS = "15550100000";
    /**
     * The IMAP user name, SLS followed by "/omtp/0/amr"; the server account in setUp is created
     * with it.
     */
    private static final String LOGIN = SLS + "/omtp/0/amr";
    /**
     * The bytes of the audio part; the fetched voicemail file and the uploaded greeting must match
     * them exactly.
     */
    private static final byte[] AUDIO = {35, 33, 65, 77, 82, 10, 9, 8, 7};

    private GreenMail server;
    private GreenMailUser user;
    private LoopbackImaps imaps;
    private Application app;
    /**
     * Not final, because the proxy reads it on every call; a test can change it before logging in.
     */
    private String password = "secret";

    @Before
    public void setUp() throws Exception {
        imaps = new LoopbackImaps(LOGIN);
        server = imaps.server;
        user = imaps.user;
        // deliver puts the voicemail into the user's INBOX before any test runs.
        user.deliver(voicemail());

        app = RuntimeEnvironment.getApplication();
        // As the application does: the session names the voicemail table's columns.
        AppConfig.setSession(new MyIDsHelper());
        // The settings carry the port that GreenMail actually bound for IMAPS.
        VvmApp.init(app, settings(server.getImaps().getPort()));
    }

    @After
    public void tearDown() {
        imaps.stop();
    }

    /** The provisioned VVM settings of the identity: IMAP user, password and port, and the server address. */
    private Preferences settings(final int port) {
        // Each getter is answered by its name as it stands: the login, the password and the port.
        // Any other method gets the zero or null of its return type.
        final UserAccount account = (UserAccount) Proxy.newProxyInstance(UserAccount.class.getClassLoader(),
                new Class<?>[] {UserAccount.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getStatusText": return LOGIN;
                        // The field is read at call time, so the wrong-password test changes what
                        // the login uses.
                        case "getEmail": return password;
                        // The cast is needed because this getter returns long, and a proxy that
                        // returned a boxed Integer there would fail with ClassCastException.
                        case "getLastSeenTime": return (long) port;
                        default: return defaultValue(method.getReturnType());
                    }
                });
        return (Preferences) Proxy.newProxyInstance(Preferences.class.getClassLoader(),
                new Class<?>[] {Preferences.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUserSettings": return account;
                        case "getNotificationSound": return "127.0.0.1";
                        case "getUsername": return "vvm-test";
                        // The same 1L is returned for every key.
                        case "getLongPref": return 1L;
                        default: return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * A proxy returning null for a primitive return type throws, so the boolean, int and long
     * cases give zeroes. Any other type gets null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }

    /**
     * Builds a two-part voicemail: a plain-text transcript and an audio/amr part that declares a
     * duration of 7. The X-MCPFrom and Importance headers are set too; the played result reports
     * the latter as VOICEMAILURGENCY.
     */
    private static MimeMessage voicemail() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("15550101234@localhost");
        message.setSentDate(new Date(1700000000000L));
        message.addHeader("X-MCPFrom", "15550101234");
        message.addHeader("Importance", "high");
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("call me back");
        parts.addBodyPart(text);
        MimeBodyPart audio = new MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(AUDIO, "audio/amr")));
        audio.setHeader("Content-Type", "audio/amr");
        audio.addHeader("Content-Duration", "7");
        parts.addBodyPart(audio);
        message.setContent(parts);
        // saveChanges updates the MIME headers, including Message-ID, which the tests later use to
        // follow the message between folders.
        message.saveChanges();
        return message;
    }

    @Test
    public void voicemailIsListedPlayedHeardDeletedToTrashRestoredAndRemoved() throws Exception {
        ImapInterface imap = new ImapInterface(app);
        // initMailboxes sets the folder names in the Utils singleton and broadcasts the login-done
        // action with the line as "slsNumber".
        imap.initMailboxes(SLS);
        assertEquals("INBOX", Utils.getInstance().getMailBoxInbox());
        assertEquals("Trash", Utils.getInstance().getMailBoxTrash());
        assertEquals("Greetings", Utils.getInstance().getMailBoxGreetings());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is checked, so any broadcast sent earlier is ignored.
        assertEquals(Utils.loginDoneMessage, sent.get(sent.size() - 1).getAction());
        assertEquals(SLS, sent.get(sent.size() - 1).getStringExtra("slsNumber"));

        RelationBase[] inbox = imap.fetchMessagesPeek("INBOX", SLS);
        assertEquals(1, inbox.length);
        // A UID holds only within its folder, so the message id is what identifies the voicemail
        // after it moves.
        String uid = inbox[0].getUid();
        String messageId = inbox[0].getMessageId();

        File audioFile = new File(app.getCacheDir(), "vm.amr");
        // The audio is written to the given path; the map reports that path, the duration, the
        // transcript and the urgency.
        HashMap<String, String> played = imap.fetchAttachment(uid, "INBOX", audioFile.getPath(), SLS);
        assertEquals(audioFile.getPath(), played.get("voiceMailPath"));
        assertEquals("7", played.get("voiceMailDuration"));
        assertEquals("call me back", played.get("textcontent"));
        assertEquals("high", played.get("VOICEMAILURGENCY"));
        assertArrayEquals(AUDIO, Files.readAllBytes(audioFile.toPath()));

        // Setting UNHEARD to true marks the message heard: a fresh read shows SEEN as its only
        // flag.
        assertTrue(imap.modifyFlag("INBOX", uid, messageId, FlagType.UNHEARD, true, SLS));
        assertEquals(Arrays.asList(FlagType.SEEN),
                Arrays.asList(new ImapInterface(app).fetchMessagesPeek("INBOX", SLS)[0].getFlags()));

        // Setting DELETED moves the message to Trash: INBOX is empty and Trash holds the same
        // message id.
        assertTrue(imap.modifyFlag("INBOX", uid, messageId, FlagType.DELETED, true, SLS));
        assertEquals(0, new ImapInterface(app).fetchMessagesPeek("INBOX", SLS).length);
        RelationBase[] trash = new ImapInterface(app).fetchMessagesPeek("Trash", SLS);
        assertEquals(1, trash.length);
        assertEquals(messageId, trash[0].getMessageId());

        // deleteMessage on Trash with true brings the message back to INBOX rather than removing
        // it.
        assertTrue(imap.deleteMessage("Trash", trash[0].getUid(), messageId, true, SLS));
        assertEquals(0, new ImapInterface(app).fetchMessagesPeek("Trash", SLS).length);
        RelationBase[] restored = new ImapInterface(app).fetchMessagesPeek("INBOX", SLS);
        assertEquals(1, restored.length);
        assertEquals(messageId, restored[0].getMessageId());

        // permanentDelete leaves INBOX empty.
        assertTrue(imap.permanentDelete("INBOX", restored[0].getUid(), SLS));
        assertEquals(0, new ImapInterface(app).fetchMessagesPeek("INBOX", SLS).length);
    }

    @Test
    public void uploadedGreetingReplacesTheActiveGreetingOfItsType() throws Exception {
        ImapInterface imap = new ImapInterface(app);
        imap.initMailboxes(SLS);
        String normal = app.getString(R.string.NORMAL_GREETING);
        File recording = new File(app.getCacheDir(), "greeting.amr");
        Files.write(recording.toPath(), AUDIO);

        assertTrue(imap.uploadVoiceGreeting("Greetings", recording, normal, SLS));
        // A second upload of the same type, by a new instance, still leaves one greeting, switched
        // on and of the normal type.
        assertTrue(new ImapInterface(app).uploadVoiceGreeting("Greetings", recording, normal, SLS));

        ImapInterface reader = new ImapInterface(app);
        RelationBase[] greetings = reader.fetchMessagesPeek("Greetings", SLS);
        assertEquals(1, greetings.length);
        assertTrue(reader.isCnsGreetingOn(greetings[0]));
        assertEquals(normal, reader.getGreetingType(greetings[0], SLS));
    }

    @Test
    public void wrongPasswordReportsTheConnectionProblemAndListsNothing() {
        // The proxy now returns the wrong password, so the login fails.
        password = "wrong";
        assertNull(new ImapInterface(app).fetchMessagesPeek("INBOX", SLS));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This test does not call initMailboxes, so the failed login's broadcast is the first one
        // sent.
        Intent failure = sent.get(0);
        assertEquals(Utils.loginFailedMessage, failure.getAction());
        assertEquals(app.getString(R.string.IMAP_CONNECTION_ISSUE), failure.getStringExtra("ERROR_MESSAGE"));
    }
}
