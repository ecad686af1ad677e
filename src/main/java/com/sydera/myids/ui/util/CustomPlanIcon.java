/*
 * Builds plan icons whose profile layer comes from a fixed map of light-theme drawables. The
 * constructors differ only in the background drawable and in the status passed to PlanIcon. Each
 * one calls createDrawable right after setting the map.
 */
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

    private static Map<PlanProfile, Integer> iconMap = new HashMap<>();

    static {
        // Pairs each profile with the drawable at the same position in getThemedPlanIconIds' light
        // list, FREE first. PLUS1 has no entry, so createDrawable's lookup for it fails and is
        // logged.
        iconMap = new HashMap<>();
        iconMap.put(PlanProfile.NONE, R.drawable.plan_icon_none);
        iconMap.put(PlanProfile.FREE, R.drawable.plan_icon_business_light);
        iconMap.put(PlanProfile.LAB, R.drawable.plan_icon_travel_light);
        iconMap.put(PlanProfile.TEMP, R.drawable.plan_icon_receptionist_light);
        iconMap.put(PlanProfile.WORK, R.drawable.plan_icon_executive_light);
        iconMap.put(PlanProfile.UNDERCOVER, R.drawable.plan_icon_callcenter_light);
        iconMap.put(PlanProfile.PEOPLE, R.drawable.plan_icon_building_light);
        iconMap.put(PlanProfile.PHOTO, R.drawable.plan_icon_stores_light);
        iconMap.put(PlanProfile.SECRET, R.drawable.plan_icon_house_light);
        iconMap.put(PlanProfile.LETTER, R.drawable.plan_icon_nametag_light);
        iconMap.put(PlanProfile.AVATAR, R.drawable.plan_icon_call_light);
    }

    public CustomPlanIcon(Context context, PlanProfile profile) {
        super(context, profile, ItemStatus.NA);
        iconRes= R.drawable.plan_icon_bg_custom;
        setIconMap(iconMap);
        createDrawable();
    }

    public CustomPlanIcon(Context context, PlanProfile profile, int mode) {
        super(context, profile, ItemStatus.NA);
        // Same as the two-argument form, except that the background is the floating-action-button
        // drawable.
        iconRes= R.drawable.floating_action_button_bgd;
        setIconMap(iconMap);
        createDrawable();
    }

    public CustomPlanIcon(Context context, PlanProfile profile, ItemStatus status) {
        super(context, profile, status);
        // iconRes is not assigned here, so it keeps its default of 0.
        setIconMap(iconMap);
        createDrawable();
    }
}
