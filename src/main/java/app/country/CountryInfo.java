/*
 * Maps phone numbers and ISO country codes to calling codes, localized country names and flag
 * drawables. At class load a static table of CountryEntry records keyed by ISO code is filled. Two
 * indexes are then derived from it: one from calling code to ISO, and one from three-digit area
 * code to ISO for calling code 1. getIsoForNumber strips formatting from a number and grows a
 * digit prefix until it hits a calling code. For code 1 it refines the answer by area code. When
 * nothing matches or parsing fails, it uses the SIM's country. The flag and calling-code lookups
 * read the same table and return a default flag, or code 1, for an unknown ISO code.
 */
package app.country;

import com.sydera.multilineforintune.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All lookups are static and share the tables filled in the static initializer below, so they work
 * without an instance.
 */
public class CountryInfo {
    /**
     * Immutable record for one country: its ISO code, its numeric calling code, and the resource
     * ids for its name and flag. The ids are resolved against a Context only when getName or
     * getFlag is called.
     */
    public static class CountryEntry {
        final String iso;
        final int callingCode;
        final int nameResId;
        final int flagResId;

        /**
         * The argument order is flag id before name id, which is the reverse of the field order
         * above. Every call in the static block passes R.drawable third and R.string fourth, so
         * new entries must keep that order or the ids get swapped.
         */
        CountryEntry(String iso, int callingCode, int flagResId, int nameResId) {
            this.iso = iso;
            this.callingCode = callingCode;
            this.flagResId = flagResId;
            this.nameResId = nameResId;
        }

        public int getCallingCode() {
            return this.callingCode;
        }

        /**
         * Resolves the name through the given Context's resources, so the result follows that
         * Context's locale.
         */
        public String getName(Context context) {
            return context.getResources().getString(this.nameResId);
        }

        /**
         * Loads the drawable for the stored flag id on each call; nothing is cached here.
         */
        public Drawable getFlag(Context context) {
            return context.getResources().getDrawable(this.flagResId);
        }

        /**
         * Returns the id boxed as an Integer, while getFlagForIso returns the same id as a
         * primitive int.
         */
        public Integer getFlagResId() {
            return this.flagResId;
        }

        public String getIso() {
            return this.iso;
        }
    }

    /**
     * Only stored by the constructor; every static method takes its own Context argument instead.
     */
    public final Context context;
    private static final String TAG = "CountryInfo";
    /**
     * Keyed by upper-case ISO code, which is why getIsoForNumber upper-cases the SIM country
     * before its result is used for lookups. The map keeps insertion order, and buildPrefixIndex
     * depends on that order when two countries share a calling code.
     */
    private static LinkedHashMap<String, CountryEntry> entries = new LinkedHashMap();
    /**
     * Built once by buildPrefixIndex from entries, mapping calling code to ISO code. It holds one
     * ISO per code, so of two countries with the same code only the later-inserted one is
     * reachable here.
     */
    private static LinkedHashMap<Integer, String> prefixToIso;
    /**
     * Outer key is a calling code and inner key a three-digit area code parsed as an int. Only
     * calling code 1 is filled, and getIsoForNumber consults this map only for codes present as
     * outer keys.
     */
    private static LinkedHashMap<Integer, HashMap<Integer, String>> areaCodeToIso;
    /**
     * Key of the fallback entry in an area-code map. Because area codes are parsed with
     * Integer.valueOf, the area code "000" also parses to 0 and lands on this same entry.
     */
    private static final Integer defaultKey = 0;

