package com.sydera.myids.ui.util;

import android.content.Context;

import app.contact.ItemStatus;

import com.sydera.multilineforintune.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a plan icon. Depending upon given profile
 * associated drawable it is used to create layer drawable.
 *
 */
public class CustomPlanIcon extends PlanIcon{

    /**
     * Covers every profile except PLUS1; for PLUS1 no icon is found, and createDrawable only logs
     * the failure and builds nothing.
     */
    private static Map<PlanProfile, Integer> iconMap = new HashMap<>();

    static {
        iconMap = new HashMap<>();
        iconMap.put(PlanProfile.NONE, 2131231418);
        iconMap.put(PlanProfile.FREE, 2131231425);
        iconMap.put(PlanProfile.LAB, 2131231461);
        iconMap.put(PlanProfile.TEMP, 2131231453);
        iconMap.put(PlanProfile.WORK, 2131231439);
        iconMap.put(PlanProfile.UNDERCOVER, 2131231433);
        iconMap.put(PlanProfile.PEOPLE, 2131231421);
        iconMap.put(PlanProfile.PHOTO, 2131231457);
        iconMap.put(PlanProfile.SECRET, 2131231443);
        iconMap.put(PlanProfile.LETTER, 2131231447);
        iconMap.put(PlanProfile.AVATAR, 2131231429);
    }

    /**
     * Each constructor sets its background and the map before createDrawable, which reads both.
     */
    public CustomPlanIcon(Context context, PlanProfile profile) {
        super(context, profile, ItemStatus.NA);
        iconRes= 2131231415;
        setIconMap(iconMap);
        createDrawable();
    }

    public CustomPlanIcon(Context context, PlanProfile profile, int mode) {
        super(context, profile, ItemStatus.NA);
        iconRes= R.drawable.floating_action_button_bgd;
        setIconMap(iconMap);
        createDrawable();
    }

    public CustomPlanIcon(Context context, PlanProfile profile, ItemStatus status) {
        super(context, profile, status);
        setIconMap(iconMap);
        createDrawable();
    }
}
