/*
 * Runs screens reached from Home on a 411dp by 820dp phone with native graphics, so that layout
 * sizes and positions are real. Each control the code uses is checked with whole, which fails if
 * any part is hidden or cut off, and is then tapped where it shows. The first test covers the
 * welcome popup, the dialer, the call screen's keypad and Home's call banner. The second covers a
 * conversation's bubbles and a picked picture's preview. The third covers picture messaging and an
 * added call-handling number under their toolbars.
 */
package com.sydera.myids.ui.main;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.picturemessage.main.ImageProcessingActivity;
import com.sydera.myids.messaging.ui.HomeMessagesTest;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.setting.IdentityExtensionActivity;
import com.sydera.myids.ui.setting.PictureMessageActivity;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.callhandling.IdentityCallHandlingAddNumActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.sip.account.SipManager;

/**
 * The screens that a phone's user reaches from Home, each control the code uses whole on the screen and
 * touched where it shows: the dialer and the call, Home's welcome popup and call banner, a conversation and
 * its picture's preview, and two of the line's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreenLayoutTest {

    /**
     * A new StartedLine per test instance; each test calls home() on it.
     */
    private final StartedLine line = new StartedLine();
    private ActivityController<HomeActivity> home;

    @After
    public void tearDown() throws Exception {
        // Calls are ended first because call state is process-wide. The line is then stopped with
        // the app's background work, and finally the shared helpers and fragment are cleared.
        SipCallScreenTest.endTheCalls();
        line.stopWithTheAppsWork();
        MainUiHost.forget();
    }

    @Test
    public void theWelcomeTheDialerTheCallWithItsKeypadAndHomesCallBanner() throws Exception {
        home = line.home();
        // the new onboarding's user has a first name: Home welcomes them once, with the line's number
        MyIDsApplication.getMainConfig().getSettings().saveAdkFirstName("Dana");
        // Pausing and resuming after the first name is saved lets Home decide again whether to
        // show the welcome.
        home.pause().resume();
        // The popup appears asynchronously, so the wait also requires its window to be attached
        // before its layout is measured.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
        Dialog welcome = ShadowDialog.getLatestDialog();
        AppStart.show(1, home.get());
        // The whole popup reads, in order, the message, the line's number and the OK button.
        assertEquals("Welcome, Dana. Your invitation is ready.\n+1 555-010-0002\nOK\n", texts(welcome.getWindow().getDecorView()));
        whole(welcome.findViewById(R.id.congratsText));
        // The number must fit on a single line of the popup.
        assertEquals(1, ((TextView) whole(welcome.findViewById(R.id.mmlNumber))).getLineCount());
        tap(whole(welcome.findViewById(R.id.okBtn)));

        StartedLine.setsUpTheEmergencyAddress();
        tap(await(home.get(), R.id.rlCallButton));
        home.pause();
        Activity dialer = start(nextStarted(DialerActivity.class));
        for (char digit : "555".toCharArray()) {
            // Subtracting '0' turns a character into its index in KEYS, so '5' gives 5 and selects
            // dialer_button_5.
            tap(whole(dialer.findViewById(KEYS[digit - '0'])));
        }
        // The visible helper returns null until the search result is shown, which is what the wait
        // relies on.
        until(() -> visible(dialer, R.id.searchResultTextview) != null);
        AppStart.show(2, dialer);
        assertEquals("No results found", ((TextView) whole(dialer.findViewById(R.id.searchResultTextview))).getText().toString());
        // Each of the ten digit keys, star and pound must be fully on screen while the search
        // result is also shown.
        for (int key : KEYS) {
            whole(dialer.findViewById(key));
        }
        whole(dialer.findViewById(R.id.dialer_button_star));
        whole(dialer.findViewById(R.id.dialer_button_pound));
        String shown = texts(dialer.getWindow().getDecorView());
        // The screen's texts include the typed digits followed by Delete, and end with the Call
        // button.
        assertTrue(shown, shown.contains("555\nDelete\n") && shown.endsWith("Call\n"));
        // The backspace removes the last digit, turning "555" into "55".
        tap(whole(dialer.findViewById(R.id.dialer_image_backspace_button)));
        assertEquals("55", ((EditText) dialer.findViewById(R.id.dialer_text_number_dialed)).getText().toString());
        // Typing "50100987" after "55" gives 5550100987. It is then called and tracked as
        // "+15550100987".
        for (char digit : "50100987".toCharArray()) {
            tap(dialer.findViewById(KEYS[digit - '0']));
        }
        tap(whole(dialer.findViewById(R.id.dialer_image_call_button)));

        // the call's screen: its keypad opens over the other controls, End call stays
        until(() -> SipCallObserver.findCall("+15550100987") != null && SipCallObserver.findCall("+15550100987").getConnected() != 0);
        // Takes the call screen's intent from the application's queue of started activities.
        Activity call = start(SipCallScreenTest.nextStarted(CallScreenActivity.class));
        tap(whole(call.findViewById(R.id.ics_call_button_dialpad)));
        AppStart.show(3, call);
        View keypad = call.findViewById(R.id.ics_numpad);
        whole(keypad.findViewById(R.id.dialer_button_star));
        // Pound, the keypad's last key, must be fully visible and tappable while the keypad covers
        // the other controls.
        tap(whole(keypad.findViewById(R.id.dialer_button_pound)));
        // End call must stay fully visible with the keypad open.
        whole(call.findViewById(R.id.ics_call_button_hangup));

        // Home, back while the call is on: its banner says so, and a tap on it opens the call
        home.resume();
        // The banner text shows only while a call is on, so the wait ends once Home has noticed
        // the call.
        until(() -> visible(home.get(), R.id.callIn_progress_text) != null);
        AppStart.show(4, home.get());
        assertEquals("Call in progress", ((TextView) whole(home.get().findViewById(R.id.callIn_progress_text))).getText().toString());
        tap(home.get().findViewById(R.id.callIn_progress_text));
        // Tapping the banner reopens the call screen for the ongoing call.
        call = start(SipCallScreenTest.nextStarted(CallScreenActivity.class));
        tap(whole(call.findViewById(R.id.ics_call_button_hangup)));
        // After End call, the observer no longer tracks the number.
        assertNull(SipCallObserver.findCall("+15550100987"));
    }

    @Test
    public void severalBubblesOfAConversationAndItsPicturesPreview() throws Exception {
        home = line.home();
        // Registration must finish before the peer's messages can arrive.
        until(SipManager::isRegistered);
        for (int i = 1; i <= 4; i++) {
            // Timestamps are five seconds ago plus i milliseconds, so the messages are ordered 1
            // to 4 and "message 4" is the newest.
            HomeMessagesTest.peerSends("15557770001", System.currentTimeMillis() - 5000 + i, "message " + i, "");
        }
        until(() -> texts(home.get().getWindow().getDecorView()).contains("message 4"));
        ((ViewPager) home.get().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // Home goes through a full stop and restart with the messages tab selected before the list
        // is checked.
        home.pause().stop().restart().start().resume();
        until(() -> visible(home.get(), R.id.message_list) != null && texts(visible(home.get(), R.id.message_list)).contains("message 4"));
        // Tapping the first thread's content opens its conversation.
        tap(((RecyclerView) visible(home.get(), R.id.message_list)).getChildAt(0).findViewById(R.id.message_content));
        home.pause();
        Activity conversation = start(nextStarted(MessageDetailsActivity.class));
        AppStart.show(5, conversation);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // the conversation's first note: pictures download on tap
        RecyclerView bubbles = conversation.findViewById(R.id.thread_details_view);
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            // Each bubble's content must be fully on screen.
            whole(bubbles.getChildAt(i).findViewById(R.id.message_content));
        }
        // The texts of the bubbles are the failure message; all four messages must show as
        // bubbles.
        assertEquals(texts(bubbles), 4, bubbles.getChildCount());

        // the user picks a picture of the gallery to send: its preview takes the screen's free room
        tap(whole(conversation.findViewById(R.id.imagePicLayout)));
        tap(whole(conversation.findViewById(R.id.galleryView)));
        Activity preview = start(nextStarted(ImageProcessingActivity.class));
        // The preview screen asks for a gallery pick with a request for a result. That intent is
        // answered below as the gallery would answer it.
        Intent gallery = shadowOf(preview).getNextStartedActivityForResult().intent;
        File picture = new File(preview.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 by 200 single-colour PNG is written to the preview's cache directory and
            // returned as a file Uri.
            Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            picked.eraseColor(0xFF3F51B5);
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(preview).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        until(() -> ((ImageView) preview.findViewById(R.id.iv_photo)).getDrawable() != null);
        AppStart.show(6, preview);
        View photo = whole(preview.findViewById(R.id.iv_photo));
        // At the default density the w411dp qualifier makes the screen 411 pixels wide, so the
        // photo must span the full width. It must also take more than 500 of the 820 pixels of
        // height.
        assertTrue(photo.getWidth() + "x" + photo.getHeight(), photo.getWidth() == 411 && photo.getHeight() > 500);
        whole(preview.findViewById(R.id.send_message_layout));
        assertTrue(texts(preview.getWindow().getDecorView()).endsWith("Send\n"));
    }

    @Test
    public void theLinesPictureMessagesAndItsAddedNumberShowUnderTheirBars() throws Exception {
        home = line.home();
        home.pause();
        SettingActivity settings = StartedLine.settings(home.get());
        tap(settings.findControlById(SettingItem.PictureMessaging));
        Activity pictures = start(nextStarted(PictureMessageActivity.class));
        AppStart.show(7, pictures);
        // The bottom of the toolbar is the y coordinate that every radio choice's top must reach
        // or pass.
        int bar = whole(pictures.findViewById(R.id.toolbar)).getBottom();
        for (int choice : new int[]{R.id.never, R.id.wifionly, R.id.wifipluscellular}) {
            assertTrue(top(whole(pictures.findViewById(choice))) >= bar);
        }
        tap(pictures.findViewById(R.id.wifionly));
        // The screen is finished by hand so that the settings screen can open the next one.
        pictures.finish();

        tap(settings.findControlById(SettingItem.IdentityCallHandling));
        Activity extensions = start(nextStarted(IdentityExtensionActivity.class));
        tap(whole(extensions.findViewById(R.id.addnumber_for_sequential)));
        Activity add = start(nextStarted(IdentityCallHandlingAddNumActivity.class));
        AppStart.show(8, add);
        // The add-number screen's toolbar must start at the very top of the screen.
        assertEquals(0, top(whole(add.findViewById(R.id.toolbar))));
        EditText number = (EditText) whole(add.findViewById(R.id.cnm_search_contacts));
        assertEquals("Enter the phone number to add.", number.getHint().toString());
        // The number field must start at or below the toolbar's bottom.
        assertTrue(top(number) >= add.findViewById(R.id.toolbar).getBottom());
    }

    /**
     * Indexed by digit value, so KEYS[d] is the button for digit d.
     */
    private static final int[] KEYS = {R.id.dialer_button_0, R.id.dialer_button_1, R.id.dialer_button_2,
            R.id.dialer_button_3, R.id.dialer_button_4, R.id.dialer_button_5, R.id.dialer_button_6,
            R.id.dialer_button_7, R.id.dialer_button_8, R.id.dialer_button_9};

    /** The view, shown whole on the screen: none of it cut off by the screen's edge or by its parents. */
    static View whole(View view) {
        assertNotNull("no such view", view);
        Rect shown = new Rect();
        // isShown needs the view and all its ancestors visible. getGlobalVisibleRect is true only
        // if some part of the view is on screen, and fills shown with that part.
        assertTrue("not on screen: " + view, view.isShown() && view.getGlobalVisibleRect(shown));
        // Sizes are compared as text so that the failure shows both. For example, a 100x48 button
        // with 20 pixels clipped gives "100x48" against "100x28".
        assertEquals("cut off: " + view, view.getWidth() + "x" + view.getHeight(), shown.width() + "x" + shown.height());
        return view;
    }

    /** Where the view's top is on the screen. */
    static int top(View view) {
        // getLocationOnScreen fills x and y; only the y value at index 1 is returned.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }
}
