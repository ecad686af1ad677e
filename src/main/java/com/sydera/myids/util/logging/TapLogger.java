/*
 * Turns repeated taps into a toggle for the logcat capture session in LogcatLogger. onTap counts
 * taps in static fields shared by all callers; seven taps within ten seconds of the first start
 * logging when no session runs and otherwise hand off to sending the event log. Taps five and six
 * show a toast saying how many taps remain and whether they will start or end logging.
 * startTapLogging and stopTapLogging can also be called directly and show a toast when the session
 * is already in the requested state.
 */
package com.sydera.myids.util.logging;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.service.actions.SendEventLogAction;

public class TapLogger {
    public static final String TAG = "b";
    /**
     * Start of the current tap sequence; set at class load and restamped on the first tap of each
     * sequence.
     */
    private static long firstTapTime = System.currentTimeMillis();
    private static int tapCount = 0;

    private static final int TAP_WINDOW_MS = 10000;
    private static final int TAPS_REQUIRED = 7;

    // Tap to start log, tap to send log. Seven taps within 10 seconds window required to trigger the event.

    public static void onTap(Context context) {
        // A tap more than ten seconds after the sequence start clears the count so it becomes tap
        // 1 of a new sequence; for example, taps from 0 s to 6 s followed by one at 12 s restart
        // counting at 12 s.
        if(System.currentTimeMillis() - firstTapTime  > TAP_WINDOW_MS) {
            SecureLog.debug(TAG, "Tap count is reset");
            tapCount = 0;
        }

        tapCount++;
        if(tapCount == 1) {
            firstTapTime = System.currentTimeMillis();
            SecureLog.debug(TAG, "Start timestamp = " + firstTapTime);
        }

        if(tapCount == 6 || tapCount == 5) {
            String toastMsg;
            // Taps remaining: 2 after the fifth tap and 1 after the sixth, which selects the
            // two-more or one-more text.
            int extraTaps = TAPS_REQUIRED - tapCount;
            Resources rsrc = context.getResources();

            String oneMoreTime = rsrc.getString(R.string.logging_tap_one_more_time_to);
            String twoMoreTimes = rsrc.getString(R.string.logging_tap_two_more_times_to);

            if(extraTaps == 1) {
                toastMsg = String.format("%s %s %s", oneMoreTime,
                        rsrc.getString(LogcatLogger.isLogging() ? R.string.logging_tap_end : R.string.logging_tap_start),
                        rsrc.getString(R.string.logging_tap_logging));
            }
            else {
                toastMsg = String.format("%s %s %s", twoMoreTimes,
                        rsrc.getString(LogcatLogger.isLogging() ? R.string.logging_tap_end : R.string.logging_tap_start),
                        rsrc.getString(R.string.logging_tap_logging));
            }

            Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
        }

        // The count is reset before acting so the next tap begins a new sequence whichever branch
        // runs.
        if(tapCount >= TAPS_REQUIRED) {
            tapCount = 0;
            long lastTapTime = System.currentTimeMillis();
            SecureLog.debug(TAG, "End timestamp = " + lastTapTime);

            // Re-checks the window with the current time; a seventh tap arriving over ten seconds
            // after the first would already have reset the count above.
            if(lastTapTime - firstTapTime <= TAP_WINDOW_MS) {
                if (LogcatLogger.isLogging()) {
                    stopTapLogging(context);
                } else {
                    startTapLogging(context);
                }
            }
        }
    }

    public static void startTapLogging(Context context) {
        String msg;
        Resources rsrc = context.getResources();

        if (LogcatLogger.isLogging()) {
            msg = context.getResources().getString(R.string.logging_tap_already_started);
        } else {
            LogcatLogger.startLogging();
            msg = context.getResources().getString(R.string.logging_tap_logging_started);
        }

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * While logging, this starts the event-log send action and does not call
     * LogcatLogger.stopLogging itself; otherwise it only shows the already-stopped toast.
     */
    public static void stopTapLogging(Context context) {
        Resources rsrc = context.getResources();
        boolean flag = context.getClass().getSimpleName().equalsIgnoreCase("RunDiagnosticsActivity");

        if (LogcatLogger.isLogging()) {
            SecureLog.debug(TAG, "Context " + context.getClass().getSimpleName());
            SendEventLogAction.startSendEventLog("log", null);
        } else {
            String msg = context.getResources().getString(R.string.logging_tap_already_stopped);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
