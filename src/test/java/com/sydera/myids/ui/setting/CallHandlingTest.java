package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;
import com.sydera.myids.ui.setting.blocklist.IdentityBlockCallersSettings;
import com.sydera.myids.ui.setting.control.DoNotDisturbCallsSetting;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.webclientlibrary.UrlRegistry;
import com.sydera.webclientlibrary.WebRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import app.contact.BlockedContact;
import app.contact.Identity;
import app.contact.Schedule;

/**
 * Call handling on "manage calls" and the block list of the line that the start set up, against the provisioning
 * server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHandlingTest {

    private final StartedLine line = new StartedLine();
    private Identity identity;

    @Before
    public void lineSetUpFromTheStart() throws Exception {
        line.host();
        UserSteps.start(line.toHome());
        identity = line.identity();
    }

    @After
    public void stop() {
        line.stop();
    }

    /**
     * keyValues must alternate key and value: ("identity", "15550100001", "password", "x") gives
     * two parameters. The action name is resolved to a URL by UrlRegistry, and the reply comes
     * back parsed into a Bundle.
     */
    private static Bundle post(WebRequest request, String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return request.postXml(UrlRegistry.getInstance().getUrl(action), UrlRegistry.getInstance().buildQuery(params), false);
    }

    @Test
    public void doNotDisturbTickedAndAForwardingNumberTypedAreSentStoredAndShown() throws Exception {
        // The extras choose the ManageCalls template and the identity row that the screen edits.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdentityManageCallsActivity.class)
                .putExtra("TemplateId", SettingTemplate.ManageCalls)
                .putExtra("IdentityId", identity.getRowId());
        IdentityManageCallsActivity screen =
                Robolectric.buildActivity(IdentityManageCallsActivity.class, intent).setup().get();
        // Lets the screen's first load finish before its controls are read.
        StartHost.settle(Duration.ofSeconds(2));
        DoNotDisturbCallsSetting dnd = (DoNotDisturbCallsSetting) screen.findControlById(SettingItem.IdentityDoNotDisturb);
        CheckBox box = dnd.findViewById(R.id.setting_item_checkbox);

        box.performClick();
        // Waits for the box to be enabled again, which the test takes as the end of the save round
        // trip.
        settleUntil(box::isEnabled);

        // A fresh Identity loaded by row id shows what was persisted, not what the screen holds in
        // memory.
        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        assertTrue(stored.getDoNotDisturb());
        assertTrue(box.isChecked());
        assertTrue(box.isEnabled());
        assertEquals(screen.getString(R.string.settings_dnd_sublabel_on),
                ((TextView) dnd.findViewById(R.id.setting_item_sublabel)).getText().toString());
        // The server reports the flag as the string "true" under value[1].
        assertEquals("true", onServer("GET_DO_NOT_DISTURB", "value[1]"));

        // forwarding: the user taps its row, types the number and saves
        screen.findControlById(SettingItem.IdentityCallForwarding).performClick();
        // The forwarding row opens a platform AlertDialog, while the save confirmations below use
        // the appcompat one.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setting_dialog_phone)).setText("+1 555 010 4444");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // onServer gives "" when the key is missing, so this waits until the server holds some
        // number.
        settleUntil(() -> !onServer("GET_FORWARDING_NUMBER", "number[1]").isEmpty());
        // The typed "+1 555 010 4444" is stored without the plus and spaces: 15550104444.
        assertEquals("15550104444", onServer("GET_FORWARDING_NUMBER", "number[1]"));
    }

    @Test
    public void twoDaysOfTheWeeklyScheduleAreSavedAndReadBackFromTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdentityManageCallsActivity.class)
                .putExtra("TemplateId", SettingTemplate.ManageCalls)
                .putExtra("IdentityId", identity.getRowId());
        IdentityManageCallsActivity calls =
                Robolectric.buildActivity(IdentityManageCallsActivity.class, intent).setup().get();
        StartHost.settle(Duration.ofSeconds(2));
        SettingAvailActivity week = openAvailability(calls);
        // Monday's thumb goes from near the left edge to about a third of the way; Wednesday's
        // goes from near the right edge to 60%.
        drag(week, SettingItem.IdentityAvailabilityMon, 0.02f, 0.35f);
        drag(week, SettingItem.IdentityAvailabilityWed, 0.98f, 0.6f);
        // The ranges the drags produced are read from the local store now, so they can be compared
        // after the reload.
        String monday = SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityMon, identity);
        String wednesday = SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityWed, identity);
        // Save asks for confirmation; once it is confirmed, the screen finishes when the save
        // completes.
        shadowOf(week).clickMenuItem(R.id.setting_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(week::isFinishing);
        assertTrue(week.isFinishing());

        // Reopened with no local rows: the ranges come back from the server.
        new Schedule().deleteForIdentity(identity.getRowId());
        // With the local schedule rows deleted, the reopened screen can only get its ranges from
        // the server.
        openAvailability(calls);
        assertEquals(monday, SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityMon, identity));
        assertEquals(wednesday, SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityWed, identity));
        // Tuesday was never dragged and reads "0|96".
        assertEquals("0|96", SettingPersist.getIdentitySetting(SettingItem.IdentityAvailabilityTue, identity));
    }

    private SettingAvailActivity openAvailability(IdentityManageCallsActivity calls) throws Exception {
        // Clears earlier intents, so the peek below only sees the one that handleAction starts.
        shadowOf(calls).clearNextStartedActivities();
        calls.handleAction(SettingItem.IdentityAvailability, null);
        settleUntil(() -> shadowOf(calls).peekNextStartedActivity() != null);
        SettingAvailActivity week = Robolectric.buildActivity(SettingAvailActivity.class,
                shadowOf(calls).getNextStartedActivity()).setup().visible().get();
        StartHost.settle(Duration.ofMillis(500));
        return week;
    }

    /** A finger on the bar's thumb at one fraction of its width, lifted at another. */
    private static void drag(SettingAvailActivity week, SettingItem day, float from, float to) {
        View bar = week.findControlById(day).findViewById(R.id.setting_item_seekbar);
        long now = android.os.SystemClock.uptimeMillis();
        // Touches at the vertical middle; x is a fraction of the width, e.g. 0.35 of a 1000 px bar
        // is 350 px.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        // The up event comes 50 ms after the down with no moves between, so the thumb jumps
        // straight from start to end.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    @Test
    public void twoTypedNumbersAreBlockedAndOneIsUnblocked() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdentityBlockCallersSettings.class)
                .putExtra("TemplateId", SettingTemplate.IdentityBlockCallers)
                .putExtra("IdentityId", identity.getRowId());
        IdentityBlockCallersSettings screen =
                Robolectric.buildActivity(IdentityBlockCallersSettings.class, intent).setup().get();
        StartHost.settle(Duration.ofSeconds(2));
        EditText number = screen.findViewById(R.id.enter_number);
        // Each block waits until the stored count reaches the given total, 1 and then 2.
        block(screen, number, "+1 555 010 7777", 1);
        block(screen, number, "(555) 010-8888", 2);
        // The field is emptied after each confirmed block.
        assertEquals("", number.getText().toString());
        // The server keeps digits only, comma-joined in the order added: "(555) 010-8888" becomes
        // 5550108888, with no country code added.
        assertEquals("15550107777,5550108888", blockListOnServer());

        ListView list = screen.findViewById(R.id.block_contacts_list);
        // Unblock mode is entered by calling the menu handler directly with a fake item.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.unblock_contact));
        StartHost.settle(Duration.ofMillis(500));
        // populateItems lays out the rows so getChildAt(0) exists; tapping its row selects it, and
        // Done applies the selection.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.parent_layout).performClick();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        settleUntil(() -> !new BlockedContact().isBlocked("15550107777", identity.getRowId()));

        assertFalse(new BlockedContact().isBlocked("15550107777", identity.getRowId()));
        assertEquals(1, BlockedNumbers.countFor(identity.getRowId()));
        assertEquals("5550108888", blockListOnServer());
        // The list catches up later than the store, so its count is waited on separately.
        settleUntil(() -> list.getCount() == 1);
        assertEquals(1, list.getCount());
    }

    @Test
    public void aNumberBlockedFromACallIsUnblockedByTheSameToggle() {
        BlockedNumbers blockList = new BlockedNumbers(identity.getRowId());
        // toggleNumber is true when it blocks and false when it unblocks; the lookup uses the
        // digit form 15550107777.
        assertTrue(blockList.toggleNumber("+1 555 010 7777", identity.getRowId()));
        assertTrue(new BlockedContact().isBlocked("15550107777", identity.getRowId()));

        assertFalse(blockList.toggleNumber("+1 555 010 7777", identity.getRowId()));
        assertFalse(new BlockedContact().isBlocked("15550107777", identity.getRowId()));
        assertEquals(0, BlockedNumbers.countFor(identity.getRowId()));
    }

    private void block(IdentityBlockCallersSettings screen, EditText number, String typed, int stored) throws Exception {
        number.requestFocus();
        // Robolectric's activity reports no focused view of its own; the device reports the field.
        shadowOf(screen).setCurrentFocus(number);
        number.setText(typed);
        // The keyboard's Done action brings up the confirmation dialog, and its positive button
        // commits the block.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> BlockedNumbers.countFor(identity.getRowId()) == stored);
        // The typed text is the failure message, so a wrong count names the number.
        assertEquals(typed, stored, BlockedNumbers.countFor(identity.getRowId()));
    }

    private String blockListOnServer() {
        return onServer("GET_BLOCK_LIST", "black_lists[1]");
    }

    /** What the server holds for the line, asked as the app asks (its device number and the line's password). */
    private String onServer(String action, String key) {
        // The empty default turns a missing key into "", which the waits above rely on.
        return post(BackProcessorService.getWebRequest(), action, "identity", identity.getNumber(),
                "password", identity.getSipPassword(), "device_number", MyIDsApplication.getSettingsStore().getDeviceNumber())
                .getString(key, "");
    }

    /** The server's answer comes back on the app's own worker threads: the main looper runs until it has. */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up without failing after 15 seconds, so a timeout shows up as a failure in the
        // caller's next checks.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
            // The sleep gives the worker threads real time between looper runs.
            Thread.sleep(50);
        }
    }
}
