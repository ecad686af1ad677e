package com.sydera.myids.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.contact.ItemStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * The single icon map also holds PLUS1, which PlanImageDrawable's maps lack.
 */
public class PlanIconDrawable extends PlanIcon {

  // drawable resource ids per plan
  private static Map<PlanProfile, Integer> planIcons = new HashMap<>();

  static {
    planIcons = new HashMap<>();
    planIcons.put(PlanProfile.NONE, 2131231418);

    planIcons.put(PlanProfile.FREE, 2131231425);
    planIcons.put(PlanProfile.LAB, 2131231461);
    planIcons.put(PlanProfile.TEMP, 2131231453);
    planIcons.put(PlanProfile.WORK, 2131231439);
    planIcons.put(PlanProfile.UNDERCOVER, 2131231433);

    planIcons.put(PlanProfile.PEOPLE, 2131231421);
    planIcons.put(PlanProfile.PHOTO, 2131231457);
    planIcons.put(PlanProfile.SECRET, 2131231443);
    planIcons.put(PlanProfile.LETTER, 2131231447);
    planIcons.put(PlanProfile.AVATAR, 2131231429);

    planIcons.put(PlanProfile.PLUS1, 2131231332);
  }

  /**
   * Uses ItemStatus.NA and its own iconRes; the three-argument constructor uses the same iconRes
   * with the given status.
   */
  public PlanIconDrawable(Context context, PlanProfile plan) {
    super(context, plan, ItemStatus.NA);
    iconRes = 2131231483;
    setIconMap(planIcons);
    createDrawable();
  }

  public PlanIconDrawable(Context context, PlanProfile plan, ItemStatus status) {
    super(context, plan, status);
    iconRes = 2131231483;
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
    // A null or unmapped plan falls back to the NONE icon, since HashMap.get returns null for
    // both.
    Integer res = planIcons.get(plan);
    return context.getDrawable(res == null ? planIcons.get(PlanProfile.NONE) : res);
  }

}
