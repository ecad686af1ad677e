/*
 * Shows an identity's call-handling settings and keeps them in step with the schedule result.
 * handleGetSchedule takes a ScheduleResult, rewrites the stored weekly schedule, republishes each
 * day's availability and refreshes the availability control. Resume syncs the do-not-disturb
 * switch with the identity and records the activity in the static instance field, which destroy
 * clears.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.service.actions.PutSettingsProclet;
import com.sydera.myids.ui.setting.control.DoNotDisturbCallsSetting;
import com.sydera.myids.ui.setting.control.item.CheckBoxSettingItem;
import com.sydera.myids.ui.util.ScheduleUtil;
import com.sydera.myids.util.AlertUtil;

import app.contacts.events.ScheduleResult;
import app.contact.Identity;
import app.log.SecureLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IdentityManageCallsActivity extends SettingActivity {
    private static final String	TAG		= "IdentityManageCallsAct";

    private SettingTemplate		mode		= SettingTemplate.Undefined;
    private static Identity		currentIdentity;
    /**
     * Static reference to the resumed activity; destroy clears it only if it still points at this
     * one, so an older instance's teardown cannot wipe a newer one.
     */
    static SettingActivity	instance;
    /**
     * Monday to Sunday, in order; each entry is read back and republished after a schedule update.
     */
    private SettingItem[]		availabilityDays = new SettingItem[]{ SettingItem.IdentityAvailabilityMon,
        SettingItem.IdentityAvailabilityTue, SettingItem.IdentityAvailabilityWed,
        SettingItem.IdentityAvailabilityThu, SettingItem.IdentityAvailabilityFri,
        SettingItem.IdentityAvailabilitySat, SettingItem.IdentityAvailabilitySun };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGetSchedule(ScheduleResult aSchedule) {

        // The progress dialog is closed first, so it goes away on every outcome.
        AlertUtil.cancelProgressDialog();

        if( TextUtils.equals( aSchedule.returnValue, "0" ) && (this.getIdentityId() != -1) ) {

            String sSchedule = aSchedule.time;
            String sStatus = aSchedule.day;

            // An empty schedule with a non-empty status clears the stored schedule; in every other
            // case the schedule string is parsed into the identity's per-day settings.
            if( (TextUtils.isEmpty( sSchedule ) ) && (!TextUtils.isEmpty( sStatus )) ) {
                ScheduleUtil.clearSchedule( this.getIdentityId() );

            } else {
                // read schedule and update
                ScheduleUtil.parseSchedule( sSchedule, this.getIdentityId() );
            }

            // publish the availability of each day
            for( int i = 0; i < this.availabilityDays.length; i++ ) {
                String sValue = SettingPersist.getIdentitySetting( availabilityDays[i], this.getIdentity() );
                // Each day's stored value is sent as a setting change, so all seven day items are
                // pushed after the schedule has been written.
                PutSettingsProclet.startSettingChanged( this, availabilityDays[i], sValue );
            }
        } else if( aSchedule.returnValue.equals( "-1" ) ) {
            Toast.makeText( this, R.string.network_unreachable, Toast.LENGTH_LONG ).show();
        }
        // Runs on every result, failures included, so the availability control is refreshed from
        // stored values each time.
        SettingUtil.applyControlChange( this, SettingItem.IdentityAvailability, Long.toString( this.getIdentityId() ), false );
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate( savedInstanceState );

        SecureLog.info( TAG, "OnCreate() called" );
        currentIdentity = getIdentity();
        mode = getTemplateId();
        SecureLog.infoRedacted( TAG, "identity: " + currentIdentity.getName() );

    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        SecureLog.info( TAG, "onDestroy() called" );
        if ( instance == this ) {
            instance = null;
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info( TAG, "onResume() called" );
        currentIdentity = getIdentity();
        mode = getTemplateId();
        instance = this;
        SecureLog.infoRedacted( TAG, "identity: " + currentIdentity.getName() );

        // The switch mirrors the identity's stored do-not-disturb flag each time the screen
        // resumes; a missing control is skipped.
        boolean boolEnable = currentIdentity.getDoNotDisturb();

        CheckBoxSettingItem dndSwitch = (DoNotDisturbCallsSetting)instance.findControlById(
            SettingItem.IdentityDoNotDisturb );
        if( dndSwitch != null ) {
            dndSwitch.setChecked( boolEnable );
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecureLog.info( TAG, "onStop() called" );
    }

}
