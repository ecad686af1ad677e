package com.sydera.myids.ui.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.ScheduleUtil;

import java.util.HashMap;
import java.util.Map;

/** Settings screen for the profile items. */

public class SettingProfileActivity extends SettingActivity {

    // List of profile items
    private SettingItem profileItems[] = new SettingItem[] {
        SettingItem.ProfileImage,
        SettingItem.ProfileName,
        SettingItem.ProfilePhone,
        SettingItem.ProfileEmail,
        SettingItem.ProfileEmailPassword,
        SettingItem.ProfileAddressStreet,
        SettingItem.ProfileAddressStreet2,
        SettingItem.ProfileAddressCity,
        SettingItem.ProfileAddressState,
        SettingItem.ProfileAddressCountry,
        SettingItem.ProfileAddressZip,
    };

    // A map of the original value, used to restore values if the user
    // exits the Profile dialog without saving their changes.
    private Map<SettingItem, String> originalValues = new HashMap<>();

    /**
     * The snapshot is taken on first creation; a recreated screen keeps the originals saved in its
     * instance state.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getBoolean("originalProfileValuesSaved", false)) {
            originalValues.clear();
            for (int i = 0; i < profileItems.length; i++)
                originalValues.put(profileItems[i], savedInstanceState.getString("originalProfileValue" + i));
            return;
        }

        // Cache their original value, in case they
        // want to exit without saving any changes.
        loadProfileValues();
    }

    @Override
    public void onMAMSaveInstanceState(Bundle outState) {
        super.onMAMSaveInstanceState(outState);
        for (int i = 0; i < profileItems.length; i++)
            outState.putString("originalProfileValue" + i, originalValues.get(profileItems[i]));
        outState.putBoolean("originalProfileValuesSaved", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate our menu, containing a save button
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting_profile_menu, menu);
        return true;
    }

    /**
     * Restores first so the snapshot is persisted before the screen closes; the isFinishing check
     * keeps finish from being called twice.
     */
    private void discardChangesAndFinish() {
        // Restore their original values
        restoreProfileValues();

        // Finish the dialog
        if (!isFinishing())
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Save and Up both go through the back handling, so neither writes anything directly;
            // saving only means leaving the current values in place.
            case R.id.setting_save:
                // Exit this dialog, asking to save any changes
                onBackPressed();
                return true;

            case android.R.id.home:
                // Exit this dialog, asking to save any changes
                onBackPressed();
                return true;

            default:
                return false;
        }
    }

    /**
     * When not busy the screen closes without a prompt and the snapshot is not restored.
     */
    @Override
    public void onBackPressed() {

        // Nothing to confirm, just exit the dialog.
        if (!isBusy()) {
            if (!isFinishing())
                finish();
            return;
        }

        // Show a 3-way cancel/save/discard dialog.
        String msg = getResources().getString(R.string.id_confirm_save_settings_question);
        // Separates the question from the schedule description of this identity.
        msg += "\r\n\n";
        msg += ScheduleUtil.getScheduleDescription(this, getIdentityId());

        // Cancel only dismisses and leaves the screen open with edits intact, Save finishes
        // keeping the current values, and Discard restores the snapshot before finishing.
        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.conform_save))
            .setMessage(msg)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!isFinishing())
                        finish();
                }
            })
            .setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    discardChangesAndFinish();
                }
            });
        dlg.show();
    }

    /**
     * Every profile item is pushed back, changed or not, and a null original is passed on as null.
     */
    private void restoreProfileValues() {
        // Restore all items so that when the user selects "Discard" we restore
        // their original values.

            // Iterate through the profile items
            for (int i = 0; i < profileItems.length; i++) {
                // Restore the original value
                String value = originalValues.get(profileItems[i]);
                SettingPersist.notifyGlobalSettingChanged(profileItems[i], value);
            }
    }

    /**
     * Clearing first makes a reload replace the snapshot rather than merge into it.
     */
    private void loadProfileValues() {
        // Note: this method is used with a save/discard procedure
        originalValues.clear();

        // Iterate through the profile items
        for (int i = 0; i < profileItems.length; i++) {
            // Save this original value
            String value = SettingPersist.getGlobalSetting(profileItems[i]);
            // HashMap keeps null values, so a setting that was null is later restored as null.
            originalValues.put(profileItems[i], value);
        }

    }
}