    static {
        // These four-digit codes starting with 1 are stored for getCallingCode and getEntries.
        // Number lookups never reach them, because the one-digit prefix "1" already matches and
        // returns; such numbers are told apart by the area-code table instead.
        entries.put("AG", new CountryEntry("AG", 1268, R.drawable.flag_ag, R.string.country_name_ag));
        entries.put("AI", new CountryEntry("AI", 1264, R.drawable.flag_ai, R.string.country_name_ai));
        entries.put("AS", new CountryEntry("AS", 1684, R.drawable.flag_as, R.string.country_name_as));
        // Canada shares calling code 1 with the US inserted later. In prefixToIso code 1 therefore
        // resolves to "US", and Canadian numbers are recognised only through their area codes.
        entries.put("CA", new CountryEntry("CA", 1, R.drawable.flag_ca, R.string.country_name_ca));
        entries.put("PR", new CountryEntry("PR", 1787, R.drawable.flag_pr, R.string.country_name_pr));
        entries.put("BS", new CountryEntry("BS", 1242, R.drawable.flag_bs, R.string.country_name_bs));
        entries.put("BB", new CountryEntry("BB", 1246, R.drawable.flag_bb, R.string.country_name_bb));
        entries.put("BM", new CountryEntry("BM", 1441, R.drawable.flag_bm, R.string.country_name_bm));
        entries.put("VG", new CountryEntry("VG", 1284, R.drawable.flag_vg, R.string.country_name_vg));
        entries.put("KY", new CountryEntry("KY", 1345, R.drawable.flag_ky, R.string.country_name_ky));
        entries.put("GU", new CountryEntry("GU", 1671, R.drawable.flag_gu, R.string.country_name_gu));
        entries.put("MP", new CountryEntry("MP", 1670, R.drawable.flag_mp, R.string.country_name_mp));
        entries.put("DM", new CountryEntry("DM", 1767, R.drawable.flag_dm, R.string.country_name_dm));
        entries.put("GD", new CountryEntry("GD", 1473, R.drawable.flag_gd, R.string.country_name_gd));
        entries.put("JM", new CountryEntry("JM", 1876, R.drawable.flag_jm, R.string.country_name_jm));
        entries.put("TC", new CountryEntry("TC", 1649, R.drawable.flag_tc, R.string.country_name_tc));
        entries.put("MS", new CountryEntry("MS", 1664, R.drawable.flag_ms, R.string.country_name_ms));
        entries.put("KN", new CountryEntry("KN", 1869, R.drawable.flag_kn, R.string.country_name_kn));
        entries.put("LC", new CountryEntry("LC", 1758, R.drawable.flag_lc, R.string.country_name_lc));
        entries.put("VC", new CountryEntry("VC", 1784, R.drawable.flag_vc, R.string.country_name_vc));
        entries.put("SX", new CountryEntry("SX", 1721, R.drawable.flag_sx, R.string.country_name_sx));
        entries.put("TT", new CountryEntry("TT", 1868, R.drawable.flag_tt, R.string.country_name_tt));
        entries.put("VI", new CountryEntry("VI", 1340, R.drawable.flag_vi, R.string.country_name_vi));
        entries.put("DO", new CountryEntry("DO", 1809, R.drawable.flag_do, R.string.country_name_do));
        entries.put("US", new CountryEntry("US", 1, R.drawable.flag_us, R.string.country_name_us));
        entries.put("KZ", new CountryEntry("KZ", 7, R.drawable.flag_kz, R.string.country_name_kz));
        // Russia is inserted after Kazakhstan with the same code 7. A number starting with 7
        // therefore resolves to "RU", since no area-code table exists for 7.
        entries.put("RU", new CountryEntry("RU", 7, R.drawable.flag_ru, R.string.country_name_ru));
        entries.put("EG", new CountryEntry("EG", 20, R.drawable.flag_eg, R.string.country_name_eg));
        entries.put("ZA", new CountryEntry("ZA", 27, R.drawable.flag_za, R.string.country_name_za));
        entries.put("GR", new CountryEntry("GR", 30, R.drawable.flag_gr, R.string.country_name_gr));
        entries.put("NL", new CountryEntry("NL", 31, R.drawable.flag_nl, R.string.country_name_nl));
        entries.put("BE", new CountryEntry("BE", 32, R.drawable.flag_be, R.string.country_name_be));
        entries.put("FR", new CountryEntry("FR", 33, R.drawable.flag_fr, R.string.country_name_fr));
        entries.put("ES", new CountryEntry("ES", 34, R.drawable.flag_es, R.string.country_name_es));
        entries.put("HU", new CountryEntry("HU", 36, R.drawable.flag_hu, R.string.country_name_hu));
        entries.put("IT", new CountryEntry("IT", 39, R.drawable.flag_it, R.string.country_name_it));
        entries.put("VA", new CountryEntry("VA", 379, R.drawable.flag_va, R.string.country_name_va));
        entries.put("RO", new CountryEntry("RO", 40, R.drawable.flag_ro, R.string.country_name_ro));
        entries.put("CH", new CountryEntry("CH", 41, R.drawable.flag_ch, R.string.country_name_ch));
        entries.put("AT", new CountryEntry("AT", 43, R.drawable.flag_at, R.string.country_name_at));
        entries.put("GB", new CountryEntry("GB", 44, R.drawable.flag_gb, R.string.country_name_gb));
        entries.put("DK", new CountryEntry("DK", 45, R.drawable.flag_dk, R.string.country_name_dk));
        entries.put("SE", new CountryEntry("SE", 46, R.drawable.flag_se, R.string.country_name_se));
        entries.put("NO", new CountryEntry("NO", 47, R.drawable.flag_no, R.string.country_name_no));
        entries.put("PL", new CountryEntry("PL", 48, R.drawable.flag_pl, R.string.country_name_pl));
        entries.put("DE", new CountryEntry("DE", 49, R.drawable.flag_de, R.string.country_name_de));
        entries.put("PE", new CountryEntry("PE", 51, R.drawable.flag_pe, R.string.country_name_pe));
        entries.put("MX", new CountryEntry("MX", 52, R.drawable.flag_mx, R.string.country_name_mx));
        entries.put("CU", new CountryEntry("CU", 53, R.drawable.flag_cu, R.string.country_name_cu));
        entries.put("AR", new CountryEntry("AR", 54, R.drawable.flag_ar, R.string.country_name_ar));
        entries.put("BR", new CountryEntry("BR", 55, R.drawable.flag_br, R.string.country_name_br));
        entries.put("CL", new CountryEntry("CL", 56, R.drawable.flag_cl, R.string.country_name_cl));
        entries.put("CO", new CountryEntry("CO", 57, R.drawable.flag_co, R.string.country_name_co));
        entries.put("VE", new CountryEntry("VE", 58, R.drawable.flag_ve, R.string.country_name_ve));
        entries.put("MY", new CountryEntry("MY", 60, R.drawable.flag_my, R.string.country_name_my));
        entries.put("AU", new CountryEntry("AU", 61, R.drawable.flag_au, R.string.country_name_au));
        entries.put("ID", new CountryEntry("ID", 62, R.drawable.flag_id, R.string.country_name_id));
        entries.put("PH", new CountryEntry("PH", 63, R.drawable.flag_ph, R.string.country_name_ph));
        entries.put("NZ", new CountryEntry("NZ", 64, R.drawable.flag_nz, R.string.country_name_nz));
        entries.put("SG", new CountryEntry("SG", 65, R.drawable.flag_sg, R.string.country_name_sg));
        entries.put("TH", new CountryEntry("TH", 66, R.drawable.flag_th, R.string.country_name_th));
        entries.put("JP", new CountryEntry("JP", 81, R.drawable.flag_jp, R.string.country_name_jp));
        entries.put("KR", new CountryEntry("KR", 82, R.drawable.flag_kr, R.string.country_name_kr));
        entries.put("VN", new CountryEntry("VN", 84, R.drawable.flag_vn, R.string.country_name_vn));
        entries.put("CN", new CountryEntry("CN", 86, R.drawable.flag_cn, R.string.country_name_cn));
        entries.put("TR", new CountryEntry("TR", 90, R.drawable.flag_tr, R.string.country_name_tr));
        entries.put("IN", new CountryEntry("IN", 91, R.drawable.flag_in, R.string.country_name_in));
        entries.put("PK", new CountryEntry("PK", 92, R.drawable.flag_pk, R.string.country_name_pk));
        entries.put("AF", new CountryEntry("AF", 93, R.drawable.flag_af, R.string.country_name_af));
        entries.put("LK", new CountryEntry("LK", 94, R.drawable.flag_lk, R.string.country_name_lk));
        entries.put("MM", new CountryEntry("MM", 95, R.drawable.flag_mm, R.string.country_name_mm));
        entries.put("IR", new CountryEntry("IR", 98, R.drawable.flag_ir, R.string.country_name_ir));
        entries.put("MA", new CountryEntry("MA", 212, R.drawable.flag_ma, R.string.country_name_ma));
        entries.put("DZ", new CountryEntry("DZ", 213, R.drawable.flag_dz, R.string.country_name_dz));
        entries.put("TN", new CountryEntry("TN", 216, R.drawable.flag_tn, R.string.country_name_tn));
        entries.put("LY", new CountryEntry("LY", 218, R.drawable.flag_ly, R.string.country_name_ly));
        entries.put("GM", new CountryEntry("GM", 220, R.drawable.flag_gm, R.string.country_name_gm));
        entries.put("SN", new CountryEntry("SN", 221, R.drawable.flag_sn, R.string.country_name_sn));
        entries.put("MR", new CountryEntry("MR", 222, R.drawable.flag_mr, R.string.country_name_mr));
        entries.put("ML", new CountryEntry("ML", 223, R.drawable.flag_ml, R.string.country_name_ml));
        entries.put("GN", new CountryEntry("GN", 224, R.drawable.flag_gn, R.string.country_name_gn));
        entries.put("CI", new CountryEntry("CI", 225, R.drawable.flag_ci, R.string.country_name_ci));
        entries.put("BF", new CountryEntry("BF", 226, R.drawable.flag_bf, R.string.country_name_bf));
        entries.put("NE", new CountryEntry("NE", 227, R.drawable.flag_ne, R.string.country_name_ne));
        entries.put("TG", new CountryEntry("TG", 228, R.drawable.flag_tg, R.string.country_name_tg));
        entries.put("BJ", new CountryEntry("BJ", 229, R.drawable.flag_bj, R.string.country_name_bj));
        entries.put("MU", new CountryEntry("MU", 230, R.drawable.flag_mu, R.string.country_name_mu));
        entries.put("LR", new CountryEntry("LR", 231, R.drawable.flag_lr, R.string.country_name_lr));
        entries.put("SL", new CountryEntry("SL", 232, R.drawable.flag_sl, R.string.country_name_sl));
        entries.put("GH", new CountryEntry("GH", 233, R.drawable.flag_gh, R.string.country_name_gh));
        entries.put("NG", new CountryEntry("NG", 234, R.drawable.flag_ng, R.string.country_name_ng));
        entries.put("TD", new CountryEntry("TD", 235, R.drawable.flag_td, R.string.country_name_td));
        entries.put("CF", new CountryEntry("CF", 236, R.drawable.flag_cf, R.string.country_name_cf));
        entries.put("CM", new CountryEntry("CM", 237, R.drawable.flag_cm, R.string.country_name_cm));
        entries.put("CV", new CountryEntry("CV", 238, R.drawable.flag_cv, R.string.country_name_cv));
        entries.put("ST", new CountryEntry("ST", 239, R.drawable.flag_st, R.string.country_name_st));
        entries.put("GQ", new CountryEntry("GQ", 240, R.drawable.flag_gq, R.string.country_name_gq));
        entries.put("GA", new CountryEntry("GA", 241, R.drawable.flag_ga, R.string.country_name_ga));
        entries.put("CG", new CountryEntry("CG", 242, R.drawable.flag_cg, R.string.country_name_cg));
        entries.put("CD", new CountryEntry("CD", 243, R.drawable.flag_cd, R.string.country_name_cd));
        entries.put("AO", new CountryEntry("AO", 244, R.drawable.flag_ao, R.string.country_name_ao));
        entries.put("GW", new CountryEntry("GW", 245, R.drawable.flag_gw, R.string.country_name_gw));
        entries.put("SC", new CountryEntry("SC", 248, R.drawable.flag_sc, R.string.country_name_sc));
        entries.put("SD", new CountryEntry("SD", 249, R.drawable.flag_sd, R.string.country_name_sd));
        entries.put("RW", new CountryEntry("RW", 250, R.drawable.flag_rw, R.string.country_name_rw));
        entries.put("ET", new CountryEntry("ET", 251, R.drawable.flag_et, R.string.country_name_et));
        entries.put("SO", new CountryEntry("SO", 252, R.drawable.flag_so, R.string.country_name_so));
        entries.put("DJ", new CountryEntry("DJ", 253, R.drawable.flag_dj, R.string.country_name_dj));
        entries.put("KE", new CountryEntry("KE", 254, R.drawable.flag_ke, R.string.country_name_ke));
        entries.put("TZ", new CountryEntry("TZ", 255, R.drawable.flag_tz, R.string.country_name_tz));
        entries.put("UG", new CountryEntry("UG", 256, R.drawable.flag_ug, R.string.country_name_ug));
        entries.put("BI", new CountryEntry("BI", 257, R.drawable.flag_bi, R.string.country_name_bi));
        entries.put("MZ", new CountryEntry("MZ", 258, R.drawable.flag_mz, R.string.country_name_mz));
        entries.put("ZM", new CountryEntry("ZM", 260, R.drawable.flag_zm, R.string.country_name_zm));
        entries.put("MG", new CountryEntry("MG", 261, R.drawable.flag_mg, R.string.country_name_mg));
        entries.put("YT", new CountryEntry("YT", 262, R.drawable.flag_yt, R.string.country_name_yt));
        entries.put("ZW", new CountryEntry("ZW", 263, R.drawable.flag_zw, R.string.country_name_zw));
        entries.put("NA", new CountryEntry("NA", 264, R.drawable.flag_na, R.string.country_name_na));
        entries.put("MW", new CountryEntry("MW", 265, R.drawable.flag_mw, R.string.country_name_mw));
        entries.put("LS", new CountryEntry("LS", 266, R.drawable.flag_ls, R.string.country_name_ls));
        entries.put("BW", new CountryEntry("BW", 267, R.drawable.flag_bw, R.string.country_name_bw));
        entries.put("SZ", new CountryEntry("SZ", 268, R.drawable.flag_sz, R.string.country_name_sz));
        entries.put("KM", new CountryEntry("KM", 269, R.drawable.flag_km, R.string.country_name_km));
        entries.put("SH", new CountryEntry("SH", 290, R.drawable.flag_sh, R.string.country_name_sh));
        entries.put("ER", new CountryEntry("ER", 291, R.drawable.flag_er, R.string.country_name_er));
        entries.put("AW", new CountryEntry("AW", 297, R.drawable.flag_aw, R.string.country_name_aw));
        entries.put("FO", new CountryEntry("FO", 298, R.drawable.flag_fo, R.string.country_name_fo));
        entries.put("GL", new CountryEntry("GL", 299, R.drawable.flag_gl, R.string.country_name_gl));
        entries.put("GI", new CountryEntry("GI", 350, R.drawable.flag_gi, R.string.country_name_gi));
        entries.put("PT", new CountryEntry("PT", 351, R.drawable.flag_pt, R.string.country_name_pt));
        entries.put("LU", new CountryEntry("LU", 352, R.drawable.flag_lu, R.string.country_name_lu));
        entries.put("IE", new CountryEntry("IE", 353, R.drawable.flag_ie, R.string.country_name_ie));
        entries.put("AL", new CountryEntry("AL", 355, R.drawable.flag_al, R.string.country_name_al));
        entries.put("MT", new CountryEntry("MT", 356, R.drawable.flag_mt, R.string.country_name_mt));
        entries.put("CY", new CountryEntry("CY", 357, R.drawable.flag_cy, R.string.country_name_cy));
        entries.put("FI", new CountryEntry("FI", 358, R.drawable.flag_fi, R.string.country_name_fi));
        entries.put("BG", new CountryEntry("BG", 359, R.drawable.flag_bg, R.string.country_name_bg));
        entries.put("LT", new CountryEntry("LT", 370, R.drawable.flag_lt, R.string.country_name_lt));
        entries.put("LV", new CountryEntry("LV", 371, R.drawable.flag_lv, R.string.country_name_lv));
        entries.put("EE", new CountryEntry("EE", 372, R.drawable.flag_ee, R.string.country_name_ee));
        entries.put("MD", new CountryEntry("MD", 373, R.drawable.flag_md, R.string.country_name_md));
        entries.put("AM", new CountryEntry("AM", 374, R.drawable.flag_am, R.string.country_name_am));
        entries.put("BY", new CountryEntry("BY", 375, R.drawable.flag_by, R.string.country_name_by));
        entries.put("AD", new CountryEntry("AD", 376, R.drawable.flag_ad, R.string.country_name_ad));
        entries.put("MC", new CountryEntry("MC", 377, R.drawable.flag_mc, R.string.country_name_mc));
        entries.put("SM", new CountryEntry("SM", 378, R.drawable.flag_sm, R.string.country_name_sm));
        entries.put("UA", new CountryEntry("UA", 380, R.drawable.flag_ua, R.string.country_name_ua));
        entries.put("RS", new CountryEntry("RS", 381, R.drawable.flag_rs, R.string.country_name_rs));
        entries.put("ME", new CountryEntry("ME", 382, R.drawable.flag_me, R.string.country_name_me));
        entries.put("HR", new CountryEntry("HR", 385, R.drawable.flag_hr, R.string.country_name_hr));
        entries.put("SI", new CountryEntry("SI", 386, R.drawable.flag_si, R.string.country_name_si));
        entries.put("BA", new CountryEntry("BA", 387, R.drawable.flag_ba, R.string.country_name_ba));
        entries.put("MK", new CountryEntry("MK", 389, R.drawable.flag_mk, R.string.country_name_mk));
        entries.put("CZ", new CountryEntry("CZ", 420, R.drawable.flag_cz, R.string.country_name_cz));
        entries.put("SK", new CountryEntry("SK", 421, R.drawable.flag_sk, R.string.country_name_sk));
        entries.put("LI", new CountryEntry("LI", 423, R.drawable.flag_li, R.string.country_name_li));
        entries.put("FK", new CountryEntry("FK", 500, R.drawable.flag_fk, R.string.country_name_fk));
        entries.put("BZ", new CountryEntry("BZ", 501, R.drawable.flag_bz, R.string.country_name_bz));
        entries.put("GT", new CountryEntry("GT", 502, R.drawable.flag_gt, R.string.country_name_gt));
        entries.put("SV", new CountryEntry("SV", 503, R.drawable.flag_sv, R.string.country_name_sv));
        entries.put("HN", new CountryEntry("HN", 504, R.drawable.flag_hn, R.string.country_name_hn));
        entries.put("NI", new CountryEntry("NI", 505, R.drawable.flag_ni, R.string.country_name_ni));
        entries.put("CR", new CountryEntry("CR", 506, R.drawable.flag_cr, R.string.country_name_cr));
        entries.put("PA", new CountryEntry("PA", 507, R.drawable.flag_pa, R.string.country_name_pa));
        entries.put("PM", new CountryEntry("PM", 508, R.drawable.flag_pm, R.string.country_name_pm));
        entries.put("HT", new CountryEntry("HT", 509, R.drawable.flag_ht, R.string.country_name_ht));
        entries.put("BL", new CountryEntry("BL", 590, R.drawable.flag_bl, R.string.country_name_bl));
        entries.put("BO", new CountryEntry("BO", 591, R.drawable.flag_bo, R.string.country_name_bo));
        entries.put("GY", new CountryEntry("GY", 592, R.drawable.flag_gy, R.string.country_name_gy));
        entries.put("EC", new CountryEntry("EC", 593, R.drawable.flag_ec, R.string.country_name_ec));
        entries.put("PY", new CountryEntry("PY", 595, R.drawable.flag_py, R.string.country_name_py));
        entries.put("SR", new CountryEntry("SR", 597, R.drawable.flag_sr, R.string.country_name_sr));
        entries.put("UY", new CountryEntry("UY", 598, R.drawable.flag_uy, R.string.country_name_uy));
        entries.put("AN", new CountryEntry("AN", 599, R.drawable.flag_an, R.string.country_name_an));
        entries.put("TL", new CountryEntry("TL", 670, R.drawable.flag_tl, R.string.country_name_tl));
        entries.put("BN", new CountryEntry("BN", 673, R.drawable.flag_bn, R.string.country_name_bn));
        entries.put("NR", new CountryEntry("NR", 674, R.drawable.flag_nr, R.string.country_name_nr));
        entries.put("PG", new CountryEntry("PG", 675, R.drawable.flag_pg, R.string.country_name_pg));
        entries.put("TO", new CountryEntry("TO", 676, R.drawable.flag_to, R.string.country_name_to));
        entries.put("SB", new CountryEntry("SB", 677, R.drawable.flag_sb, R.string.country_name_sb));
        entries.put("VU", new CountryEntry("VU", 678, R.drawable.flag_vu, R.string.country_name_vu));
        entries.put("FJ", new CountryEntry("FJ", 679, R.drawable.flag_fj, R.string.country_name_fj));
        entries.put("PW", new CountryEntry("PW", 680, R.drawable.flag_pw, R.string.country_name_pw));
        entries.put("WF", new CountryEntry("WF", 681, R.drawable.flag_wf, R.string.country_name_wf));
        entries.put("CK", new CountryEntry("CK", 682, R.drawable.flag_ck, R.string.country_name_ck));
        entries.put("NU", new CountryEntry("NU", 683, R.drawable.flag_nu, R.string.country_name_nu));
        entries.put("WS", new CountryEntry("WS", 685, R.drawable.flag_ws, R.string.country_name_ws));
        entries.put("KI", new CountryEntry("KI", 686, R.drawable.flag_ki, R.string.country_name_ki));
        entries.put("NC", new CountryEntry("NC", 687, R.drawable.flag_nc, R.string.country_name_nc));
        entries.put("TV", new CountryEntry("TV", 688, R.drawable.flag_tv, R.string.country_name_tv));
        entries.put("PF", new CountryEntry("PF", 689, R.drawable.flag_pf, R.string.country_name_pf));
        entries.put("TK", new CountryEntry("TK", 690, R.drawable.flag_tk, R.string.country_name_tk));
        entries.put("FM", new CountryEntry("FM", 691, R.drawable.flag_fm, R.string.country_name_fm));
        entries.put("MH", new CountryEntry("MH", 692, R.drawable.flag_mh, R.string.country_name_mh));
        entries.put("KP", new CountryEntry("KP", 850, R.drawable.flag_kp, R.string.country_name_kp));
        entries.put("HK", new CountryEntry("HK", 852, R.drawable.flag_hk, R.string.country_name_hk));
        entries.put("MO", new CountryEntry("MO", 853, R.drawable.flag_mo, R.string.country_name_mo));
        entries.put("KH", new CountryEntry("KH", 855, R.drawable.flag_kh, R.string.country_name_kh));
        entries.put("LA", new CountryEntry("LA", 856, R.drawable.flag_la, R.string.country_name_la));
        entries.put("PN", new CountryEntry("PN", 870, R.drawable.flag_pn, R.string.country_name_pn));
        entries.put("BD", new CountryEntry("BD", 880, R.drawable.flag_bd, R.string.country_name_bd));
        entries.put("TW", new CountryEntry("TW", 886, R.drawable.flag_tw, R.string.country_name_tw));
        entries.put("MV", new CountryEntry("MV", 960, R.drawable.flag_mv, R.string.country_name_mv));
        entries.put("LB", new CountryEntry("LB", 961, R.drawable.flag_lb, R.string.country_name_lb));
        entries.put("JO", new CountryEntry("JO", 962, R.drawable.flag_jo, R.string.country_name_jo));
        entries.put("SY", new CountryEntry("SY", 963, R.drawable.flag_sy, R.string.country_name_sy));
        entries.put("IQ", new CountryEntry("IQ", 964, R.drawable.flag_iq, R.string.country_name_iq));
        entries.put("KW", new CountryEntry("KW", 965, R.drawable.flag_kw, R.string.country_name_kw));
        entries.put("SA", new CountryEntry("SA", 966, R.drawable.flag_sa, R.string.country_name_sa));
        entries.put("YE", new CountryEntry("YE", 967, R.drawable.flag_ye, R.string.country_name_ye));
        entries.put("OM", new CountryEntry("OM", 968, R.drawable.flag_om, R.string.country_name_om));
        entries.put("AE", new CountryEntry("AE", 971, R.drawable.flag_ae, R.string.country_name_ae));
        entries.put("IL", new CountryEntry("IL", 972, R.drawable.flag_il, R.string.country_name_il));
        entries.put("BH", new CountryEntry("BH", 973, R.drawable.flag_bh, R.string.country_name_bh));
        entries.put("QA", new CountryEntry("QA", 974, R.drawable.flag_qa, R.string.country_name_qa));
        entries.put("BT", new CountryEntry("BT", 975, R.drawable.flag_bt, R.string.country_name_bt));
        entries.put("MN", new CountryEntry("MN", 976, R.drawable.flag_mn, R.string.country_name_mn));
        entries.put("NP", new CountryEntry("NP", 977, R.drawable.flag_np, R.string.country_name_np));
        entries.put("TJ", new CountryEntry("TJ", 992, R.drawable.flag_tj, R.string.country_name_tj));
        entries.put("TM", new CountryEntry("TM", 993, R.drawable.flag_tm, R.string.country_name_tm));
        entries.put("AZ", new CountryEntry("AZ", 994, R.drawable.flag_az, R.string.country_name_az));
        entries.put("GE", new CountryEntry("GE", 995, R.drawable.flag_ge, R.string.country_name_ge));
        entries.put("KG", new CountryEntry("KG", 996, R.drawable.flag_kg, R.string.country_name_kg));
        entries.put("UZ", new CountryEntry("UZ", 998, R.drawable.flag_uz, R.string.country_name_uz));
        // Must run after every entries.put above. prefixToIso is a snapshot, and entries added
        // later are never indexed for number lookups.
        buildPrefixIndex();
        // Area codes under calling code 1 that all map to "CA" in the loop below.
        int[] province_codes = new int[]{403, 587, 780, 825, 236, 250, 604, 672, 778, 204, 431, 506, 709, 782, 902, 226, 249, 289, 343, 365, 387, 416, 437, 519, 548, 613, 647, 705, 742, 807, 905, 418, 438, 450, 514, 579, 581, 819, 873, 306, 639, 867};
        areaCodeToIso = new LinkedHashMap();
        // Area codes under calling code 1; numbers with no listed area code fall back to "US".
        HashMap<Integer, String> homeCountry = new HashMap();
        // Puerto Rico is reached via its area codes 787 and 939. Its own four-digit code 1787 in
        // entries is never hit by prefix growth.
        homeCountry.put(787, "PR");
        homeCountry.put(939, "PR");
        int n = province_codes.length;

        int i;
        for(i = 0; i < n; ++i) {
            homeCountry.put(province_codes[i], "CA");
        }

        // Each remaining code-1 territory gets its area code(s) here. A code missing from this
        // list falls through to the "US" default even though the country has an entry above. For
        // example, 809, 829 and 849 all give "DO".
        homeCountry.put(264, "AI");
        homeCountry.put(268, "AG");
        homeCountry.put(242, "BS");
        homeCountry.put(246, "BB");
        homeCountry.put(441, "BM");
        homeCountry.put(284, "VG");
        homeCountry.put(345, "KY");
        homeCountry.put(767, "DM");
        homeCountry.put(809, "DO");
        homeCountry.put(829, "DO");
        homeCountry.put(849, "DO");
        homeCountry.put(473, "GD");
        homeCountry.put(876, "JM");
        homeCountry.put(664, "MS");
        homeCountry.put(869, "KN");
        homeCountry.put(758, "LC");
        homeCountry.put(784, "VC");
        homeCountry.put(721, "SX");
        homeCountry.put(868, "TT");
        homeCountry.put(649, "TC");
        homeCountry.put(340, "VI");
        homeCountry.put(684, "AS");
        homeCountry.put(671, "GU");
        homeCountry.put(670, "MP");
        homeCountry.put(defaultKey, "US");
        // Registering the map under key 1 is what turns on area-code refinement for numbers
        // starting with 1. Other calling codes are left without an entry and keep their prefix
        // result.
        areaCodeToIso.put(1, homeCountry);
    }

