/*
 * Holds the application settings parsed by Gson from the bundled JSON config, with each field
 * filled from the JSON key named in its annotation. It is a passive data holder: ConfigLoader
 * creates it, and callers read it through getters. Three getters return the same initialConfig
 * object, so a change made through any one of them is seen by the other two. Only defaultId,
 * initialConfig and ids have setters.
 */
package com.sydera.myids.util;

import com.google.gson.annotations.SerializedName;

import app.contact.CodecConfig;
import app.contact.EnterpriseManagers;
import app.contact.GlobalSettings;
import app.contact.Identity;

import java.util.ArrayList;
import java.util.Map;

public class AppConfig {
    /**
     * Package-private, so code in this package can read or replace it directly without a getter.
     */
    @SerializedName("enterpriseManagers")
    EnterpriseManagers enterpriseManagers;

    @SerializedName("default_id")
    private Identity defaultId;

    /**
     * Maps a string key to an identity; it is null when the JSON has no "ids" entry.
     */
    @SerializedName("ids")
    private Map<String, Identity> ids;

    @SerializedName("codecPriorities")
    ArrayList<CodecConfig> codecPriorities;

    @SerializedName("initialConfig")
    private GlobalSettings initialConfig;

    public ArrayList<CodecConfig> getCodecPriorities() {
        return codecPriorities;
    }

    public Identity getDefaultId() {
        return defaultId;
    }

    public EnterpriseManagers getEnterpriseManagers() {
        return enterpriseManagers;
    }

    public GlobalSettings getInitialConfig() {
        return initialConfig;
    }

    /**
     * Same object as getInitialConfig, not a copy.
     */
    public GlobalSettings getGlobalSettings() {
        return initialConfig;
    }

    public GlobalSettings getSettings() {
        return initialConfig;
    }

    public Map<String, Identity> getIds() {
        return ids;
    }

    public void setDefaultId(Identity defaultId) {
        this.defaultId = defaultId;
    }

    public void setInitialConfig(GlobalSettings initialConfig) {
        this.initialConfig = initialConfig;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through getIds.
     */
    public void setIds(Map<String, Identity> ids) {
        this.ids = ids;
    }
}
