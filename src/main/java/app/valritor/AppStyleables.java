package app.valritor;

import com.sydera.multilineforintune.R;

/**
 * Styleable attribute arrays of the app's custom views, read by index with
 * obtainStyledAttributes.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    /**
     * Icon resources looked up by field name (ResourceLookup); none are defined, so a lookup
     * falls back to the default icon.
     */
    public static final class ContactsFeature {
        private ContactsFeature() {
        }
    }

    public static final class ControlStyleables {
        private ControlStyleables() {
        }

        /** 0 key background, 1 letters under the digit, 2 the digit. */
        public static final int[] DialerButtonView = R.styleable.DialerButtonView;

        /** 0 secondary text, 1 primary text. */
        public static final int[] dialerButtonViewAttrs = R.styleable.DialerButtonView2;

        /** 0 style index, 1 control type. */
        public static final int[] ControlView = R.styleable.ControlView;

        /** 0 icon, 1 label. */
        public static final int[] planIconViewAttrs = R.styleable.PlanIconView;
    }
}
