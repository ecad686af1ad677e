/*
 * Drives a user whose line StartedLine set up through Home's menu, its connectivity tag and its
 * title into the line's settings screens. The helpers settings, callSettings and choose each
 * resume Home, act on it, pause it, and then start the activity intent Home recorded, so only one
 * screen is in the foreground. open clicks a settings row and starts the screen that click
 * launched. The second test blocks two callers and unblocks one. It then adds a line named Sales,
 * switches back to Personal, deletes Sales from its profile, and checks the stored lines and
 * blocks.
 */
package com.sydera.myids.ui.main;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.setting.E911TCActivity;
import com.sydera.myids.ui.setting.IdentityAddActivity;
import com.sydera.myids.ui.setting.IdentityCallSettingActivity;
import com.sydera.myids.ui.setting.IdentityManageCallsActivity;
import com.sydera.myids.ui.setting.IdentityProfileSettingActivity;
import com.sydera.myids.ui.setting.IdentitySettingActivity;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.blocklist.IdentityBlockCallersSettings;
import com.sydera.myids.ui.setting.control.item.SettingBase;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids_vvm.ui.VoiceMailGreetings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import app.contact.Identity;

/** The settings of the lines of a user who set up a line as StartTest does: each line's screens, a second line added and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinesFromHomeTest {

    /**
     * JUnit creates a new test instance per test, so each test gets its own StartedLine.
     */
    private final StartedLine line = new StartedLine();
    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;

    @Before
    public void home() throws Exception {
        // The controller is kept so that the helpers can resume and pause Home around each action.
        homeScreen = line.home();
        home = homeScreen.get();
    }

    @After
    public void tearDown() throws Exception {
        // The line is stopped first; then the process-wide providers, sign-in state and messages
        // fragment are cleared.
        line.stop();
        MainUiHost.forget();
    }

    @Test
    public void aOneLineUserReachesTheLinesScreensFromSettings() throws Exception {
        SettingActivity settings = settings();
        Activity profile = open(settings, SettingItem.IdentityProfile, IdentityProfileSettingActivity.class);
        // The strings these tests compare separate view texts with newlines, so "Personal\n"
        // matches a whole text ending in the name, not just a longer text containing it.
        assertTrue(texts(profile.getWindow().getDecorView()).contains("Personal\n"));
        open(settings, SettingItem.ManageCalls, IdentityManageCallsActivity.class);
        open(settings, SettingItem.IdentityVMGreetings, VoiceMailGreetings.class);
        open(settings, SettingItem.SelectIdentity, IdentityAddActivity.class);
        // This row opens another SettingActivity rather than its own class, so the "Overlay
        // position" text is what identifies the screen.
        Activity minutes = open(settings, SettingItem.MinutesCallPopup, SettingActivity.class);
        assertTrue(texts(minutes.getWindow().getDecorView()).contains("Overlay position"));
        Activity terms = open(settings, SettingItem.E911PersonelInformation, E911TCActivity.class);
        // The terms screen is recognised by the label of its agree button.
        assertEquals("Accept", ((TextView) terms.findViewById(R.id.accept_terms_agree)).getText().toString());
    }

    @Test
    public void theSecondLineIsDeletedFromItsProfileAndTheFirstLineKeepsTheCallerItLeftBlocked() throws Exception {
        // Personal's row id is read before Sales exists. It is used for the block counts at the
        // end.
        long personal = line.identity().getRowId();
        // Personal blocks two callers: call settings from Home (its tag), then block callers
        IdentityBlockCallersSettings blocked = (IdentityBlockCallersSettings) open(callSettings(personal),
                SettingItem.IdentityBlockCallers, IdentityBlockCallersSettings.class);
        // The two numbers are typed in different formats. The rows are later found by the digit
        // fragments "7777" and "0108888", not by the typed text.
        block(blocked, "+1 555 010 7777");
        block(blocked, "(555) 010-8888");
        // The blocks are counted in storage, not on the screen, so the wait ends only when both
        // are stored for Personal.
        until(() -> BlockedNumbers.countFor(personal) == 2);
        // and unblocks the second: Unblock (the list shows its rows again, with checkboxes), a tap on its row, Done
        blocked.onOptionsItemSelected(new RoboMenuItem(R.id.unblock_contact));
        StartHost.settle(Duration.ofSeconds(1));
        ListView list = blocked.findViewById(R.id.block_contacts_list);
        // In unblock mode the list shows both blocked numbers as rows again before one can be
        // selected.
        until(() -> list.getChildCount() == 2);
        // The tap lands on the row's parent_layout, which is the part that selects the row; the
        // checkbox is then asserted checked.
        tap(blockedRow(list, "0108888").findViewById(R.id.parent_layout));
        AppStart.show(33, blocked); // the block list, its row selected
        assertTrue(((CheckBox) blockedRow(list, "0108888").findViewById(R.id.ivCheck)).isChecked());
        blocked.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Both storage and the list must drop the unblocked number, leaving one row.
        until(() -> BlockedNumbers.countFor(personal) == 1 && list.getChildCount() == 1);
        // The list's texts are the failure message, so a failing run shows what the list still
        // shows.
        assertTrue(texts(list), texts(list).contains("7777") && !texts(list).contains("8888"));

        // a second line from settings' "add a number": it becomes the current line, whose call settings Home opens
        IdentityAddActivity add = (IdentityAddActivity) open(settings(), SettingItem.SelectIdentity, IdentityAddActivity.class);
        // The add screen's number spinner offers the numbers available for a new line.
        Spinner numbers = add.findControlById(SettingItem.IdentityNumber).findViewById(R.id.settings_item_spinner);
        // The spinner fills asynchronously; index 1 is its second choice.
        until(() -> numbers.getCount() == 2);
        numbers.setSelection(1);
        type(add, R.id.setting_item_edittext, "Sales");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.setting_save));
        // Confirms the dialog that saving opens; the add screen then finishes.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(add::isFinishing);
        Identity sales = new Identity();
        // Sales is found by the number stored for it. searchSorted returns true when a row matches
        // and loads that row, which gives Sales its row id.
        assertTrue(sales.searchSorted("number=?", new String[]{"15550100003"}, null));
        // callSettings asserts that the opened call settings carry Sales's id, which proves Sales
        // became the current line.
        callSettings(sales.getRowId());

        // with Personal current again, Sales is deleted from its own profile
        choose("Personal");
        SettingActivity settings = settings();
        // With two lines the settings list one section per line, so the profile row is looked up
        // inside Sales's section.
        Activity profile = open(settings, lineRow(settings, "Sales", SettingItem.IdentityProfile), IdentityProfileSettingActivity.class);
        click(profile.findViewById(R.id.setting_item_delete_layout));
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The confirmation must name the line being deleted.
        assertTrue(question.getText().toString(), question.getText().toString().contains("Sales"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // This is read right after the confirmation, so the latest dialog is the progress dialog
        // shown while the deletion waits for the server's answer.
        Dialog deleting = ShadowDialog.getLatestDialog(); // the progress, up until the server's answer is handled
        until(() -> !deleting.isShowing());

        // loadById returns false because Sales's row is gone.
        assertFalse(new Identity().loadById(sales.getRowId()));
        // The line numbers kept by line.adk are back to StartedLine.LINE alone.
        assertEquals(Collections.singleton(StartedLine.LINE), line.adk.getLineNumbers());
        assertTrue(new Identity().loadById(personal));
        // The block left on Personal survives the deletion of the other line.
        assertEquals(1, BlockedNumbers.countFor(personal));
    }

    /** Home's menu: Settings. */
    private SettingActivity settings() throws Exception {
        // Home must be resumed to handle its menu and paused again before the next screen is
        // started.
        homeScreen.resume();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        homeScreen.pause();
        // nextStarted skips to the IdentitySettingActivity intent. The screen it starts is
        // expected to be a SettingActivity.
        return (SettingActivity) start(nextStarted(IdentitySettingActivity.class));
    }

    /** Home's connectivity tag: the call settings, which open for this line. */
    private SettingActivity callSettings(long lineId) throws Exception {
        homeScreen.resume();
        tap(home.findViewById(R.id.parent_connectivity_tag));
        homeScreen.pause();
        // The tag first opens IdentitySettingActivity, which in turn starts
        // IdentityCallSettingActivity. Both are started in that order.
        start(nextStarted(IdentitySettingActivity.class));
        Intent calls = nextStarted(IdentityCallSettingActivity.class);
        // The default of -1 makes a missing extra fail the check instead of matching a real row
        // id.
        assertEquals(lineId, calls.getLongExtra("IdentityId", -1));
        return (SettingActivity) start(calls);
    }

    /** Home's list of lines (its title): the line with this name becomes the current one. */
    private void choose(String name) throws Exception {
        homeScreen.resume();
        // android.R.id.home is the action bar's home item, which is Home's title here. It opens
        // the list of lines.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent listed = nextStarted(MyIDsListActivity.class);
        Activity lines = start(listed);
        ListView list = lines.findViewById(R.id.my_ids_list);
        // populateItems creates the list's child rows without a layout pass, so getChildCount and
        // performItemClick see them.
        shadowOf(list).populateItems();
        // Every row whose texts contain the name is clicked. A name contained in another line's
        // name would click both rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        // The list's result code and intent are delivered to Home by hand, because the test
        // started the list itself.
        shadowOf(home).receiveResult(listed, shadowOf(lines).getResultCode(), shadowOf(lines).getResultIntent());
        StartHost.settle(Duration.ofSeconds(1));
    }

    private Activity open(SettingActivity settings, SettingItem row, Class<? extends Activity> screen) throws Exception {
        return open(settings, settings.findControlById(row), screen);
    }

    private Activity open(SettingActivity settings, View row, Class<? extends Activity> screen) throws Exception {
        click(row);
        return start(nextStarted(screen));
    }

    /** The row of this item in the section of the line with this name. */
    private static View lineRow(SettingActivity settings, String name, SettingItem item) {
        ViewGroup rows = settings.findViewById(R.id.control_layout);
        boolean inLine = false;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Because of the |= operator, inLine stays true once the named line's header row is
            // seen. If that section lacks the item, the search runs on into later sections.
            inLine |= texts(row).startsWith(name + "\n");
            // The cast is reached only after the header, on rows of the settings list.
            if (inLine && ((SettingBase) row).getControlId() == item) {
                return row;
            }
        }
        // The message names the item and the line that lack a row.
        throw new AssertionError("no " + item + " for " + name);
    }

    /** The block list's row that shows this number. */
    private static View blockedRow(ListView list, String number) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first row whose texts contain the digits, so the fragment must be unique
            // to one row.
            if (texts(list.getChildAt(i)).contains(number)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(number + " not in\n" + texts(list));
    }

    private void block(IdentityBlockCallersSettings screen, String typed) throws Exception {
        EditText number = screen.findViewById(R.id.enter_number);
        number.requestFocus();
        // Focus is set on the screen as well, so that code asking the activity for its focused
        // view finds the number field.
        shadowOf(screen).setCurrentFocus(number); // the device reports the field the user typed into
        number.setText(typed);
        // IME_ACTION_DONE submits the number as the keyboard's done key would. The positive button
        // then confirms the block.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
