/*
 * Tests messaging on the line that StartedLine and UserSteps set up with the provisioning server:
 * the sync after onboarding, an incoming message, a group send while SIP is down, and a picture
 * uploaded and downloaded. setUp brings up the line and walks the start to Home; tearDown stops
 * the line and drops MessageHelper's singleton. Work that finishes later is awaited by running the
 * main looper in steps while polling a condition. Picture tests first rebuild WorkManager, wait
 * for a job to be pending and then run every pending job through WorkManager's system job service
 * by hand.
 */
package com.sydera.myids.messaging.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.PersistableBundle;
import com.sydera.myids.messaging.attachment.MessageItem;
import com.sydera.myids.messaging.model.ThreadInfo2;
import com.sydera.myids.messaging.ui.ThreadScreenTest;
import com.sydera.myids.messaging.proclet.DownLoadImageJobService;
import com.sydera.myids.messaging.proclet.UpLoadImageJobService;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;
import androidx.work.impl.background.systemjob.SystemJobService;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import android.os.Bundle;
import android.os.Looper;

import com.sydera.adkserver.AdkServer;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.ThreadListQuery;
import com.sydera.myids.messaging.proclet.LogMessageHandler;
import com.sydera.myids.messaging.proclet.MultiMediaSender;
import com.sydera.myids.service.actions.SendMessageAction;
import com.sydera.myids.ui.util.MessageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.contact.GlobalSettings;
import app.sip.account.SipManager;
import app.contact.Identity;

