/*
 * Static helpers for plan icons. They turn a drawable into a bitmap, list one unselected icon per
 * customisable profile, and return profile drawable ids ordered FREE to AVATAR, either themed or
 * light-only.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.contact.ItemStatus;
import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanIconUtil {
    public static final String LOG_TAG = "PlanIconUtil";

    /**
     * Returns null for a null drawable or if creating the bitmap throws. A failure while drawing
     * is logged and the undrawn bitmap is returned.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {

        Bitmap bitmap = null;
        try {
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    if (bitmapDrawable.getBitmap() != null) {
                        // A BitmapDrawable's existing bitmap is returned directly, ignoring w and
                        // h.
                        return bitmapDrawable.getBitmap();
                    }
                }

                // Shape and colour drawables report -1 as their intrinsic size, so the caller's w
                // x h is used: -1 x -1 with w = h = 200 yields a 200x200 bitmap.
                if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                }

                Canvas canvas = new Canvas(bitmap);
                // Bounds are set to the full bitmap so the drawable is scaled to fill it.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "drawableToBitmap exception : " + ex.getMessage());
        }
        return bitmap;
    }

    public static List<PlainIcon> getAllCustomizeIcons(Context context) {
        // Stays null when context is null; if a constructor throws, the icons added so far are
        // returned.
        List<PlainIcon> icons = null;
        if (context != null) {
            try {
                icons = new ArrayList<>();
                // NONE and PLUS1 are left out, so the list has 10 entries in value order.
                PlanProfile[] profiles = {
                        PlanProfile.FREE, PlanProfile.LAB, PlanProfile.TEMP,
                        PlanProfile.WORK, PlanProfile.UNDERCOVER, PlanProfile.PEOPLE,
                        PlanProfile.PHOTO, PlanProfile.SECRET, PlanProfile.LETTER,
                        PlanProfile.AVATAR};

                for (PlanProfile p : profiles) {
                    icons.add(new PlainIcon(context, p, ItemStatus.UNSELECTED));
                }

            } catch (Exception ex) {
                SecureLog.error(LOG_TAG, "getAllCustomizeIcons exception : " + ex.getMessage());
            }
        }
        return icons;
    }

    public static int[] getThemedPlanIconIds() {
        SecureLog.info(LOG_TAG, "According to theme the plan icons are changing");
        // Checked on every call, so callers get the set matching the current theme; each call
        // returns a new array.
        if (ThemeUtils.isDarkTheme()) {
            // Same order as PlanProfile values 1 to 10 and CustomPlanIcon's map; index 0 is the
            // business drawable used for FREE.
            return new int[]{
                    R.drawable.plan_icon_business_dark,
                    R.drawable.plan_icon_travel_dark,
                    R.drawable.plan_icon_receptionist_dark,
                    R.drawable.plan_icon_executive_dark,
                    R.drawable.plan_icon_callcenter_dark,
                    R.drawable.plan_icon_building_dark,
                    R.drawable.plan_icon_stores_dark,
                    R.drawable.plan_icon_house_dark,
                    R.drawable.plan_icon_nametag_dark,
                    R.drawable.plan_icon_call_dark
            };
        } else {
            return new int[]{
                    R.drawable.plan_icon_business_light,
                    R.drawable.plan_icon_travel_light,
                    R.drawable.plan_icon_receptionist_light,
                    R.drawable.plan_icon_executive_light,
                    R.drawable.plan_icon_callcenter_light,
                    R.drawable.plan_icon_building_light,
                    R.drawable.plan_icon_stores_light,
                    R.drawable.plan_icon_house_light,
                    R.drawable.plan_icon_nametag_light,
                    R.drawable.plan_icon_call_light
            };
        }
    }

    /**
     * Ignores the theme and has 11 entries: the ten light drawables followed by plan_icon_policy,
     * which none of the icon maps pairs with a profile.
     */
    public static int[] getDefaultPlanIconIds() {
        return new int[]{
                R.drawable.plan_icon_business_light,
                R.drawable.plan_icon_travel_light,
                R.drawable.plan_icon_receptionist_light,
                R.drawable.plan_icon_executive_light,
                R.drawable.plan_icon_callcenter_light,
                R.drawable.plan_icon_building_light,
                R.drawable.plan_icon_stores_light,
                R.drawable.plan_icon_house_light,
                R.drawable.plan_icon_nametag_light,
                R.drawable.plan_icon_call_light,
                R.drawable.plan_icon_policy
        };
    }

}
