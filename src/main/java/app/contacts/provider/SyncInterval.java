package app.contacts.provider;

import android.content.Context;
import android.text.TextUtils;

import com.sydera.multilineforintune.R;

/**
 * Supported contacts synchronization intervals.
 */
public enum SyncInterval {
    /**
     * No automatic synchronization. Manual only.
     */
    Manual(0),
    /**
     * Synchronize every hour.
     */
    Hours1(1000 * 60 * 60),
    /**
     * Synchronize every 4 hours.
     */
    Hours4(1000 * 60 * 60 * 4),
    /**
     * Synchronize every 12 hours.
     */
    Hours12(1000 * 60 * 60 * 12),
    /**
     * Synchronize every 24 hours.
     */
    Hours24(1000 * 60 * 60 * 24);

    /**
     * Stored as an int. Hours24 is 1000*60*60*24 = 86,400,000, well below the int limit. The
     * products are computed in int, so an interval over about 24.8 days would overflow.
     */
    private final int intervalMillis;
    /**
     * Indexed in parallel with intervalValues(), so this order must match the enum's declaration
     * order.
     */
    private static int[] labelIds = {
            R.string.exchange_manual_sync,
            R.string.every_one_hour,
            R.string.every_four_hours,
            R.string.every_tweleve_hours,
            R.string.every_twenty_four_hours
    };
    SyncInterval(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Must keep the same order as labelIds, because both arrays share an index.
     */
    private static long[] intervalValues() {
        return new long[]{Manual.getIntervalMillis(), Hours1.getIntervalMillis(),
                Hours4.getIntervalMillis(), Hours12.getIntervalMillis(), Hours24.getIntervalMillis()};
    }

    /**
     * Gets the synchronization interval for the specified label.
     *
     * @param label The synchronization interval label.
     *
     * @return The synchronization interval.
     */
    public static long fromLabel(final Context context, final String label) {
        // An empty label, or one matching no localized string for the current resources, returns
        // 0, which is the same value as Manual.
        long[] intervalValues = SyncInterval.intervalValues();
        if (!TextUtils.isEmpty(label)) {
            for (int i=0; i<labelIds.length; i++) {
                String itemLabel = context.getResources().getString(labelIds[i]);
                if (!TextUtils.isEmpty(itemLabel) && TextUtils.equals(itemLabel, label))
                    return intervalValues[i];
            }
        }
        return 0;
    }

    /**
     * Gets the synchronization interval label for the specified synchronization interval.
     *
     * @param interval The synchronization interval.
     *
     * @return The synchronization interval label associated with the specified synchronization interval.
     */
    public static String labelFor(final Context context, final long interval) {
        // An interval with no entry, for example 30 minutes, gets the "never" label. An interval
        // of 0 gets the manual-sync label instead.
        String result = context.getResources().getString(R.string.sync_interval_never);

        long[] intervalValues = SyncInterval.intervalValues();
        for (int i=0; i<intervalValues.length; i++) {
            if (intervalValues[i] == interval) {
                result = context.getResources().getString(labelIds[i]);
                break;
            }
        }
        return result;
    }

    /**
     * Gets the current synchronization interval in milliseconds.
     *
     * @return The synchronization interval in milliseconds.
     */
    public int getIntervalMillis() {
        return this.intervalMillis;
    }
}
