/*
 * Tests MessageRecord and MessageThread writing and loading rows through MessagesContentProvider.
 * setUp creates the messages and identities providers with the calling package set and stores one
 * identity, whose id the threads take. insertThread and insertMessage build the rows each test
 * reads back by row id, and MessageHelper.buildRecordTag is checked for the tag it returns and the
 * thread time it writes. tearDown closes and drops both static open helpers so the next test opens
 * new database files.
 */
package com.sydera.myids.messaging.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.messaging.provider.MessagesDataBaseHelper;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.contact.Identity;

/** Messages and threads stored through MessagesContentProvider and read back by row id. */
@RunWith(RobolectricTestRunner.class)
public class MessageRecordTest {

    /**
     * Row id of the identity stored in setUp; every thread is created under it.
     */
    private long identityId;

    @Before
    public void setUp() {
        // The static application context is set before either provider or the identity insert is
        // used.
        MyIDsApplication.setAppContext(RuntimeEnvironment.getApplication());
        MessagesContentProvider provider = Robolectric.buildContentProvider(MessagesContentProvider.class)
                .create("com.sydera.multilineforintune.Messages").get();
        Shadows.shadowOf(provider).setCallingPackage("com.sydera.multilineforintune");
        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class).create().get())
                .setCallingPackage("com.sydera.multilineforintune");
        // Threads reference their identity (foreign key), so one identity is stored first.
        Identity identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        assertTrue(identity.insert());
        identityId = identity.getId();
        // Only the identity's id is kept, so the record itself is closed here.
        identity.close();
    }

    @After
    public void tearDown() throws Exception {
        // Only these two databases are used here, so only their helpers are closed and their
        // static fields set to null.
        for (Class<?> type : new Class<?>[]{MessagesDataBaseHelper.class, IdentitiesDbHelper.class}) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == type && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object helper = f.get(null);
                    if (helper != null) {
                        ((net.sqlcipher.database.SQLiteOpenHelper) helper).close();
                    }
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * The server thread id "srv-1" is what buildRecordTag later returns as the tag label.
     */
    private long insertThread() {
        MessageThread thread = new MessageThread();
        thread.setIdentityId(identityId);
        thread.setThreadType(0);
        thread.setServerThreadId("srv-1");
        assertTrue(thread.insert());
        return thread.getId();
    }

    /**
     * An unread incoming message (direction 1) with the given creation time; the row id is
     * returned for loadById.
     */
    private long insertMessage(long threadId, long createdOn) {
        MessageRecord message = new MessageRecord();
        message.setThreadId(threadId);
        message.setBody("hello");
        message.setDirection(1);
        message.setRead(0);
        message.setCreatedOn(createdOn);
        assertTrue(message.insert());
        return message.getId();
    }

    @Test
    public void messageIsReadBackWithItsThreadBodyAndTime() {
        long threadId = insertThread();
        long id = insertMessage(threadId, 1000L);

        MessageRecord loaded = new MessageRecord();
        // Loading by row id fills the record, so the thread id, body, direction and time written
        // by insertMessage come back unchanged.
        assertTrue(loaded.loadById(id));
        assertEquals(id, loaded.getRowId());
        assertEquals(threadId, loaded.getThreadId());
        assertEquals("hello", loaded.getBody());
        assertEquals(1, loaded.getDirection());
        assertEquals(1000L, loaded.getCreatedOn());
    }

    @Test
    public void markingReadWritesOnlyTheChangedColumns() {
        long id = insertMessage(insertThread(), 1000L);

        MessageRecord message = new MessageRecord();
        assertTrue(message.loadById(id));
        // A loaded record counts every bound column as changed, so start from a fresh one.
        MessageRecord update = new MessageRecord();
        update.setRead(1);
        // A fresh record with only read set updates exactly one row.
        assertEquals(1, update.updateById(id));

        assertTrue(message.loadById(id));
        assertEquals(1, message.getRead());
        // The body is still "hello" and the server id still null after the update, so only the
        // read column was written.
        assertEquals("hello", message.getBody());
        assertNull(message.getServerId());
    }

    @Test
    public void sendingTagMovesTheThreadToTheMessageTime() {
        long threadId = insertThread();
        long id = insertMessage(threadId, 5000L);
        MessageRecord message = new MessageRecord();
        assertTrue(message.loadById(id));

        // The tag takes the thread id as its id and the thread's server id as its label, and the
        // thread's update time is moved to the message's creation time, 5000.
        RecordTag tag = MessageHelper.buildRecordTag(threadId, message);

        assertEquals(threadId, tag.getId());
        assertEquals("srv-1", tag.getLabel());
        MessageThread thread = new MessageThread();
        assertTrue(thread.loadById(threadId));
        assertEquals(5000L, thread.getUpdatedOn());
    }
}
