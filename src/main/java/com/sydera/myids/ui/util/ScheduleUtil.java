/*
 * Converts an identity's availability schedule between stored Schedule rows and text. Each row
 * holds one weekday bit, with start and end counted in 15-minute slots, from 0 to 96.
 * parseSchedule turns "_Days+H:MM-_Days+H:MM" segments separated by "|" into one row per day
 * through saveDaySchedule. buildScheduleString, getScheduleDateString and getScheduleDescription
 * turn rows back into wire strings, per-day time strings and localized display text. syncSchedule
 * and sendSchedule start the services that fetch or push the schedule using the stored SIP
 * username.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.DoNotDisturbService;
import com.sydera.myids.service.actions.GetAvailabilityScheduleService;
import com.sydera.myids.service.actions.SetScheduleTask;
import com.sydera.myids.ui.setting.SettingAvailActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;

import app.contact.Identity;
import app.contact.Schedule;
import app.contact.Weekday;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Helper methods for building, parsing, persisting, etc., the schedule strings associated with an
 * identity in the database.
 */

public class ScheduleUtil
{
    private static final String TAG = "ScheduleUtil";
    /**
     * Every day from 0:00 to 23:59, in the same format parseSchedule reads. buildScheduleString
     * returns it when the identity has no rows.
     */
    private static final String DEFAULT_SCHEDULE = "_Mon_Tue_Wed_Thu_Fri_Sat_Sun+0:00-_Mon_Tue_Wed_Thu_Fri_Sat_Sun+23:59";

    /**
     * Marks a SettingAvailActivity as always available before the fetch is queued. The identity's
     * password, or "" when it is null, goes with the stored username. The identity is closed in
     * finally, so callers must not use it after this returns.
     */
    public static void syncSchedule(Context context, Identity idt)
    {
        try
        {
            if (context instanceof SettingAvailActivity)
            {
                ((SettingAvailActivity)context).setAlwaysAvailable(true);
            }

            if(idt != null)
            {
                String sipUsername = MyIDsApplication.getSettingsStore().getStoredSipUsername();
                String sipPassword = (idt.getSipPassword() == null ? "" : idt.getSipPassword());
                GetAvailabilityScheduleService.enqueueGetSchedule( context, sipUsername, sipPassword, idt.getRowId() );
            }
            else
            {
                SecureLog.error(TAG,"adkLoadSchedule called with Identity of NULL");
            }
        } // try
        catch(Exception e)
        {
            SecureLog.error(TAG, "adkLoadSchedule exception : " + e);
        } // catch
        finally
        {
            if (idt != null) {
                idt.close();
            }
        } // finally
    }

    /**
     * Nothing is sent if the identity cannot be loaded. A schedule where isAllDay is true is sent
     * as a null string, and any other schedule as a built string. The schedule task always gets an
     * empty sipNumber and a null apiKey, and the do-not-disturb service always gets "false".
     */
    public static void sendSchedule(Context context, long identityId)
    {
        String sipNumber = new String();
        Identity id = new Identity();
        if (id.loadById(identityId))
        {
            String sipUsername = MyIDsApplication.getSettingsStore().getStoredSipUsername();
            String sipPassword = (id.getSipPassword() == null ? "" : id.getSipPassword());
            String siNumber = id.getNumber();

            String apiKey = null;

            String xmpp = String.valueOf(true);
            String scheduleString = null;
            String isAlwaysAvailable = "false";

            if (!isAllDay(id.getRowId()))
            {
                scheduleString = buildScheduleString(context, id.getRowId());
            }

            SetScheduleTask.start( context, sipUsername, sipPassword, siNumber, sipNumber, apiKey, xmpp, scheduleString );
            DoNotDisturbService.startSetDoNotDisturb(context, sipUsername, sipPassword, siNumber, isAlwaysAvailable, id.getRowId());
            id.close();
        }
    }

