/*
 * Works with phone numbers given in E.164 form. Apart from three pass-through methods, it looks up
 * the country of the digits-only form and, for MX numbers only, returns a fixed national length or
 * removes a leading "1" after the country code.
 */
package com.sydera.myids.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class PhoneNumberFormatter {

    /**
     * Anchored at the start; it matches only when the string begins with "521" and has no plus
     * sign.
     */
    static Pattern mxPrefix521Pattern = Pattern.compile("(^521)");

    static Pattern mxPlusPrefixPattern = Pattern.compile("(^\\+521)");

    // Returns the number unchanged.
    public static String numberAsIs(String e164) {
        return e164;
    }

    // Returns the number unchanged.
    public static String unchangedNumber(String e164) {
        return e164;
    }

    public static int getNationalNumberLength(String e164) {
        String digitsOnlyNumber = PhoneUtil.digitsOnly(e164);
        String countryIso2Code = E164NumberUtils.startsWithCountryCode(digitsOnlyNumber);
        // Returns 10 for MX, and -1 as a sentinel for every other or unrecognized country.
        if(TextUtils.equals(countryIso2Code,"MX")) {
            return 10;
        } else {
            return -1;
        }
    }

    // Returns the number unchanged.
    public static String sameNumber(String e164) {
        return e164;
    }

    public static String formatMexicanNumber(String e164) {
        String countryIso2Code = E164NumberUtils.startsWithCountryCode(PhoneUtil.digitsOnly(e164));
        // The country is found on the digits-only copy, but the rewrite works on the original
        // string, so either form is handled: "+5215512345678" becomes "+525512345678", and
        // "5215512345678" becomes "525512345678". At most one of the two patterns can match.
        if(TextUtils.equals(countryIso2Code, "MX")) {
            e164 = mxPrefix521Pattern.matcher(e164).replaceFirst("52");
            e164 = mxPlusPrefixPattern.matcher(e164).replaceFirst("+52");
        }
        return e164;
    }

}
