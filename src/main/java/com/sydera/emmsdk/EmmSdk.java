package com.sydera.emmsdk;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import app.model.ManagedConfig;

/**
 * EMM SDK implementation: the app configuration that the device's EMM hands over (the managed
 * configuration that RestrictionsManager gives), read by retrieveAppConfig. Its server IP address
 * and org ID are null until then, and when the configuration leaves them out.
 */
public class EmmSdk implements ManagedConfig
{
    private final RestrictionsManager restrictionsManager;
    private Bundle appConfig = new Bundle();

    public EmmSdk(Context context)
    {
        restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
    }

    @Override
    public void retrieveAppConfig()
    {
        Bundle config = restrictionsManager.getApplicationRestrictions();
        if (config != null)
        {
            appConfig = config;
        }
    }

    @Override
    public void retrieveRestrictions()
    {

    }

    @Override
    public String getServerIP()
    {
        return appConfig.getString("serverIPAddress");
    }

    @Override
    public String getOrgID()
    {
        return appConfig.getString("orgID");
    }

    /**
     * No copy-paste setting is read (nothing retrieves restrictions), so this is null.
     */
    @Override
    public Boolean isCopyPasteAllowed()
    {
        return null;
    }


}