    /**
     * startEnd 1 selects start times and any other value selects end times. Times from all
     * matching rows are joined with "|". For example, start 36 and end 68 give 540 and 1020
     * minutes, shown as "09:00" or "17:00". Any exception is swallowed, and whatever had been
     * built so far is returned.
     */
    public static String getScheduleDateString(Context context, long identityId, SettingItem settingItem, int startEnd) {
        String result = new String();;


        Weekday day;
        int start;
        int end;
        Schedule sch = new Schedule();
        String[] columns = {SettingPersist.toDayIndexString(settingItem), String.valueOf(identityId)};
        try {
            if (sch.searchSorted("days=? AND identity=?", columns, null)) {
                do {
                    day = Weekday.fromBit(sch.getDays());
                    SecureLog.info(TAG, "day is:: " + day);

                    if (day != null) {
                        start = sch.getStart();
                        end = sch.getEnd();
                        String shortName = Weekday.getShortName(context, day);
                        if (result.length() > 0) {
                            result += "|";
                        }
                        int startHr;
                        int startMin;
                        int endHr;
                        int endMin;

                        // Math.max clamps negative slots to 0. The hour reaches 24 only for slot
                        // 96.
                        startHr = Math.max(0, (start * 15)) / 60;
                        startMin = Math.max(0, (start * 15)) % 60;
                        endHr = ((end * 15)) / 60;
                        endMin = ((end * 15)) % 60;

                        if (startHr == 24) { //displaying 24:00 as 23:59
                            startHr = 23;
                            startMin = 59;
                        }
                        if (endHr == 24) { //displaying 24:00 as 23:59
                            endHr = 23;
                            endMin = 59;
                        }
                        String startTime = String.format("%02d:%02d", startHr, startMin);
                        String endTime = String.format("%02d:%02d", endHr, endMin);

                        if (startEnd == 1) {
                            result += (startTime);
                        } else {
                            result += (endTime);
                        }
                    }
                } while (sch.next());
                sch.close();
            } else {
                // No row: the default whole day, 00:00 to 23:59.
                result += (startEnd == 1) ? "00:00" : "23:59";
            }
            SecureLog.infoRedacted(TAG, "getScheduleDateString() dateString: " + result);
        } catch (Exception e) {
        } finally {
            sch.close();
        }
        return result;
    }

    /**
     * Rows are sorted by days. Each becomes "_Day+HH:MM-_Day+HH:MM", so a Monday row from slot 36
     * to 68, with short name Mon, gives "_Mon+09:00-_Mon+17:00". parseSchedule reads this form
     * back.
     */
    private static String buildScheduleString(Context context, long identityId)
    {
        String dateString = new String();;
        int start;
        int end;
        int endHr;
        int endMin;
        int startHr;
        int startMin;
        String endTime;
        String startTime;
        Weekday day;
        Schedule sch = new Schedule();

        if(sch.searchSorted("identity=?" , new String[]{String.valueOf(identityId)}, "days"))
        {
            do {
                day = Weekday.fromBit(sch.getDays());
                if (day != null) {
                    start = sch.getStart();
                    end = sch.getEnd();
                    String shortName = Weekday.getShortName(context, day);

                    // Every segment is longer than five characters, so this adds "|" before every
                    // segment except the first.
                    if (dateString.length() > 5) {
                        dateString += "|";
                    }

                    startHr  = Math.max(0, (start * 15)) / 60;
                    startMin = Math.max(0,(start * 15)) % 60;
                    endHr    = ((end * 15)) / 60;
                    endMin   = ((end * 15)) % 60;

                    if(startHr == 24){ //displaying 24:00 as 23:59
                        startHr = 23;
                        startMin = 59;
                    }
                    startTime = "_" + shortName + "+" + String.format("%02d:%02d", startHr, startMin);
                    dateString += startTime + "-";

                    if(endHr == 24){ //displaying 24:00 as 23:59
                        endHr = 23;
                        endMin = 59;
                    }
                    endTime = "_" + shortName + "+" + String.format("%02d:%02d", endHr, endMin);
                    dateString += endTime;
                }
            } while (sch.next());
            sch.close();
        }
        else
        {
            dateString += DEFAULT_SCHEDULE;
        }
        SecureLog.infoRedacted(TAG, "getScheduleDateString() dateString: " + dateString);
        return dateString;
    }


    /**
     * Fetches the schedule from the database and formats it for (localized) display.
     */
    public static String getScheduleDescription( Context context, long identityId )
    {
        String desc = new String();
        final String[] selectionArgs = {
                String.valueOf(identityId)
        };

        // Padding widths after each day name, indexed by how many rows have been written so far
        // rather than by weekday.
        final int[] numSpace = {4,5,4,5,7,5,4};
        Schedule sch = new Schedule();
        if(sch.searchSorted("identity=?" , selectionArgs, "days"))
        {
            int cnt = 0;
            do {
                // Slots are converted to minutes; only an end of 24:00 is shown as 23:59 here.
                // Each line ends with "\r\n".
                int start   = sch.getStart() * 15;
                int end     = sch.getEnd()   * 15;
                Weekday day = Weekday.fromBit(sch.getDays());
                if(day != null) {

                    String dayString = Weekday.getLocalizedShortName(context, day);
                    int startHr      = start / 60;
                    int startMin     = start % 60;
                    int endHr        = end / 60;
                    int endMin       = end % 60;
                    if (endHr == 24) {
                        endHr  = 23;
                        endMin = 59;
                    }
                    String startTime = formatTime(startHr, startMin);
                    String endTime   = formatTime(endHr, endMin);

                    desc += dayString;
                    for (int i = 0; i < numSpace[cnt]; i++) {
                        desc += " ";
                    }
                    cnt++;

                    desc = desc + startTime + " - " + endTime + "\r\n";
                }
            }
            while ( sch.next() );
            sch.close();
        }

        return desc;
    }

    /**
     * The date fields are placeholders. Only hour and minute appear, in the device's 12- or
     * 24-hour format.
     */
    public static String formatTime(int hr, int min)
    {
        Calendar now = new GregorianCalendar(0,0,0,hr,min);
        return DateFormat.getTimeFormat(MyIDsApplication.getContext()).format(now.getTime());
    }

