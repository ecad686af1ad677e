package com.sydera.myids.ui.onboarding;

public class ThemeInfo {

    private final int themeId;

    public ThemeInfo(int themeId) {
        this.themeId = themeId;
    } // end constructor

    /**
     * Returns true for every themeId.
     */
    public boolean isSupported() {
        return true;
    } // end method

} // end class
