/*
 * Handles two setting actions with one handler type, and both end in a PickerState event on
 * EventBus. startPutSetting and startSettingChanged queue intents that carry the SettingItem, the
 * value and the action name as an extra. runAction branches on that extra rather than on the
 * intent action. A put saves the value through SettingPersist and then posts an event with open
 * set to true and the title "true". A change posts open set to false with the given value and
 * saves nothing.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import app.log.SecureLog;
import app.contacts.events.PickerState;
import org.greenrobot.eventbus.EventBus;

public class PutSettingsProclet extends BaseServiceAction {
    private final static String logTag             = "PutSettingsService";
    private final static String ACTION_PUT_SETTING = "com.sydera.myids.service.action.putSetting";
    private final static String ACTION_SETTING_CHANGED = "com.sydera.myids.service.action.settingChanged";


    private void putSetting( SettingItem id, String value ) {

        // no setting needs special handling
        switch ( id ) {
            default:
        }
        // The value is saved on the thread that runs runAction, before the event task is queued.
        SettingPersist.saveGlobalSetting( id, value );

        // The event title is the literal "true", not the stored value. Listeners must look up the
        // saved setting themselves if they need the value.
        postSettingEvent( id, true, "true" );
    }

    private void postSettingEvent( final SettingItem settingItem, final boolean enabled, final String value ) {
        // The local class captures the final parameters and runs on the thread pool, so the event
        // is posted off the caller's thread.
        class PostSettingTask implements Runnable {
            PostSettingTask() {
            }

            public void run() {
                PickerState result = new PickerState();
                result.picker = settingItem;
                result.open = enabled;
                result.title = value;
                EventBus.getDefault().post( result );
            }
        }

        PostSettingTask task = new PostSettingTask();

        MyIDsApplication.getThreadPool().execute( task );
    }

    private void settingChanged( SettingItem id, String value ) {
        postSettingEvent( id, false, value );
    }

    public static void startPutSetting( Context context, SettingItem id, String value ) {
        SecureLog.infoStrict( logTag, "startActionPutSetting() - id: " + id.toString() + "  val: " + value );
        Intent intent = new Intent( context, BackProcessorService.class );
        intent.setAction( ACTION_PUT_SETTING );
        // The SettingItem travels as a serializable extra. runAction reads it back with
        // getSerializable and casts it to SettingItem.
        intent.putExtra( "com.sydera.myids.service.extra.CONTROLID", id );
        intent.putExtra( "com.sydera.myids.service.extra.SETTING_VALUE", value );
        // The action name is copied into an extra because runAction receives only a Bundle and
        // needs it to choose the branch.
        intent.putExtra( "com.sydera.myids.service.extra.ACTION", ACTION_PUT_SETTING );

        if ( !BackProcessorService.hasHandler( ACTION_PUT_SETTING ) ) {
            BackProcessorService.registerHandler( ACTION_PUT_SETTING, new PutSettingsProclet() );
        }
        BackProcessorService.enqueueAction( context, intent );
    }

    public static void startSettingChanged( Context context, SettingItem id, String value ) {
        SecureLog.debug( logTag, "startActionGetSetting() - id: " + id.toString() );
        Intent intent = new Intent( context, BackProcessorService.class );
        intent.setAction( ACTION_SETTING_CHANGED );
        intent.putExtra( "com.sydera.myids.service.extra.CONTROLID", id );
        intent.putExtra( "com.sydera.myids.service.extra.SETTING_VALUE", value );
        intent.putExtra( "com.sydera.myids.service.extra.ACTION", ACTION_SETTING_CHANGED );

        if ( !BackProcessorService.hasHandler( ACTION_SETTING_CHANGED ) ) {
            // This action has its own handler registration. Both actions may therefore end up with
            // separate PutSettingsProclet instances, which share no state.
            BackProcessorService.registerHandler( ACTION_SETTING_CHANGED, new PutSettingsProclet() );
        }
        BackProcessorService.enqueueAction( context, intent );
    }

    @Override
    public void runAction( Bundle intent ) {
        // The comparison ignores case. An action that matches neither constant does nothing.
        String action = intent.getString( "com.sydera.myids.service.extra.ACTION" );
        if ( action.equalsIgnoreCase( ACTION_PUT_SETTING ) ) {
            putSetting( (SettingItem) intent.getSerializable( "com.sydera.myids.service.extra.CONTROLID" ),
                    intent.getString( "com.sydera.myids.service.extra.SETTING_VALUE" ) );
        } else if ( action.equalsIgnoreCase( ACTION_SETTING_CHANGED ) ) {
            settingChanged( (SettingItem) intent.getSerializable( "com.sydera.myids.service.extra.CONTROLID" ),
                    intent.getString( "com.sydera.myids.service.extra.SETTING_VALUE" ) );
        }
    }
}
