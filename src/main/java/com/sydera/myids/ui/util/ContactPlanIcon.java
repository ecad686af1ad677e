package com.sydera.myids.ui.util;

import android.content.Context;

import app.contact.ItemStatus;

import com.sydera.multilineforintune.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a contact icon. Depending upon given plan profiles
 * associated drawables are used to create layer drawable.
 *
 */
public class ContactPlanIcon extends PlanIcon{

    /**
     * Only NONE and AVATAR have icons; any other profile makes createDrawable log a failure and
     * build no layer drawable.
     */
    private static Map<PlanProfile, Integer> iconMap = new HashMap<>();

    static {
        iconMap = new HashMap<>();
        iconMap.put(PlanProfile.NONE, R.drawable.plan_icon_none);
        iconMap.put(PlanProfile.AVATAR, R.drawable.icon_dp_big);
    }

    public ContactPlanIcon(Context context, PlanProfile profile, ItemStatus status) {
        super(context, profile, status);
        iconRes= R.drawable.contact_profile_whitebg;
        setIconMap(iconMap);
        createDrawable();
    }
}
