/*
 * Tests MessageHelper's saving of texts and pictures, the thread list built by ThreadListQuery,
 * thread hiding and read marking, against the real messages, recipient and identities providers.
 * setUp must run first: it creates the three providers, names the calling package on each, and
 * stores one identity that every recipient and query refers to by row id. The helpers recipient,
 * send and listedThreads build a contact, save a one-recipient text through saveMessage and count
 * the rows the thread list returns. tearDown closes and drops the static open-helper singletons,
 * so each test starts on new database files.
 */
package com.sydera.myids.messaging.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.ThreadListQuery;
import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.messaging.provider.MessagesDataBaseHelper;
import com.sydera.myids.messaging.provider.RecipientContentProvider;
import com.sydera.myids.messaging.provider.RecipientDatabaseHelper;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.contact.Identity;

/**
 * Sending text and picture messages into threads, the thread list with its voicemails, deleting a
 * thread and marking messages read.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {

    /**
     * The package each provider is told is its caller; setUp applies it to all three providers
     * before any record is written or queried.
     */
    private static final String CALLER = "com.sydera.multilineforintune";
    /**
     * A new identity is stored in each setUp, so its ids differ between tests and are only read
     * after setUp has run.
     */
    private Identity identity;

    @Before
    public void setUp() {
        // The application's static context is pointed at this test's Application before any
        // provider or record is used.
        MyIDsApplication.setAppContext(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(Robolectric.buildContentProvider(MessagesContentProvider.class)
                .create("com.sydera.multilineforintune.Messages").get()).setCallingPackage(CALLER);
        Shadows.shadowOf(Robolectric.buildContentProvider(RecipientContentProvider.class)
                .create("com.sydera.multilineforintune.Recipient").get()).setCallingPackage(CALLER);
        // Unlike the other two, the identities provider is created without an explicit authority
        // string.
        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class).create().get())
                .setCallingPackage(CALLER);
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        // The insert must succeed; getId then holds the new row's id, which is copied into the row
        // id because recipient() and listedThreads() read getRowId().
        assertTrue(identity.insert());
        identity.setRowId(identity.getId());
    }

    // The open helpers are process-wide singletons; each test gets its own database files.
    @After
    public void tearDown() throws Exception {
        // The static fields of these helper classes that have the class's own type hold the
        // open-helper singletons.
        for (Class<?> type : new Class<?>[]{MessagesDataBaseHelper.class, RecipientDatabaseHelper.class,
                IdentitiesDbHelper.class}) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == type && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object helper = f.get(null);
                    // The field is null when this test never opened that database, so only an open
                    // helper is closed.
                    if (helper != null) {
                        ((net.sqlcipher.database.SQLiteOpenHelper) helper).close();
                    }
                    // The field is set to null so the next test's first use builds a new helper on
                    // its own files.
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * The same string serves as both the plain and the E.164 number, so both lookups see one
     * value.
     */
    private RecipientContact recipient(String number) {
        RecipientContact contact = new RecipientContact();
        contact.setIdentityId(identity.getRowId());
        contact.setPhoneNumber(number);
        contact.setE164PhoneNumber(number);
        return contact;
    }

    private MessageRecord send(RecipientContact contact, String body) {
        ArrayList<RecipientContact> to = new ArrayList<>();
        to.add(contact);
        // A null result fails the test here, so every caller gets a stored record with a thread
        // id.
        MessageRecord sent = MessageHelper.getInstance().saveMessage(0, identity, 0, 0, body, to, false);
        assertNotNull(sent);
        return sent;
    }

    private int listedThreads(String search) {
        // With no search text the query uses its default URI; with a search the searchMessagesUri
        // is used.
        ThreadListQuery query = search == null ? new ThreadListQuery()
                : new ThreadListQuery(MessagesContentProvider.MessageUris.searchMessagesUri);
        try {
            // A false result from searchSorted is counted as no threads.
            if (!query.searchSorted(query.buildMessageListSelection(0, 0, identity.getRowId(), search), null, null)) {
                return 0;
            }
            // Each cursor row is one entry of the thread list; a null cursor also counts as 0.
            return query.getCursor() == null ? 0 : query.getCursor().getCount();
        } finally {
            // The cursor is closed even when the query throws.
            query.close();
        }
    }

    @Test
    public void aSecondMessageToTheSameNumberJoinsTheFirstThread() {
        RecipientContact bob = recipient("+15550001111");
        MessageRecord first = send(bob, "hello");
        // The first send stored the recipient and gave it its row id.
        assertTrue(bob.getRowId() > 0);
        MessageRecord second = send(bob, "again");
        MessageRecord other = send(recipient("+15550002222"), "someone else");

        // Three sends to two numbers: the first two share a thread id, the third gets its own, so
        // two threads are listed.
        assertTrue(first.getThreadId() > 0);
        assertEquals(first.getThreadId(), second.getThreadId());
        assertFalse(first.getThreadId() == other.getThreadId());
        assertEquals(2, listedThreads(null));
    }

    @Test
    public void aPictureMessageGoesIntoTheRecipientsThreadWithItsFile() throws Exception {
        RecipientContact bob = recipient("+15550001111");
        long threadId = send(bob, "hello").getThreadId();
        // An empty file is enough, since only the stored path is checked.
        File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.GIF");
        new FileOutputStream(gif).close();
        ArrayList<RecipientContact> to = new ArrayList<>();
        to.add(bob);

        // The file path is passed as the content of the message, here to the same recipient as the
        // earlier text.
        MessageRecord picture = MessageHelper.getInstance().createMessageForRecipients(identity, 0, 0, gif.getPath(), to);

        assertNotNull(picture);
        assertEquals(threadId, picture.getThreadId());
        MessageRecord stored = new MessageRecord();
        assertTrue(stored.loadById(picture.getRowId()));
        // The stored picture has data type 3, keeps the file path in its local extras and has an
        // empty body.
        assertEquals(3, stored.getDataType());
        assertEquals(gif.getPath(), stored.getLocalExtras());
        assertEquals("", stored.getBody());
    }

    @Test
    public void aDeletedThreadLeavesTheListAndComesBackWhenWrittenTo() {
        long threadId = send(recipient("+15550001111"), "hello").getThreadId();

        // Hiding the thread takes it off the list (0 rows); setting the flag back returns it (1
        // row).
        MessageHelper.getInstance().setThreadFlag(threadId, false);
        assertEquals(0, listedThreads(null));

        MessageHelper.getInstance().setThreadFlag(threadId, true);
        assertEquals(1, listedThreads(null));
    }

    @Test
    public void inboxVoicemailsJoinTheThreadListNewestFirst() {
        send(recipient("+15550001111"), "hello");
        // A voicemail as the voicemail sync stores it: type 0 is the inbox; type 1 (greetings
        // and others) stays out of the list.
        SQLiteDatabase db = new MessageRecord().getDatabase(true);
        // The inbox voicemail is stamped one minute ahead of now, so it is newer than the text's
        // thread and is listed first.
        db.execSQL("INSERT INTO message (identity, type, create_time, vm_to_text, message_id, read) VALUES (?, 0, ?, 'call me', 'vm-1', 0)",
                new Object[]{identity.getRowId(), System.currentTimeMillis() + 60000L});
        // The type 1 row is newer still; if it were listed it would be first with body "greeting",
        // so the first row being "call me" shows it is left out.
        db.execSQL("INSERT INTO message (identity, type, create_time, vm_to_text, message_id, read) VALUES (?, 1, ?, 'greeting', 'vm-2', 0)",
                new Object[]{identity.getRowId(), System.currentTimeMillis() + 120000L});

        ThreadListQuery query = new ThreadListQuery();
        try {
            assertTrue(query.searchSorted(query.buildMessageListSelection(0, 0, identity.getRowId(), null), null, null));
            // Two rows: the one thread and the inbox voicemail.
            assertEquals(2, query.getCursor().getCount());
            // The voicemail row reports thread_type 1 and takes its body from vm_to_text.
            assertEquals(1, query.getCursor().getInt(query.getCursor().getColumnIndex("thread_type")));
            assertEquals("call me", query.getCursor().getString(query.getCursor().getColumnIndex("msg_body")));
        } finally {
            query.close();
        }
    }

    @Test
    public void searchTextWithAQuoteFindsTheMessage() {
        // The apostrophe in the search text must reach the selection without breaking it; only the
        // first message's thread matches, giving 1.
        send(recipient("+15550001111"), "lunch at O'Neil's");
        send(recipient("+15550002222"), "nothing here");

        assertEquals(1, listedThreads("O'Neil"));
    }

    @Test
    public void searchingANumberListsOnlyThisIdentitysThreads() {
        // The same number is also used by a second identity, so a search by number could find two
        // threads.
        send(recipient("+15550001111"), "hello");
        Identity other = new Identity();
        other.setName("Home");
        other.setNumber("15551239999");
        assertTrue(other.insert());
        RecipientContact bobAtHome = new RecipientContact();
        bobAtHome.setIdentityId(other.getId());
        bobAtHome.setPhoneNumber("+15550001111");
        bobAtHome.setE164PhoneNumber("+15550001111");
        ArrayList<RecipientContact> to = new ArrayList<>();
        to.add(bobAtHome);
        // The second identity's row id is set from its insert id before saveMessage is handed the
        // identity.
        other.setRowId(other.getId());
        assertNotNull(MessageHelper.getInstance().saveMessage(0, other, 0, 0, "hi from home", to, false));

        // Searching part of the number lists only the thread of the identity passed to
        // buildMessageListSelection, giving 1 and not 2.
        assertEquals(1, listedThreads("5550001111"));
    }

    @Test
    public void readUpToAStampLeavesLaterMessagesUnread() {
        // Two incoming messages at 1000 and 3000; marking read before 2000 sets read to 1 on the
        // first and leaves the second at 0.
        long threadId = send(recipient("+15550001111"), "hello").getThreadId();
        long early = receive(threadId, 1000L);
        long late = receive(threadId, 3000L);
        MessageRecord record = new MessageRecord();

        record.getDatabase(true).execSQL(record.markReadBeforeSql(threadId, 2000L));

        assertTrue(record.loadById(early));
        assertEquals(1, record.getRead());
        assertTrue(record.loadById(late));
        assertEquals(0, record.getRead());
    }

    /**
     * Stores an unread incoming message (direction 1) in the given thread with the given creation
     * time and returns its row id.
     */
    private long receive(long threadId, long createdOn) {
        MessageRecord in = new MessageRecord();
        in.setThreadId(threadId);
        in.setBody("incoming");
        in.setDirection(1);
        in.setRead(0);
        in.setCreatedOn(createdOn);
        assertTrue(in.insert());
        return in.getId();
    }
}