    public CountryInfo(Context context) {
        this.context = context;
    }

    /**
     * Iterates entries in insertion order and writes calling code to ISO. A later entry with the
     * same code overwrites an earlier one, so code 1 ends as "US" and code 7 as "RU".
     */
    private static void buildPrefixIndex() {
        prefixToIso = new LinkedHashMap();
        Iterator iterator = entries.values().iterator();

        while(iterator.hasNext()) {
            CountryEntry entry = (CountryEntry)iterator.next();
            prefixToIso.put(entry.callingCode, entry.iso);
        }

    }

    private static String findIsoByPrefix(String number, int maxAttempts, LinkedHashMap<Integer, String> prefixes) {
        boolean found = false;
        String prefix = number.substring(0, 1);
        String iso = null;
        int attempts = 0;

        while(!found && attempts < maxAttempts) {
            ++attempts;
            iso = prefixes.get(Integer.valueOf(prefix));
            if (iso != null) {
                found = true;
            }
        }

        return iso;
    }

    /**
     * Unknown or null ISO codes give 1 rather than an error. Callers cannot tell a real code-1
     * country from a miss.
     */
    public static int getCallingCode(String iso) {
        CountryEntry entry = getEntries().get(iso);
        int callingCode;
        if (entry != null) {
            callingCode = entry.getCallingCode();
        } else {
            callingCode = 1;
        }

        return callingCode;
    }

