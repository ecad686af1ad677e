/*
 * Edits an identity's name and icon and asks how to leave the screen. onMAMCreate snapshots both
 * values from the stored settings into fieldValues. The discard choice writes that snapshot back,
 * undoing edits, while save leaves the stored settings as they are and renames the native contact.
 * A blank name is replaced with a unique default before the dialog appears.
 */
package com.sydera.myids.ui.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.service.actions.RenameNativeContactAction;
import com.sydera.myids.ui.setting.control.item.EditTextSetting;

import app.contact.Identity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class IdentityProfileSettingActivity extends SettingActivity {

    /**
     * The only settings covered by the snapshot and restored on discard.
     */
    private SettingItem[]		editableFields	= {SettingItem.IdentityName, SettingItem.IdentityIcon};
    /**
     * Values as they were at create time, keyed by setting; filled in onMAMCreate and read back by
     * writeFieldsToIdentity.
     */
    private Map<SettingItem, String> fieldValues = new HashMap<SettingItem, String>();

    /**
     * Returns the localized work name, or the first "<work> N" (N from 2) that no stored identity
     * uses; e.g. with "Work" taken and "Work 2" free it returns "Work 2". On an exception it
     * returns the name reached so far.
     */
    private String generateDefaultName() {
        HashSet<String> identityNameSet = new HashSet<String>();
        String defaultIdentityName = getResources().getString( R.string.onboarding_fragment_work );
        Identity existingIdentity = new Identity();
        try {
            boolean hasExistingIdentity = existingIdentity.searchSorted( null, null, null );
            while(hasExistingIdentity) {
                identityNameSet.add( existingIdentity.getName() );
                hasExistingIdentity = existingIdentity.next();
            }
            existingIdentity.close();
            int i = 2;
            while(identityNameSet.contains( defaultIdentityName )) {
                defaultIdentityName =
                    String.format( "%s %d", getResources().getString( R.string.onboarding_fragment_work ), i );
                ++i;
            }
            return defaultIdentityName;
        } catch(Exception e) {
        } finally {
            existingIdentity.close();
        }
        return defaultIdentityName;
    }

    /**
     * Discard restores the create-time snapshot before closing, so edits made on this screen are
     * undone.
     */
    private void discardAndFinish() {
        writeFieldsToIdentity();
        finish();
    }

    private void writeFieldsToIdentity() {
        for( int i = 0; i < this.editableFields.length; i++ ) {
            // A setting that was null at load time is written back as null.
            String value = this.fieldValues.get( editableFields[i] );
            SettingPersist.putIdentitySetting( this.editableFields[i], this.identity4, value );
        }
    }

    private void loadFieldsFromIdentity() {
        fieldValues.clear();
        for( int i = 0; i < this.editableFields.length; i++ ) {
            String fieldValue = SettingPersist.getIdentitySetting( this.editableFields[i], this.identity4 );
            fieldValues.put( editableFields[i], fieldValue );
        }
    }

    @Override
    public void onBackPressed() {

        // When isBusy() is false the screen closes with no prompt.
        if( !this.isBusy() ) {
            finish();

        } else {
            SettingItem nameItem = SettingItem.IdentityName;
            String newName = SettingPersist.getIdentitySetting( nameItem, identity4 );
            EditTextSetting nameField;
            // A blank or whitespace-only name is replaced with a generated unique name, both in
            // storage and in the visible text field if it exists, before the user chooses.
            if( newName == null || newName.trim().isEmpty() ) {
                newName = generateDefaultName();
                SettingPersist.putIdentitySetting( nameItem, identity4, newName );
                nameField =
                    (EditTextSetting)super.findControlById( nameItem );
                if( nameField != null ) {
                    nameField.setText( newName );
                }
            }

            String titleString = getResources().getString( R.string.conform_save );
            String questionString = getResources().getString( R.string.id_confirm_save_settings_question );
            new AlertDialog.Builder( this )
                .setTitle( titleString )
                .setMessage( questionString )
                .setNegativeButton( android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog and keeps the user on this screen.
                            dialog.dismiss();

                        }

                    } )
                .setPositiveButton( R.string.save,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The native contact is renamed only for a positive identity id; the
                            // screen closes either way.
                            if( (identityId > 0) ) {
                                RenameNativeContactAction.startRenameNativeContact( context, identityId );
                            }
                            finish();
                        }

                    } )
                .setNeutralButton( R.string.discard,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            discardAndFinish();
                        }

                    } )
                .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if present.
        getMenuInflater().inflate( R.menu.setting_profile_menu, menu );
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate( savedInstanceState );
        loadFieldsFromIdentity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int iMenuItemId = item.getItemId();

        switch(iMenuItemId) {
        // Home and save both lead to the same confirm flow in onBackPressed.
        case android.R.id.home:
            onBackPressed();
            return true;

        case R.id.setting_save:
            onBackPressed();
            return true;
        }

        return false;
    }

}
