package app.contacts.events;

/**
 * The availability schedule of an identity as the ADK server returned it. Each string is the
 * response value of the same name ("return[1]", "desc[1]", "description[1]", "day[1]",
 * "date[1]", "time[1]", "tzoneinfo[1]"), null when missing. identity is the identity's number and
 * source names the request that produced the result.
 */
public class ScheduleResult {
    public String returnValue;
    public String desc;
    public String description;
    public String day;
    public String date;
    public String time;
    public String timezone;
    public String identity;
    public String source;
}
