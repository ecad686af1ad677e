/*
 * Adds a second line after the start: it is added from the list of lines, given a name and a free
 * number, and then deleted from its profile. The Before step starts the host and Home and keeps
 * the personal identity's row id. The test checks that line.adk's numbers and the local Identity
 * table both hold the new line beside the unchanged personal one. It then deletes the new line and
 * checks that only that line went. Each wait runs StartHost.settle inside OnboardedLine.await, so
 * the host's answers are processed while the condition is polled.
 */
package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;
import com.sydera.myids.ui.main.MyIDsListActivity;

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

import app.contact.Identity;

/**
 * After the start, a second line added from the list of lines, named and chosen from the organisation's free numbers,
 * then deleted from its profile.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityLinesTest {

    private final StartedLine line = new StartedLine();
    /**
     * Used to read the intent started by the list's add button, which is then replayed into a
     * built IdentityAddActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Checked again after the delete, to show that the personal line survives.
     */
    private long personalRow;

    @Before
    public void personalLineFromTheStart() throws Exception {
        line.host();
        UserSteps.start(line.toHome());
        personalRow = line.identity().getRowId();
    }

    @After
    public void stop() {
        line.stop();
    }

    @Test
    public void aLineIsAddedFromTheListAndDeletedFromItsProfile() throws Exception {
        MyIDsListActivity list = Robolectric.buildActivity(MyIDsListActivity.class).setup().get();
        list.findViewById(R.id.my_ids_add).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        IdentityAddActivity add = Robolectric.buildActivity(IdentityAddActivity.class, next).setup().get();
        Spinner numbers = add.findControlById(SettingItem.IdentityNumber).findViewById(R.id.settings_item_spinner);
        // The spinner is filled from the server, so the test polls until both free numbers are
        // listed before selecting.
        OnboardedLine.await("the organisation's other two free numbers listed", () -> {
            StartHost.settle(Duration.ofMillis(100));
            return numbers.getCount() == 2;
        });
        // Index 1 is expected to be 15550100003, the number that the checks below look for.
        numbers.setSelection(1);
        ((EditText) add.findControlById(SettingItem.IdentityName).findViewById(R.id.setting_item_edittext)).setText("Sales");
        StartHost.settle(Duration.ofMillis(300));
        // Save opens a confirmation dialog, and its positive button starts the creation.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.setting_save));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OnboardedLine.await("line created", () -> {
            StartHost.settle(Duration.ofMillis(100));
            return add.isFinishing();
        });

        // The new number must show up both in line.adk's line numbers and as a stored Identity
        // found by number.
        assertTrue(line.adk.getLineNumbers().contains("15550100003"));
        Identity sales = new Identity();
        assertTrue(sales.searchSorted("number=?", new String[]{"15550100003"}, null));
        assertEquals("Sales", sales.getName());
        Identity personal = new Identity();
        assertTrue(personal.loadById(personalRow));
        assertEquals("Personal", personal.getName());
        // The personal line keeps its name and its number from the start.
        assertEquals(StartedLine.LINE, personal.getNumber());
        MyIDsListActivity lines = Robolectric.buildActivity(MyIDsListActivity.class).setup().get();
        StartHost.settle(Duration.ofMillis(300));
        // Both the personal line and the new one are listed.
        assertEquals(2, ((ListView) lines.findViewById(R.id.my_ids_list)).getCount());

        // the user switches to the new line and deletes it on its profile
        long salesRow = sales.getRowId();
        // The new line is made current, as when the user switches to it, before its profile opens.
        MyIDsApplication.setCurrentIdentityId(salesRow);
        IdentityProfileSettingActivity profile = Robolectric.buildActivity(IdentityProfileSettingActivity.class,
                new Intent(app, IdentityProfileSettingActivity.class).putExtra("TemplateId", SettingTemplate.IdentityProfile)
                        .putExtra("IdentityId", salesRow)).setup().get();
        profile.findViewById(R.id.setting_item_delete_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OnboardedLine.await("line deleted", () -> {
            StartHost.settle(Duration.ofMillis(100));
            // Polls until the row can no longer be loaded from local storage.
            return !new Identity().loadById(salesRow);
        });

        // Only the new number is gone: the started line's number and its local row remain.
        assertFalse(line.adk.getLineNumbers().contains("15550100003"));
        assertTrue(line.adk.getLineNumbers().contains(StartedLine.LINE));
        assertTrue(new Identity().loadById(personalRow));
    }
}
