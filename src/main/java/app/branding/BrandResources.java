/*
 * Resolves brand-specific drawables and strings from app resources and the credentials in
 * AppConfig, so AppConfig.init must have run first. Image types map to drawable ids through
 * getImageResId; the action bar and dialer colors come from credential fields that may name a
 * ColorThemes theme or hold a hex code, with a resource color as fallback.
 */
package app.branding;

import com.sydera.multilineforintune.R;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * The single-argument Resources.getDrawable and getColor used below are deprecated on newer
 * Android APIs.
 */
@SuppressWarnings("deprecation")
public class BrandResources {


    public enum TextType {
        DEFAULT_IDENTITY_NAME, ORBIC_IDENTITY_NAME, CUSTOMER_CARE_EMAIL
    }

    public enum ImageType {
        IMAGE_LOGO, IMAGE_LOGO_TITLE, IMAGE_FREE, IMAGE_WALKTHROUGH_TITLE, TAB_INDICATOR_COLOR, ACTION_BAR, DIALER_COLOR
    }

    public static Drawable getImageDrawable(ImageType imageType) {

        Drawable drawable = null;
        switch (imageType) {
            case TAB_INDICATOR_COLOR:
                drawable = AppConfig.getContext().getResources().getDrawable(R.color.tab_indicator);
                break;

            case IMAGE_LOGO:
            case IMAGE_LOGO_TITLE:
            case IMAGE_FREE:
            case IMAGE_WALKTHROUGH_TITLE:

                int resId = getImageResId(imageType);
                // -1 is getImageResId's marker for a type without an image, which leaves drawable
                // null.
                if (resId != -1) {
                    drawable = (AppConfig.getContext().getResources().getDrawable(resId));
                }
                break;

            case ACTION_BAR:
                // The credentials label carries the brand color. A theme name such as Blue passes
                // isValidColor, but the drawable then takes the currently selected theme's color,
                // not the named one.
                String getBrandColor = AppConfig.getCredentials().getLabel();
                if (!TextUtils.isEmpty(getBrandColor)) {
                    if (ColorThemes.isValidColor(getBrandColor)) {
                        int colorId = ColorThemes.getSelectedColorId();
                        drawable = new ColorDrawable((AppConfig.getContext().getResources().getColor(colorId)));
                    } else {
                        // A missing hash is added before parsing: 1E88E5 becomes #1E88E5. A value
                        // such as red becomes #red, which Color.parseColor rejects with an
                        // exception, so primary_color is used.
                        String hexColorCode = (getBrandColor.startsWith("#")) ? getBrandColor
                                : "#" + getBrandColor;
                        try {
                            drawable = new ColorDrawable(Color.parseColor(hexColorCode));
                        } catch (Exception e) {
                            int primaryColor = AppConfig.getContext().getResources().getColor(R.color.primary_color);
                            drawable = new ColorDrawable(primaryColor);

                        }
                    }
                } else {

                    int primaryColor = AppConfig.getContext().getResources().getColor(R.color.primary_color);
                    drawable = new ColorDrawable(primaryColor);
                }
                break;
            case DIALER_COLOR:
                // Same steps as ACTION_BAR, but the color comes from the credentials package name
                // field and falls back to secondary_color.
                String colorCode = AppConfig.getCredentials().getPackageName();
                if (!TextUtils.isEmpty(colorCode)) {
                    if (ColorThemes.isValidColor(colorCode)) {
                        int colorId = ColorThemes.getSelectedColorId();
                        drawable = new ColorDrawable((AppConfig.getContext().getResources().getColor(colorId)));
                    } else {
                        String hexColorCode = (colorCode.startsWith("#")) ? colorCode
                                : "#" + colorCode;
                        try {
                            drawable = new ColorDrawable(Color.parseColor(hexColorCode));
                        } catch (Exception e) {
                            int secondaryColor = AppConfig.getContext().getResources().getColor(R.color.secondary_color);
                            drawable = new ColorDrawable(secondaryColor);

                        }
                    }
                } else {

                    int secondaryColor = AppConfig.getContext().getResources().getColor(R.color.secondary_color);
                    drawable = new ColorDrawable(secondaryColor);
                }
                break;

            default:
                break;
        }
        return drawable;
    }
    /**
     * TAB_INDICATOR_COLOR yields a color id, while ACTION_BAR and DIALER_COLOR give -1 because
     * they have no resource id.
     */
    public static int getImageResId(ImageType imageType) {
        switch (imageType) {
            case IMAGE_LOGO:
                return R.drawable.image_logo;
            case IMAGE_LOGO_TITLE:
                return R.drawable.image_logo_title;
            case IMAGE_FREE:
                return R.drawable.image_free;
            case IMAGE_WALKTHROUGH_TITLE:
                return R.drawable.image_walkthrough_title;
            case TAB_INDICATOR_COLOR:
                return R.color.tab_indicator;
            default:
                return -1;
        }
    }

    private static String getCustomerCareEmail(TextType textType) {

        return null;
    }

    /**
     * Both identity names come from string resources through the context that AppConfig.init
     * stored.
     */
    public static String getText(TextType textType) {

        switch (textType) {
            case DEFAULT_IDENTITY_NAME:
                return AppConfig.getContext().getString(R.string.default_identity_name);

            case ORBIC_IDENTITY_NAME:
                return AppConfig.getContext().getString(R.string.secondary_identity_name);

            case CUSTOMER_CARE_EMAIL:
                return getCustomerCareEmail(textType);

            default:
                return null;
        }
    }
}
