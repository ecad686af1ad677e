/*
 * Resolves theme-dependent resources: style ids, drawables and a text colour looked up through
 * theme attributes. Each lookup turns an attribute into a resource id with obtainStyledAttributes,
 * recycles the TypedArray, then loads the drawable with the theme on API 21 and later. Identity
 * icons take the path getIdentityDrawable to getIdentityIcon to getIdentityIconResId, where the
 * identity's stored icon number is mapped through PlanProfile to one themed icon attribute.
 * Whether the theme is dark comes from the theme colour string in the app's initial configuration,
 * not from any passed Theme.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.contact.Identity;
import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.PlanProfile;

public class ThemeUtils {

    private static final String TAG = "ThemeUtil";

    /**
     * Picks the Light variant when isDarkTheme reports the configured theme colour as dark, and
     * the plain NoActionBar style otherwise.
     */
    public static int getNoActionBarTheme(){
        if(isDarkTheme())
            return R.style.Theme_NoActionBarTheme_Light;
         else
            return R.style.Theme_NoActionBarTheme;

    }

    public static Drawable getThemedDrawable(Context context, Resources.Theme theme, int attr) {
        // Resolves the attribute against the theme; getResourceId yields 0 when the attribute is
        // absent or not a resource reference, and that 0 is passed on to the drawable lookup.
        TypedArray ta = theme.obtainStyledAttributes(new int[]{attr});
        int icon = ta.getResourceId(0, 0);
        Drawable drawable;
        // From API 21 the theme-aware getDrawable overload is used so attributes inside the
        // drawable resolve against the passed theme.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            drawable = context.getResources().getDrawable(icon, theme);
        else
            drawable = context.getDrawable(icon);
        // Recycled only after the id has been read, since a recycled TypedArray must not be
        // accessed again.
        ta.recycle();
        return drawable;
    }

    /**
     * Returns the default person icon when identity is null, and null when context is null. Otherwise it returns the
     * themed plan icon for the identity's stored icon value.
     */
    public static Drawable getIdentityDrawable(Context context, Resources.Theme theme, Identity identity) {
        Drawable drawable = (context != null) ? context.getDrawable(R.drawable.ic_person_default) : null;

        if(context != null && identity != null) {
            String identityIcon = SettingPersist.getIdentitySetting(SettingItem.IdentityIcon, identity);

            int svcId;

            // falls back to icon id 1 when no icon is stored or the stored one is 0
            if(TextUtils.isEmpty(identityIcon)) {
                svcId = 1;
            } else {
                // A non-numeric stored value makes Integer.valueOf throw NumberFormatException,
                // which is not caught in this method.
                svcId = Integer.valueOf(identityIcon);
                if(svcId == 0)
                    svcId = 1;
            }

            drawable = getIdentityIcon(context, theme, svcId);
        }

        return drawable;
    }

    public static int getAttrResourceId(Context context, Resources.Theme theme, int attr) {
        TypedArray ta = theme.obtainStyledAttributes(new int[]{attr});
        int icon = ta.getResourceId(0, 0);
        ta.recycle();
        return icon;
    }

    private static int getIdentityIconResId(Context context, Resources.Theme theme, int svcId) {
        // The work icon is the fallback result, used when the number maps to no PlanProfile or to
        // a profile with no case below.
        int rsrcId = getAttrResourceId(context, theme, R.attr.themedIconWork);

        // When Plus1 is enabled in the initial configuration the identity's own number is ignored
        // and every identity gets the PLUS1 icon.
        if(MyIDsApplication.getMainConfig().getInitialConfig().isPlus1Enabled())
            svcId = PlanProfile.PLUS1.getValue();

        PlanProfile p_ = PlanProfile.fromValue(svcId);

        if(p_ != null) {
            int attrId;

            // Each profile maps to a theme attribute rather than a drawable id, so the concrete
            // icon depends on the theme passed in.
            switch (p_) {
                case WORK:
                    attrId = R.attr.themedIconWork;
                    break;
                case PHOTO:
                    attrId = R.attr.themedIconPhoto;
                    break;
                case SECRET:
                    attrId = R.attr.themedIconSecret;
                    break;
                case PEOPLE:
                    attrId = R.attr.themedIconPeople;
                    break;
                case UNDERCOVER:
                    attrId = R.attr.themedIconUndercover;
                    break;
                case TEMP:
                    attrId = R.attr.themedIconTemp;
                    break;
                case FREE:
                    attrId = R.attr.themedIconFree;
                    break;
                case LAB:
                    attrId = R.attr.themedIconLab;
                    break;
                case LETTER:
                    attrId = R.attr.themedIconTravel;
                    break;
                case PLUS1:
                    attrId = R.attr.themedIconPlus1;
                    break;
                case AVATAR:
                    attrId = R.attr.themedIconCall;
                    break;
                default:
                    return rsrcId;
            }

            rsrcId = getAttrResourceId(context, theme, attrId);
        }

        return rsrcId;
    }

    public static Drawable getIdentityIcon(Context context, Resources.Theme theme, int svcId) {
        int rsrcId = getIdentityIconResId(context, theme, svcId);

        SecureLog.debug(TAG, "getIdentityIcon() - rsrcId: " + rsrcId);
        // Logs whether the resolved id equals the travel_light drawable; the result is only logged
        // and does not change which drawable is returned.
        SecureLog.debug(TAG, "getIdentityIcon() - lite: " + ((rsrcId == R.drawable.travel_light) ? "true" : "false"));


        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            return context.getResources().getDrawable(rsrcId, theme);

        return context.getDrawable(rsrcId);
    }

    public static int getTextColor(Context context, Resources.Theme theme) {
        // Reads the textColor attribute as a resource id and loads it as a drawable; the cast
        // below requires that resource to be a colour, otherwise ClassCastException is thrown.
        TypedArray textColor = theme.obtainStyledAttributes(new int[]{R.attr.textColor});
        int ataTc = textColor.getResourceId(0, 0);
        ColorDrawable cdtc;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            cdtc = (ColorDrawable)context.getResources().getDrawable(ataTc, theme);
        else
            cdtc = (ColorDrawable)context.getDrawable(ataTc);
        textColor.recycle();
        return cdtc.getColor();
    }

    public static boolean isDarkTheme(){
        int textColor = 0;
        // The colour string must be in a form Color.parseColor accepts, for example "#RRGGBB".
        String textColorHex = MyIDsApplication.getMainConfig().getInitialConfig().getThemeColor();
        if(!TextUtils.isEmpty(textColorHex)) {
            try {
                textColor = Color.parseColor(textColorHex);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // An empty or unparsable colour string leaves textColor at 0, and that 0 is what
        // ColorUtils.isDarkColor judges.
        return ColorUtils.isDarkColor(textColor);
    }
}