    /**
     * Returns true when there are no rows or every row spans slot 0 to 96. The local flag actually
     * means "some row is not a full day" and is inverted on return. A single row from 36 to 68
     * sets it, so the method returns false.
     */
    public static boolean isAllDay(long identityId)
    {
        boolean isAllDay = false;
        Schedule sch = new Schedule();
        if(sch.searchSorted("identity=?", new String[]{String.valueOf(identityId)}, "days"))
        {
            do {
                int start = sch.getStart();
                int end = sch.getEnd();

                if (start != 0 || end != 96) {
                    isAllDay = true;
                    break;
                }
            }
            while(sch.next());
            sch.close();
        }
        else
        {
            isAllDay = false;
        }

        return !isAllDay;
    }

    public static void clearSchedule(long identityId)
    {
        Schedule sched = new Schedule();
        sched.deleteForIdentity( identityId );
        sched.close();
    }

    /**
     * Only the day set before the first "+" is used; the day set of the end part is parsed but not
     * used. A begin part that is not exactly "days+time" leaves the mask 0, so nothing is saved
     * for that segment. For example, "_Mon_Tue+9:00-_Mon_Tue+17:00" gives 540 and 1020. If
     * Weekday.parseDays yields Mon and Tue, it saves one row for each with slots 36 to 68. Days
     * not mentioned keep their existing rows.
     */
    public static void parseSchedule(String value, long identityId)
    {
        if (!TextUtils.isEmpty(value))
        {
            String[] weeks;

            // Remove the date= on the schedule if it is present
            if (value.startsWith("date="))
            {
                value = value.substring(5);
            }
            weeks = value.split("[|]");
            if (weeks != null && weeks.length > 0)
            {
                for (String week : weeks)
                {
                    int begTime = 0;
                    int endTime = 0;
                    String begin;
                    String end;
                    int weekdaysBegin = 0;
                    int weekdaysEnd = 0;
                    String[] times;
                    times = week.split("[-]");
                    if (times != null && times.length == 2)
                    {
                        begin = times[0];
                        end = times[1];
                        String[] bet = begin.split("[+]");
                        if (bet != null && bet.length == 2)
                        {
                            begTime = parseTime(bet[1]);
                            weekdaysBegin = Weekday.parseDays(bet[0]);
                        }
                        String[] een = end.split("[+]");
                        if (een != null && een.length == 2)
                        {
                            endTime = parseTime(een[1]);
                            weekdaysEnd = Weekday.parseDays(een[0]);
                        }

                        // now save the schedule
                        for (Weekday day : Weekday.values())
                        {
                            int dayBit = day.getBit();
                            // A day is saved only when its bit is set in the begin mask.
                            if ((dayBit & weekdaysBegin) == dayBit) {
                                saveDaySchedule(identityId, dayBit, begTime, endTime);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty list leaves existing rows in place. Otherwise all of the identity's rows are
     * replaced, and the given Schedules are inserted exactly as they are.
     */
    public static void saveSchedules(long identityId, ArrayList<Schedule> schedules) {
        if (schedules != null && schedules.size() > 0) {
            clearSchedule(identityId);
            for(Schedule s : schedules) {
                s.insert();
            }
        }
    }

    /**
     * Existing rows for this identity and day are deleted first, so each day keeps exactly one
     * row.
     */
    private static void saveDaySchedule(long identityId, int dayBit, int begTime, int endTime) {
        Schedule sched = new Schedule();
        String[] where = {
            String.valueOf(identityId),
            String.valueOf(dayBit)
        };

        if (sched.searchSorted("identity=? AND days=?", where, null))
        {
            do {
                sched.deleteById(sched.getRowId());
            }
            while(sched.next());
        }
        sched.close();

        sched = new Schedule();
        // An end time of 23:59 is stored as the end of the day (24:00).
        if (endTime == 1439) endTime += 1;

        // Integer division rounds down to a slot, so 17:10 (1030 minutes) is stored as slot 68,
        // which is 17:00.
        sched.setStart( begTime / 15 ); // minutes past midnight / 15 minute intervals = 0-95
        sched.setEnd( endTime / 15 ); // minutes past midnight / 15 minute intervals = 1-96
        sched.setActive(true);
        sched.setIdentity( identityId );
        sched.setDays( dayBit );
        sched.insert();
        sched.close();
    }

    /**
     * Turns "H:MM" into minutes past midnight, so "9:05" becomes 545; null or empty text gives 0.
     * Text without a colon, or with non-digits, throws, and the exception propagates out of
     * parseSchedule.
     */
    private static int parseTime(String time) {
        int result = 0;

        if (!TextUtils.isEmpty(time))
        {
            String[] hoursAndMinutes;
            hoursAndMinutes = time.split(":");
            result = (Integer.parseInt(hoursAndMinutes[0]) * 60) + Integer.parseInt(hoursAndMinutes[1]);
        }

        return result;
    }
}
