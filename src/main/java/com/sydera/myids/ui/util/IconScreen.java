package com.sydera.myids.ui.util;

/**
 * Denotes the type of screen which needs icon.
 *
 */
public enum IconScreen {
    /**
     * PlanIcon only stores this value; createDrawable does not read it.
     */
    DASHBOARD, SETUP, CALL, CUSTOMIZE, SELECTED, CUSTOM
}
