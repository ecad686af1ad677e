/*
 * Provides view-type constants, inflates the custom_view layout and returns brand icons;
 * VIEW_TYPE_FOUR is what AppConfig reports as the plan icon type.
 */
package app.branding;

import com.sydera.multilineforintune.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewHelper {
    public static final int VIEW_TYPE_ONE = 1;
    public static final int VIEW_TYPE_TWO = 2;
    public static final int VIEW_TYPE_THREE = 3;
    public static final int VIEW_TYPE_FOUR = 4;

    /**
     * attachToRoot is false: the parent supplies layout parameters, but the caller must add the
     * view.
     */
    public static View createView(Context mContext, LayoutInflater mLayoutInflater,
            ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.custom_view, parent, false);
    }

    /**
     * Reads the icon from AppConfig credentials, so AppConfig.init must have run.
     */
    public static Drawable getPlaceholderIcon() {

        return AppConfig.getCredentials().getIcon();

    }

    public static int getDefaultIconRes() {
        return R.drawable.default_icon;
    }
}
