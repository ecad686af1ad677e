/*
 * Maps plan profiles to drawable resource ids in two sets, the plain icons and the "_alt" icons.
 * The static map is built once, when the class is first loaded, from ThemeUtils.isDarkTheme().
 * That theme choice then fixes the set used by the constructor, getIcon and getIconResId for the
 * rest of the process. getIconForTheme ignores the static map and builds its own map on each call
 * from the isAgent argument, and that map also covers PLUS1. The constructor hands the static map
 * to the PlanIcon superclass and then calls createDrawable.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.ThemeUtils;

import app.contact.ItemStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Plan icon drawable that maps each plan profile to a drawable resource,
 * choosing the alternate set for the agent theme.
 */
public class IconDrawables extends PlanIcon
{

    // Where the icon definition resides
    private static Map<PlanProfile,Integer> iconMap;



    // Static Icon Mapping
    static {

        // The theme is read only here, at class initialization, so a later theme change does not
        // rebuild the map.
        boolean isAgent = ThemeUtils.isDarkTheme();

        // Both branches map the same eleven profiles and differ only in the "_alt" suffix; NONE
        // uses icon_none in both.
        if (isAgent) {

            iconMap = new HashMap<>();
            iconMap.put(PlanProfile.NONE,      R.drawable.icon_none);
            iconMap.put(PlanProfile.FREE,      R.drawable.icon_free_alt);
            iconMap.put(PlanProfile.LAB,       R.drawable.icon_lab_alt);
            iconMap.put(PlanProfile.TEMP,      R.drawable.icon_temp_alt);
            iconMap.put(PlanProfile.WORK,      R.drawable.icon_work_alt);
            iconMap.put(PlanProfile.UNDERCOVER, R.drawable.icon_undercover_alt);
            iconMap.put(PlanProfile.PEOPLE,    R.drawable.icon_people_alt);
            iconMap.put(PlanProfile.PHOTO,     R.drawable.icon_photo_alt);
            iconMap.put(PlanProfile.SECRET,    R.drawable.icon_secret_alt);
            iconMap.put(PlanProfile.LETTER,    R.drawable.icon_letter_alt);
            iconMap.put(PlanProfile.AVATAR,    R.drawable.icon_avatar_alt);
        } else {
            iconMap = new HashMap<>();
            iconMap.put(PlanProfile.NONE,      R.drawable.icon_none);
            iconMap.put(PlanProfile.FREE,      R.drawable.icon_free);
            iconMap.put(PlanProfile.LAB,       R.drawable.icon_lab);
            iconMap.put(PlanProfile.TEMP,      R.drawable.icon_temp);
            iconMap.put(PlanProfile.WORK,      R.drawable.icon_work);
            iconMap.put(PlanProfile.UNDERCOVER, R.drawable.icon_undercover);
            iconMap.put(PlanProfile.PEOPLE,    R.drawable.icon_people);
            iconMap.put(PlanProfile.PHOTO,     R.drawable.icon_photo);
            iconMap.put(PlanProfile.SECRET,    R.drawable.icon_secret);
            iconMap.put(PlanProfile.LETTER,    R.drawable.icon_letter);
            iconMap.put(PlanProfile.AVATAR,    R.drawable.icon_avatar);
        }
    } // END STATIC

    /**
     * Sets the inherited iconRes to the default background id and passes the static map up to
     * PlanIcon. Only after both are set does it call createDrawable.
     */
    public IconDrawables(Context context, PlanProfile profile, ItemStatus status) {
        super(context, profile, status);
        // default icon resource
        iconRes = R.drawable.plan_icon_bg_default;

        setIconMap(iconMap);
        createDrawable();
    }


    /**
     * Profiles missing from the static map fall back to NONE's icon. For example, PLUS1 has no
     * entry here, so getIcon(context, PLUS1) returns icon_none. On Lollipop and later the drawable
     * is resolved against the context's theme.
     */
    public static Drawable getIcon( Context context, PlanProfile profile) {

        Integer resId = iconMap.get(profile);
        if ( resId == null )
            resId = iconMap.get( PlanProfile.NONE );

        Drawable icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            icon = context.getResources().getDrawable(resId,context.getTheme());
        } else {
            icon = context.getResources().getDrawable(resId);
        }

        return icon;
    }

    /**
     * Builds a fresh local map that shadows the static field, choosing the set from isAgent rather
     * than from the theme read at class load. Only this map contains PLUS1, with a separate image
     * for each set.
     */
    public static Drawable getIconForTheme( Context context, PlanProfile profile, boolean isAgent) {

        // The map is a raw type, so the lookups below cast their results to Integer.
        Map iconMap = new HashMap<>();

        if (!isAgent) {
            iconMap.put(PlanProfile.NONE, R.drawable.icon_none);
            iconMap.put(PlanProfile.FREE, R.drawable.icon_free);
            iconMap.put(PlanProfile.LAB, R.drawable.icon_lab);
            iconMap.put(PlanProfile.TEMP, R.drawable.icon_temp);
            iconMap.put(PlanProfile.WORK, R.drawable.icon_work);
            iconMap.put(PlanProfile.UNDERCOVER,R.drawable.icon_undercover );
            iconMap.put(PlanProfile.PEOPLE, R.drawable.icon_people);
            iconMap.put(PlanProfile.PHOTO, R.drawable.icon_photo);
            iconMap.put(PlanProfile.SECRET, R.drawable.icon_secret);
            iconMap.put(PlanProfile.LETTER, R.drawable.icon_letter);
            iconMap.put(PlanProfile.AVATAR, R.drawable.icon_avatar);
            iconMap.put( PlanProfile.PLUS1, R.drawable.plus1_lite_img);
        } else {
            iconMap.put(PlanProfile.NONE, R.drawable.icon_none);
            iconMap.put(PlanProfile.FREE, R.drawable.icon_free_alt);
            iconMap.put(PlanProfile.LAB, R.drawable.icon_lab_alt);
            iconMap.put(PlanProfile.TEMP, R.drawable.icon_temp_alt);
            iconMap.put(PlanProfile.WORK, R.drawable.icon_work_alt);
            iconMap.put(PlanProfile.UNDERCOVER,R.drawable.icon_undercover_alt );
            iconMap.put(PlanProfile.PEOPLE, R.drawable.icon_people_alt);
            iconMap.put(PlanProfile.PHOTO, R.drawable.icon_photo_alt);
            iconMap.put(PlanProfile.SECRET, R.drawable.icon_secret_alt);
            iconMap.put(PlanProfile.LETTER, R.drawable.icon_letter_alt);
            iconMap.put(PlanProfile.AVATAR, R.drawable.icon_avatar_alt);
            iconMap.put( PlanProfile.PLUS1, R.drawable.plus1_agent_img);
        }

        // Unknown profiles fall back to NONE here as well, for example a profile added to the enum
        // later but not to this map.
        Integer resId = (Integer) iconMap.get(profile);
        if ( resId == null )
            resId = (Integer) iconMap.get( PlanProfile.NONE );

        Drawable icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            icon = context.getResources().getDrawable(resId,context.getTheme());
        } else {
            icon = context.getDrawable(resId);
        }

        return icon;
    }
    /**
     * Unlike getIcon, this has no NONE fallback, so callers must pass a profile that the static
     * map contains; PLUS1, for example, is not in it.
     */
    public static int getIconResId( PlanProfile profile ) {
        Integer resId = iconMap.get(profile);
        return resId.intValue();
    }

}
