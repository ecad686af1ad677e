package com.sydera.emmsdk;

import android.content.Context;

import app.model.ManagedConfig;

/**
 * EMM SDK implementation.
 */
public class EmmSdk implements ManagedConfig
{
    public EmmSdk(Context context)
    {
    }

    @Override
    public void retrieveAppConfig()
    {

    }

    @Override
    public void retrieveRestrictions()
    {

    }

    /**
     * Every getter returns null, so callers get no server IP, org ID or copy-paste setting from
     * here.
     */
    @Override
    public String getServerIP()
    {
        return null;
    }

    @Override
    public String getOrgID()
    {
        return null;
    }

    @Override
    public Boolean isCopyPasteAllowed()
    {
        return null;
    }


}
