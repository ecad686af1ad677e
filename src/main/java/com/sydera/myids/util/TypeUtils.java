/*
 * Converts loosely formatted strings into booleans, epoch milliseconds, numbers and long arrays.
 * Each method falls back to a fixed or caller-supplied value instead of throwing on bad input, and
 * logs parse failures. The methods share no state and can be called independently.
 */
package com.sydera.myids.util;

import android.text.TextUtils;

import app.log.SecureLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeUtils {

    private static final String TAG = "TypeUtils";

    public static boolean parseBoolean(String boolValue) {
        // Only the first character counts, case-insensitively: "yes", "True" and "1x" give true,
        // while "no", "0" or an empty or null value give false.
        return !TextUtils.isEmpty(boolValue) && boolValue.toUpperCase().substring(0, 1).matches("[TY1]");
    }

    public static long parseDateTime(String dateTimeString) {
        long ms;

        if (TextUtils.isEmpty(dateTimeString)) {
            return 0;
        }

        ms = 0;

        SecureLog.infoRedacted(TAG, "Parsing:" + dateTimeString);

        // get the date and time components
        if (dateTimeString.length() < 11) {
            return 0;
        }
        String dateTimePart = dateTimeString.substring(0, 11);
        String tzPart = dateTimeString.substring(11);

        // normalise a non-ISO 8601 offset such as +4.30
        String tzSign = "-";
        // The sign is taken from the whole string: any '+' gives plus, and otherwise the offset is
        // treated as minus.
        if (dateTimeString.contains("+")) {
            tzSign = "+";
        }

        // As an example, "12:30:00+4.30" splits into "12:30:00", "4" and "30", and is rebuilt as
        // "12:30:00+0430". "5.5" becomes "0550", because the minor part is padded on the right. An
        // offset without a '.' splits into two parts and is left unchanged.
        String[] tzComponents = tzPart.split("[+.-]");
        if (tzComponents.length == 3) {
            // check the minor part length
            while (tzComponents[2].length() < 2) {
                tzComponents[2] = tzComponents[2] + "0";
            }
            while (tzComponents[1].length() < 2) {
                tzComponents[1] = "0" + tzComponents[1];
            }
            // recompile date time
            dateTimeString = dateTimePart + tzComponents[0] + tzSign + tzComponents[1] + tzComponents[2];
        }

        SecureLog.infoRedacted(TAG, "Parsing modified:" + dateTimeString);

        // parse with a date format
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

        try {
            Date date = isoFormat.parse(dateTimeString);

            ms = date.getTime();

            SecureLog.infoRedacted(TAG, "Got date time:" + isoFormat.format(date));
        } catch (ParseException e) {
            SecureLog.error(TAG, "parseDateTimeTz ParseException:" + e.getMessage());
        } catch (Exception e) {
            SecureLog.error(TAG, "parseDateTimeTz exception:" + e.getMessage());
        }

        return ms;
    }

    public static double parseDouble(String doubleString, double defaultVal) {
        // Null or empty input, or text Double.parseDouble rejects, returns defaultVal.
        if (!TextUtils.isEmpty(doubleString)) {
            try {
                return Double.parseDouble(doubleString);
            } catch (NumberFormatException e) {
                SecureLog.error(TAG, "Couldn't parse: " + doubleString, e);
            }
        }

        return defaultVal;
    }

    public static float parseFloat(String floatString, float defaultVal) {
        if (!TextUtils.isEmpty(floatString)) {
            try {
                // Same contract as parseDouble: the default is returned for empty or unparsable
                // input.
                return Float.parseFloat(floatString);
            } catch (NumberFormatException e) {
                SecureLog.error(TAG, "Couldn't parse: " + floatString, e);
            }
        }

        return defaultVal;
    }

    public static int parseInt(String intString) {
        if (TextUtils.isEmpty(intString)) {
            return -1;
        }

        int val = -1;

        // strip trailing chars
        intString = intString.replaceAll("\\..*$", "").replaceAll("[^0-9,-]", "");

        try {
            val = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            SecureLog.error(TAG, "Couldn't parse: " + intString, e);
        }

        return val;
    }

    public static int parseIntOrDefault(String intString, int defValue) {
        if (TextUtils.isEmpty(intString)) {
            return defValue;
        }

        int val = defValue;

        // strip trailing chars
        intString = intString.replaceAll("[^0-9,-]", "");

        try {
            val = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            SecureLog.error(TAG, "Couldn't parse: " + intString, e);
        } catch (Exception e) {
            SecureLog.error(TAG, "parseInt Couldn't parse: " + intString, e);
        }

        return val;
    }

    public static long parseLong(String longString) {
        if (TextUtils.isEmpty(longString)) {
            return -1;
        }

        long val = -1;

        // strip trailing chars
        longString = longString.replaceAll("[^0-9,-]", "");

        try {
            // After stripping, an empty string, for example from "abc", returns -1 without raising
            // an exception.
            if (!TextUtils.isEmpty(longString)) {
                val = Long.parseLong(longString);
            }
        } catch (NumberFormatException e) {
            SecureLog.error(TAG, "Couldn't parse: " + longString, e);
        } catch (Exception e) {
            SecureLog.error(TAG, "parseLong Couldn't parse: " + longString, e);
        }

        return val;
    }

    public static long parseLongOrDefault(String longString, long defValue) {
        if (TextUtils.isEmpty(longString)) {
            return defValue;
        }

        long val = defValue;

        // strip trailing chars
        longString = longString.replaceAll("[^0-9,-]", "");

        try {
            val = Long.parseLong(longString);
        } catch (NumberFormatException e) {
            SecureLog.error(TAG, "Couldn't parse: " + longString, e);
        }

        return val;
    }

    public static long parseHexLong(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return -4491316L;
        }

        long val = -4491316L;

        try {
            if (!TextUtils.isEmpty(hexString)) {
                // The input is read as base 16, so "ff" gives 255. Empty text or rejected text
                // such as "0x1F" returns the same fixed negative value.
                val = Long.parseLong(hexString, 16);
            }
        } catch (NumberFormatException e) {
            SecureLog.error(TAG, "Couldn't parse: " + hexString, e);
        }

        return val;
    }

    public static String stripNonDigits(String originalString) {
        // For example, "a1b2" gives "12". A null argument throws NullPointerException.
        return originalString.replaceAll("[^\\d]", "");
    }

    public static long[] toPrimitiveLongs(final Long... longs) {
        long[] ids = new long[longs.length];
        for (int i = 0; i < ids.length; i++) {
            // Null elements become -1 while others are unboxed. The result has the same length as
            // the input.
            if (longs[i] != null) {
                ids[i] = longs[i];
            } else {
                ids[i] = -1;
            }
        }
        return ids;
    }
}
