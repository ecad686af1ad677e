/*
 * Shows the settings screen for one identity and handles two kinds of EventBus results. While
 * resumed, the activity itself is registered and handles E911 lookup results, storing the
 * formatted address on the identity; it registers in onMAMResume and unregisters in onMAMPause. A
 * separate DeleteIdentityListener, created in onMAMCreate and unregistered in onMAMDestroy,
 * switches the screen to the default identity when the shown identity is reported deleted. The
 * title is the identity's name, falling back to the generic settings string.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.DeviceUtil;

import app.contacts.events.Account2;
import app.contacts.events.ScheduledCall;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IdentitySettingActivity extends SettingActivity {
    private static final String			TAG				= "IdentitySettingActivity";

    private DeleteIdentityListener		deleteListener;
    private String				identityName		= "";
    private String				title				= "";
    public String                     		e911Street                      = null;
    public String                       	e911City                        = null;
    public String                       	e911State                       = null;
    public String                       	e911Zip                         = null;
    public String                       	e911Country                     = null;
    public String                       	e911Unit                        = null;
    public String                             	e911Extra                       = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getE911Result(Account2 aLookupSubscriber) {
        // Only Account2 events whose realm is LookupE911Subscriber, in any case, and whose host is
        // non-null are handled; the host field carries the raw response.
        if( aLookupSubscriber.realm.equalsIgnoreCase( "LookupE911Subscriber" ) ) {
            if( aLookupSubscriber.host != null ) {
                SecureLog.debug( TAG, "result of LookupE911Subscriber 1= " + aLookupSubscriber.host );
                // The response is parsed and then formatted into one address string, which may be
                // null.
                String sE911 = DeviceUtil.formatE911Address( DeviceUtil.parseE911Response( aLookupSubscriber.host ) );
                SecureLog.info( TAG, "E911 Address iss: " + sE911 );

                // A null formatted address clears the stored E911 info instead of leaving the old
                // value.
                if( sE911 == null ) {
                    this.identity.setE911PersonalInfo( null );
                } else {
                    this.identity.setE911PersonalInfo( sE911 );
                }

                // The identity is written back by its row id before the control is refreshed, so
                // the control reads the new value.
                this.identity.updateById( this.identity.getRowId() );

                SettingUtil.applyControlChange( this, SettingItem.E911PersonelInformation, null, false );
                // The shared DeviceUtil address fields are reset after each handled result, so
                // they start empty for the next lookup.
                DeviceUtil.e911HouseNumber = null;
                DeviceUtil.e911Street = null;
                DeviceUtil.e911City = null;
                DeviceUtil.e911State = null;
                DeviceUtil.e911Zip = null;
                DeviceUtil.e911Location = null;
                DeviceUtil.e911Country = null;
                DeviceUtil.e911Unit = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if( !isFinishing() ) {
            finish();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate( savedInstanceState );

        this.deleteListener = new DeleteIdentityListener();
        SecureLog.info( TAG, "OnCreate() called....!" );
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Guarded so that a listener that was never created, or is no longer registered, is
        // skipped.
        if( this.deleteListener != null && EventBus.getDefault().isRegistered( this.deleteListener ) ) {
            EventBus.getDefault().unregister( this.deleteListener );
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        if( EventBus.getDefault().isRegistered( this ) ) {
            EventBus.getDefault().unregister( this );
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info( TAG, "onResume() Called" );
        getIdentity();

        // If no identity was loaded for this screen, the app's current identity is used instead.
        if( this.identity == null ) {
            SecureLog.warn( TAG, "IDENTITY ID was not passed to Activity!!! using current..." );
            this.identity = MyIDsApplication.getCurrentIdentity();
        }

        if( this.identity != null ) {
            this.identityName = this.identity.getName();
        }

        // An empty name, including the case of a null identity, falls back to the localized
        // settings title.
        this.title = TextUtils.isEmpty( this.identityName ) ? getResources().getString( R.string.settings ) :
            identityName;

        ActionBar actionBar = this.getSupportActionBar();
        if( actionBar != null ) {
            SecureLog.info( TAG, "Setting Title: " + this.title );
            // If the title equals one of the three listed words, ignoring case, the localized work
            // string is shown instead; e.g. a stored name "WORK" is displayed as that string.
            actionBar.setTitle( (this.title.equalsIgnoreCase( "Work" ) || this.title.equalsIgnoreCase( "Trabaj" ) ||
                this.title.equalsIgnoreCase( "Trabalho" ) ?
                getResources().getString( R.string.onboarding_fragment_work ) : this.title) );
        }

        if( this.titleDetailView != null ) {
            this.titleDetailView.setText( (this.title.equalsIgnoreCase( "Work" ) ||
                this.title.equalsIgnoreCase( "Trabaj" ) || this.title.equalsIgnoreCase( "Trabalho" ) ?
                    getResources().getString( R.string.onboarding_fragment_work ) : this.title) );
        }

        SecureLog.info( TAG, "EventBus.getDefault().isRegistered(this)" + EventBus.getDefault().isRegistered( this ) );
        // Registration is checked first because EventBus rejects registering the same subscriber
        // twice; the matching unregister is in onMAMPause.
        if( !EventBus.getDefault().isRegistered( this ) ) {
            EventBus.getDefault().register( this );
        }
    }

    /**
     * Lives for the whole activity lifetime, not just while resumed, so delete results still
     * arrive when the screen is paused.
     */
    public class DeleteIdentityListener {

        private DeleteIdentityListener() {
            EventBus.getDefault().register( this );
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            EventBus.getDefault().unregister( this );
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleIdentityDelete(ScheduledCall aScheduledCall) {
            // A result code of "0" whose time field equals the shown identity's row id marks that
            // identity as the one removed; the identity list is then reloaded and the default
            // identity is shown in its place.
            if( TextUtils.equals( aScheduledCall.number, "0" ) ) {
                long time = getIdentity4().getRowId();
                if( time == aScheduledCall.time ) {
                    MyIDsApplication.loadIdentities(IdentitySettingActivity.this);
                    loadIdentity( MyIDsApplication.loadDefaultIdentityId() );
                }
            }
        }

    }
}
