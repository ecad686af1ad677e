/*
 * Drives the app's own mail client types (MailStore, MailFolder, RelationBase) against a GreenMail
 * IMAPS server. setUp delivers one voicemail built with Jakarta Mail and builds an imap+ssl URL,
 * each test opens stores through SessionFactory.openStore, and tearDown restores the SSL default.
 * The peek helper opens a new store each time, so what it reads comes from a fresh open rather
 * than from the test's folder objects. The tests cover listing and body fetch, flags, the trash
 * round trip and expunge, greeting upload with its flag, and a refused login.
 */
package app.mail.client.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.mail.client.api.mime.MimeBodyPart;
import app.mail.client.api.mime.MimeMultipart;
import app.mail.client.api.store.SessionFactory;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;


import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * The mailbox work of visual voicemail (list, body with audio, heard, delete to trash, restore,
 * remove, greeting upload) against an IMAP server over SSL on loopback (GreenMail). The JDK's own
 * TLS is used (Conscrypt refuses the test server's socket setup).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailboxOverImapTest {

    /**
     * The login contains slashes, so it is URL-encoded where it is placed into the store URL.
     */
    private static final String LOGIN = "15550100000/omtp/0/amr";
    /**
     * Eleven bytes of audio, compared byte for byte after each round trip.
     */
    private static final byte[] AUDIO = {35, 33, 65, 77, 82, 10, 1, 2, 3, 4, 5};

    private GreenMail server;
    private String url;
    private LoopbackImaps imaps;

    @Before
    public void setUp() throws Exception {
        imaps = new LoopbackImaps(LOGIN);
        server = imaps.server;
        GreenMailUser user = imaps.user;
        user.deliver(voicemail());
        // The password "secret" matches the one LoopbackImaps gave the user; the wrong-password
        // test swaps only this part of the URL.
        url = "imap+ssl://" + URLEncoder.encode(LOGIN, "UTF-8") + ":secret@127.0.0.1:" + server.getImaps().getPort();
    }

    @After
    public void tearDown() {
        imaps.stop();
    }

    private static MimeMessage voicemail() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("15550101234@localhost");
        message.setSentDate(new Date(1700000000000L));
        // X-MCPFrom carries the caller number that the listing test reads back as a header.
        message.addHeader("X-MCPFrom", "15550101234");
        jakarta.mail.internet.MimeMultipart parts = new jakarta.mail.internet.MimeMultipart();
        jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
        text.setText("call me back");
        parts.addBodyPart(text);
        jakarta.mail.internet.MimeBodyPart audio = new jakarta.mail.internet.MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(AUDIO, "audio/amr")));
        audio.setHeader("Content-Type", "audio/amr");
        // Content-Duration on the audio part is what the body test expects back as "7".
        audio.addHeader("Content-Duration", "7");
        parts.addBodyPart(audio);
        message.setContent(parts);
        // saveChanges updates the MIME headers from the multipart content before the message is
        // delivered.
        message.saveChanges();
        return message;
    }

    private MailFolder open(MailStore store, String name) throws ImportTracker {
        MailFolder folder = store.getFolder(name);
        // Opened read-write because the tests set flags, copy and expunge through these folders.
        folder.open(MailFolder.OpenMode.READ_WRITE, null);
        return folder;
    }

    private RelationBase[] peek(String name) throws ImportTracker {
        MailFolder folder = open(SessionFactory.openStore(url, RuntimeEnvironment.getApplication(), null), name);
        RelationBase[] messages = folder.getMessages(null);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.FLAGS);
        // Envelope and flags are fetched so getMessageId and getFlags on the returned messages
        // have data to report.
        folder.fetch(messages, profile, null);
        return messages;
    }

    @Test
    public void newVoicemailIsListedWithItsAudioAndMovesThroughTrash() throws Exception {
        MailStore store = SessionFactory.openStore(url, RuntimeEnvironment.getApplication(), null);
        MailFolder inbox = open(store, "INBOX");
        RelationBase[] listed = inbox.getMessages(null);
        assertEquals(1, listed.length);
        // A fresh delivery carries no flags, so the heard step below starts from none.
        assertEquals(0, listed[0].getFlags().length);
        assertArrayEquals(new String[] {"15550101234"}, listed[0].getHeader("X-MCPFrom"));
        // A header the message lacks gives an empty array here, not null.
        assertEquals(0, listed[0].getHeader("Importance").length);

        RelationBase message = inbox.getMessage(listed[0].getUid());
        FetchProfile body = new FetchProfile();
        body.add(FetchProfile.Item.BODY);
        inbox.fetch(new RelationBase[] {message}, body, null);
        // getContent is read only after the BODY fetch. The text part is at index 0 and the audio
        // at index 1, in the order voicemail() added them.
        Multipart parts = (Multipart) message.getContent();
        assertEquals(2, parts.getCount());
        BodyPart audio = parts.getBodyPart(1);
        assertTrue(audio.getContentType().startsWith("audio/"));
        assertArrayEquals(new String[] {"7"}, audio.getHeader("Content-Duration"));
        // On a body part a missing header gives null, unlike the empty array the message gave
        // above.
        assertNull(audio.getHeader("X-AppleVM-Duration"));
        InputStream in = audio.getDataSource().getInputStream();
        // The buffer is sized from available(), so one read must return all eleven bytes for the
        // count and contents to match.
        byte[] saved = new byte[in.available()];
        assertEquals(AUDIO.length, in.read(saved));
        assertArrayEquals(AUDIO, saved);

        // heard: the server keeps SEEN, the UNHEARD mark stays on this copy
        message.setFlag(FlagType.UNHEARD, true);
        message.setFlag(FlagType.SEEN, true);
        assertArrayEquals(new FlagType[] {FlagType.SEEN}, peek("INBOX")[0].getFlags());

        // delete to trash: copied, then flagged DELETED in the inbox, which no longer lists it
        String messageId = message.getMessageId();
        inbox.copyMessages(new RelationBase[] {message}, store.getFolder("Trash"), null);
        message.setFlag(FlagType.DELETED, true);
        assertEquals(0, peek("INBOX").length);
        RelationBase[] trash = peek("Trash");
        assertEquals(1, trash.length);
        // The Message-ID survives the copy, so it links the trash copy to the original, whose UID
        // belongs to the inbox.
        assertEquals(messageId, trash[0].getMessageId());

        // restore, then remove for good: only the named message is expunged
        MailFolder trashFolder = open(store, "Trash");
        // Trash has its own UIDs, so the message is looked up by the UID that peek returned for
        // that folder.
        RelationBase inTrash = trashFolder.getMessage(trash[0].getUid());
        trashFolder.copyMessages(new RelationBase[] {inTrash}, inbox, null);
        inTrash.setFlag(FlagType.DELETED, true);
        // The listing after the restore holds only the copy brought back, not the original marked
        // DELETED, hence length 1.
        RelationBase[] restored = inbox.getMessages(null);
        assertEquals(1, restored.length);
        assertEquals(messageId, restored[0].getMessageId());
        assertEquals(0, trashFolder.getMessages(null).length);

        RelationBase remove = inbox.getMessage(restored[0].getUid());
        remove.setFlag(FlagType.DELETED, true);
        inbox.expunge(Collections.singletonList(remove), null);
        assertEquals(0, peek("INBOX").length);
        // After expunge the old UID no longer resolves, and getMessage returns null.
        assertNull(inbox.getMessage(restored[0].getUid()));
    }

    @Test
    public void uploadedGreetingIsTheActiveOneWithItsTypeAndAudio() throws Exception {
        MailStore store = SessionFactory.openStore(url, RuntimeEnvironment.getApplication(), null);
        MailFolder greetings = open(store, "Greetings");
        // The greeting is built in place: headers first, then the multipart body, then the
        // greeting flag. peek below finds it stored.
        RelationBase greeting = greetings.newMessage("");
        greeting.addHeader("X-CNS-Greeting-Type", "normal-greeting");
        greeting.addHeader("Content-Transfer-Encoding", "base64");
        // The data source gives raw audio for reading and base64 with CRLF line breaks for
        // writing, in line with the base64 transfer encoding declared on the part.
        MimeBodyPart audio = new MimeBodyPart(new AttachmentSource() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(AUDIO);
            }

            public void writeTo(OutputStream out) throws IOException {
                out.write(android.util.Base64.encode(AUDIO, android.util.Base64.CRLF));
            }
        }, "audio/amr; name=greeting.amr");
        audio.addHeader("Content-Transfer-Encoding", "base64");
        MimeMultipart parts = new MimeMultipart();
        parts.addBodyPart(audio);
        // The outer Content-Type must name the same boundary the multipart generates, or a reader
        // could not split the parts.
        greeting.addHeader("Content-Type", "multipart/mixed;boundary=" + parts.getBoundary());
        greeting.setContent(parts);
        greetings.setFlags(new RelationBase[] {greeting}, new FlagType[] {FlagType.CNS_Greeting_On});

        RelationBase[] stored = peek("Greetings");
        assertEquals(1, stored.length);
        // Checked with contains, so other flags on the stored message do not fail the test.
        assertTrue(java.util.Arrays.asList(stored[0].getFlags()).contains(FlagType.CNS_Greeting_On));
        assertArrayEquals(new String[] {"normal-greeting"}, stored[0].getHeader("X-CNS-Greeting-Type"));
        Multipart read = (Multipart) stored[0].getContent();
        assertEquals(1, read.getCount());
        InputStream in = read.getBodyPart(0).getDataSource().getInputStream();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        assertArrayEquals(AUDIO, bytes);
    }

    @Test
    public void wrongPasswordIsRefusedAtLogin() throws Exception {
        try {
            // openStore is expected to throw ImportTracker instead of returning a store.
            SessionFactory.openStore(url.replace(":secret@", ":wrong@"), RuntimeEnvironment.getApplication(), null);
            fail("logged in with a wrong password");
        } catch (ImportTracker expected) {
            // the store is not opened
        }
    }
}
