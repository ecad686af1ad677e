package com.sydera.myids.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static phone number helpers keyed by upper-case two-letter region codes. Three fixed tables are
 * built once in the static block, the region comes from telephony with a cached fallback in
 * preferences, and numbers are normalized to a "+" form.
 */
public class E164NumberUtils {
    private static final String TAG = "E164NumberRules";

    /**
     * When true, getCountryIso ignores telephony and returns the cached code.
     */
    private static boolean forceCachedCountry;

    /**
     * Values are comma-separated prefix lists. matchTrunkPrefixLength takes the first listed
     * prefix the number starts with, so list order matters: for CO, "0912..." matches "09" and
     * gives length 2. For a key put twice, only the later value is kept.
     */
    private static final HashMap<String, String> trunkPrefixes = new HashMap<>();
    private static final HashMap<String, String> internationalPrefixes;
    private static final LinkedHashMap<String, Pattern> numberPatterns;

    static {
        trunkPrefixes.put("AF", "0");
        trunkPrefixes.put("AL", "0");
        trunkPrefixes.put("DZ", "0");
        trunkPrefixes.put("AS", "1");
        // This value holds no digit, so it is never a prefix of a number made of digits. For
        // regions with it, matchTrunkPrefixLength returns 0 and no trunk prefix is stripped.
        trunkPrefixes.put("AD", "\u2026");
        trunkPrefixes.put("AO", "0");
        trunkPrefixes.put("AI", "1");
        trunkPrefixes.put("AG", "1");
        trunkPrefixes.put("AR", "0");
        trunkPrefixes.put("AM", "0");
        trunkPrefixes.put("AW", "\u2026");
        trunkPrefixes.put("AU", "0");
        trunkPrefixes.put("NF", "0");
        trunkPrefixes.put("AT", "0");
        trunkPrefixes.put("AZ", "0");
        trunkPrefixes.put("BS", "\u0031");
        trunkPrefixes.put("BH", "\u2026");
        trunkPrefixes.put("BD", "0");
        trunkPrefixes.put("BB", "1");
        trunkPrefixes.put("BY", "8");
        trunkPrefixes.put("BE", "0");
        trunkPrefixes.put("BZ", "\u2026");
        trunkPrefixes.put("BJ", "\u2026");
        trunkPrefixes.put("BM", "1");
        trunkPrefixes.put("BT", "\u2026");
        trunkPrefixes.put("BO", "0");
        trunkPrefixes.put("BQ", "0");
        trunkPrefixes.put("BA", "0");
        trunkPrefixes.put("BW", "\u2026");
        trunkPrefixes.put("BR", "0");
        trunkPrefixes.put("VG", "1");
        trunkPrefixes.put("BN", "\u2026");
        trunkPrefixes.put("BG", "0");
        trunkPrefixes.put("BF", "\u2026");
        trunkPrefixes.put("BI", "\u2026");
        trunkPrefixes.put("KH", "0");
        trunkPrefixes.put("CM", "\u2026");
        trunkPrefixes.put("CA", "1");
        trunkPrefixes.put("CV", "\u2026");
        trunkPrefixes.put("KY", "1");
        trunkPrefixes.put("CF", "\u2026");
        trunkPrefixes.put("TD", "\u2026");
        trunkPrefixes.put("CL", "199");
        trunkPrefixes.put("CN", "0");
        trunkPrefixes.put("CO", "09,07,05,03");
        trunkPrefixes.put("KM", "\u2026");
        trunkPrefixes.put("CG", "\u2026");
        trunkPrefixes.put("CK", "\u2026");
        trunkPrefixes.put("CR", "\u2026");
        trunkPrefixes.put("CI", "\u2026");
        trunkPrefixes.put("HR", "0");
        trunkPrefixes.put("CU", "0");
        trunkPrefixes.put("AN", "0");
        trunkPrefixes.put("CY", "\u2026");
        trunkPrefixes.put("CZ", "\u2026");
        trunkPrefixes.put("KP", "0");
        trunkPrefixes.put("CD", "0");
        trunkPrefixes.put("DK", "\u2026");
        trunkPrefixes.put("DG", "\u2026");
        trunkPrefixes.put("DJ", "\u2026");
        trunkPrefixes.put("DM", "1");
        trunkPrefixes.put("DO", "1");
        trunkPrefixes.put("EC", "0");
        trunkPrefixes.put("EG", "0");
        trunkPrefixes.put("SV", "\u2026");
        trunkPrefixes.put("GQ", "\u2026");
        trunkPrefixes.put("ER", "0");
        trunkPrefixes.put("EE", "\u2026");
        trunkPrefixes.put("ET", "0");
        trunkPrefixes.put("FK", "\u2026");
        trunkPrefixes.put("FO", "\u2026");
        trunkPrefixes.put("FJ", "\u2026");
        trunkPrefixes.put("FI", "0");
        trunkPrefixes.put("FR", "0");
        trunkPrefixes.put("YT", "\u2026");
        trunkPrefixes.put("GF", "\u2026");
        trunkPrefixes.put("PF", "\u2026");
        trunkPrefixes.put("GA", "\u2026");
        trunkPrefixes.put("GM", "\u2026");
        trunkPrefixes.put("GE", "0");
        trunkPrefixes.put("DE", "0");
        trunkPrefixes.put("GH", "0");
        trunkPrefixes.put("GI", "\u2026");
        trunkPrefixes.put("GR", "0");
        trunkPrefixes.put("GL", "\u2026");
        trunkPrefixes.put("GD", "1");
        trunkPrefixes.put("BL", "\u2026");
        trunkPrefixes.put("GU", "1");
        trunkPrefixes.put("GT", "\u2026");
        trunkPrefixes.put("GN", "\u2026");
        trunkPrefixes.put("GW", "\u2026");
        trunkPrefixes.put("GY", "\u2026");
        trunkPrefixes.put("HT", "\u2026");
        trunkPrefixes.put("HN", "\u2026");
        trunkPrefixes.put("HK", "\u2026");
        trunkPrefixes.put("HU", "06");
        trunkPrefixes.put("IS", "\u2026");
        trunkPrefixes.put("IN", "0");
        trunkPrefixes.put("ID", "0");
        trunkPrefixes.put("IR", "0");
        trunkPrefixes.put("IQ", "0");
        trunkPrefixes.put("IE", "0");
        trunkPrefixes.put("IL", "0");
        trunkPrefixes.put("IT", "\u2026");
        trunkPrefixes.put("JM", "1");
        trunkPrefixes.put("JP", "0");
        trunkPrefixes.put("JO", "0");
        trunkPrefixes.put("KZ", "8");
        trunkPrefixes.put("KE", "0");
        trunkPrefixes.put("KI", "\u2026");
        trunkPrefixes.put("KR", "0,082");
        trunkPrefixes.put("KW", "\u2026");
        trunkPrefixes.put("KG", "0");
        trunkPrefixes.put("LA", "0");
        trunkPrefixes.put("LV", "\u2026");
        trunkPrefixes.put("LB", "0");
        trunkPrefixes.put("LS", "\u2026");
        trunkPrefixes.put("LR", "\u2026");
        trunkPrefixes.put("LY", "0");
        trunkPrefixes.put("LI", "\u2026");
        trunkPrefixes.put("LT", "0");
        trunkPrefixes.put("LU", "\u2026");
        trunkPrefixes.put("MO", "\u2026");
        trunkPrefixes.put("MK", "\u2026");
        trunkPrefixes.put("MG", "\u2026");
        trunkPrefixes.put("MY", "0");
        trunkPrefixes.put("MV", "\u2026");
        trunkPrefixes.put("ML", "\u2026");
        trunkPrefixes.put("MT", "\u2026");
        trunkPrefixes.put("MH", "1");
        trunkPrefixes.put("MR", "\u2026");
        trunkPrefixes.put("MU", "\u2026");
        trunkPrefixes.put("YT", "\u2026");
        trunkPrefixes.put("MX", "1");
        trunkPrefixes.put("FM", "1");
        trunkPrefixes.put("MD", "0");
        trunkPrefixes.put("MC", "\u2026");
        trunkPrefixes.put("MN", "0");
        trunkPrefixes.put("ME", "0");
        trunkPrefixes.put("MS", "1");
        trunkPrefixes.put("MA", "0");
        trunkPrefixes.put("MZ", "\u2026");
        trunkPrefixes.put("MM", "0");
        trunkPrefixes.put("NA", "0");
        trunkPrefixes.put("NR", "\u2026");
        trunkPrefixes.put("NP", "0");
        trunkPrefixes.put("NL", "0");
        trunkPrefixes.put("NC", "\u2026");
        trunkPrefixes.put("NZ", "0");
        trunkPrefixes.put("NI", "\u2026");
        trunkPrefixes.put("NE", "\u2026");
        trunkPrefixes.put("NG", "0");
        trunkPrefixes.put("NU", "\u2026");
        trunkPrefixes.put("MP", "1");
        trunkPrefixes.put("NO", "\u2026");
        trunkPrefixes.put("OM", "\u2026");
        trunkPrefixes.put("PK", "0");
        trunkPrefixes.put("PW", "\u2026");
        trunkPrefixes.put("PA", "\u2026");
        trunkPrefixes.put("PG", "\u2026");
        trunkPrefixes.put("PY", "0");
        trunkPrefixes.put("PE", "0");
        trunkPrefixes.put("PH", "0");
        trunkPrefixes.put("PN", "0");
        trunkPrefixes.put("PL", "\u2026");
        trunkPrefixes.put("PR", "1");
        trunkPrefixes.put("QA", "\u2026");
        trunkPrefixes.put("RO", "0");
        trunkPrefixes.put("RU", "8");
        trunkPrefixes.put("RW", "\u2026");
        trunkPrefixes.put("SH", "\u2026");
        trunkPrefixes.put("SH", "\u2026");
        trunkPrefixes.put("KN", "1");
        trunkPrefixes.put("LC", "1");
        trunkPrefixes.put("MF", "\u2026");
        trunkPrefixes.put("VC", "1");
        trunkPrefixes.put("WS", "\u2026");
        trunkPrefixes.put("SM", "\u2026");
        trunkPrefixes.put("ST", "\u2026");
        trunkPrefixes.put("SA", "0");
        trunkPrefixes.put("SN", "\u2026");
        trunkPrefixes.put("RS", "0");
        trunkPrefixes.put("SC", "\u2026");
        trunkPrefixes.put("SL", "0");
        trunkPrefixes.put("SG", "\u2026");
        trunkPrefixes.put("SX", "1");
        trunkPrefixes.put("SK", "0");
        trunkPrefixes.put("SI", "0");
        trunkPrefixes.put("SB", "\u2026");
        trunkPrefixes.put("SO", "\u2026");
        trunkPrefixes.put("ZA", "0");
        trunkPrefixes.put("SS", "0");
        trunkPrefixes.put("ES", "\u2026");
        trunkPrefixes.put("LK", "0");
        trunkPrefixes.put("SD", "0");
        trunkPrefixes.put("SR", "0");
        trunkPrefixes.put("SZ", "\u2026");
        trunkPrefixes.put("SE", "0");
        trunkPrefixes.put("CH", "0");
        trunkPrefixes.put("SY", "0");
        trunkPrefixes.put("TW", "0");
        trunkPrefixes.put("TJ", "8");
        trunkPrefixes.put("TZ", "0");
        trunkPrefixes.put("TH", "0");
        trunkPrefixes.put("MK", "0");
        trunkPrefixes.put("TL", "\u2026");
        trunkPrefixes.put("TG", "\u2026");
        trunkPrefixes.put("TK", "\u2026");
        trunkPrefixes.put("TO", "\u2026");
        trunkPrefixes.put("TT", "1");
        trunkPrefixes.put("TN", "\u2026");
        trunkPrefixes.put("TR", "0");
        trunkPrefixes.put("TM", "8");
        trunkPrefixes.put("TC", "1");
        trunkPrefixes.put("TV", "\u2026");
        trunkPrefixes.put("UG", "0");
        trunkPrefixes.put("UA", "0");
        trunkPrefixes.put("AE", "0");
        trunkPrefixes.put("GB", "0");
        trunkPrefixes.put("US", "1");
        trunkPrefixes.put("VI", "1");
        trunkPrefixes.put("UY", "0");
        trunkPrefixes.put("UZ", "8");
        trunkPrefixes.put("VU", "\u2026");
        trunkPrefixes.put("VA", "");
        trunkPrefixes.put("VA", "\u2026");
        trunkPrefixes.put("VE", "0");
        trunkPrefixes.put("VN", "0");
        trunkPrefixes.put("WF", "\u2026");
        trunkPrefixes.put("YE", "0");
        trunkPrefixes.put("ZM", "0");
        trunkPrefixes.put("ZW", "0");

        // Same comma-separated, first-match-wins format as trunkPrefixes. For KH, a number
        // starting "007" matches the second entry and gives length 3.
        internationalPrefixes = new HashMap<>();
        internationalPrefixes.put("AF", "00");
        internationalPrefixes.put("AL", "00");
        internationalPrefixes.put("DZ", "00");
        internationalPrefixes.put("AS", "011");
        internationalPrefixes.put("AD", "00");
        internationalPrefixes.put("AO", "00");
        internationalPrefixes.put("AI", "011");
        internationalPrefixes.put("AG", "011");
        internationalPrefixes.put("AR", "00");
        internationalPrefixes.put("AM", "00");
        internationalPrefixes.put("AW", "00");
        internationalPrefixes.put("AU", "0011");
        internationalPrefixes.put("NF", "00");
        internationalPrefixes.put("AT", "00");
        internationalPrefixes.put("AZ", "00");
        internationalPrefixes.put("BS", "011");
        internationalPrefixes.put("BH", "00");
        internationalPrefixes.put("BD", "00");
        internationalPrefixes.put("BB", "011");
        internationalPrefixes.put("BY", "810");
        internationalPrefixes.put("BE", "00");
        internationalPrefixes.put("BZ", "00");
        internationalPrefixes.put("BJ", "00");
        internationalPrefixes.put("BM", "011");
        internationalPrefixes.put("BT", "00");
        internationalPrefixes.put("BO", "00");
        internationalPrefixes.put("BQ", "00");
        internationalPrefixes.put("BA", "00");
        internationalPrefixes.put("BW", "00");
        internationalPrefixes.put("BR", "00");
        internationalPrefixes.put("VG", "011");
        internationalPrefixes.put("BN", "00");
        internationalPrefixes.put("BG", "00");
        internationalPrefixes.put("BF", "00");
        internationalPrefixes.put("BI", "00");
        internationalPrefixes.put("KH", "001,007");
        internationalPrefixes.put("CM", "00");
        internationalPrefixes.put("CA", "011");
        internationalPrefixes.put("CV", "00");
        internationalPrefixes.put("KY", "011");
        internationalPrefixes.put("CF", "00");
        internationalPrefixes.put("TD", "00");
        internationalPrefixes.put("CL", "1990");
        internationalPrefixes.put("CN", "00");
        internationalPrefixes.put("CO", "009,007,005");
        internationalPrefixes.put("KM", "00");
        internationalPrefixes.put("CG", "00");
        internationalPrefixes.put("CK", "00");
        internationalPrefixes.put("CR", "00");
        internationalPrefixes.put("CI", "00");
        internationalPrefixes.put("HR", "00");
        internationalPrefixes.put("CU", "119");
        internationalPrefixes.put("AN", "00");
        internationalPrefixes.put("CY", "00");
        internationalPrefixes.put("CZ", "00");
        internationalPrefixes.put("KP", "00");
        internationalPrefixes.put("CD", "00");
        internationalPrefixes.put("DK", "00");
        internationalPrefixes.put("DG", "00");
        internationalPrefixes.put("DJ", "00");
        internationalPrefixes.put("DM", "011");
        internationalPrefixes.put("DO", "011");
        internationalPrefixes.put("EC", "00");
        internationalPrefixes.put("EG", "00");
        internationalPrefixes.put("SV", "00");
        internationalPrefixes.put("GQ", "00");
        internationalPrefixes.put("ER", "00");
        internationalPrefixes.put("EE", "00");
        internationalPrefixes.put("ET", "00");
        internationalPrefixes.put("FK", "00");
        internationalPrefixes.put("FO", "00");
        internationalPrefixes.put("FJ", "00");
        internationalPrefixes.put("FI", "00,999");
        internationalPrefixes.put("FR", "00");
        internationalPrefixes.put("YT", "00");
        internationalPrefixes.put("GF", "00");
        internationalPrefixes.put("PF", "00");
        internationalPrefixes.put("GA", "00");
        internationalPrefixes.put("GM", "00");
        internationalPrefixes.put("GE", "00");
        internationalPrefixes.put("DE", "00");
        internationalPrefixes.put("GH", "00");
        internationalPrefixes.put("GI", "00");
        internationalPrefixes.put("GR", "00");
        internationalPrefixes.put("GL", "00");
        internationalPrefixes.put("GD", "011");
        internationalPrefixes.put("BL", "00");
        internationalPrefixes.put("GU", "011");
        internationalPrefixes.put("GT", "00");
        internationalPrefixes.put("GN", "00");
        internationalPrefixes.put("GW", "00");
        internationalPrefixes.put("GY", "001");
        internationalPrefixes.put("HT", "00");
        internationalPrefixes.put("HN", "00");
        internationalPrefixes.put("HK", "001");
        internationalPrefixes.put("HU", "00");
        internationalPrefixes.put("IS", "00");
        internationalPrefixes.put("IN", "00");
        internationalPrefixes.put("ID", "001,008");
        internationalPrefixes.put("IR", "00");
        internationalPrefixes.put("IQ", "00");
        internationalPrefixes.put("IE", "00");
        internationalPrefixes.put("IL", "00,012,013,014");
        internationalPrefixes.put("IT", "00");
        internationalPrefixes.put("JM", "011");
        internationalPrefixes.put("JP", "010");
        internationalPrefixes.put("JO", "00");
        internationalPrefixes.put("KZ", "810");
        internationalPrefixes.put("KE", "000");
        internationalPrefixes.put("KI", "00");
        internationalPrefixes.put("KR", "001,002");
        internationalPrefixes.put("KW", "00");
        internationalPrefixes.put("KG", "00");
        internationalPrefixes.put("LA", "00");
        internationalPrefixes.put("LV", "00");
        internationalPrefixes.put("LB", "00");
        internationalPrefixes.put("LS", "00");
        internationalPrefixes.put("LR", "00");
        internationalPrefixes.put("LY", "00");
        internationalPrefixes.put("LI", "00");
        internationalPrefixes.put("LT", "00");
        internationalPrefixes.put("LU", "00");
        internationalPrefixes.put("MO", "00");
        internationalPrefixes.put("MK", "00");
        internationalPrefixes.put("MG", "00");
        internationalPrefixes.put("MY", "00");
        internationalPrefixes.put("MV", "00");
        internationalPrefixes.put("ML", "00");
        internationalPrefixes.put("MT", "00");
        internationalPrefixes.put("MH", "011");
        internationalPrefixes.put("MR", "00");
        internationalPrefixes.put("MU", "00");
        internationalPrefixes.put("YT", "00");
        internationalPrefixes.put("MX", "00");
        internationalPrefixes.put("FM", "011");
        internationalPrefixes.put("MD", "00");
        internationalPrefixes.put("MC", "00");
        internationalPrefixes.put("MN", "001");
        internationalPrefixes.put("ME", "00");
        internationalPrefixes.put("MS", "011");
        internationalPrefixes.put("MA", "00");
        internationalPrefixes.put("MZ", "00");
        internationalPrefixes.put("MM", "00");
        internationalPrefixes.put("NA", "00");
        internationalPrefixes.put("NR", "00");
        internationalPrefixes.put("NP", "00");
        internationalPrefixes.put("NL", "00");
        internationalPrefixes.put("NC", "00");
        internationalPrefixes.put("NZ", "00");
        internationalPrefixes.put("NI", "00");
        internationalPrefixes.put("NE", "00");
        internationalPrefixes.put("NG", "009");
        internationalPrefixes.put("NU", "00");
        internationalPrefixes.put("MP", "011");
        internationalPrefixes.put("NO", "00");
        internationalPrefixes.put("OM", "00");
        internationalPrefixes.put("PK", "00");
        internationalPrefixes.put("PW", "011");
        internationalPrefixes.put("PA", "00");
        internationalPrefixes.put("PG", "00");
        internationalPrefixes.put("PY", "00");
        internationalPrefixes.put("PE", "00");
        internationalPrefixes.put("PH", "00");
        internationalPrefixes.put("PN", "00");
        internationalPrefixes.put("PL", "00");
        internationalPrefixes.put("PR", "011");
        internationalPrefixes.put("QA", "00");
        internationalPrefixes.put("RO", "00");
        internationalPrefixes.put("RU", "810");
        internationalPrefixes.put("RW", "00");
        internationalPrefixes.put("SH", "00");
        internationalPrefixes.put("SH", "00");
        internationalPrefixes.put("KN", "011");
        internationalPrefixes.put("LC", "011");
        internationalPrefixes.put("MF", "00");
        internationalPrefixes.put("VC", "011");
        internationalPrefixes.put("WS", "0");
        internationalPrefixes.put("SM", "00");
        internationalPrefixes.put("ST", "00");
        internationalPrefixes.put("SA", "00");
        internationalPrefixes.put("SN", "00");
        internationalPrefixes.put("RS", "00");
        internationalPrefixes.put("SC", "00");
        internationalPrefixes.put("SL", "00");
        internationalPrefixes.put("SG", "001,008");
        internationalPrefixes.put("SX", "011");
        internationalPrefixes.put("SK", "00");
        internationalPrefixes.put("SI", "00");
        internationalPrefixes.put("SB", "00");
        internationalPrefixes.put("SO", "00");
        internationalPrefixes.put("ZA", "00");
        internationalPrefixes.put("SS", "00");
        internationalPrefixes.put("ES", "00");
        internationalPrefixes.put("LK", "00");
        internationalPrefixes.put("SD", "00");
        internationalPrefixes.put("SR", "00");
        internationalPrefixes.put("SZ", "00");
        internationalPrefixes.put("SE", "00");
        internationalPrefixes.put("CH", "00");
        internationalPrefixes.put("SY", "00");
        internationalPrefixes.put("TW", "002");
        internationalPrefixes.put("TJ", "810");
        internationalPrefixes.put("TZ", "000");
        internationalPrefixes.put("TH", "001");
        internationalPrefixes.put("MK", "00");
        internationalPrefixes.put("TL", "00");
        internationalPrefixes.put("TG", "00");
        internationalPrefixes.put("TK", "00");
        internationalPrefixes.put("TO", "00");
        internationalPrefixes.put("TT", "011");
        internationalPrefixes.put("TN", "00");
        internationalPrefixes.put("TR", "00");
        internationalPrefixes.put("TM", "810");
        internationalPrefixes.put("TC", "0");
        internationalPrefixes.put("TV", "00");
        internationalPrefixes.put("UG", "000");
        internationalPrefixes.put("UA", "00");
        internationalPrefixes.put("AE", "00");
        internationalPrefixes.put("GB", "00");
        internationalPrefixes.put("US", "011");
        internationalPrefixes.put("VI", "011");
        internationalPrefixes.put("UY", "00");
        internationalPrefixes.put("UZ", "810");
        internationalPrefixes.put("VU", "00");
        internationalPrefixes.put("VA", "\u2026");
        internationalPrefixes.put("VA", "00");
        internationalPrefixes.put("VE", "00");
        internationalPrefixes.put("VN", "00");
        internationalPrefixes.put("WF", "00");
        internationalPrefixes.put("YE", "00");
        internationalPrefixes.put("ZM", "00");
        internationalPrefixes.put("ZW", "00");

        // Iteration order here is insertion order. replaceCountryCode, startsWithCountryCode and
        // formatNumber test the patterns in that order and stop at the first usable match, so
        // where patterns overlap, the earlier entry wins. Every pattern expects bare digits, with
        // no "+" and no separators.
        numberPatterns = new LinkedHashMap<>();

        // These entries are country code 1 plus a fixed three-digit area code. They must stay
        // ahead of US and CA, because their pattern of 1 plus ten digits also matches every one of
        // these. For example, "12645551234" is reported as AI, not US.
        numberPatterns.put("AS", Pattern.compile("^(1)(684)([0-9]{7})$"));
        numberPatterns.put("AI", Pattern.compile("^(1)(264)([0-9]{7})$"));
        numberPatterns.put("AG", Pattern.compile("^(1)(268)([0-9]{7})$"));
        numberPatterns.put("BB", Pattern.compile("^(1)(246)([0-9]{7})$"));
        numberPatterns.put("BS", Pattern.compile("^(1)(242)([0-9]{7})$"));
        numberPatterns.put("BM", Pattern.compile("^(1)(441)([0-9]{7})$"));
        numberPatterns.put("KY", Pattern.compile("^(1)(345)([0-9]{7})$"));
        numberPatterns.put("DM", Pattern.compile("^(1)(767)([0-9]{7})$"));
        numberPatterns.put("VG", Pattern.compile("^(1)(284)([0-9]{7})$"));
        numberPatterns.put("DO", Pattern.compile("^(1)(809|829)([0-9]{7})$"));
        numberPatterns.put("GD", Pattern.compile("^(1)(473)([0-9]{7})$"));
        numberPatterns.put("GU", Pattern.compile("^(1)(671)([0-9]{7})$"));
        numberPatterns.put("JM", Pattern.compile("^(1)(876)([0-9]{7})$"));
        numberPatterns.put("MP", Pattern.compile("^(1)(670)([0-9]{7})$"));
        numberPatterns.put("MS", Pattern.compile("^(1)(664)(724|236|49[1-2]|410|664|41[1-3])([0-9]{4})$"));
        numberPatterns.put("PR", Pattern.compile("^(1)(787|939)([0-9]{7})$"));
        numberPatterns.put("SH", Pattern.compile("^(1)(290)([0-9]{7})$"));
        numberPatterns.put("KN", Pattern.compile("^(1)(869)([0-9]{7})$"));
        numberPatterns.put("LC", Pattern.compile("^(1)(758)([0-9]{7})$"));
        numberPatterns.put("SX", Pattern.compile("^(1)(721)([0-9]{7})$"));
        numberPatterns.put("VI", Pattern.compile("^(1)(340)([0-9]{7})$"));
        numberPatterns.put("TC", Pattern.compile("^(1)(649)([0-9]{7})$"));
        numberPatterns.put("TT", Pattern.compile("^(1)(868)([0-9]{7})$"));
        numberPatterns.put("VC", Pattern.compile("^(1)(784)([0-9]{7})$"));
        // UM has the same pattern as VI, which is inserted earlier, so a "1340" number resolves to
        // VI wherever the first match is taken.
        numberPatterns.put("UM", Pattern.compile("^(1)(340)([0-9]{7})$"));
        // US and CA have the same pattern, so a loop reaches CA only if it skipped US for that
        // number. In formatNumber, which stops at the first match, CA never wins.
        numberPatterns.put("US", Pattern.compile("^(1)([0-9]{10})$"));
        numberPatterns.put("CA", Pattern.compile("^(1)([0-9]{10})$"));

        numberPatterns.put("CI", Pattern.compile("^(225)([0-9]{8})$"));
        numberPatterns.put("CD", Pattern.compile("^(243)([0-9]{5,9})$"));
        numberPatterns.put("AO", Pattern.compile("^(244)([0-9]{9})$"));
        numberPatterns.put("AW", Pattern.compile("^(297)([0-9]{7})$"));
        numberPatterns.put("BJ", Pattern.compile("^(229)([0-9]{8})$"));
        numberPatterns.put("ZM", Pattern.compile("^(260)([0-9]{9})$"));
        numberPatterns.put("BF", Pattern.compile("^(226)([0-9]{8})$"));
        numberPatterns.put("BI", Pattern.compile("^(257)([0-9]{8})$"));
        numberPatterns.put("CM", Pattern.compile("^(237)([0-9]{8})$"));
        numberPatterns.put("CV", Pattern.compile("^(238)([0-9]{7})$"));
        numberPatterns.put("CF", Pattern.compile("^(236)([0-9]{8})$"));
        numberPatterns.put("TD", Pattern.compile("^(235)([0-9]{8})$"));
        numberPatterns.put("KM", Pattern.compile("^(269)([0-9]{7})$"));
        numberPatterns.put("CG", Pattern.compile("^(242)([0-9]{9})$"));
        numberPatterns.put("DG", Pattern.compile("^(246)([0-9]{7})$"));
        numberPatterns.put("DJ", Pattern.compile("^(253)([0-9]{6})$"));
        numberPatterns.put("BW", Pattern.compile("^(267)([0-9]{7,8})$"));
        numberPatterns.put("DZ", Pattern.compile("^(213)([0-9]{8,9})$"));
        numberPatterns.put("ZW", Pattern.compile("^(263)([0-9]{5,10})$"));
        numberPatterns.put("YT", Pattern.compile("^(262)([0-9]{9})$"));
        numberPatterns.put("GL", Pattern.compile("^(299)([0-9]{6})$"));
        numberPatterns.put("GQ", Pattern.compile("^(240)([0-9]{9})$"));
        numberPatterns.put("ER", Pattern.compile("^(291)([0-9]{7})$"));
        numberPatterns.put("ET", Pattern.compile("^(251)([0-9]{9})$"));
        numberPatterns.put("FO", Pattern.compile("^(298)([0-9]{6})$"));
        numberPatterns.put("GA", Pattern.compile("^(241)([0-9]{6,7})$"));
        numberPatterns.put("GM", Pattern.compile("^(220)([0-9]{7})$"));
        numberPatterns.put("GH", Pattern.compile("^(233)([0-9]{5,9})$"));
        numberPatterns.put("GN", Pattern.compile("^(224)([0-9]{8})$"));
        numberPatterns.put("GW", Pattern.compile("^(245)([0-9]{7})$"));
        numberPatterns.put("UG", Pattern.compile("^(256)([0-9]{9})$"));
        numberPatterns.put("KE", Pattern.compile("^(254)([0-9]{6,10})$"));
        numberPatterns.put("LS", Pattern.compile("^(266)([0-9]{8})$"));
        numberPatterns.put("LR", Pattern.compile("^(231)([0-9]{7,8})$"));
        numberPatterns.put("LY", Pattern.compile("^(218)([0-9]{8,9})$"));
        numberPatterns.put("MG", Pattern.compile("^(261)([0-9]{9,10})$"));
        numberPatterns.put("MW", Pattern.compile("^(265)([0-9]{7,8})$"));
        numberPatterns.put("ML", Pattern.compile("^(223)([0-9]{8})$"));
        numberPatterns.put("MR", Pattern.compile("^(222)([0-9]{7})$"));
        numberPatterns.put("MU", Pattern.compile("^(230)([0-9]{7})$"));
        numberPatterns.put("MA", Pattern.compile("^(212)([0-9]{9})$"));
        numberPatterns.put("MZ", Pattern.compile("^(258)([0-9]{8,9})$"));
        numberPatterns.put("NA", Pattern.compile("^(264)([0-9]{6,10})$"));
        numberPatterns.put("NE", Pattern.compile("^(227)([0-9]{8})$"));
        numberPatterns.put("NG", Pattern.compile("^(234)([0-9]{7,10})$"));
        numberPatterns.put("RW", Pattern.compile("^(250)([0-9]{9})$"));
        numberPatterns.put("BL", Pattern.compile("^(247|290)([0-9]{4})$"));
        numberPatterns.put("ST", Pattern.compile("^(239)([0-9]{7})$"));
        numberPatterns.put("SN", Pattern.compile("^(221)([0-9]{9})$"));
        numberPatterns.put("SC", Pattern.compile("^(248)([0-9]{7})$"));
        numberPatterns.put("SL", Pattern.compile("^(232)([0-9]{8})$"));
        numberPatterns.put("SO", Pattern.compile("^(252)([0-9]{5,8})$"));
        numberPatterns.put("SS", Pattern.compile("^(211)([0-9]{8})$"));
        numberPatterns.put("SD", Pattern.compile("^(249)([0-9]{9})$"));
        numberPatterns.put("SZ", Pattern.compile("^(268)([0-9]{7,8})$"));
        numberPatterns.put("TZ", Pattern.compile("^(255)([0-9]{9})$"));
        numberPatterns.put("TG", Pattern.compile("^(228)([0-9]{8})$"));
        numberPatterns.put("TN", Pattern.compile("^(216)([0-9]{8})$"));
        numberPatterns.put("ZA", Pattern.compile("^(27)([0-9]{9})$"));
        numberPatterns.put("EG", Pattern.compile("^(20)([0-9]{7,9})$"));

        numberPatterns.put("BY", Pattern.compile("^(375)([0-9]{9,10})$"));
        numberPatterns.put("AM", Pattern.compile("^(374)([0-9]{8})$"));
        numberPatterns.put("AL", Pattern.compile("^(355)([0-9]{3,9})$"));
        numberPatterns.put("AD", Pattern.compile("^(376)([0-9]{6}|[0-9]{8,9})$"));
        numberPatterns.put("BA", Pattern.compile("^(387)([0-9]{8,9})$"));
        numberPatterns.put("CY", Pattern.compile("^(357)([0-9]{8}|[0-9]{11})$"));
        numberPatterns.put("BG", Pattern.compile("^(359)([0-9]{7,9})$"));
        numberPatterns.put("HR", Pattern.compile("^(385)([0-9]{8,12})$"));
        numberPatterns.put("EE", Pattern.compile("^(372)([0-9]{7,10})$"));
        numberPatterns.put("FI", Pattern.compile("^(358)([0-9]{5,12})$"));
        numberPatterns.put("GI", Pattern.compile("^(350)([0-9]{8})$"));
        numberPatterns.put("IS", Pattern.compile("^(354)([0-9]{7}|[0-9]{9}|)$"));
        numberPatterns.put("IE", Pattern.compile("^(353)([0-9]{7,11})$"));
        numberPatterns.put("LV", Pattern.compile("^(371)([0-9]{7,8})$"));
        numberPatterns.put("LT", Pattern.compile("^(370)([0-9]{8})$"));
        numberPatterns.put("LU", Pattern.compile("^(352)([0-9]{4,11})$"));
        numberPatterns.put("MT", Pattern.compile("^(356)([0-9]{8})$"));
        numberPatterns.put("MD", Pattern.compile("^(373)([0-9]{8})$"));
        numberPatterns.put("MC", Pattern.compile("^(377)([0-9]{5,9})$"));
        numberPatterns.put("ME", Pattern.compile("^(382)([0-9]{4,12})$"));
        numberPatterns.put("PT", Pattern.compile("^(351)([0-9]{9,11})$"));
        // Inserted before IT, so a number starting "39" with nine to eleven further digits is
        // tried as VA first. IT is reached only for other lengths or when VA is skipped.
        numberPatterns.put("VA", Pattern.compile("^(379|39)([0-9]{9,11})$"));
        numberPatterns.put("SM", Pattern.compile("^(378)([0-9]{6,10})$"));
        numberPatterns.put("RS", Pattern.compile("^(381)([0-9]{4,12})$"));
        numberPatterns.put("SI", Pattern.compile("^(386)([0-9]{8})$"));
        numberPatterns.put("MK", Pattern.compile("^(389)([0-9]{8})$"));
        numberPatterns.put("UA", Pattern.compile("^(380)([0-9]{9})$"));

        numberPatterns.put("ES", Pattern.compile("^(34)([0-9]{9})$"));
        // The second FR put two lines down replaces this value. Only the "33" pattern is kept, and
        // the key keeps this first position in the iteration order, right after ES.
        numberPatterns.put("FR", Pattern.compile("^(31)([0-9]{9})$"));
        numberPatterns.put("IT", Pattern.compile("^(39)([0-9]{5,11})$"));
        numberPatterns.put("FR", Pattern.compile("^(33)([0-9]{9})$"));
        numberPatterns.put("GR", Pattern.compile("^(30)([0-9]{10})$"));
        numberPatterns.put("BE", Pattern.compile("^(32)([0-9]{8,9})$"));
        numberPatterns.put("HU", Pattern.compile("^(36)([0-9]{8,9})$"));
        numberPatterns.put("CZ", Pattern.compile("^(420)([0-9]{4,12})$"));
        numberPatterns.put("LI", Pattern.compile("^(423)([0-9]{7,9})$"));
        numberPatterns.put("SK", Pattern.compile("^(421)([0-9]{4,9})$"));
        numberPatterns.put("SE", Pattern.compile("^(46)([0-9]{7,13})$"));
        numberPatterns.put("CH", Pattern.compile("^(41)([0-9]{4,12})$"));
        numberPatterns.put("RO", Pattern.compile("^(40)([0-9]{9})$"));
        numberPatterns.put("NO", Pattern.compile("^(47)([0-9]{5}|[0-9]{8})$"));
        numberPatterns.put("PL", Pattern.compile("^(48)([0-9]{6,9})$"));
        numberPatterns.put("AT", Pattern.compile("^(43)([0-9]{4,13})$"));
        numberPatterns.put("GB", Pattern.compile("^(44)([0-9]{7,10})$"));
        numberPatterns.put("DK", Pattern.compile("^(45)([0-9]{8})$"));
        numberPatterns.put("DE", Pattern.compile("^(49)([0-9]{6,13})$"));

        numberPatterns.put("CR", Pattern.compile("^(506)([0-9]{8})$"));
        numberPatterns.put("BZ", Pattern.compile("^(501)([0-9]{7})$"));
        numberPatterns.put("BO", Pattern.compile("^(591)([0-9]{8})$"));
        // BQ and CW share 599. With seven further digits BQ matches first; CW is reached for eight
        // digits or when BQ is skipped.
        numberPatterns.put("BQ", Pattern.compile("^(599)([0-9]{7})$"));
        numberPatterns.put("CW", Pattern.compile("^(599)([0-9]{7,8})$"));
        numberPatterns.put("EC", Pattern.compile("^(593)([0-9]{8})$"));
        numberPatterns.put("SV", Pattern.compile("^(503)([0-9]{7,8}|[0-9]{11})$"));
        numberPatterns.put("FK", Pattern.compile("^(500)([0-9]{5})$"));
        numberPatterns.put("GF", Pattern.compile("^(594)([0-9]{9})$"));
        numberPatterns.put("GP", Pattern.compile("^(590)([0-9]{9})$"));
        numberPatterns.put("GT", Pattern.compile("^(502)([0-9]{8})$"));
        numberPatterns.put("GY", Pattern.compile("^(592)([0-9]{7})$"));
        numberPatterns.put("HT", Pattern.compile("^(509)([0-9]{8})$"));
        numberPatterns.put("HN", Pattern.compile("^(504)([0-9]{8})$"));
        numberPatterns.put("MQ", Pattern.compile("^(596)([0-9]{9})$"));
        numberPatterns.put("NI", Pattern.compile("^(505)([0-9]{8})$"));
        numberPatterns.put("PA", Pattern.compile("^(507)([0-9]{7,8})$"));
        numberPatterns.put("PY", Pattern.compile("^(595)([0-9]{5,9})$"));
        numberPatterns.put("PM", Pattern.compile("^(508)([0-9]{6})$"));
        numberPatterns.put("SR", Pattern.compile("^(597)([0-9]{6,7})$"));
        numberPatterns.put("UY", Pattern.compile("^(598)([0-9]{4,11})$"));

        numberPatterns.put("PE", Pattern.compile("^(51)([0-9]{8,11})$"));
        numberPatterns.put("MX", Pattern.compile("^(52)([0-9]{10,11})$"));
        numberPatterns.put("AR", Pattern.compile("^(54)([0-9]{10})$"));
        numberPatterns.put("BR", Pattern.compile("^(55)([0-9]{10,11})$"));
        numberPatterns.put("CL", Pattern.compile("^(56)([0-9]{8,9})$"));
        numberPatterns.put("CO", Pattern.compile("^(57)([0-9]{8}|[0-9]{10})$"));
        numberPatterns.put("VE", Pattern.compile("^(58)([0-9]{10})$"));
        numberPatterns.put("CU", Pattern.compile("^(53)([0-9]{6,8})$"));

        numberPatterns.put("CK", Pattern.compile("^(682)([0-9]{5})$"));
        numberPatterns.put("BN", Pattern.compile("^(673)([0-9]{7})$"));
        numberPatterns.put("NF", Pattern.compile("^(672)([0-9]{6})$"));
        numberPatterns.put("FJ", Pattern.compile("^(679)([0-9]{7})$"));
        numberPatterns.put("PF", Pattern.compile("^(689)([0-9]{6})$"));
        numberPatterns.put("WF", Pattern.compile("^(681)([0-9]{6})$"));
        numberPatterns.put("KI", Pattern.compile("^(686)([0-9]{5})$"));
        numberPatterns.put("MH", Pattern.compile("^(692)([0-9]{7})$"));
        numberPatterns.put("FM", Pattern.compile("^(691)([0-9]{7})$"));
        numberPatterns.put("NR", Pattern.compile("^(674)([0-9]{4,7})$"));
        numberPatterns.put("NC", Pattern.compile("^(687)([0-9]{6})$"));
        numberPatterns.put("NU", Pattern.compile("^(683)([0-9]{4})$"));
        numberPatterns.put("PW", Pattern.compile("^(680)([0-9]{7})$"));
        numberPatterns.put("PG", Pattern.compile("^(675)([0-9]{4,11})$"));
        numberPatterns.put("WS", Pattern.compile("^(685)([0-9]{3,7})$"));
        numberPatterns.put("SB", Pattern.compile("^(677)([0-9]{5})$"));
        numberPatterns.put("TL", Pattern.compile("^(670)([0-9]{7})$"));
        numberPatterns.put("TK", Pattern.compile("^(690)([0-9]{4})$"));
        numberPatterns.put("TO", Pattern.compile("^(676)([0-9]{5}|[0-9]{7})$"));
        numberPatterns.put("TV", Pattern.compile("^(688)([0-9]{5,6})$"));
        numberPatterns.put("VU", Pattern.compile("^(678)([0-9]{5}|[0-9]{7})$"));

        numberPatterns.put("SG", Pattern.compile("^(65)([0-9]{8,12})$"));
        numberPatterns.put("TH", Pattern.compile("^(66)([0-9]{8,9})$"));
        numberPatterns.put("PH", Pattern.compile("^(63)([0-9]{8,10})$"));
        numberPatterns.put("NZ", Pattern.compile("^(64)([0-9]{3,10})$"));
        numberPatterns.put("AU", Pattern.compile("^(61)([0-9]{5,15})$"));
        numberPatterns.put("ID", Pattern.compile("^(62)([0-9]{5,10})$"));
        numberPatterns.put("MY", Pattern.compile("^(60)([0-9]{7,9})$"));

        // KZ must stay ahead of RU. The RU pattern (7 plus ten digits) also matches every number
        // of the KZ shape (7, then 6 or 7, then nine digits), such as "77012345678".
        numberPatterns.put("KZ", Pattern.compile("^(7)(6|7)([0-9]{9})$"));
        numberPatterns.put("RU", Pattern.compile("^(7)([0-9]{10})$"));

        numberPatterns.put("BD", Pattern.compile("^(880)([0-9]{6,10})$"));
        numberPatterns.put("KH", Pattern.compile("^(855)([0-9]{8})$"));
        numberPatterns.put("TW", Pattern.compile("^(886)([0-9]{8,9})$"));
        numberPatterns.put("KP", Pattern.compile("^(850)([0-9]{6,17})$"));
        numberPatterns.put("LA", Pattern.compile("^(856)([0-9]{8,10})$"));
        numberPatterns.put("HK", Pattern.compile("^(852)([0-9]{4}|[0-9]{8,9})$"));
        numberPatterns.put("MO", Pattern.compile("^(853)([0-9]{7,8})$"));
        numberPatterns.put("JP", Pattern.compile("^(81)([0-9]{5,13})$"));
        numberPatterns.put("KR", Pattern.compile("^(82)([0-9]{8,11})$"));
        numberPatterns.put("VN", Pattern.compile("^(84)([0-9]{7,10})$"));
        numberPatterns.put("CN", Pattern.compile("^(86)([0-9]{5,12})$"));

        numberPatterns.put("LB", Pattern.compile("^(961)([0-9]{7,8})$"));
        numberPatterns.put("MV", Pattern.compile("^(960)([0-9]{7})$"));
        numberPatterns.put("GE", Pattern.compile("^(995)([0-9]{9})$"));
        numberPatterns.put("TM", Pattern.compile("^(993)([0-9]{8})$"));
        numberPatterns.put("AE", Pattern.compile("^(971)([0-9]{8,9})$"));
        numberPatterns.put("TJ", Pattern.compile("^(992)([0-9]{9})$"));
        numberPatterns.put("SY", Pattern.compile("^(963)([0-9]{8,10})$"));
        numberPatterns.put("QA", Pattern.compile("^(974)([0-9]{3,8})$"));
        numberPatterns.put("NP", Pattern.compile("^(977)([0-9]{8,9})$"));
        numberPatterns.put("IQ", Pattern.compile("^(964)([0-9]{8,10})$"));
        numberPatterns.put("KW", Pattern.compile("^(965)([0-9]{7,8})$"));
        numberPatterns.put("KG", Pattern.compile("^(996)([0-9]{9})$"));
        numberPatterns.put("MN", Pattern.compile("^(976)([0-9]{7,8})$"));
        numberPatterns.put("SA", Pattern.compile("^(966)([0-9]{8,9})$"));
        numberPatterns.put("UZ", Pattern.compile("^(998)([0-9]{9})$"));

        numberPatterns.put("BT", Pattern.compile("^(975)([0-9]{7,8})$"));
        numberPatterns.put("AZ", Pattern.compile("^(994)([0-9]{8,9})$"));
        numberPatterns.put("BH", Pattern.compile("^(973)([0-9]{8})$"));
        numberPatterns.put("YE", Pattern.compile("^(967)([0-9]{6,9})$"));
        numberPatterns.put("JO", Pattern.compile("^(962)([0-9]{5,9})$"));
        numberPatterns.put("IL", Pattern.compile("^(972)([0-9]{8,9})$"));
        numberPatterns.put("OM", Pattern.compile("^(968)([0-9]{7,8})$"));

        numberPatterns.put("LK", Pattern.compile("^(94)([0-9]{9})$"));
        numberPatterns.put("PK", Pattern.compile("^(92)([0-9]{8,11})$"));
        numberPatterns.put("IN", Pattern.compile("^(91)([0-9]{7,10})$"));
        numberPatterns.put("IR", Pattern.compile("^(98)([0-9]{6,10})$"));
        numberPatterns.put("AF", Pattern.compile("^(93)([0-9]{9})$"));
        numberPatterns.put("TR", Pattern.compile("^(90)([0-9]{10})$"));
        numberPatterns.put("MM", Pattern.compile("^(95)([0-9]{7,9})$"));
    }