/**
 * Messages of the line that the start set up, kept on the provisioning server (its stand-in on this machine):
 * the sync that fetches the threads and their messages after onboarding, a message arriving, a message sent to
 * a group, and a picture sent and downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingOverAdkTest {

    /**
     * Number of the line that the start set up; messages are delivered to and sent from it.
     */
    private static final String LINE = StartedLine.LINE;
    private final StartedLine line = new StartedLine();
    private AdkServer server;
    private Identity identity;

    /** The line that the start set up, Home open. */
    @Before
    public void setUp() throws Exception {
        // The line is hosted first, then the start is walked through to Home, so identity() below
        // reads the identity that onboarding stored.
        line.host();
        UserSteps.start(line.toHome());
        // Kept to deliver messages and to read the request log.
        server = line.adk;
        identity = line.identity();
    }

    @After
    public void tearDown() throws Exception {
        line.stop();
        // MessageHelper's singleton is dropped, so the next test gets one bound to its own app and
        // databases.
        ThreadScreenTest.forgetSingletons(MessageHelper.class);
    }

    /** Runs the main looper (the tasks' results, delayed work) until the condition holds or 20 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms: each advances the main looper's clock by 100 ms and then
        // sleeps 100 ms of real time so background threads can finish.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A last idle runs what was posted after the condition became true; the assertion fails
        // the test if 20 s passed without it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * The host's job scheduler: starts WorkManager's system job service for each job that is due
     * (delayed work goes there), as Android would once its delay has passed.
     */
    public static List<JobInfo> pendingJobs() {
        // await polls this list to learn that WorkManager has handed a job to the scheduler.
        return ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    /**
     * The host creates the manifest's providers at process start, WorkManager's among them (the one
     * an earlier test's app made is not this process's).
     */
    public static void startWorkManager() throws Exception {
        // Both static WorkManager instances are cleared so the initializer below builds one for
        // this test's application.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.sydera.multilineforintune.workmanager-init");
    }

    public static void runScheduledJobs() throws Exception {
        // One SystemJobService instance runs every job that is pending at this moment.
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SystemJobService service = Robolectric.setupService(SystemJobService.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Each job is cancelled before it is run, so the pending list is empty again and a
            // later await sees only newly scheduled jobs.
            scheduler.cancel(job.getId());
            Constructor<?> longest = null;
            // The JobParameters constructor with the most parameters is used, and its arguments
            // are filled by type.
            for (Constructor<?> c : JobParameters.class.getConstructors()) {
                if (longest == null || c.getParameterCount() > longest.getParameterCount()) {
                    longest = c;
                }
            }
            Class<?>[] types = longest.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean idGiven = false;
            for (int i = 0; i < types.length; i++) {
                // The first int parameter gets the job id and any later int gets 0, so with two
                // ints and a job id of 7 the arguments are 7 and 0.
                if (types[i] == int.class) {
                    args[i] = idGiven ? 0 : job.getId();
                    idGiven = true;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                } else if (types[i] == PersistableBundle.class) {
                    args[i] = job.getExtras();
                } else if (types[i] == Bundle.class) {
                    args[i] = job.getTransientExtras();
                }
            }
            // Parameter types not matched above stay null.
            service.onStartJob((JobParameters) longest.newInstance(args));
        }
    }

    /**
     * Collects every stored message body; searchSorted leaves the cursor on the first row, so the
     * loop reads before it moves.
     */
    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        MessageRecord record = new MessageRecord();
        if (record.searchSorted(null, null, null)) {
            do {
                bodies.add(record.getBody());
            } while (record.next());
        }
        record.close();
        return bodies;
    }

    @Test
    public void syncAfterOnboardingFetchesTheServersThreadsAndMessages() throws Exception {
        // Three messages from two senders: the sync should yield two threads and three bodies.
        server.deliverMessage(LINE, "+15557770001", "first from Bob");
        server.deliverMessage(LINE, "+15557770001", "second from Bob");
        server.deliverMessage(LINE, "+15557770002", "hello from Carol");
        GlobalSettings settings = MyIDsApplication.getMainConfig().getInitialConfig();
        // The sync-needed flag is set first, and the test waits for the sync to clear it.
        settings.saveIsSyncNeeded(true);

        ReOnBoardSyncHandler.getInstance().startSyncIfRequired();
        await(() -> !settings.isSyncNeeded());

        assertTrue(settings.isGetThreadAdkSuccess());
        ThreadListQuery query = new ThreadListQuery();
        try {
            assertTrue(query.searchSorted(query.buildMessageListSelection(0, 0, identity.getRowId(), null), null, null));
            // One thread per sender.
            assertEquals(2, query.getCursor().getCount());
        } finally {
            query.close();
        }
        List<String> bodies = bodies();
        assertTrue(bodies.toString(), bodies.contains("first from Bob"));
        assertTrue(bodies.contains("second from Bob"));
        assertTrue(bodies.contains("hello from Carol"));
        assertEquals(3, bodies.size());
        // A non-empty request log shows the sync reached the server.
        assertFalse(server.getRequestLog().isEmpty());
    }

    @Test
    public void anIncomingMessageLandsUnreadInTheSendersThread() throws Exception {
        // As the SIP observer hands on an incoming MESSAGE for this identity's number.
        LogMessageHandler.getInstance().logIncomingMessage("+15557770001", "are you there?", LINE, null, "m9",
                MessageUtils.formatTimestamp(System.currentTimeMillis()), null, false, null, null, null, null, null, null);
        // The message is stored after the call returns, so the test waits until its body appears.
        await(() -> bodies().contains("are you there?"));

        MessageRecord received = new MessageRecord();
        // The only message is the first row, and it is still unread.
        assertTrue(received.searchSorted(null, null, null));
        assertEquals(0, received.getRead());
        long threadId = received.getThreadId();
        received.close();
        List<String> numbers = new ArrayList<>();
        for (RecipientContact r : MessageHelper.getRecipientsForThread(threadId)) {
            numbers.add(r.getPhoneNumber());
        }
        // The thread's recipients are exactly the sender.
        assertEquals("[+15557770001]", numbers.toString());
    }

    @Test
    public void aMessageToTwoRecipientsIsStoredInOneGroupThreadAndWaitsWhileSipIsDown() {
        // SIP accounts are removed, and the identity's outgoing call mechanism is set to 1 and
        // saved, which must update one row.
        SipManager.destroyAccounts(); // SIP is down
        identity.setCallMechanismOut(1);
        assertEquals(1, identity.updateById(identity.getRowId()));
        ArrayList<RecipientContact> to = new ArrayList<>();
        to.add(new RecipientContact("15557770001", identity.getRowId()));
        to.add(new RecipientContact("15557770002", identity.getRowId()));
        // The extras carry the identity's row id, the recipients and the text under the keys the
        // action reads.
        Bundle extras = new Bundle();
        extras.putLong("com.sydera.myids.service.extra.ID", identity.getRowId());
        extras.putParcelableArrayList("com.sydera.myids.service.extra.FAR_NUM", to);
        extras.putString("com.sydera.myids.service.extra.TEXT", "lunch at noon?");

        // As BackProcessorService hands the queued send to its action.
        new SendMessageAction().runAction(extras);

        MessageRecord sent = new MessageRecord();
        assertTrue(sent.searchSorted(null, null, null));
        // One message row is stored for both recipients.
        assertEquals(1, sent.getCursor().getCount());
        assertEquals("lunch at noon?", sent.getBody());
        // the message is kept for a later send
        assertEquals(2, sent.getStatus());
        List<String> numbers = new ArrayList<>();
        for (RecipientContact r : MessageHelper.getRecipientsForThread(sent.getThreadId())) {
            numbers.add(r.getPhoneNumber());
        }
        sent.close();
        // Both numbers were given without a leading plus and are read back with it.
        assertEquals(2, numbers.size());
        assertTrue(numbers.toString(), numbers.contains("+15557770001") && numbers.contains("+15557770002"));
    }

    @Test
    public void pictureIsUploadedWithItsServerIdAndDownloadedIntoTheIncomingMessage() throws Exception {
        // An 8 by 8 PNG gives the file real image content for the upload and download.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // WorkManager is rebuilt before the upload is queued, since the upload only shows up as a
        // pending job.
        startWorkManager();
        ArrayList<RecipientContact> to = new ArrayList<>();
        to.add(new RecipientContact("15557770001", identity.getRowId()));
        to.add(new RecipientContact("15557770002", identity.getRowId()));
        // As MultiMediaSender queues a picture picked for a group while online.
        MessageRecord sent = MessageHelper.getInstance().createMessageForRecipients(identity, 0, 0, picture.getPath(), to);
        ThreadInfo2 upload = new ThreadInfo2();
        // The ThreadInfo2 carries the stored message in its identity field and the file path in
        // its subject.
        upload.identity = sent;
        upload.threadId = sent.getThreadId();
        upload.subject = picture.getPath();
        upload.sender = identity;
        upload.recipients = to;
        assertTrue(UpLoadImageJobService.addUploadTask(upload, true));
        // Waits for the job to be scheduled, then runs it.
        await(() -> !pendingJobs().isEmpty());
        runScheduledJobs();

        MessageRecord stored = new MessageRecord();
        // The upload is complete once the message's server extras hold a non-empty server id.
        await(() -> stored.loadById(sent.getRowId()) && stored.getServerExtras() != null && !stored.getServerExtras().isEmpty());
        String serverId = stored.getServerExtras();
        assertFalse("no server id stored", serverId == null || serverId.isEmpty());
        // The request log must include the upload_mms request.
        assertTrue(server.getRequestLog().toString(), server.getRequestLog().toString().contains("upload_mms"));

        // The same picture arriving in a message from Bob: fetched by its server id.
        MessageRecord incoming = new MessageRecord();
        incoming.setThreadId(sent.getThreadId());
        incoming.setDirection(1);
        incoming.setBody("");
        assertTrue(incoming.insert());
        MessageItem item = new MessageItem();
        item.messageId = incoming.getId();
        item.timestamp = System.currentTimeMillis();
        // The download is asked for by the server id that the upload stored.
        item.mmsId = serverId;
        item.remoteNumber = "15557770001";
        assertTrue(DownLoadImageJobService.addDownloadTask(item));
        await(() -> !pendingJobs().isEmpty());
        runScheduledJobs();

        MessageRecord received = new MessageRecord();
        // The download is complete once the message's local extras hold a path, and the file there
        // must not be empty.
        await(() -> received.loadById(item.messageId) && received.getLocalExtras() != null
                && !received.getLocalExtras().isEmpty());
        assertTrue(new File(received.getLocalExtras()).length() > 0);
    }

    @Test
    public void aPictureWhoseUploadFailsIsMarkedFailed() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dog.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        startWorkManager();
        ArrayList<RecipientContact> to = new ArrayList<>();
        to.add(new RecipientContact("15557770001", identity.getRowId()));
        MessageRecord sent = MessageHelper.getInstance().createMessageForRecipients(identity, 0, 0, picture.getPath(), to);
        // The resend item carries only the stored message and the sender.
        ThreadInfo2 resend = new ThreadInfo2();
        resend.identity = sent;
        resend.sender = identity;
        ArrayList<ThreadInfo2> items = new ArrayList<>();
        items.add(resend);
        // A resend names no recipients, so the upload throws before it reaches the server.
        MultiMediaSender.getInstance().resendMedia(items);
        await(() -> !pendingJobs().isEmpty());
        runScheduledJobs();

        MessageRecord stored = new MessageRecord();
        // The test passes once the message's status becomes 2.
        await(() -> stored.loadById(sent.getRowId()) && stored.getStatus() == 2);
    }
}
