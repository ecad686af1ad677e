/*
 * Shows the sound settings for an identity, logging lifecycle calls and recording the identity,
 * template mode and resumed activity in fields on create and resume.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;

import app.contact.Identity;
import app.log.SecureLog;

public class ManageSoundsActivity extends SettingActivity {
    private static final String	TAG	= "ManageSoundsActivity";
    private SettingTemplate		mode	= SettingTemplate.Undefined;
    private static Identity		currentIdentity;
    /**
     * Points at the last resumed activity; destroy clears it only while it still refers to this
     * one, so an older instance cannot wipe a newer one.
     */
    static SettingActivity		instance;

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
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecureLog.info( TAG, "onStop() called" );
    }
}
