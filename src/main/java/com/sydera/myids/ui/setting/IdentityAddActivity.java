/*
 * Drives adding a new identity. On create, the draft identity from getIdentity4() gets a unique
 * default name and a default icon. Leaving the screen either discards that draft or, after the
 * user confirms, starts CreateIdentityService to create it. The create result comes back on
 * EventBus as a ContactCard to the inner IdentityAddListener, which shows an error toast or starts
 * voicemail and SMS follow-ups, then closes the activity. The listener is registered when it is
 * constructed in onMAMCreate and unregistered in onMAMDestroy, so results are handled for the
 * whole life of the activity, not only while it is visible.
 */
package com.sydera.myids.ui.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.service.actions.CreateIdentityService;
import com.sydera.myids.service.actions.TdmSmsEnableAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.PlanProfile;

import app.contacts.events.ContactCard;
import app.contacts.events.ContactLists;
import app.contact.Identity;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IdentityAddActivity extends SettingActivity {

    /**
     * Created in onMAMCreate; it registers itself with EventBus in its constructor, so holding it
     * here lets onMAMDestroy unregister the same object.
     */
    private IdentityAddListener		listener;
    /**
     * Set when the first error toast is made and not reset in this class, so within one activity
     * instance only the first failure shows a toast and later failures stay silent.
     */
    private Toast				errorToast				= null;

    /**
     * Builds a name no stored identity uses: it starts from the localized work string and, while
     * that name is taken, tries "<work> 2", "<work> 3" and so on; e.g. with "Work" and "Work 2"
     * stored, the result is "Work 3". Any exception skips both the naming and the icon step.
     */
    private void createDefaultIdentity() {
        Identity existingIdentity = new Identity();
        boolean hasNext;
        try {
            // Passing nulls runs the search with no filter, so the loop below walks every stored
            // identity; the Identity object acts as the cursor and has to be closed.
            hasNext = existingIdentity.searchSorted( null, null, null );
            HashSet existingIdentityNames = new HashSet();
            HashSet existingIcons = new HashSet();
            while(hasNext) {
                existingIdentityNames.add( existingIdentity.getName() );
                existingIcons.add( existingIdentity.getIcon() );
                hasNext = existingIdentity.next();
            }
            String defaultName = getResources().getString( R.string.onboarding_fragment_work );
            int counter = 2;
            while(existingIdentityNames.contains( defaultName )) {
                defaultName = String.format( "%s %d", getResources().getString( R.string.onboarding_fragment_work ), counter );
                counter += 1;
            }
            // The icon value is both persisted as the IdentityIcon setting and set on the
            // in-memory draft, so the two agree.
            getIdentity4().setName( defaultName );
            int iIdentityColor = PlanProfile.FREE.getValue();
            SettingPersist.putIdentitySetting( SettingItem.IdentityIcon, getIdentity4(), String.valueOf( iIdentityColor ) );
            getIdentity4().setIcon( iIdentityColor );
            return;

        } catch(Exception ex) {
            // do nothing
        } finally {
            // Runs after the early return and after a swallowed exception alike, so the search
            // cursor is released in every case.
            existingIdentity.close();
        }
    }

    @Override
    public void onBackPressed() {
        Identity identity = getIdentity4();
        // The confirm dialog is offered only when the draft has a number and the device is online;
        // otherwise the draft is just dropped and the screen closes.
        if( identity != null && !TextUtils.isEmpty( identity.getNumber() ) && ConnectivityReceiver.isConnected() ) {
            String titleString = getResources().getString( R.string.id_confirm_add_title );
            String questionString = getResources().getString( R.string.id_confirm_add_question );
            new AlertDialog.Builder( this )
                .setTitle( titleString )
                .setMessage( questionString )
                .setNegativeButton( android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel removes the draft row stored under identityId before closing,
                            // so an abandoned identity is not left behind.
                            IdentityAddActivity.this.getIdentity4().deleteById( identityId );
                            if( !isFinishing() ) {
                                finish();
                            }
                        }

                    } )
                .setPositiveButton( R.string.save,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String sDomainSimService = MyIDsApplication.getMainConfig().getGlobalSettings().getDefaultOrgId();
                            String sClientAuthorization = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                            String sDeviceId = MyIDsApplication.getSettingsStore().getDeviceName();
                            // The service takes the default org id, the primary phone and the
                            // device name alongside the draft's own fields; add mode is passed as
                            // the string "true".
                            String sAddMode = String.valueOf( true );

                            Identity newIdentity = IdentityAddActivity.this.getIdentity4();
                            // The activity is not finished here; it stays open until the result
                            // ContactCard reaches handleIdentityAdd, which closes it.
                            CreateIdentityService.startCreateIdentity( newIdentity.getRowId(), newIdentity.getNumber(),
                                sDomainSimService, sClientAuthorization, sAddMode, newIdentity.getSipPassword(),
                                newIdentity.getIcon(), newIdentity.getName(), sDeviceId );
                        }

                    } )
                .show();
        } else {
            if( identity != null ) {
                // Only a positive id points at a stored draft that can be deleted.
                if( (this.identityId > 0) ) {
                    identity.deleteById( this.identityId );
                }
            }
            if( !isFinishing() ) {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if present.
        this.getMenuInflater().inflate( R.menu.setting_profile_menu, menu );
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate( savedInstanceState );
        this.listener = new IdentityAddListener();
        createDefaultIdentity();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        EventBus.getDefault().unregister( this );
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        EventBus.getDefault().unregister( this.listener );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int iMenuItemId = item.getItemId();

        switch(iMenuItemId) {
        // Both the home button and the save item go through onBackPressed, so saving uses the same
        // confirm-or-discard logic as pressing back.
        case android.R.id.home:
            onBackPressed();
            return true;

        case R.id.setting_save:
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Receives create-identity results; the firstName field carries the result code, where "0"
     * takes the success path and each other listed code maps to its own message.
     */
    public class IdentityAddListener {

        private IdentityAddListener() {
            EventBus.getDefault().register( this );
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            EventBus.getDefault().unregister( this );
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleIdentityAdd(ContactCard aContactCard) {
            // Each listed error code shows its own message, but only if this activity has not
            // shown an error toast yet.
            if( TextUtils.equals( aContactCard.firstName, "23009" ) ) {
                if( errorToast == null ) {
                    errorToast =
                        Toast.makeText( MyIDsApplication.getContext(), R.string.create_identity_nonumber, Toast.LENGTH_SHORT );
                    errorToast.show();
                }

            } else if( TextUtils.equals( aContactCard.firstName, "23008" ) ) {
                if( errorToast == null ) {
                    errorToast = Toast.makeText( MyIDsApplication.getContext(), R.string.create_identity_many_ids, Toast.LENGTH_SHORT );
                    errorToast.show();
                }

            } else if( TextUtils.equals( aContactCard.firstName, "23006" ) ) {
                if( errorToast == null ) {
                    errorToast =
                        Toast.makeText( MyIDsApplication.getContext(), R.string.create_identity_invalid, Toast.LENGTH_SHORT );
                    errorToast.show();
                }

            } else if( TextUtils.equals( aContactCard.firstName, "0" ) ) {

                if( TextUtils.equals( aContactCard.firstName, "0" ) ) {
                    // Success path: the created contact's number and name are logged through the
                    // redacting logger.
                    SecureLog.infoRedacted( "IdenityAddActivity", "Identity Created: " + aContactCard.contact.getNumber()
                        + " " + aContactCard.contact.getName() );

                    // Voicemail and TDM SMS follow-ups run only when the global VVM setting is on;
                    // TDM SMS enabling is started whether or not the contact allows voicemail.
                    if( MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm() ) {
                        SecureLog.debug( "VVM", ":" + aContactCard.contact.getVmActive() );
                        String sUserName = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                        // VVM registration needs the contact to allow voicemail and have VVM
                        // enabled, and the client must not be SMS-only.
                        if( aContactCard.contact.getVoicemailAllowed() ) {
                            if( aContactCard.contact.getVvmEnabled() ) {
                                if( MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient() ) {
                                    // For sms only just ignore notifying the vVM.
                                    SecureLog.info( "IdenityAddActivity", "Don't call RegisterVVM adk for SMS only client" );
                                } else {
                                    RegisterVvmAction.startRegisterVvm( MyIDsApplication.getContext(), sUserName,
                                        aContactCard.contact.getSipPassword(), aContactCard.contact.getNumber() );
                                }
                            }
                        } else {
                            SecureLog.warn( "IdenityAddActivity", "VoiceMail not allowed" );
                        }

                        // The global TDM SMS flag is passed as an argument, so the action is
                        // started with true or false rather than being skipped.
                        boolean tdmSmsEnabled = MyIDsApplication.getMainConfig().getGlobalSettings().isTdmSmsEnabled();
                        TdmSmsEnableAction.start( sUserName, aContactCard.contact.getSipPassword(),
                            aContactCard.contact.getNumber(), tdmSmsEnabled );
                    }

                }

            } else {
                // Any code not listed above, including a null firstName, falls back to the generic
                // failure message.
                if( errorToast == null ) {
                    errorToast =
                        Toast.makeText( MyIDsApplication.getContext(), R.string.could_not_create_identity, Toast.LENGTH_SHORT );
                    errorToast.show();
                }
            }
            // Every result, success or failure, closes the activity once it reaches this point.
            if( !isFinishing() ) {
                finish();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onGetSlsNumbersResponse(ContactLists aContactLists) {
            ArrayList<String> sls_numbers = aContactLists.numbers;

            if( (sls_numbers != null) && (sls_numbers.size() != 0) ) {
                Toast toast = null;

                // Code 25014 formats the configured default org id into its message, 24002 uses a
                // fixed message, and any other title returns without a toast.
                if( TextUtils.equals( aContactLists.title, "25014" ) ) {
                    String sOrgId = MyIDsApplication.getMainConfig().getGlobalSettings().getDefaultOrgId();
                    String sError = String.format( getResources().getString( R.string.getsls_org_notfound ), sOrgId );
                    toast =
                        Toast.makeText( MyIDsApplication.getContext(), sError, Toast.LENGTH_LONG );
                }

                else if( TextUtils.equals( aContactLists.title, "24002" ) ) {
                    toast =
                        Toast.makeText( MyIDsApplication.getContext(), R.string.getsls_error_othererrors, Toast.LENGTH_LONG );
                } else {
                    return;
                }

                toast.show();
            } else {
                Identity identity = IdentityAddActivity.this.getIdentity4();
                if( identity != null ) {
                    // An id of -1 means there is no stored draft row to delete.
                    if( identityId != -1 ) {
                        identity.deleteById( identityId );
                    }
                }
            }
        }

    }
}
