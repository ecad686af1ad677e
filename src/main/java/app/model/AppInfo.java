package app.model;

import android.graphics.drawable.Drawable;

/**
 * Read-only view of an app entry; no setters are declared.
 */
public interface AppInfo {
    public String getPackageName();
    public String getLabel();
    public Drawable getIcon();
    public boolean isEnabled();
    public String getVersion();
    public String getDescription();
    public String getCategory();
    public String getKey();
    /**
     * Branded colour string for Color.parseColor; empty when no branding sets one.
     */
    public String getBackgroundColor();
}
