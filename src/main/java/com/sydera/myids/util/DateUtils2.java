/*
 * Date helpers for a scheduled popup message. The settings object is read once from the main
 * configuration when the class loads, and every method shares it. The three compute methods each
 * work out the next day the popup is due (monthly, weekly or yearly), shift it by the server time
 * offset in minutes, format it as yyyy-MM-dd and store it with saveMsgPopupFreqRange. The other
 * methods compare calendar days, count minutes to a timestamp and post an expiry check to the main
 * thread.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import app.contact.ExpiryChecker;
import app.contact.GlobalSettings;

import com.sydera.myids.app.MyIDsApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateUtils2 {

    /**
     * Set in the static initializer, so the main configuration must already exist the first time
     * this class is used; it keeps the object returned at that moment.
     */
    private static GlobalSettings settings;

    static {
        settings = MyIDsApplication.getMainConfig().getSettings();
    }

    /*
    *
    Returns today's date, shifted by the server time offset in minutes, as yyyy-MM-dd.
    *
    */
    public static String getDatePlusOffset() {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, settings.getServerTime());

        Date date = calendar.getTime();

        SimpleDateFormat currentDATE = new SimpleDateFormat("yyyy-MM-dd");
        String currentTime = currentDATE.format(date);
        return currentTime;
    }

    public static int minutesUntil(String goalDateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int minutesUntil;
        try {
            Date goalDate = dateFormat.parse(goalDateString);
            // Formatting now and parsing it back drops the milliseconds, so both times are whole
            // seconds before they are subtracted.
            String now = dateFormat.format(Calendar.getInstance().getTime());
            Date nowDate = dateFormat.parse(now);
            // Integer division truncates toward zero: a goal of 10:30:00 with now at 10:00:45 is
            // 1755000 ms, which gives 29 minutes; a goal in the past gives a negative count.
            minutesUntil = (int) ((goalDate.getTime() - nowDate.getTime()) / (60 * 1000));
        } catch (ParseException e) {
            // An unparsable goal string yields 0, the same result as a goal that is exactly now.
            minutesUntil = 0;
            e.printStackTrace();
        }
        return minutesUntil;
    }

    public static boolean isSameDayCalendar(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Each field is read in that calendar's own time zone, so two calendars in different zones
        // can disagree for the same instant.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * <p>
     * Checks if two dates are on the same day ignoring time.
     * </p>
     *
     * @param date1 the first date, not altered, not null
     * @param date2 the second date, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either date is {@code null}
     */
    public static boolean isSameDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Both calendars use the default time zone, so "same day" means the same local day.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDayCalendar(cal1, cal2);
    }

    public static void notifyIfVisible(final ExpiryChecker checker, final Context context) {

        final Handler handler = new Handler(Looper.getMainLooper());
        // The checks below run when the main thread handles the post, not when this method is
        // called, so they see the network and settings state at that later moment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AlertUtil.checkNetworkConnected()) {
                    if ((MyIDsApplication.getMainConfig().getSettings().getMsgPopupMessage() != null) && AlertUtil.networkUnreachable == false) {
                        // checkExpiry runs only when the network is connected, a popup message is
                        // set and networkUnreachable is false.
                        checker.checkExpiry(context);
                    }
                }
            }
        });

    }

    public static void computeNextMonthlyDate() {

        final Date currentDate = Calendar.getInstance().getTime();
        // Retrieve date components
        final String dayDay = (String) DateFormat.format("dd", currentDate);
        // The saved day of month is text; Integer.parseInt below throws NumberFormatException if
        // it is null or not a number.
        final String cmday = settings.getMsgPopupDay();
        final String MM = (String) DateFormat.format("MM", currentDate);
        final String yyyy = (String) DateFormat.format("yyyy", currentDate);

        Calendar calNextDay = Calendar.getInstance();
        // set replaces only the year, month and day, so calNextDay keeps the current time of day.
        // MM is 1-based while Calendar months start at 0, which is why one is subtracted.
        calNextDay.set(Integer.parseInt(yyyy), Integer.parseInt(MM) - 1, Integer.parseInt(cmday));

        // Only a day that has already passed moves the date to next month. With saved day 15,
        // today the 20th gives the 15th of next month, while today the 10th or the 15th gives this
        // month's 15th.
        if (Integer.parseInt(dayDay) > Integer.parseInt(cmday)) {

            calNextDay.add(Calendar.MONTH, 1);
        } else {

            calNextDay.add(Calendar.MONTH, 0);
        }

        // The offset is added after the date is chosen, so the stored date moves to a neighbouring
        // day when the current time of day plus the offset crosses midnight.
        calNextDay.add(Calendar.MINUTE, settings.getServerTime());

        Date date = calNextDay.getTime();

        // Get the Date From NextFrequency
        SimpleDateFormat currentDATE = new SimpleDateFormat("yyyy-MM-dd");
        String currentTime = currentDATE.format(date);

        settings.saveMsgPopupFreqRange(currentTime);

    }

    public static void computeNextWeekday() {

        // Get the Weekdays From the saved data
        String curday = settings.getMsgPopupWeekDay();
        Map<String, Integer> weekdayset = new HashMap<String, Integer>();
        weekdayset.put("Sun", 1);
        weekdayset.put("Mon", 2);
        weekdayset.put("Tue", 3);
        weekdayset.put("Wed", 4);
        weekdayset.put("Thu", 5);
        weekdayset.put("Fri", 6);
        weekdayset.put("Sat", 7);
        final int wday1;

        if (weekdayset.containsKey(curday)) {
            // Days map to 1 (Sun) through 7 (Sat), matching Calendar's DAY_OF_WEEK numbering; an
            // unknown saved name counts as 0.
            wday1 = weekdayset.get(curday);
        } else {
            wday1 = 0;
        }

        // get the current weekday
        final Date currentDate = Calendar.getInstance().getTime();
        // "EEE" is formatted in English to match the map keys. When the result is not a map key,
        // today counts as 0.
        String dateweek = new SimpleDateFormat("EEE", Locale.ENGLISH).format(currentDate);
        final int tvalue;

        if (weekdayset.containsKey(dateweek)) {
            tvalue = weekdayset.get(dateweek);
        } else {
            tvalue = 0;
        }

        // get the difference
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // This gives the days ahead to the saved weekday, from 0 to 6. For saved Fri (6) on a Wed
        // (4), (6 + 7 - 4) % 7 = 2. The same weekday gives 0, so today itself is chosen.
        int weekday = (wday1 + 7 - tvalue) % 7;
        c.add(Calendar.DAY_OF_MONTH, weekday);

        c.add(Calendar.MINUTE, settings.getServerTime());

        Date date = c.getTime();

        // get the date from the nextfrequency
        SimpleDateFormat currentDATE = new SimpleDateFormat("yyyy-MM-dd");
        String currentTime = currentDATE.format(date);
        settings.saveMsgPopupFreqRange(currentTime);

    }

    public static void computeNextYearlyDate() {

        final Date currentDate = Calendar.getInstance().getTime();
        // Retrieve date components
        final String dayDay = (String) DateFormat.format("dd", currentDate);
        final String cday = settings.getMsgPopupDay();
        final String MM = (String) DateFormat.format("MM", currentDate);
        final String yyyy = (String) DateFormat.format("yyyy", currentDate);
        final String cmonth = settings.getMsgPopupMonth();
        final Calendar calNextDay = Calendar.getInstance();
        Map<String, Integer> monthmap = new HashMap<String, Integer>();
        // Months map to 0 through 11, as Calendar numbers them; an unknown saved month falls back
        // to January.
        monthmap.put("Jan", 0);
        monthmap.put("Feb", 1);
        monthmap.put("Mar", 2);
        monthmap.put("Apr", 3);
        monthmap.put("May", 4);
        monthmap.put("Jun", 5);
        monthmap.put("Jul", 6);
        monthmap.put("Aug", 7);
        monthmap.put("Sep", 8);
        monthmap.put("Oct", 9);
        monthmap.put("Nov", 10);
        monthmap.put("Dec", 11);
        int smonth;

        if (monthmap.containsKey(cmonth)) {
            smonth = monthmap.get(cmonth);
        } else {
            smonth = 0;
        }

        calNextDay.set(Integer.parseInt(yyyy), smonth, Integer.parseInt(cday));
        // MM is 1-based, so it is compared with smonth + 1. With a saved date of Mar 10, the date
        // stays in this year in January or on Mar 10, and moves to next year on Mar 12 or in June.
        if (Integer.parseInt(MM) <= (smonth + 1)) {

            if (Integer.parseInt(MM) != (smonth + 1)) {

                // target month is still ahead in the current year
                calNextDay.add(Calendar.YEAR, 0);

            } else if (Integer.parseInt(dayDay) > Integer.parseInt(cday)) {

                calNextDay.add(Calendar.YEAR, 1);

            }

        } else {
            calNextDay.add(Calendar.YEAR, 1);
        }

        // As in the other compute methods, the server offset is added last and can shift the
        // stored date by a day.
        calNextDay.add(Calendar.MINUTE, settings.getServerTime());

        Date date = calNextDay.getTime();
        // Get the Date From NextFrequency
        SimpleDateFormat currentDATE = new SimpleDateFormat("yyyy-MM-dd");
        String currentTime = currentDATE.format(date);
        settings.saveMsgPopupFreqRange(currentTime);

    }

}
