/*
 * Builds the placeholder icon: the plus background under the empty-contact drawable for PLUS1, or
 * under the blank drawable for NONE. Other profiles have no map entry, so createDrawable's lookup
 * fails, is logged, and no layer drawable is built.
 */
package com.sydera.myids.ui.util;

import android.content.Context;

import app.contact.ItemStatus;

import com.sydera.multilineforintune.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a placeholder plan icon. It does not represent a particular
 * plan profile/letter icon.
 */
public class PlaceholderPlanIcon extends PlanIcon{

    private static Map<PlanProfile, Integer> iconMap = new HashMap<>();

    static {
        iconMap = new HashMap<>();
        iconMap.put(PlanProfile.NONE, R.drawable.plan_icon_none);
        iconMap.put(PlanProfile.PLUS1, R.drawable.empty_default_contact_icon);
    }

    public PlaceholderPlanIcon(Context context, PlanProfile profile, ItemStatus status) {
        super(context, profile, status);
        iconRes= R.drawable.plan_icon_plus1;
        setIconMap(iconMap);
        createDrawable();
    }
}
