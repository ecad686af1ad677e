package com.sydera.myids.ui.util;

/**
 * Maps the options of a call routing list setting to the identity's call mechanism. Each option
 * is a {label string resource, mechanism} pair; the setting stores the option's position.
 */
public class CallStateMapper {
    private final long[][] options;

    public CallStateMapper(long[][] options) {
        this.options = options;
    }

    /**
     * The position of the option for this mechanism, or -1 when no option has it.
     */
    public int fromMechanism(long mechanism) {
        for (int i = 0; i < options.length; i++) {
            if (options[i][1] == mechanism) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The mechanism of the option at this position.
     */
    public long toMechanism(int position) {
        return options[position][1];
    }
}
