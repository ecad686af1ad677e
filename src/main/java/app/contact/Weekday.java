/*
 * Gives each weekday one bit of a seven-bit mask, from MONDAY at 0x01 to SUNDAY at 0x40, and
 * converts between days, bits, fixed short names and localized resource strings. fromBit maps a
 * single bit back to its day. parseDays uses SHORT_NAME_MAP to turn an underscore-separated list
 * of short names into one combined mask. getShortName returns the same short names that parseDays
 * accepts. The static block fills the map once the enum constants already exist.
 */
package app.contact;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.sydera.emmsdk.R;

import java.util.HashMap;

public enum Weekday {

    MONDAY(0x01),
    TUESDAY(0x02),
    WEDNESDAY(0x04),
    THURSDAY(0x08),
    FRIDAY(0x10),
    SATURDAY(0x20),
    SUNDAY(0x40);

    /**
     * Each value is a distinct single bit, so days can be OR-ed together and tested with AND
     * without overlap.
     */
    private final int bit;

    /**
     * Maps the fixed short names to their days. Lookups are exact and case-sensitive, like any
     * HashMap key match.
     */
    private static HashMap<String, app.contact.Weekday> SHORT_NAME_MAP = new HashMap<String, app.contact.Weekday>();

    private static final String SHORT_SATURDAY = "Sat";

    private static final String SHORT_SUNDAY = "Sun";

    private static final String SHORT_MONDAY = "Mon";

    private static final String SHORT_TUESDAY = "Tue";

    private static final String SHORT_WEDNESDAY = "Wed";

    private static final String SHORT_THURSDAY = "Thu";

    private static final String SHORT_FRIDAY = "Fri";

    static {
        SHORT_NAME_MAP.put(SHORT_MONDAY, MONDAY);
        SHORT_NAME_MAP.put(SHORT_TUESDAY, TUESDAY);
        SHORT_NAME_MAP.put(SHORT_WEDNESDAY, WEDNESDAY);
        SHORT_NAME_MAP.put(SHORT_THURSDAY, THURSDAY);
        SHORT_NAME_MAP.put(SHORT_FRIDAY, FRIDAY);
        SHORT_NAME_MAP.put(SHORT_SATURDAY, SATURDAY);
        SHORT_NAME_MAP.put(SHORT_SUNDAY, SUNDAY);
    }

    private Weekday(int bit) {
        this.bit = bit;
    }

    public static Weekday fromBit(int bit) {
        // Accepts exactly one bit. A combined mask such as 0x11, or 0, returns null.
        switch (bit) {
            case 0x01:
                return MONDAY;
            case 0x02:
                return TUESDAY;
            case 0x04:
                return WEDNESDAY;
            case 0x08:
                return THURSDAY;
            case 0x10:
                return FRIDAY;
            case 0x20:
                return SATURDAY;
            case 0x40:
                return SUNDAY;
            default:
                return null;
        }
    }

    /**
     * Parses short day names separated by '_' into a bit mask.
     */
    public static int parseDays(String commaSepDays) {
        // Example: "Mon_Fri" gives 0x01 | 0x10 = 0x11. A repeated name adds nothing, unknown or
        // differently cased tokens such as "mon" are skipped, and null or empty input returns 0.
        int days = 0;
        if (!TextUtils.isEmpty(commaSepDays)) {
            String[] value = commaSepDays.split("[_]");
            if ((value != null) && (value.length > 0)) {
                String day;
                for (int i = 0; i < value.length; i++) {
                    day = value[i];
                    if (!TextUtils.isEmpty(day)) {
                        app.contact.Weekday week = SHORT_NAME_MAP.get(day);
                        if (week != null) {
                            days |= week.getBit();
                        }
                    }
                }
            }
        }
        return days;
    }

    public static String getShortName(Context context, app.contact.Weekday day) {
        // Returns the fixed short-name constants, the same strings SHORT_NAME_MAP uses as keys, so
        // parseDays on the result gives that day's bit. A null day returns null.
        String result = null;
        if (day != null) {
            String name;
            switch (day) {
                case MONDAY:
                    name = SHORT_MONDAY;
                    break;
                case TUESDAY:
                    name = SHORT_TUESDAY;
                    break;
                case WEDNESDAY:
                    name = SHORT_WEDNESDAY;
                    break;
                case THURSDAY:
                    name = SHORT_THURSDAY;
                    break;
                case FRIDAY:
                    name = SHORT_FRIDAY;
                    break;
                case SATURDAY:
                    name = SHORT_SATURDAY;
                    break;
                case SUNDAY:
                    name = SHORT_SUNDAY;
                    break;
                default:
                    name = null;
                    break;
            }
            result = name;
        }
        return result;
    }

    public static String getLocalizedShortName(Context context, app.contact.Weekday day) {
        // Reads the day's string resource through the context. A null day returns null without
        // using the context, but any non-null day needs a non-null context for getResources.
        String result = null;
        if (day != null) {
            Resources resources;
            int resId;
            switch (day) {
                case MONDAY:
                    resources = context.getResources();
                    resId = R.string.new_schedule_monday_short;
                    break;
                case TUESDAY:
                    resources = context.getResources();
                    resId = R.string.new_schedule_tuesday_short;
                    break;
                case WEDNESDAY:
                    resources = context.getResources();
                    resId = R.string.new_schedule_wednesday_short;
                    break;
                case THURSDAY:
                    resources = context.getResources();
                    resId = R.string.new_schedule_thursday_short;
                    break;
                case FRIDAY:
                    resources = context.getResources();
                    resId = R.string.new_schedule_friday_short;
                    break;
                case SATURDAY:
                    resources = context.getResources();
                    resId = R.string.new_schedule_saturday_short;
                    break;
                case SUNDAY:
                    resources = context.getResources();
                    resId = R.string.new_schedule_sunday_short;
                    break;
                default:
                    return null;
            }
            result = resources.getString(resId);
        }
        return result;
    }

    public int getBit() {
        return bit;
    }
}
