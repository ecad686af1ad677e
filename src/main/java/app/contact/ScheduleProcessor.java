/*
 * Holds one weekday and a 24-slot count array, and processSchedules passes each schedule in a list
 * to processSchedule in list order.
 */
package app.contact;

import java.util.List;

public class ScheduleProcessor {

    private int[] hourCounts = new int[24];
    private Weekday day;

    public ScheduleProcessor(Weekday day) {
        super();
        this.day = day;
    }

    public void processSchedule(Schedule schedule) {
    }

    public void processSchedules(List<Schedule> schedules) {
        for (Schedule schedule : schedules) {
            processSchedule(schedule);
        }
    }
}
