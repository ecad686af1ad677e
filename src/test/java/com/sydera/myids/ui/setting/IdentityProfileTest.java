/*
 * Renames one stored line on its profile screen, with no host. The Before step opens the setting
 * databases and inserts "Work" with name changes allowed, and the After step forgets the
 * databases. The test calls renameAndLeaveWith twice on the same row. Each call builds a fresh
 * profile screen, types a name and presses back to get the leave dialog, then clicks the given
 * button and returns the stored name. The second call depends on the first one's save.
 */
package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sydera.multilineforintune.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.contact.Identity;

/** Renaming a line on its profile screen: the typed name is kept on Save and the old one comes back on Discard. */
@RunWith(RobolectricTestRunner.class)
public class IdentityProfileTest {

    private Identity identity;

    @Before
    public void oneIdentity() {
        SettingDatabases.open();
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        identity.setAllowLineNameChange(true);
        assertTrue(identity.insert());
        // The row id is taken from the insert, so the intent's IdentityId and loadById both point
        // at this row.
        identity.setRowId(identity.getId());
    }

    @After
    public void forgetDatabases() throws Exception {
        SettingDatabases.forget();
    }

    @Test
    public void aTypedNameIsSavedAndDiscardRestoresTheOldOne() {
        assertEquals("Home", renameAndLeaveWith("Home", DialogInterface.BUTTON_POSITIVE));
        // Expects "Home" because the first call saved it, and Discard leaves it in place of the
        // typed "Office".
        assertEquals("Home", renameAndLeaveWith("Office", DialogInterface.BUTTON_NEUTRAL));
    }

    private String renameAndLeaveWith(String name, int button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdentityProfileSettingActivity.class)
                .putExtra("TemplateId", SettingTemplate.IdentityProfile)
                .putExtra("IdentityId", identity.getRowId());
        IdentityProfileSettingActivity screen =
                Robolectric.buildActivity(IdentityProfileSettingActivity.class, intent).setup().get();
        EditText nameField = ((SettingActivity) screen).findControlById(SettingItem.IdentityName)
                .findViewById(R.id.setting_item_edittext);
        nameField.setText(name);
        // Pressing back with an edited name is what brings up the Save/Discard dialog.
        screen.onBackPressed();
        // The main looper is idled so that the dialog is shown before getLatestDialog reads it,
        // and again after the click so that the screen can finish.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        return stored.getName();
    }
}
