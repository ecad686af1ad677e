/*
 * A PlanIcon whose icons come from a static map that assigns each PlanProfile a light-theme
 * drawable resource, drawn with plan_icon_bg as its background resource. Both constructors set
 * that background and the map before createDrawable is called. The static getPlanDrawable returns
 * a single plan's icon drawable without building a PlanIcon.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.contact.ItemStatus;
import com.sydera.multilineforintune.R;

import java.util.HashMap;
import java.util.Map;

public class PlanIconDrawable extends PlanIcon {

  // drawable resource ids per plan
  private static Map<PlanProfile, Integer> planIcons = new HashMap<>();

  static {
    planIcons = new HashMap<>();
    planIcons.put(PlanProfile.NONE, R.drawable.plan_icon_none);

    planIcons.put(PlanProfile.FREE, R.drawable.plan_icon_business_light);
    planIcons.put(PlanProfile.LAB, R.drawable.plan_icon_travel_light);
    planIcons.put(PlanProfile.TEMP, R.drawable.plan_icon_receptionist_light);
    planIcons.put(PlanProfile.WORK, R.drawable.plan_icon_executive_light);
    planIcons.put(PlanProfile.UNDERCOVER, R.drawable.plan_icon_callcenter_light);

    planIcons.put(PlanProfile.PEOPLE, R.drawable.plan_icon_building_light);
    planIcons.put(PlanProfile.PHOTO, R.drawable.plan_icon_stores_light);
    planIcons.put(PlanProfile.SECRET, R.drawable.plan_icon_house_light);
    planIcons.put(PlanProfile.LETTER, R.drawable.plan_icon_nametag_light);
    planIcons.put(PlanProfile.AVATAR, R.drawable.plan_icon_call_light);

    planIcons.put(PlanProfile.PLUS1, R.drawable.plan_icon_plus1);
  }

  /**
   * Uses ItemStatus.NA and its own iconRes; the three-argument constructor uses the same iconRes
   * with the given status.
   */
  public PlanIconDrawable(Context context, PlanProfile plan) {
    // Status is fixed to NA; iconRes and the map are assigned after super returns and before
    // createDrawable is called.
    super(context, plan, ItemStatus.NA);
    iconRes = R.drawable.plan_icon_bg;
    setIconMap(planIcons);
    createDrawable();
  }

  public PlanIconDrawable(Context context, PlanProfile plan, ItemStatus status) {
    super(context, plan, status);
    iconRes = R.drawable.plan_icon_bg;
    setIconMap(planIcons);
    createDrawable();
  }

  /**
   * Returns the icon for the plan, falling back to the NONE icon.
   * @param context
   * @param plan
   * @return
   */
  public static Drawable getPlanDrawable(Context context, PlanProfile plan) {
    // A plan with no entry, or null, falls back to NONE's resource, plan_icon_none.
    Integer res = planIcons.get(plan);
    return context.getDrawable(res == null ? planIcons.get(PlanProfile.NONE) : res);
  }

}
