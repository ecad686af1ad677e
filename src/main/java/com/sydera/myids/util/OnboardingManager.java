/*
 * Loads the onboarding JSON through OnboardingUtil, parses it into an OnboardingConfig and indexes
 * its screens by name. load must run before the navigation lookups, which read only the name
 * index; the display flags are passed straight through from the config. The index is static, so
 * every instance shares the one built by the latest load.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.text.TextUtils;

import app.log.SecureLog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sydera.myids.app.MyIDsApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OnboardingManager {
    /**
     * All instances share this index, and each rebuild clears it; when two screens share a name,
     * the later one wins.
     */
    private static Map<String,OnboardingScreen> screensByName = new HashMap<String, OnboardingScreen>();
    /**
     * Starts as an empty config, so the flag methods answer true before load; a JSON syntax error
     * in load leaves this value unchanged.
     */
    private OnboardingConfig config = new OnboardingConfig();

    private void rebuildIndex() {
        screensByName.clear();
        for (int i = 0; i < config.getScreenCount(); i++) {
            OnboardingScreen screen = config.getScreen(i);
            screensByName.put(screen.getName(), screen);
        }
    }


    public boolean shouldShowScreen(String name) {
        OnboardingScreen screen = screensByName.get(name);
        if(screen!=null){
            // A known screen shows only when its stack value is "true"; names missing from the
            // index always show.
            return screen.isStack();
        } else {
            return true;
        }
    }

    public String getFailureTarget(String name) {
        OnboardingScreen screen = screensByName.get(name);
        if(screen!=null){
            return screen.getFailure();
        } else {
            return null;
        }
    }
    public OnboardingScreen findScreen(String name) {
        return config.findScreen(name);
    }


    public String getNextTarget(String name) {
        OnboardingScreen screen = screensByName.get(name);
        String target = null;
        if(screen!=null){
            if (TextUtils.isEmpty(screen.getSuccess())) {
                target = screen.getForward();
            } else {
                // The stored status is read from the shared prefs map under the screen's name.
                // Only the exact text "success" selects the success target; anything else,
                // including no entry, falls back to forward.
                String status = MyIDsApplication.getSettingsStore().getPrefsMap().get(name);
                if (TextUtils.equals(status, "success")) {
                    target = screen.getSuccess();
                } else {
                    target = screen.getForward();
                }
            }
        }
        return target;
    }



    public String getBackTarget(String name) {
        OnboardingScreen screen = screensByName.get(name);
        if(screen!=null){
            return screen.getBack();
        } else {
            return null;
        }
    }

    public ArrayList<OnboardingScreen> getOnboardingScreens(){
        return  config.getWalkthroughScreens();
    }
    public boolean load(Context context)
    {
        String output = OnboardingUtil.readOnboardingRaw(context);
        Gson gson = new Gson();
        try {
            config= gson.fromJson(output, OnboardingConfig.class);
        } catch (JsonSyntaxException e)  {
            e.printStackTrace();
        }
        SecureLog.info(OnboardingManager.class.getName(), config.toString());

        rebuildIndex();
        // True only when the parsed config holds at least one screen.
        return config.getScreenCount()>0;
    }
    public boolean shouldShowOnboarding() {
        return config.isShowOnboardScreens();
    }
    public boolean shouldShowSplash() {
        return config.isShowSplashScreen();
    }

    public boolean shouldShowTdmOverlay() {
        return config.isShowTdmOverlay();
    }

    public boolean shouldShowWalkthrough() {
        return config.isShowWalkthrough();
    }




    // The members below are the names the callers use for the ones above.

    /** Onboarding is done once the app is configured. */
    public boolean isCompleted() {
        return MyIDsApplication.getMainConfig().getSettings().isConfigured();
    }
}
