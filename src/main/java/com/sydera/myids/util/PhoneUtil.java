/*
 * Static phone and email helpers. They match a number against the call handling contacts to get
 * its label, strip characters from numbers, read the device's own number when the phone state
 * permission is granted, check a number against a fixed emergency list, and run simple format
 * checks. Normalization and region lookup are handed to E164NumberUtils and CountryInfo.
 */
package com.sydera.myids.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.contact.Identity;
import app.contact.PhoneNumberEntry;
import app.country.CountryInfo;
import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class PhoneUtil {

    private static final String TAG = "PhoneUtil";

    public static String getContactLabel(String mobileNumber, long incidentId, Identity identity, long displayId ){
        ArrayList<PhoneNumberEntry> contactsList = ViewUtil.getCallHandlingContacts(MyIDsApplication.getCurrentActivity(),displayId,identity);
        String callHandlingDisplayNum;

        if(contactsList != null  && contactsList.size() >0) {

            for(PhoneNumberEntry numberEntry:contactsList){
                callHandlingDisplayNum = numberEntry.getNumber();

                // Both sides pass through E164NumberUtils.normalizeNumber before the comparison.
                // The first entry whose normalized number equals the caller's gives the label; no
                // match or an empty list returns null.
                if (E164NumberUtils.normalizeNumber(mobileNumber).equals(E164NumberUtils.normalizeNumber(callHandlingDisplayNum))) {

                    SecureLog.info(TAG, "Contact Number: "  + numberEntry.getNumber());
                    SecureLog.info(TAG, "Contact Label: "  + numberEntry.getLabel());

                    return numberEntry.getLabel();
                }
            }
        }else{

           SecureLog.info(TAG,"Contact object is not null & and size also >0");
        }
        return null;
    }


    /**
     * Remove all characters except digits and '+'.
     * Other characters such as letters or spaces are removed
     * Examples: +31 (20) 555 55 55 becomes +31205555555
     */
    public static String keepPlusAndDigits(String number) {
        if (number == null) {
            return null;
        }
        return(number.replaceAll("[^+0-9]", ""));
    }




    /**
     * Remove all non-digit chars, including '+'.
     * Other characters such as letters or spaces are removed
     * Examples: +31 (20) 555 55 55 becomes 31205555555
     */
    public static String digitsOnly(String number) {
        if (number == null) {
            return null;
        }
        return(number.replaceAll("[^0-9]", ""));
    }


    public static String normalizeNumber(String number){
        return E164NumberUtils.formatNumber(number);
    }


    public static String formatForRegion(Context context ,String number){

        return CountryInfo.getIsoForNumber(context,number);
    }


    public static String getPhoneNumber(Context context) {

        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE the method returns an empty string and does not query the
        // TelephonyManager.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            return tMgr.getLine1Number();

        }else {
            return "";
        }

    }

    public static final Pattern EMAIL_PATTERN =  Pattern.compile( "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE );



    public static boolean isEmergencyNumber(String workingNumber) {
        boolean result = false;

        if (!TextUtils.isEmpty(workingNumber)) {
            // Only '+' is removed, so "+112" matches "112" but "1 12" and "0112" do not; each list
            // entry is compared as an exact string.
            workingNumber = workingNumber.replace("+","");
        }

        SecureLog.infoStrict(TAG,"checking if Number isEmergencyNumber :"+workingNumber);

        String[] tags = {"1911911", "119", "129", "17", "911", "112", "113", "102", "000", "999",
                "211", "117", "110", "122", "190", "993", "132", "133", "123", "111", "106",
                "11", "101", "991", "1730", "22", "191", "114", "199", "100", "130",
                "103", "193", "997", "18", "66", "902", "1011", "118", "0000", "15", "105",
                "995", "10111", "115", "197", "155", "903", "901", "192", "194",
                "3545702112", "108", "988"};

        for (String str : tags) {
            if (TextUtils.equals(workingNumber, str)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isNumeric(String str) {
        // matches requires the whole string to fit: "++123" and "123" pass, "12a" and "" fail, and
        // a null argument throws NullPointerException.
        return str.matches("^\\+*([0-9]+)");
    }

    public static String removeSeparators(String number) {
        if (number == null) {
            return null;
        }
        // Removes spaces, hyphens and every character whose code lies from 'A' to 'z', which
        // covers the letters and the six symbols between 'Z' and 'a'.
        return(number.replaceAll("[ \\-A-z]", ""));
    }

    public static boolean isValidEmail(String text) {
        // find is used, but the pattern's ^ and $ anchors still require the whole text to be one
        // address, matched without regard to case.
        return EMAIL_PATTERN.matcher(text).find();
    }
}
