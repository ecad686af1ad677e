package com.sydera.myids.ui.util;

import com.sydera.multilineforintune.R;

import app.log.SecureLog;

import app.valritor.AppStyleables;

import java.lang.reflect.Field;

public class ResourceLookup {
    private static final String LOG_TAG = "ResourceLookup";
    /**
     * Get the icon resource for the given name.
     *
     * The name is looked up as a field of the resource class and its id
     * is returned if it exists. If not, a default icon is returned.
     *
     * @param name field name of the resource
     * @return int
     */
    public static int getIconResId(String name) {
        int resId = lookupResourceId(name, AppStyleables.ContactsFeature.class);

        // Catches the -1 from a failed lookup and any other non-positive value, falling back to
        // icon_circle.
        if (resId <= 0)
            resId = R.drawable.icon_circle;

        return resId;
    }

    /**
     * Look up a resource id based on its member variable name.
     *
     * @param name field name of the resource
     * @return -1 if not found.
     */
    public static int lookupResourceId(String name, Class<?> clazz) {
        // getField sees only public fields, and getInt(null) needs a static int-compatible one;
        // any failure, including a null name, is logged and leaves -1.
        int resId = -1;

        try {
            Field field = clazz.getField(name);
            try {
                resId = field.getInt(null);
            } catch (Exception ex) {
                SecureLog.error(LOG_TAG, "Failed to get resource id: " + name, ex);
            }
        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "Failed to get resource id: " + name, ex);
        }

        return resId;
    }
}
