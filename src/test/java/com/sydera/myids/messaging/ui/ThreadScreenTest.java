package com.sydera.myids.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.MessageThread;
import com.sydera.myids.messaging.onboard.MessagingOverAdkTest;
import com.sydera.myids.messaging.onboard.ReOnBoardSyncHandler;
import com.sydera.myids.messaging.ui.fragments.ThreadListFragment;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.start.UserSteps;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.webclientlibrary.UrlRegistry;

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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.sip.account.SipManager;

/**
 * Home's messages tab and a thread's screen, on the threads that the sync after onboarding brought from
 * the provisioning server (its stand-in) and on what SIP peers send: the rows' dates, the read status
 * going back to the server, the menu deleting the conversation, a thread for each new sender, messages
 * typed while SIP is down going out once SIP registers again, and a received picture downloaded on tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadScreenTest {

    private OnboardedLine line;
    private ActivityController<HomeActivity> home;
    /** When the server's two messages came. */
    private long delivered;

    @Before
    public void setUp() throws Exception {
        // A new process has no offline sender running yet.
        MessageHelper.getInstance().cancelOfflineThread();
        line = new OnboardedLine().start();
        MyIDsApplication.setCurrentIdentityId(line.identityRow);
        // What the onboarding keeps of the device's creation.
        MyIDsApplication.getMainConfig().getGlobalSettings().setSipPasswordLocal(line.password);
        delivered = System.currentTimeMillis();
        line.server.deliverMessage(OnboardedLine.LINE, "+15557770001", "hello from Bob");
        line.server.deliverMessage(OnboardedLine.LINE, "+15557770002", "hello from Carol");
        GlobalSettings settings = MyIDsApplication.getMainConfig().getInitialConfig();
        settings.saveIsSyncNeeded(true);
        ReOnBoardSyncHandler.getInstance().startSyncIfRequired();
        await(() -> !settings.isSyncNeeded());
    }

    @After
    public void tearDown() throws Exception {
        SipManager.destroyAccounts();
        MessageHelper.getInstance().cancelOfflineThread();
        ValritorAuthManager.signInInProgress = false;
        line.stop();
        forgetSingletons(MessageHelper.class, ThreadListFragment.class);
    }

    /**
     * Process-wide singletons that keep this test's database helpers: the next test's app (a new
     * process on a device) starts without them.
     */
    public static void forgetSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The active threads of the line, as the thread list shows them. */
    private static List<Long> threads() {
        List<Long> ids = new ArrayList<>();
        MessageThread thread = new MessageThread();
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
        ActivityController<MessageDetailsActivity> screen = Robolectric.buildActivity(MessageDetailsActivity.class, intent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Home as the onboarding leaves it (permissions granted, configured, signed in), on its messages tab. */
    private RecyclerView messagesTab() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MyIDsApplication.getMainConfig().getSettings().setConfigured(true);
        ValritorAuthManager.signInInProgress = true;
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((TabLayout) home.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return home.get().findViewById(R.id.message_list);
    }

    /** The list laid out tall enough for all its rows (its page has no height in this window). */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    /** The thread rows of Home's list. */
    private static List<View> rows(RecyclerView list) {
        laidOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() != 2) { // 2: the footer
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            if (UserSteps.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError(text + " is in no row of\n" + UserSteps.texts(list));
    }

    /** The user taps the thread's row: its conversation screen. */
    private static MessageDetailsActivity tapRow(RecyclerView list, String text) {
        row(list, text).findViewById(R.id.message_content).performClick();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MessageDetailsActivity screen = Robolectric.buildActivity(MessageDetailsActivity.class, started).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** SIP registers (SipService's start of the stack, against the registrar on loopback). */
    private void startSip() throws InterruptedException {
        MyIDsApplication.getMainConfig().getGlobalSettings().setSipAddress("127.0.0.1");
        SipManager.getInstance().startStack(line.device, line.password, 300);
        await(SipManager::isRegistered);
    }

    /** A peer's SIP MESSAGE to the line, with these X-CAFE headers. */
    private void peerSends(String from, String body, String headers) {
        SipManager.getInstance().accounts.get(0).receiveInstantMessage("sip:" + from + "@127.0.0.1", "text/plain", body,
                "MESSAGE sip:" + line.device + "@127.0.0.1 SIP/2.0\r\nFrom: <sip:" + from + "@127.0.0.1>\r\n"
                        + "X-CAFE-DN: " + from + "\r\nX-CAFE-IDENTITY: " + OnboardedLine.LINE + "\r\n" + headers
                        + "Content-Type: text/plain\r\n\r\n" + body);
    }

    private long requests(String path) {
        return line.server.getRequestLog().stream().filter(p -> p.contains(path)).count();
    }

    @Test
    public void openingEachThreadSendsItsReadStatusAndItsMenuDeletesIt() throws Exception {
        List<Long> threads = threads();
        assertEquals(2, threads.size());
        for (int i = 0; i < threads.size(); i++) {
            long sent = i + 1;
            long threadId = threads.get(i);
            MessageDetailsActivity screen = open(threadId);
            await(() -> requests("set_read_status") == sent);
            await(() -> {
                MessageThread thread = new MessageThread();
                boolean updated = thread.loadById(threadId) && thread.getReadStatusUpdated() == 0;
                thread.close();
                return updated;
            });

            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.delete_thread, 0));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> !threads().contains(threadId));
        }
        assertTrue(threads().isEmpty());
    }

    @Test
    public void homeDatesEachThreadByItsNewestMessage() throws Exception {
        RecyclerView list = messagesTab();
        await(() -> rows(list).size() == 2);
        // today's messages: the time they came
        SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.US);
        List<String> times = List.of(time.format(delivered), time.format(System.currentTimeMillis()));
        for (String body : new String[]{"hello from Bob", "hello from Carol"}) {
            String date = ((TextView) row(list, body).findViewById(R.id.message_date)).getText().toString();
            assertTrue(date, times.contains(date));
        }
    }

    @Test
    public void twoNewSendersOverSipGetAThreadEach() throws Exception {
        startSip();
        peerSends("15557770003", "hi, Dave here", "");
        peerSends("15557770004", "hi, Erin here", "");
        await(() -> threads().size() == 4);
        // The user opens Home after they came.
        RecyclerView list = messagesTab();
        await(() -> rows(list).size() == 4);
        assertTrue(row(list, "hi, Dave here") != row(list, "hi, Erin here"));
    }

    @Test
    public void messagesTypedDuringEachSipOutageAreSentOnceSipRegistersAgain() throws Exception {
        Identity identity = new Identity();
        assertTrue(identity.loadById(line.identityRow));
        identity.setCallMechanismOut(1);
        identity.updateById(line.identityRow);
        identity.close();
        RecyclerView list = messagesTab();
        await(() -> rows(list).size() == 2);
        MessageDetailsActivity screen = tapRow(list, "hello from Bob");
        for (String text : new String[]{"first while offline", "second while offline"}) {
            send(screen, text);
        }
        startSip();
        await(() -> status("first while offline") == 1 && status("second while offline") == 1);

        // The resend's run ends (it pauses after each of a thread's several messages).
        Field run = MessageHelper.class.getDeclaredField("offlineThread");
        run.setAccessible(true);
        ((Thread) run.get(null)).join();

        // A second outage: the registration drops (SipService's deregistration) and comes back.
        SipManager.deRegisterAll();
        await(() -> !SipManager.isRegistered());
        send(screen, "third while offline");
        SipManager.getInstance().registerAccounts();
        await(() -> status("third while offline") == 1);

        // The bubbles, received and sent, show no opt-in controls.
        String bubbles = UserSteps.texts(laidOut(screen.findViewById(R.id.thread_details_view)));
        assertTrue(bubbles, bubbles.contains("hello from Bob") && bubbles.contains("third while offline"));
        for (int control : new int[]{R.string.layout_button_resend_optin_request,
                R.string.layout_button_send_normal_message_no, R.string.layout_button_send_normal_message_yes}) {
            assertFalse(bubbles, bubbles.contains(screen.getString(control)));
        }
    }

    private static void send(MessageDetailsActivity screen, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.cnm_message_input)).setText(text);
        screen.findViewById(R.id.send_message_layout).performClick();
        await(() -> status(text) == 2);
    }

    @Test
    public void aReceivedPictureDownloadsOnTapIntoItsOwnBubble() throws Exception {
        // The sender's phone uploads the picture to the server.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bundle sender = new Bundle();
        sender.putString("device_number", line.device);
        sender.putString("sip_password", line.password);
        String id = BackProcessorService.getWebRequest().uploadFile(UrlRegistry.getInstance().getUrl("UPLOAD_MMS_PIC"),
                sender, picture.getPath()).getString("id[1]");
        MessagingOverAdkTest.startWorkManager();
        startSip();
        RecyclerView list = messagesTab();
        await(() -> rows(list).size() == 2);
        peerSends("15557770001", "", "X-CAFE-MULTIMEDIA-ID: " + id + "\r\nX-CAFE-MULTIMEDIA-CONTENT-TYPE: image/jpeg\r\n");
        await(() -> pictureFile() != null);
        MessageDetailsActivity screen = tapRow(list, "Bob");
        RecyclerView bubbles = screen.findViewById(R.id.thread_details_view);
        // The user taps the picture's bubble (its picture view holds the tap).
        bubble(bubbles, "").findViewById(R.id.mmsImageView).performClick();
        // The download runs as the app's scheduled work, once due.
        await(() -> !MessagingOverAdkTest.pendingJobs().isEmpty());
        MessagingOverAdkTest.runScheduledJobs();
        await(() -> new File(pictureFile()).exists());
        await(() -> ((ImageView) bubble(bubbles, "").findViewById(R.id.mmsImageView)).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ((ImageView) bubble(bubbles, "").findViewById(R.id.mmsImageView)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // Bob's text stays in its own bubble.
        assertTrue(UserSteps.texts(bubble(bubbles, "hello from Bob")).contains("hello from Bob"));
    }

    /** The thread's bubble with this text ("" for a picture's bubble, which has none). */
    private static View bubble(RecyclerView bubbles, String text) {
        laidOut(bubbles);
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            View bubble = bubbles.getChildAt(i);
            String shown = ((TextView) bubble.findViewById(R.id.message_content)).getText().toString();
            if (shown.equals(text)) {
                return bubble;
            }
        }
        throw new AssertionError("no bubble " + text + " in\n" + UserSteps.texts(bubbles));
    }

    /** The picture message's local file ("" while it has none), null before the message came. */
    private static String pictureFile() {
        MessageRecord record = new MessageRecord();
        try {
            return record.searchSorted("msg_server_extras IS NOT NULL", null, null)
                    ? (record.getLocalExtras() == null ? "" : record.getLocalExtras()) : null;
        } finally {
            record.close();
        }
    }

    private static int status(String body) {
        MessageRecord record = new MessageRecord();
        try {
            return record.searchSorted("msg_body = ?", new String[]{body}, null) ? record.getStatus() : -1;
        } finally {
            record.close();
        }
    }
}
