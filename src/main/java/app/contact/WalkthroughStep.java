/*
 * Defines five walkthrough steps, ZERO to FOUR, each holding the resource ids for its icon,
 * background color, title, body text and button label, which callers read through the getters.
 */
package app.contact;

import com.sydera.emmsdk.R;

/**
 * Walk Through Steps
 * <br/>
 * Encapsulates attributes of a walk through step.
 */
public enum WalkthroughStep {
    /**
     * Icon, color, title and text come from the emmsdk R class, while the button label comes from
     * the multilineforintune R class.
     */
    ZERO(
        R.drawable.walkthrough_icon_0,
        R.color.walkthrough_background_0,
        R.string.walkthrough_title_0,
        R.string.walkthrough_text_0,
        com.sydera.multilineforintune.R.string.skip
    ),
    ONE(
        R.drawable.walkthrough_icon_1,
        R.color.walkthrough_background_1,
        R.string.walkthrough_title_1,
        R.string.walkthrough_text_1,
        com.sydera.multilineforintune.R.string.skip
    ),
    TWO(
        R.drawable.walkthrough_icon_6,
        R.color.walkthrough_background_2,
        R.string.walkthrough_title_2,
        R.string.walkthrough_text_2,
        com.sydera.multilineforintune.R.string.skip
    ),
    THREE(
        R.drawable.walkthrough_icon_3,
        R.color.walkthrough_background_3,
        R.string.walkthrough_title_3,
        R.string.walkthrough_text_3,
        com.sydera.multilineforintune.R.string.skip
    ),
    /**
     * The last step's button uses the got_it string, while every earlier step uses skip.
     */
    FOUR(
        R.drawable.walkthrough_icon_5,
        R.color.walkthrough_background_4,
        R.string.walkthrough_title_4,
        R.string.walkthrough_text_4,
        com.sydera.multilineforintune.R.string.got_it
    );

    private int backgroundRes;
    private int iconRes;
    private int buttonRes;
    private int textRes;
    private int titleRes;

    /**
     * Arguments come in icon, background, title, text, button order, which differs from the field
     * declaration order. Each constant above lists its ids in this argument order.
     */
    WalkthroughStep(int iconRes, int backgroundRes, int titleRes, int textRes, int buttonRes) {
        this.iconRes = iconRes;
        this.backgroundRes = backgroundRes;
        this.titleRes = titleRes;
        this.textRes = textRes;
        this.buttonRes = buttonRes;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getButtonRes() {
        return buttonRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
