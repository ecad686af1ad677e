/*
 * Base for the plan icons. It holds a context, profile and status, and stacks three layers into a
 * LayerDrawable: the background named by iconRes, the profile's drawable from iconMap, and a
 * status badge. Subclass constructors set iconRes and the map, then call createDrawable; instances
 * from the base constructors, create or copyWith have neither and build no drawable. select and
 * setStatus only change status, so the badge changes only after createDrawable runs again.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import app.contact.ItemStatus;
import app.log.SecureLog;

import com.sydera.multilineforintune.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a plan icon. For each plan profile we have different combination of
 * icons to be displayed across the application.
 * This class creates a layer drawable on these icons and status/selection icon,
 * to represent associated plan profile.
 *<br>
 */
public class PlanIcon {
    private static final String TAG = "PlanIcon";
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALT = 1;

    /**
     * Replaced by setIconMap with a subclass's static map, which is then shared by every instance
     * of that subclass.
     */
    protected Map<PlanProfile, Integer> iconMap = new HashMap<>();
    protected int iconRes;
    protected PlanProfile profile;
    protected LayerDrawable layerDrawable;
    protected Context context = null;

    protected ItemStatus status;
    private IconScreen screen;
    /**
     * Shared by all icons. Online and offline states, selected or not, get their own badge; every
     * other status gets the blank one.
     */
    protected static Map<ItemStatus, Integer> statusIcons = new HashMap<>();
    private int[] iconIds;

    static {
        statusIcons.put(ItemStatus.NA, R.drawable.icon_status_blank);
        statusIcons.put(ItemStatus.UNKNOWN, R.drawable.icon_status_blank);
        statusIcons.put(ItemStatus.SELECTED, R.drawable.icon_status_blank);
        statusIcons.put(ItemStatus.UNSELECTED, R.drawable.icon_status_blank);
        statusIcons.put(ItemStatus.ONLINE, com.sydera.emmsdk.R.drawable.icon_status_online);
        statusIcons.put(ItemStatus.OFFLINE, R.drawable.icon_status_offline);
        statusIcons.put(ItemStatus.ONLINE_SELECTED, com.sydera.emmsdk.R.drawable.icon_status_online);
        statusIcons.put(ItemStatus.OFFLINE_SELECTED, R.drawable.icon_status_offline);
    }

    private Character label;

    public PlanIcon(Context context, PlanProfile profile, IconScreen screen, ItemStatus status) {
        this.context = context;
        this.profile = profile;
        this.screen = screen;
        this.status = status;
    }

    public PlanIcon(Context context, PlanProfile profile, ItemStatus status) {
        this.context = context;
        this.profile = profile;
        this.status = status;
    }

    public PlanIcon(Context context, PlanProfile profile, IconScreen screen, ItemStatus status, int[] iconIds, Character label) {
        this.context = context;
        this.profile = profile;
        this.status = status;
        this.screen = screen;
        this.iconIds = iconIds;
    }

    public static PlanIcon create(Context context, PlanProfile profile, IconScreen screen, ItemStatus status, int[] iconIds, Character label) {
        PlanIcon planIcon = new PlanIcon(context, profile, screen, status, iconIds, label);
        return planIcon;
    }

    protected void setIconMap(Map<PlanProfile, Integer> map) {
        this.iconMap = map;
    }

    public PlanProfile getProfile() {
        return profile;
    }

    public ItemStatus getStatus() {
        return status;
    }

    public void select() {
        // Sets plain SELECTED, dropping any online or offline part of the previous status.
        status = ItemStatus.SELECTED;
    }

    public boolean isSelected() {
        return status == ItemStatus.SELECTED || status == ItemStatus.ONLINE_SELECTED || status == ItemStatus.OFFLINE_SELECTED;
    }

    /**
     * Any failure is caught and logged, leaving layerDrawable as it was. Examples are a missing
     * resource, a profile absent from iconMap, or a status absent from statusIcons.
     */
    public void createDrawable() {
        try {
            if (context != null) {
                Resources res = context.getResources();
                Drawable[] layeredDrawables = new Drawable[3];
                Drawable itemDrawable = context.getDrawable(iconRes);
                int measuredWidth = itemDrawable.getIntrinsicWidth();
                int measuredHeight = itemDrawable.getIntrinsicHeight();
                layeredDrawables[0] = itemDrawable;
                // With a null map or profile nothing is assigned, and getLayerDrawable keeps
                // returning its previous value.
                if (iconMap != null && profile != null){
                    // Unboxing a null lookup result throws, which is how an unmapped profile ends
                    // up in the catch below.
                    int itemIconRes = iconMap.get(profile);
                    Drawable itemIconDrawable = context.getDrawable(itemIconRes);
                    layeredDrawables[1] = itemIconDrawable;
                    int statusIconRes = statusIcons.get(status);
                    Drawable statusDrawable = context.getDrawable(statusIconRes);
                    layeredDrawables[2] = statusDrawable;
                    int statusIconWidth  = statusDrawable.getIntrinsicWidth();
                    int statusIconHeight = statusDrawable.getIntrinsicHeight();

                    layerDrawable = new LayerDrawable(layeredDrawables);

                    // Status icon is placed at the bottom-right corner
                    int statusWidth = (measuredWidth - statusIconWidth);
                    int statusHeight = (measuredHeight - statusIconHeight);
                    // Only the left and top are inset. A 96x96 background and a 24x24 badge give
                    // insets of 72 and 72, so the badge fills the last 24-pixel square; the
                    // profile layer spans the full bounds.
                    layerDrawable.setLayerInset(2, statusWidth, statusHeight, 0, 0);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "createDrawable exception :" + e.getMessage());
        }
    }

    public PlanIcon copyWith(Context context, PlanProfile profile, IconScreen screen, ItemStatus status) {

        // Returns a base PlanIcon, not an instance of the caller's subclass, and copies none of
        // the background, map or drawable.
        return new PlanIcon(context, profile, screen, status);
    }

    public void setStatus(ItemStatus itemStatus){
        this.status = itemStatus;
    }

    public LayerDrawable getLayerDrawable() {
        return this.layerDrawable;
    }
}