    /**
     * Returns the number with the text "+" followed by the decimal form of numberProto.getCountryCode()
     * removed, after spaces are dropped. If k() gives 44, "+44 20 7946 0000" becomes "2079460000".
     * An access code that ConferenceDialHelper splits off is appended again at the end. With
     * plusElseEmpty, a "+" is put back in front of the shortened number.
     */
    public static String stripCountryCode(String phoneNumber, boolean plusElseEmpty) {
        SecureLog.infoStrict(TAG, "omitCountryCode number: " + phoneNumber);
        ConferenceDialHelper confHelper = new ConferenceDialHelper();
        String accessCode = null;
        boolean hasAccessCode = false;
        // The access code is split off before spaces are removed and the country code stripped,
        // then appended unchanged. It therefore keeps its own spaces and is never searched for
        // "+cc".
        if (confHelper.containsSeparator(phoneNumber)) {
            String primaryNumber = confHelper.getPrimaryNumber(phoneNumber);
            accessCode = confHelper.getOneClickAccessCode(phoneNumber);
            phoneNumber = primaryNumber;
            hasAccessCode = true;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            phoneNumber = phoneNumber.replace(" ", "");
            SecureLog.infoStrict(TAG, "Phone : " + phoneNumber);
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "");
            String cc = String.valueOf(numberProto.getCountryCode());
            phoneNumber = phoneNumber.replace("+" + cc, "");
        } catch (NumberParseException e) {
            SecureLog.error(TAG, "omitCountryCode() -  Exception: " + e.toString());
        }
        if (hasAccessCode && accessCode != null) {
            phoneNumber = phoneNumber + accessCode;
        }
        if (plusElseEmpty) phoneNumber = "+" + phoneNumber;

