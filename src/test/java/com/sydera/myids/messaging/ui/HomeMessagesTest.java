package com.sydera.myids.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.onboard.MessagingOverAdkTest;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.util.MessageUtils;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.contact.Identity;
import app.sip.account.SipManager;

/**
 * What the user does on Home's messages tab, from the start (StartedLine) with the line's SIP account that
 * Home registers: SIP peers' messages make a thread per sender, each row dated by its newest message; messages
 * typed in a conversation during SIP outages go out when SIP registers again, and its bubbles show no opt-in
 * controls; a received picture is downloaded on tap and shown in its own bubble.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMessagesTest {

    private static final String BOB = "15557770001";
    private static final String CAROL = "15557770002";
    private final StartedLine line = new StartedLine();
    private ActivityController<HomeActivity> home;

    @Before
    public void toHome() throws Exception {
        home = line.home();
        await(SipManager::isRegistered);
    }

    @After
    public void stop() throws Exception {
        line.stopWithTheAppsWork();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** A peer's SIP MESSAGE to the line, stamped by the server with this time, with these X-CAFE headers. */
    public static void peerSends(String from, long sentAt, String body, String headers) {
        SipManager.getInstance().accounts.get(0).receiveInstantMessage("sip:" + from + "@127.0.0.1", "text/plain", body,
                "MESSAGE sip:" + StartedLine.DEVICE + "@127.0.0.1 SIP/2.0\r\nFrom: <sip:" + from + "@127.0.0.1>\r\n"
                        + "X-CAFE-DN: " + from + "\r\nX-CAFE-IDENTITY: " + StartedLine.LINE + "\r\n"
                        + "X-CAFE-MESSAGE-TIMESTAMP: " + MessageUtils.formatTimestamp(sentAt) + "\r\n" + headers
                        + "Content-Type: text/plain\r\n\r\n" + body);
    }

    /**
     * Once this many threads are stored, the user comes back to Home's messages tab: the list, which loads its
     * threads as it comes to the front. (Its live update looks a new thread up by msgId = '<id>', which this
     * SQLite's view of the threads, an integer and a text column joined, does not match.)
     */
    private RecyclerView messagesTab(int threads) throws InterruptedException {
        await(() -> ThreadScreenTest.threads().size() == threads);
        ((ViewPager) home.get().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        home.pause().stop().restart().start().resume();
        await(() -> home.get().findViewById(R.id.message_list) != null); // the tab's page is made on the looper
        RecyclerView list = home.get().findViewById(R.id.message_list);
        await(() -> rows(list).size() == threads);
        return list;
    }

    /** The list laid out tall enough for all its rows (its page has no height in this window). */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    /** The thread rows of the tab's list (view type 2 is the count footer). */
    private static List<View> rows(RecyclerView list) {
        laidOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() != 2) {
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
    private static MessageDetailsActivity tapRow(RecyclerView list, String text) throws InterruptedException {
        UserSteps.tap(row(list, text).findViewById(R.id.message_content));
        Intent started = UserSteps.nextStarted(MessageDetailsActivity.class);
        MessageDetailsActivity screen = Robolectric.buildActivity(MessageDetailsActivity.class, started).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The conversation's bubble with this text ("" for a picture's bubble, which has none). */
    private static View bubble(MessageDetailsActivity screen, String text) {
        return bubble(laidOut(screen.findViewById(R.id.thread_details_view)), text);
    }

    private static View bubble(RecyclerView bubbles, String text) {
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            View bubble = bubbles.getChildAt(i);
            if (((TextView) bubble.findViewById(R.id.message_content)).getText().toString().equals(text)) {
                return bubble;
            }
        }
        throw new AssertionError("no bubble " + text + " in\n" + UserSteps.texts(bubbles));
    }

    @Test
    public void twoNewSendersGetAThreadEachDatedByItsMessage() throws Exception {
        long weeksAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
        long daysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20);
        peerSends(BOB, weeksAgo, "hi, Bob here", "");
        peerSends(CAROL, daysAgo, "hi, Carol here", "");
        RecyclerView list = messagesTab(2);
        // older than a week: month and day
        SimpleDateFormat day = new SimpleDateFormat("MMM dd", Locale.US);
        assertEquals(day.format(weeksAgo), ((TextView) row(list, "hi, Bob here").findViewById(R.id.message_date)).getText());
        assertEquals(day.format(daysAgo), ((TextView) row(list, "hi, Carol here").findViewById(R.id.message_date)).getText());
    }

    @Test
    public void messagesTypedDuringEachSipOutageAreSentOnceSipRegistersAgain() throws Exception {
        Identity identity = line.identity();
        identity.setCallMechanismOut(1);
        identity.updateById(identity.getRowId());
        identity.close();
        peerSends(BOB, System.currentTimeMillis(), "hello from Bob", "");
        MessageDetailsActivity screen = tapRow(messagesTab(1), "hello from Bob");
        Field run = MessageHelper.class.getDeclaredField("offlineThread");
        run.setAccessible(true);
        String[][] outages = {{"first while offline", "second while offline"}, {"third while offline"}};
        for (String[] typed : outages) {
            // The registration drops (SipService's deregistration), the user types, it comes back.
            SipManager.deRegisterAll();
            await(() -> !SipManager.isRegistered());
            for (String text : typed) {
                ((EditText) screen.findViewById(R.id.cnm_message_input)).setText(text);
                UserSteps.tap(screen.findViewById(R.id.send_message_layout));
                await(() -> status(text) == 2);
            }
            SipManager.getInstance().registerAccounts();
            await(() -> Arrays.stream(typed).allMatch(text -> status(text) == 1));
            // The resend's run ends (it pauses after each of a thread's several messages).
            ((Thread) run.get(null)).join();
        }

        // The bubbles, received and sent, show no opt-in controls.
        String bubbles = UserSteps.texts(laidOut(screen.findViewById(R.id.thread_details_view)));
        assertTrue(bubbles, bubbles.contains("hello from Bob") && bubbles.contains("third while offline"));
        for (int control : new int[]{R.string.layout_button_resend_optin_request,
                R.string.layout_button_send_normal_message_no, R.string.layout_button_send_normal_message_yes}) {
            assertFalse(bubbles, bubbles.contains(screen.getString(control)));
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

    @Test
    @Config(qualifiers = "w411dp-h820dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReceivedPictureDownloadsOnTapIntoItsOwnBubble() throws Exception {
        MessagingOverAdkTest.startWorkManager();
        // Bob's phone uploads the picture to the server, then sends it after a text.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bundle device = new Bundle();
        device.putString("device_number", StartedLine.DEVICE);
        device.putString("sip_password", MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword());
        String id = BackProcessorService.getWebRequest().uploadFile(UrlRegistry.getInstance().getUrl("UPLOAD_MMS_PIC"),
                device, picture.getPath()).getString("id[1]");
        long now = System.currentTimeMillis();
        peerSends(CAROL, now - 2000, "hello from Carol", "");
        await(() -> ThreadScreenTest.threads().size() == 1);
        peerSends(BOB, now - 1000, "hello from Bob", "");
        await(() -> ThreadScreenTest.threads().size() == 2);
        peerSends(BOB, now, "", "X-CAFE-MULTIMEDIA-ID: " + id + "\r\nX-CAFE-MULTIMEDIA-CONTENT-TYPE: image/jpeg\r\n");
        await(() -> pictureFile() != null);
        MessageDetailsActivity screen = tapRow(messagesTab(2), "+1 555-777-0001");

        // The user scrolls to the picture's bubble and taps it; the download runs as the app's scheduled work,
        // once due.
        AppStart.show(37, screen); // the picture to download: its bubble says so
        View shown = bubble((RecyclerView) screen.findViewById(R.id.thread_details_view), "");
        UserSteps.tap(UserSteps.scrollTo(shown.findViewById(R.id.message_bubble)));
        await(() -> !MessagingOverAdkTest.pendingJobs().isEmpty());
        MessagingOverAdkTest.runScheduledJobs();
        await(() -> new File(pictureFile()).exists());
        await(() -> ((ImageView) bubble(screen, "").findViewById(R.id.mmsImageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) ((ImageView) bubble(screen, "").findViewById(R.id.mmsImageView))
                .getDrawable()).getBitmap().getWidth());
        // Bob's text stays in its own bubble.
        assertTrue(UserSteps.texts(bubble(screen, "hello from Bob")).contains("hello from Bob"));
        AppStart.show(35, screen); // the downloaded picture in its bubble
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
}
