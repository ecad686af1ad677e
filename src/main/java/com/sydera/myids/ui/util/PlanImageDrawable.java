/*
 * A two-variant plan image. This object builds a dark variant from darkPlanImages over a dark
 * background, and it holds a second PlanIcon built from lightPlanImages over a light background.
 * The outer variant is built with UNSELECTED status and the inner with SELECTED, so a caller can
 * choose between getDrawable and getInnerDrawable to show either state. An ImageView can be
 * attached through setImageView; this class only stores it.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.contact.ItemStatus;
import com.sydera.multilineforintune.R;

import java.util.HashMap;
import java.util.Map;

public class PlanImageDrawable extends PlanIcon {

  private static Map<PlanProfile, Integer> darkPlanImages = new HashMap<>();
  private static Map<PlanProfile, Integer> lightPlanImages = new HashMap<>();

  static {
    darkPlanImages = new HashMap<>();
    // NONE uses the same resource id in both maps here and in PlanIconDrawable; there is
    // no PLUS1 entry, unlike PlanIconDrawable.
    darkPlanImages.put(PlanProfile.NONE, R.drawable.plan_icon_none);

    darkPlanImages.put(PlanProfile.FREE, R.drawable.plan_image_business_dark);
    darkPlanImages.put(PlanProfile.LAB, R.drawable.plan_image_travel_dark);
    darkPlanImages.put(PlanProfile.TEMP, R.drawable.plan_image_receptionist_dark);
    darkPlanImages.put(PlanProfile.WORK, R.drawable.plan_image_executive_dark);
    darkPlanImages.put(PlanProfile.UNDERCOVER, R.drawable.plan_image_callcenter_dark);

    darkPlanImages.put(PlanProfile.PEOPLE, R.drawable.plan_image_building_dark);
    darkPlanImages.put(PlanProfile.PHOTO, R.drawable.plan_image_stores_dark);
    darkPlanImages.put(PlanProfile.SECRET, R.drawable.plan_image_house_dark);
    darkPlanImages.put(PlanProfile.LETTER, R.drawable.plan_image_nametag_dark);
    darkPlanImages.put(PlanProfile.AVATAR, R.drawable.plan_image_call_dark);

    //light icons
    lightPlanImages = new HashMap<>();
    lightPlanImages.put(PlanProfile.NONE, R.drawable.plan_icon_none);

    lightPlanImages.put(PlanProfile.FREE, R.drawable.plan_image_business_light);
    lightPlanImages.put(PlanProfile.LAB, R.drawable.plan_image_travel_light);
    lightPlanImages.put(PlanProfile.TEMP, R.drawable.plan_image_receptionist_light);
    lightPlanImages.put(PlanProfile.WORK, R.drawable.plan_image_executive_light);
    lightPlanImages.put(PlanProfile.UNDERCOVER, R.drawable.plan_image_callcenter_light);

    lightPlanImages.put(PlanProfile.PEOPLE, R.drawable.plan_image_building_light);
    lightPlanImages.put(PlanProfile.PHOTO, R.drawable.plan_image_stores_light);
    lightPlanImages.put(PlanProfile.SECRET, R.drawable.plan_image_house_light);
    lightPlanImages.put(PlanProfile.LETTER, R.drawable.plan_image_nametag_light);
    lightPlanImages.put(PlanProfile.AVATAR, R.drawable.plan_image_call_light);
  }

  private ImageView imageView;
  private PlanIcon innerDrawable;

  public PlanImageDrawable(Context context, PlanProfile plan, ItemStatus status) {
    super(context, plan, ItemStatus.UNSELECTED);

    // Map and background are set after super returns and before createDrawable is called, the same
    // order PlanIconDrawable uses.
    setIconMap(darkPlanImages);
    iconRes = R.drawable.plan_image_bg_dark;
    createDrawable();

    // The inner PlanIcon gets its map and its iconRes field set from here and is then built the
    // same way; it shares the plan but draws from the light map.
    innerDrawable = new PlanIcon(context, plan, ItemStatus.SELECTED);
    innerDrawable.setIconMap(lightPlanImages);
    innerDrawable.iconRes = R.drawable.plan_image_bg_light;
    innerDrawable.createDrawable();
  }

  public ImageView getImageView() {
    return imageView;
  }

  public void setImageView(ImageView imageView) {
    this.imageView = imageView;
  }


  /**
   * Each getter returns the layer drawable of its own PlanIcon: this one the inner light variant,
   * getDrawable the outer dark one.
   */
  public android.graphics.drawable.Drawable getInnerDrawable() {
    return innerDrawable.getLayerDrawable();
  }

  public android.graphics.drawable.Drawable getDrawable() {
    return getLayerDrawable();
  }
}