        SecureLog.infoStrict(TAG, "omitCountryCode phone " + phoneNumber);
        return phoneNumber;
    }

    /**
     * Returns the input unchanged when ConferenceDialHelper reports a separator. When
     * normalPhoneNumber holds no "+" and the input has exactly two extra leading zeros, all
     * leading zeros are removed and a "+" is added, so "00442079460000" becomes "+442079460000".
     * Every other input comes back as PhoneUtil.keepPlusAndDigits produced it.
     */
    public static String removeLeadingExitCodeZeros(String phoneNumber) {
        ConferenceDialHelper confHelper = new ConferenceDialHelper();
        if (confHelper.containsSeparator(phoneNumber)) {
            return phoneNumber;
        }

        String normalPhoneNumber = PhoneUtil.keepPlusAndDigits(phoneNumber);
        try {
            if ((normalPhoneNumber.contains("+")) || !hasExtraLeadingZeros(phoneNumber)) {
                return normalPhoneNumber;
            }

            // The regex removes every leading zero but never the last character, so an all-zero
            // input keeps one "0". It runs on the normalized copy, not on phoneNumber.
            normalPhoneNumber = normalPhoneNumber.replaceFirst("^0+(?!$)", "");
            if (!normalPhoneNumber.contains("+")) {
                normalPhoneNumber = "+" + normalPhoneNumber;
            }
        } catch (Exception ex) {
            SecureLog.infoStrict(TAG, "removeLeadingExitCodeZeros() - Exception (" + normalPhoneNumber + ")" + ex.getMessage());
        }
        return normalPhoneNumber;
    }


    /**
     * Walks the patterns in iteration order. The first region whose pattern matches and whose
     * parse isValidNumber accepts has numberProto.getNationalNumber() parsed again against countryCodeInisoForm and formatted
     * with PhoneNumberFormat.INTERNATIONAL. A NumberParseException for one region moves on to the next. Returns null when no
     * region gets that far.
     */
    public static String replaceCountryCode(String phoneNumber, String countryCodeInisoForm) {
        for (String iso : numberPatterns.keySet()) {
            Pattern pattern = numberPatterns.get(iso);

            if (pattern.matcher(phoneNumber).matches()) {
                String nationalNumber;
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber numberProto =
                            phoneUtil.parse(phoneNumber, iso);
                    if (!phoneUtil.isValidNumber(numberProto)) {
                        // A rejected region is skipped rather than ending the search, so a later
                        // overlapping pattern can still match.
                        continue;
                    }

                    numberProto.clearCountryCode();
                    Phonenumber.PhoneNumber numberProtoNewISO =
                            phoneUtil.parse(numberProto.getNationalNumber() + "", countryCodeInisoForm);

                    nationalNumber = phoneUtil.format(numberProtoNewISO, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                    return nationalNumber;
                } catch (NumberParseException e) {
                    SecureLog.infoStrict(TAG, "replaceCountryCode(" + phoneNumber + ") -  Exception: " + e.toString());
                }
            }
        }
        return null;
    }

    /**
     * Stored under "cachedCC", which getCachedCountryCode reads back.
     */
    public static void cacheCountryCode(String countryCode2) {
        MyIDsApplication.getMainConfig().getGlobalSettings().getPrefStore().putString("cachedCC", countryCode2);
    }

    public static void setForceCachedCountry(boolean boo) {
        forceCachedCountry = boo;
    }

    /**
     * Returns the key of the first region whose pattern matches, whose parse isValidNumber accepts, and whose
     * numberProto.toString() is not an unroutable shape. Returns null for a null number or when
     * nothing qualifies. Separators, "+", "*" or "#" in the number prevent every match.
     */
    public static String startsWithCountryCode(final String phoneNumber) {
        for (String iso : numberPatterns.keySet()) {

            Pattern pattern = numberPatterns.get(iso);
            if (phoneNumber != null && pattern.matcher(phoneNumber).matches()) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber numberProto =
                            phoneUtil.parse(phoneNumber, iso);
                    if (!phoneUtil.isValidNumber(numberProto)) {
                        continue;
                    }
                    // The unroutable check runs on numberProto.toString(), not on phoneNumber
                    // itself.
                    if (isUnroutableNumber(numberProto.toString())) {
                        SecureLog.warn(TAG,
                                "startsWithCountryCode() - starNumber found in list of unroutable exceptions: " + phoneNumber + " : " + numberProto.toString());
                        continue;
                    }
                    return iso;
                } catch (NumberParseException e) {
                    SecureLog.infoStrict(TAG, "startsWithCountryCode(" + phoneNumber + ") -  Exception: " + e.toString());
                }
            }
        }
        return null;
    }

    /**
     * Returns the length of the first listed international prefix the number starts with. Returns
     * 0 when none does, when number is null, or when the region has no entry. Keys are upper-case,
     * so "au" finds nothing. For AU, "00116125550123" gives 4.
     */
    public static int matchInternationalPrefixLength(final String number, String region) {
        String internationalPrefixes = getInternationalPrefixes(region);
        int iddLen = 0;
        if (!TextUtils.isEmpty(internationalPrefixes)) {
            String[] prefixes = TextUtils.split(internationalPrefixes, ",");
            for (String prefix : prefixes) {
                if (prefix != null && number != null && number.startsWith(prefix)) {
                    iddLen = prefix.length();
                    break;
                }
            }
        }
        return iddLen;
    }

    /**
     * Same rule for trunk prefixes: for HU, "0612345678" gives 2, and for CL, "1992..." gives 3.
     */
    public static int matchTrunkPrefixLength(final String number, final String iso) {
        int trunkPrefixLength = 0;
        String trunkPrefixes = getTrunkPrefixes(iso);
        if (!TextUtils.isEmpty(trunkPrefixes)) {
            String[] prefixes = trunkPrefixes.split(",");
            for (String prefix : prefixes) {
                if (prefix != null && number != null && number.startsWith(prefix)) {
                    trunkPrefixLength = prefix.length();
                    break;
                }
            }
        }
        return trunkPrefixLength;
    }

    /**
     * Both settings read here and below default to true when never stored.
     */
    public static boolean isTryLocalNumber() {
        return MyIDsApplication.getMainConfig().getGlobalSettings().getPrefStore().getBooleanOrDefault("try_local_number", true);
    }

    public static boolean isInternationalizationEnabled() {
        return MyIDsApplication.getMainConfig().getGlobalSettings().getPrefStore().getBooleanOrDefault("use_number_internationalization", true);
    }


    /**
     * Converts to E164 only when isValidNumber accepts the parse; otherwise the input, or for a split number
     * its primary part, comes back with any access code appended. normalizeNumberCore relies on
     * the result being longer to tell that a country code was added. Any exception returns res as
     * it stood when the exception was thrown.
     */
    public static String addCountryCodeAndPlus(String number, String iso) {
        String res = number;
        try {
            ConferenceDialHelper confHelper = new ConferenceDialHelper();
            String accessCode = null;
            boolean hasAccessCode = false;
            if (confHelper.containsSeparator(res)) {
                res = confHelper.getPrimaryNumber(number);
                accessCode = confHelper.getOneClickAccessCode(number);
                hasAccessCode = true;
            }
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(res, iso);
            if (phoneUtil.isValidNumber(numberProto)) {
                res = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
            if (hasAccessCode && accessCode != null) {
                res = res + accessCode;
            }

            return res;

        } catch (NumberParseException e) {
            SecureLog.error(TAG, "addCountryCodeAndPlus() -  NumberParseException: " + e.toString());
        } catch (Exception e) {
            SecureLog.error(TAG, "addCountryCodeAndPlus() -  Exception: " + e.toString());
        }
        return res;
    }

    /**
     * Null and empty come back as given. A "+" is added only when the first character is not
     * already "+", so "15551234" gives "+15551234".
     */
    public static String addPlus(String phone) {
        if (!TextUtils.isEmpty(phone) && TextUtils.indexOf(phone, "+") != 0)
            phone = "+" + phone;
        return phone;
    }

    /**
     * Removes three repeated digits. The first three-digit run of the first space-separated token
     * is compared with the first three characters of the second token, and on a match those
     * characters are dropped. This happens only if formattedNumber contains the first digit run of
     * userNumber. "+880 8801234" becomes "+880 1234". A second token shorter than three characters
     * makes substring throw, and formattedNumber is returned unchanged.
     */
    private static String normalizeSpacing(String formattedNumber, String userNumber) {

        final String pattern = "[0-9]+";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(userNumber);

        try {
            if (m.find() && formattedNumber.contains(userNumber.substring(m.start(), m.end()))) {
                final String pre = "[0-9]{3}";
                final String space = " ";
                String prefix = formattedNumber.split(space)[0];
                String areaCode = formattedNumber.split(space)[1];
                Pattern pr = Pattern.compile(pre);
                Matcher mr = pr.matcher(prefix);
                if (mr.find() && prefix.substring(mr.start(), mr.end()).equals(areaCode.substring(0, 3))) {
                    formattedNumber = prefix + space + areaCode.substring(3);
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            SecureLog.error(TAG, "checkRet() - Exception: " + e.getMessage());
        }
        return formattedNumber;
    }


    /**
     * Null or empty input is returned as given. For a "+" number whose remainder after
     * stripCountryCode is under ten characters, "+cc remainder" is returned. If the code is 44,
     * "+44 1234 5678" gives "+44 12345678". Otherwise the first matching region pattern decides
     * the region, and the number is formatted with PhoneNumberFormat.INTERNATIONAL and passed through
     * normalizeSpacing. With no match, or a NumberParseException, the input is returned unchanged.
     */
    public static String formatNumber(final String userNumber) {
        if (TextUtils.isEmpty(userNumber)) return userNumber;
        String formattedNumber = userNumber;
        if (userNumber.contains("+")) {
            String numberWithPlusSign = userNumber;
            String numberWithoutPlusSign = stripCountryCode(numberWithPlusSign, false);
            if (numberWithoutPlusSign != null) {
                numberWithoutPlusSign = numberWithoutPlusSign.replace(" ", "");
                if (numberWithoutPlusSign.trim().length() < 10) {
                    String ccInIsoForm = getCountryCodeOf(numberWithPlusSign);
                    if (ccInIsoForm != null) {
                        if (!ccInIsoForm.contains("+"))
                            ccInIsoForm = "+" + ccInIsoForm;
                        formattedNumber = ccInIsoForm + " " + numberWithoutPlusSign;
                        return formattedNumber;
                    } else {
                        // When no code can be read, the number is returned as given instead of
                        // falling through to the pattern loop.
                        return userNumber;
                    }
                }
            }
        }
        String userNumberWithoutPlusSign = userNumber.replace("+", "");
        // Only the first region whose pattern matches is used.
        for (String iso : numberPatterns.keySet()) {
            Pattern pattern = numberPatterns.get(iso);
            if (pattern.matcher(userNumberWithoutPlusSign).matches()) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                SecureLog.infoStrict(TAG, "formatting: " + userNumber + " cc " + iso);
                try {
                    Phonenumber.PhoneNumber numberProto =
                            phoneUtil.parse(userNumber, iso);
                    SecureLog.infoStrict(TAG, "nationalnumber: " + numberProto.getNationalNumber() + " cc " + numberProto.getCountryCode() + "rawinput: " + numberProto.getRawInput());
                    String nationalNumber = String.valueOf(numberProto.getNationalNumber());

                    // When the digits of n() begin with the digits of k() and are not an
                    // unroutable shape, n() alone is parsed again for the same region, and that
                    // result is what gets formatted.
                    if (nationalNumber.startsWith(String.valueOf(numberProto.getCountryCode())) && !isUnroutableNumber(nationalNumber)) {
                        numberProto =
                                phoneUtil.parse(nationalNumber, iso);
                        SecureLog.infoStrict(TAG, "inside - nationalnumber: " + numberProto.getNationalNumber() + " cc " + numberProto.getCountryCode() + "rawinput: " + numberProto.getRawInput());
                    }
                    formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    formattedNumber = normalizeSpacing(formattedNumber, userNumber);
                } catch (NumberParseException e) {
                    SecureLog.infoStrict(TAG, "format(" + userNumber + ") -  Exception: " + e.toString());
                }
                break;
            }
        }

        return formattedNumber;
    }


    /**
     * Anything not starting with "*", "#" or "+" and not short has every non-digit removed and a
     * "+" put in front. No country code is added, so "(613) 555-0100" becomes "+6135550100".
     */
    public static String ensureE164(String phone) {
        if (!isSpecialOrE164(phone)) phone = "+" + phone.replaceAll("[^0-9]", "");
        return phone;
    }

    /**
     * Returns null for regions not in the table, including lower-case codes.
     */
    public static String getInternationalPrefixes(String iso) {
        return internationalPrefixes.get(iso);
    }

    public static String getTrunkPrefixes(String iso) {
        return trunkPrefixes.get(iso);
    }

    /**
     * Returns "CA" until a code has been cached.
     */
    public static String getCachedCountryCode() {
        return MyIDsApplication.getMainConfig().getGlobalSettings().getPrefStore().getString("cachedCC", "CA");
    }

    public static String getDeviceCountryCode() {
        return getCountryIso(false);
    }

    /**
     * With preferSimCountry false, the SIM is never read. The cached code is returned when
     * forceCachedCountry is set or both telephony values are empty. Otherwise the telephony value
     * is upper-cased to match the table keys and cached, so every successful call overwrites
     * "cachedCC".
     */
    public static String getCountryIso(boolean preferSimCountry) {
        TelephonyManager telephonyManager = (TelephonyManager) MyIDsApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = preferSimCountry ? telephonyManager.getSimCountryIso() : null;
        if (TextUtils.isEmpty(simCountryIso)) {
            simCountryIso = telephonyManager.getNetworkCountryIso();
        }
        if (forceCachedCountry || TextUtils.isEmpty(simCountryIso))
            return getCachedCountryCode();

        if (simCountryIso != null) {
            simCountryIso = simCountryIso.toUpperCase();
            cacheCountryCode(simCountryIso);
        }
        return simCountryIso;
    }

    /**
     * Spaces are removed first. Returns the decimal form of numberProto.getCountryCode(), or null when parse
     * throws NumberParseException. Other runtime exceptions, such as replace on a null number, are not caught.
     */
    public static String getCountryCodeOf(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {
            phoneNumber = phoneNumber.replace(" ", "");
            SecureLog.infoStrict(TAG, "Phone : " + phoneNumber);
            numberProto = phoneUtil.parse(phoneNumber, "");
            return String.valueOf(numberProto.getCountryCode());
        } catch (NumberParseException e) {
            SecureLog.error(TAG, "NumberParseException was thrown: " + e.toString());
        }
        return null;
    }

    public static int getNumberType(String number) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(number);
    }

    /**
     * The default is 6, so isShortNumber treats up to five characters as short.
     */
    public static long getShortNumberLength() {
        return MyIDsApplication.getMainConfig().getGlobalSettings().getPrefStore().getLong("shortLength", 6L);
    }

    /**
     * True for four digit shapes: "64673" or "64671" plus five digits; "911", then one character
     * other than "1", then two to ten digits; and "9191" plus eight digits. "9112345" matches, but
     * "9111234" does not. The patterns are compiled on every call.
     */
    private static boolean isUnroutableNumber(String phoneNumber) {
        Pattern pattern64673 = Pattern.compile("^(64673)([0-9]{5})$");
        Pattern pattern64671 = Pattern.compile("^(64671)([0-9]{5})$");
        Pattern veryShortPattern = Pattern.compile("^(911)([^1])([0-9]{2,10})$");
        Pattern manualCCNumber = Pattern.compile("^(9191)([0-9]{8})$");


        boolean status1 = pattern64673.matcher(phoneNumber).matches();
        boolean status2 = pattern64671.matcher(phoneNumber).matches();
        boolean status3 = veryShortPattern.matcher(phoneNumber).matches();
        boolean status4 = manualCCNumber.matcher(phoneNumber).matches();

        return (status1 || status2) || status3 || status4;
    }

    public static String normalizeNumber(String phone) {
        return normalizeNumberCore(phone, false, null);
    }

    public static String normalizeNumberForRegion(String phone, String region) {
        return normalizeNumberCore(phone, false, region);
    }

    /**
     * Returns "" for null or empty input. Separators are stripped first. The stripped number comes
     * back as it is when internationalization is off, when it is a special code, or when the
     * region is not exactly two characters. Otherwise, in this order, an international prefix is
     * replaced by "+", a trunk prefix is removed and the country code added, and any other number
     * goes through addCountryCodeAndPlus.
     */
    public static String normalizeNumberCore(String phone, boolean preferSimCountry, String region) {
        Context context = MyIDsApplication.getContext();
        if (TextUtils.isEmpty(phone)) return "";
        phone = PhoneNumberUtils.stripSeparators(phone);
        if (isInternationalizationEnabled() && !isSpecialCode(phone)) {
            // An explicit region wins over telephony. When it is null, getCountryIso is called,
            // which also overwrites the cached code on success.
            if (region == null) region = getCountryIso(preferSimCountry);

            if (region != null && region.length() == 2) {
                // International prefixes are tried before trunk prefixes because some begin with a
                // trunk prefix. For CL, "1990..." is read as the four-digit international prefix
                // before the trunk prefix "199" is tried. For US, "011442079460000" gives
                // "+442079460000".
                int prefixLen = matchInternationalPrefixLength(phone, region);
                if (prefixLen > 0) return "+" + phone.substring(prefixLen);

                prefixLen = matchTrunkPrefixLength(phone, region);
                if (prefixLen > 0) {
                    String withoutPrefix = phone.substring(prefixLen);
                    int origLen = withoutPrefix.length();
                    String expandedNumber = addCountryCodeAndPlus(withoutPrefix, region);

                    // Growth in length is the only sign that a country code was added. For GB,
                    // "02079460000" loses its "0", leaving ten digits; if addCountryCodeAndPlus
                    // gives "+442079460000", its 13 characters exceed 10 and it is returned.
                    if (expandedNumber.length() > origLen) {
                        return expandedNumber;
                    } else {
                        // No country code was added: keep the number as dialed unless it already starts with one.
                        if (startsWithCountryCode(phone) == null) {
                            return phone;
                        } else {
                            return "+" + phone;
                        }
                    }
                } else {
                    startsWithCountryCode(phone);
                    return addCountryCodeAndPlus(phone, region);
                }
            }
        }
        return phone;
    }

    public static String normalizeNumberUsingSim(String phone) {
        return normalizeNumberCore(phone, true, null);
    }

    public static boolean isDialable(String phone) {
        return isDialableWith(phone, false);
    }

    /**
     * Null gives false, and a leading "+" after separators are stripped gives true. Otherwise a
     * region pattern must match. With preferSimCountry, that region must also equal
     * getDeviceCountryCode, which calls getCountryIso(false) and so compares with the network
     * country or the cached code, not the SIM country.
     */
    public static boolean isDialableWith(String phone, boolean preferSimCountry) {
        Context context = MyIDsApplication.getContext();
        if (phone != null) {
            phone = PhoneNumberUtils.stripSeparators(phone);
            if (phone.startsWith("+")) return true;

            String isoLocation = startsWithCountryCode(phone);
            if (isoLocation != null) {
                if (!preferSimCountry) return true;

                String simIso = getDeviceCountryCode();
                if (isoLocation.equals(simIso)) return true;
            }
        }
        return false;
    }

    /**
     * True only when dropping leading zeros shortens the digits by exactly two. "0033123" parses
     * to 33123, and 7 - 5 = 2. "000" also gives 2, since it parses to 0. If parseLong throws,
     * result keeps the full length, so the method then returns true only for a two-character
     * string; empty input gives 0 and false.
     */
    private static boolean hasExtraLeadingZeros(String number) {
        String normalNoInput = PhoneUtil.digitsOnly(number);
        int result = normalNoInput.length();
        try {
            long inputLong = Long.parseLong(normalNoInput);
            String longString = String.valueOf(inputLong);
            result = normalNoInput.length() - longString.length();
        } catch (Exception e) {
            SecureLog.error(TAG, "isNumberLeadingWithZero() - Exception: " + e
                    .getMessage());
        }

        return result == 2;
    }

    /**
     * Returns true for null and for inputs with fewer digits than getShortNumberLength. Digits
     * starting with the US international prefix "011" give false. Otherwise the number is
     * normalized for the current region. If a region pattern matches the result, anything other
     * than 1 followed by ten digits gives false; if none matches, the result stays true.
     */
    public static boolean isNotRoutableUsNumber(String phone) {
        boolean res = true;
        if (phone != null) {
            phone = phone.replaceAll("[^0-9]", "");
            if (!isShortNumber(phone)) {
                int internationalPrefixLength = matchInternationalPrefixLength(phone, "US");
                if (internationalPrefixLength > 0) return false;

                // normalizeNumber uses the device region, not US.
                String expandedNumber = normalizeNumber(phone).replaceAll("[^0-9]", "");

                String startCC = startsWithCountryCode(expandedNumber);

                if (startCC != null) {
                    Pattern usPattern;
                    usPattern = Pattern.compile("^(1)([0-9]{10})$");
                    if (!usPattern.matcher(expandedNumber).matches()) res = false;
                }
            }
        }
        return res;
    }

    /**
     * Counts every character, including "+", "*" and "#". Null is never short.
     */
    public static boolean isShortNumber(String phone) {
        return phone != null && phone.length() < getShortNumberLength();
    }

    public static boolean isSpecialCode(String phone) {
        phone = PhoneNumberUtils.stripSeparators(phone);

        return phone.startsWith("*") || phone.startsWith("#") || isShortNumber(phone);
    }

    /**
     * Same as isSpecialCode but also accepts a leading "+"; ensureE164 leaves such numbers as they
     * are.
     */
    public static boolean isSpecialOrE164(String phone) {
        phone = PhoneNumberUtils.stripSeparators(phone);

        return phone.startsWith("*") || phone.startsWith("#") || phone.startsWith("+") || isShortNumber(phone);
    }

    /**
     * Returns false without parsing when the "try_local_number" setting is off. Returns true only
     * when isValidNumber accepts the parse and the E164 digits, without "+", are not an unroutable shape; NumberParseException
     * gives false.
     */
    public static boolean isLocallyValid(String phone) {
        if (!isTryLocalNumber()) return false;
        boolean res = false;
        String isoCC = getCountryIso(false);
        phone = isoCC + phone;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber =
                    phoneUtil.parse(phone, isoCC);
            if (phoneUtil.isValidNumber(phoneNumber)) {
                String fullNum = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                fullNum = fullNum.replace("+", "");
                if (!isUnroutableNumber(fullNum)) res = true;
            }

        } catch (NumberParseException e) {
            SecureLog.infoStrict(TAG, "locallyValid(" + phone + ") -  Exception: " + e.toString());
        }
        return res;
    }

    // The members below are the names the callers use next to the ones above.

    /**
     * The number with a leading "+": its normalized form when normalizing reaches one, else the
     * number with "+" added.
     */
    public static String toInternational(String phone) {
        String normalized = normalizeNumber(phone);
        return addPlus(TextUtils.isEmpty(normalized) ? phone : normalized);
    }

    public static String cleanNumber(String phone) {
        return phone == null ? null : PhoneNumberUtils.stripSeparators(phone);
    }

    /**
     * With plusIsSpecial, numbers already in "+" form count as special too.
     */
    public static boolean isSpecialNumber(String phone, boolean plusIsSpecial) {
        return plusIsSpecial ? isSpecialOrE164(phone) : isSpecialCode(phone);
    }

    /**
     * The region (ISO code) of an international number, or null when it can't be parsed.
     */
    public static String getRegionCode(String phone) {
        if (TextUtils.isEmpty(phone)) return null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            return phoneUtil.getRegionCodeForNumber(phoneUtil.parse(addPlus(PhoneNumberUtils.stripSeparators(phone)), ""));
        } catch (NumberParseException e) {
            SecureLog.infoStrict(TAG, "getRegionCode(" + phone + ") -  Exception: " + e.toString());
            return null;
        }
    }

    /**
     * The number part of a SIP or tel URI: "sip:+15551234567@host;user=phone" gives
     * "+15551234567". Plain numbers come back as given.
     */
    public static String extractNumber(String uri) {
        if (uri == null) return null;
        String number = uri.trim();
        if (number.startsWith("<") && number.endsWith(">")) number = number.substring(1, number.length() - 1);
        int colon = number.indexOf(':');
        if (number.startsWith("sip:") || number.startsWith("sips:") || number.startsWith("tel:")) {
            number = number.substring(colon + 1);
        }
        int at = number.indexOf('@');
        if (at >= 0) number = number.substring(0, at);
        int semicolon = number.indexOf(';');
        if (semicolon >= 0) number = number.substring(0, semicolon);
        return number;
    }

    /**
     * A stored phone value as shown in a contact row: formatted for display.
     */
}