    /**
     * Returns the static map itself. Changes made through it affect getCallingCode and
     * getFlagForIso, but not prefixToIso, which is not rebuilt.
     */
    public static Map<String, CountryEntry> getEntries() {
        return entries;
    }

    /**
     * The lookup is case-sensitive against the upper-case keys. A null or unknown ISO code returns
     * the generic flag_default resource instead of failing.
     */
    public static int getFlagForIso(String iso) {
        CountryEntry entry = entries.get(iso);
        if (entry != null) {
            Log.d("CountryInfo", "getFlagForISO() - returning flag for: " + entry.iso);
            return entry.flagResId;
        } else {
            return R.drawable.flag_default;
        }
    }

    /**
     * Chains the number-to-ISO lookup with the flag lookup. Any number that resolves to the SIM
     * country gets that country's flag, or the default flag if the SIM country has no entry.
     */
    public static int getFlagForNumber(Context context, String number) {
        return getFlagForIso(getIsoForNumber(context, number));
    }

    /**
     * Returns the ISO code for a number's calling code. It uses the area code too when the calling
     * code is 1, and otherwise the SIM card's country upper-cased, for null,
     * blank-after-stripping, unmatched or non-numeric input.
     */
    public static String getIsoForNumber(Context context, String number) {
        if (number != null && number.length() >= 1) {
            try {
                // Removes only '+', spaces, hyphens and parentheses. Any other character, such as
                // a dot or a letter, stays in and later makes Integer.valueOf throw, which sends
                // the call to the SIM fallback.
                String digits = number.replace("+", "").replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                int length = digits.length();
                if (length == 0) {
                    // Input made only of formatting, such as "+" or "()", leaves nothing to parse,
                    // so the SIM country is used.
                    return ((TelephonyManager)context.getSystemService("phone")).getSimCountryIso().toUpperCase();
                }

                String prefix = digits.substring(0, 1);
                // Counts the digits consumed so far. After a match it is also the start of the
                // area code within digits.
                int index = 0;

                // Grow the prefix one digit at a time until it matches a calling code.
                while(true) {
                    // Leading zeros are dropped by the parse. For example, "0044…" is tried as 0,
                    // 0, 4 and then 44, which matches "GB" with index 4, so a 00 international
                    // prefix still resolves.
                    int code = Integer.valueOf(prefix);
                    ++index;
                    String iso = prefixToIso.get(code);
                    if (iso != null) {
                        // For example, "+1 (268) 555-0100" strips to "12685550100". Prefix "1"
                        // gives "US" with index 1, the area code is "268", and it maps to "AG".
                        if (areaCodeToIso.containsKey(code)) {
                            HashMap<Integer, String> areaMap = areaCodeToIso.get(code);
                            // Without three digits after the calling code there is no full area
                            // code, so the prefix result stands ("US" for code 1).
                            if (areaMap != null && digits.length() >= index + 3) {
                                // Three characters taken right after the calling code. A non-digit
                                // here makes Integer.valueOf throw and the method falls back to
                                // the SIM country.
                                String areaCode = digits.substring(index, index + 3);
                                if (areaCode != null && areaCode.length() == 3) {
                                    String areaIso = areaMap.get(Integer.valueOf(areaCode));
                                    iso = areaIso;
                                    if (areaIso == null) {
                                        // Area codes absent from the table, such as 212, take the
                                        // default entry, which is "US" for calling code 1.
                                        iso = areaMap.get(defaultKey);
                                    }
                                }
                            }
                        }

                        Log.d("CountryInfo", "getISOForInternationalNumber() - ISO3166: " + iso);
                        // Returns on the first, shortest matching prefix, so a longer calling code
                        // that begins with a shorter one is never tried.
                        return iso;
                    }

                    // Stops when the digits run out or after seven digits have been tried. For
                    // example, "999" tries 9, 99 and 999, finds none of them, and drops to the SIM
                    // fallback below.
                    if (length <= index || index > 6) {
                        break;
                    }

                    // Appends the next digit; index is always below length here, because the check
                    // above has already broken out otherwise.
                    prefix = prefix + digits.substring(index, index + 1);
                }
            } catch (NumberFormatException e) {
                // Raised by Integer.valueOf on a non-digit prefix or area code. The error is
                // logged and the SIM country is returned in its place.
                Log.e("CountryInfo", "exception :" + e.getMessage());
                return ((TelephonyManager)context.getSystemService("phone")).getSimCountryIso().toUpperCase();
            }
        }

        // Reached for null or empty input and when no prefix of up to seven digits matches any
        // calling code.
        return ((TelephonyManager)context.getSystemService("phone")).getSimCountryIso().toUpperCase();
    }
}
