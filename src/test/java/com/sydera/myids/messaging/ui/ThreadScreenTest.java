/*
 * setUp starts an onboarded line and has its server hold one message from each of two senders. It
 * then forces the post-onboarding sync and waits until the sync clears its sync-needed flag, so
 * the line then has two threads. The test opens each thread's screen in turn, waits for the
 * server's read-status request and the local flag, then deletes the thread through the toolbar
 * menu and its confirm dialog. tearDown destroys the SIP accounts, cancels the offline sender,
 * stops the line and clears MessageHelper's singleton. threads() is also used by HomeMessagesTest
 * to wait for stored threads.
 */
package com.sydera.myids.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageThread;
import com.sydera.myids.messaging.onboard.ReOnBoardSyncHandler;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.service.OnboardedLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.contact.GlobalSettings;
import app.sip.account.SipManager;

/**
 * A thread's screen, opened on the threads that the sync after onboarding brought from the
 * provisioning server (its stand-in): the read status goes back to the server, and the menu deletes the
 * conversation. (What the user does from Home's messages tab: HomeMessagesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadScreenTest {

    private OnboardedLine line;

    @Before
    public void setUp() throws Exception {
        // A new process has no offline sender running yet.
        MessageHelper.getInstance().cancelOfflineThread();
        line = new OnboardedLine().start();
        MyIDsApplication.setCurrentIdentityId(line.identityRow);
        // What the onboarding keeps of the device's creation.
        MyIDsApplication.getMainConfig().getGlobalSettings().setSipPasswordLocal(line.password);
        // Two different senders are expected to make two threads, which the test asserts before
        // opening any of them.
        line.server.deliverMessage(OnboardedLine.LINE, "+15557770001", "hello from Bob");
        line.server.deliverMessage(OnboardedLine.LINE, "+15557770002", "hello from Carol");
        GlobalSettings settings = MyIDsApplication.getMainConfig().getInitialConfig();
        // Saving true before startSyncIfRequired makes the sync run. The await below then waits
        // for the sync to reset the flag.
        settings.saveIsSyncNeeded(true);
        ReOnBoardSyncHandler.getInstance().startSyncIfRequired();
        await(() -> !settings.isSyncNeeded());
    }

    @After
    public void tearDown() throws Exception {
        // The SIP accounts and the offline sender are shut down before the line stops, then
        // MessageHelper's instance is dropped so the next test builds a new one.
        SipManager.destroyAccounts();
        MessageHelper.getInstance().cancelOfflineThread();
        line.stop();
        forgetSingletons(MessageHelper.class);
    }

    /**
     * Process-wide singletons that keep this test's database helpers: the next test's app (a new
     * process on a device) starts without them.
     */
    public static void forgetSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            // Each class passed in must declare a static field named exactly "instance".
            // getDeclaredField throws NoSuchFieldException otherwise, and set(null, null) only
            // works on a static field.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Polls up to 200 times. Each round advances the main looper 100 ms and sleeps 50 ms of real
     * time so background threads can progress, which bounds the wait at about 20 s of looper time
     * and 10 s of real time. A final idle runs anything just posted, and the assertion fails if
     * the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The active threads of the line, as the thread list shows them. */
    static List<Long> threads() {
        List<Long> ids = new ArrayList<>();
        MessageThread thread = new MessageThread();
        // searchSorted returns false when no row matches, which leaves the list empty. The
        // do-while records the current row before next() moves on.
        if (thread.searchSorted("is_active=0", null, null)) {
            do {
                ids.add(thread.getRowId());
            } while (thread.next());
        }
        thread.close();
        return ids;
    }

    private MessageDetailsActivity open(long threadId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailsActivity.class)
                .putExtra("Identity", line.identityRow).putExtra("ThreadID", threadId);
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs the work they posted.
        ActivityController<MessageDetailsActivity> screen = Robolectric.buildActivity(MessageDetailsActivity.class, intent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private long requests(String path) {
        // Counts every logged request path that contains this text anywhere, not only exact
        // matches.
        return line.server.getRequestLog().stream().filter(p -> p.contains(path)).count();
    }

    @Test
    public void openingEachThreadSendsItsReadStatusAndItsMenuDeletesIt() throws Exception {
        List<Long> threads = threads();
        assertEquals(2, threads.size());
        for (int i = 0; i < threads.size(); i++) {
            // The request count is cumulative over the loop: 1 after the first thread is opened, 2
            // after the second.
            long sent = i + 1;
            long threadId = threads.get(i);
            MessageDetailsActivity screen = open(threadId);
            await(() -> requests("set_read_status") == sent);
            await(() -> {
                MessageThread thread = new MessageThread();
                // A thread that fails to load counts as not updated, so the wait goes on.
                boolean updated = thread.loadById(threadId) && thread.getReadStatusUpdated() == 0;
                thread.close();
                return updated;
            });

            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            // performIdentifierAction returns true only when the menu handled the delete item.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.delete_thread, 0));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The thread must drop out of threads() before the next iteration opens another one.
            await(() -> !threads().contains(threadId));
        }
        assertTrue(threads().isEmpty());
    }
}
