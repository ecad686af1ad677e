package com.sydera.myids.ui.util;

/**
 * Time checks for messages.
 */
public class TimeUtils {
    /** A conversation window stays open for 24 hours after the message that opened it. */
    private static final long WINDOW_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * True when more than 24 hours have passed since createdOn (milliseconds).
     */
    public static boolean isExpired(long createdOn) {
        return System.currentTimeMillis() - createdOn > WINDOW_MILLIS;
    }
}
