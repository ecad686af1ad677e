/*
 * Supplies the branding values of the AppInfo contract, reading most of them from the app's
 * initial configuration on every call. getPackageName and getBackgroundColor both return the
 * dialer color, getLabel returns the theme color, getDescription the product title and getCategory
 * the company title. The icon is the default icon resource, the version comes from DeviceUtil and
 * the key from MyIDsApplication's on-demand value, while isEnabled returns false.
 */
package com.sydera.myids.util;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.branding.ViewHelper;
import app.model.AppInfo;
import com.sydera.myids.app.MyIDsApplication;

public class BrandingHelper implements AppInfo {
    private static final String TAG = "BrandingHelper";

    @Override
    public String getPackageName() {
        return MyIDsApplication.getMainConfig().getInitialConfig().getDialerColor();
    }

    @Override
    public String getLabel() {
        return MyIDsApplication.getMainConfig().getInitialConfig().getThemeColor();
    }

    @Override
    public Drawable getIcon() {
        // getDrawable on the application context resolves the resource with the application's
        // theme, not an activity's.
        final Drawable icon = MyIDsApplication.getContext().getDrawable(ViewHelper.getDefaultIconRes());
        // The branding icon path is read but not applied; the default icon is always returned
        TextUtils.isEmpty(MyIDsApplication.getMainConfig().getInitialConfig().getProductLogoFile());
        return icon;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getVersion() {
        return DeviceUtil.getAppVersion();
    }

    @Override
    public String getDescription() {
        return MyIDsApplication.getMainConfig().getInitialConfig().getProductTitle();
    }

    @Override
    public String getCategory() {
        return MyIDsApplication.getMainConfig().getInitialConfig().getCompanyTitle();
    }

    @Override
    public String getKey() {
        return MyIDsApplication.getOnDemandValue();
    }

    @Override
    public String getBackgroundColor() {
        return MyIDsApplication.getMainConfig().getInitialConfig().getDialerColor();
    }
}
