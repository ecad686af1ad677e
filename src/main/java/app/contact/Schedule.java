/*
 * Models one schedule row from the schedules content provider and moves it between a cursor,
 * ContentValues and JSON. bindCurrent fills the fields from the current cursor row by column
 * position. canDelete packs the fields into the inherited values, using keys that match the Gson
 * names on the fields. Weekdays live in the days field as a mask of Weekday bits, read and changed
 * through hasDay, addDay, removeDay, setDay and the per-day wrappers. deleteForIdentity removes
 * the rows matching one identity through the MAM resolver wrapper.
 */
package app.contact;

import android.content.ContentValues;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.provider.SchedulesContentProvider;
import com.sydera.myids.util.ContentContainer;

public class Schedule extends ContentContainer {

    @com.google.gson.annotations.SerializedName(value = "_id")
    private long rowId;
    @com.google.gson.annotations.SerializedName(value = "identity")
    private long identity;
    @com.google.gson.annotations.SerializedName(value = "active")
    private boolean active;
    @com.google.gson.annotations.SerializedName(value = "forwarding")
    private boolean forwarding;
    @com.google.gson.annotations.SerializedName(value = "name")
    private String name;
    @com.google.gson.annotations.SerializedName(value = "start")
    private int start;
    @com.google.gson.annotations.SerializedName(value = "duration")
    private int duration;
    @com.google.gson.annotations.SerializedName(value = "end")
    private int end;
    /**
     * Mask of Weekday bits. Monday plus Friday is 0x01 | 0x10 = 0x11, and all seven days are 0x7F.
     */
    @com.google.gson.annotations.SerializedName(value = "days")
    private int days;
    @com.google.gson.annotations.SerializedName(value = "alldayevent")
    private boolean allDayEvent;
    @com.google.gson.annotations.SerializedName(value = "sendtovm")
    private boolean sendToVoicemail;
    @com.google.gson.annotations.SerializedName(value = "number")
    private String number;
    @com.google.gson.annotations.SerializedName(value = "color")
    private int color;

    public Schedule() {
        // Both constructors point the container at the schedules content URI. This one leaves
        // every field at its Java default, including a days mask of 0.
        super(SchedulesContentProvider.SchedulesContract.CONTENT_URI);
    }

    public Schedule(long rowId, long identity, boolean active, boolean forwarding, String name, int start,
                    int duration, int end, int days, boolean allDayEvent, boolean sendToVoicemail, String number, int color) {
        super(SchedulesContentProvider.SchedulesContract.CONTENT_URI);
        this.rowId = rowId;
        this.identity = identity;
        this.active = active;
        this.forwarding = forwarding;
        this.name = name;
        this.start = start;
        this.duration = duration;
        this.end = end;
        this.days = days;
        this.allDayEvent = allDayEvent;
        this.sendToVoicemail = sendToVoicemail;
        this.number = number;
        this.color = color;
    }

    public Schedule copy() {
        // Builds a fresh Schedule on the same URI and copies the field values across through the
        // setters.
        Schedule copy = new Schedule();
        copy.setRowId(getRowId());
        copy.setIdentity(getIdentity());
        copy.setActive(isActive());
        copy.setForwarding(isForwarding());
        copy.setName(getName());
        copy.setStart(getStart());
        copy.setDuration(getDuration());
        copy.setEnd(getEnd());
        copy.setDays(getDays());
        copy.setAllDayEvent(isAllDayEvent());
        copy.setSendToVoicemail(isSendToVoicemail());
        copy.setNumber(getNumber());
        copy.setColor(getColor());
        return copy;
    }

    @Override protected boolean bindCurrent() {
        // The indices 0 to 12 must follow this field order in the provider's columns. A shifted
        // column would land in the wrong field.
        rowId = this.cursor.getLong(0);
        identity = this.cursor.getLong(1);
        // Booleans are stored as integers, and only 1 reads as true, so 0, 2 and -1 all read as
        // false.
        active = this.cursor.getInt(2) == 1;
        forwarding = this.cursor.getInt(3) == 1;
        name = this.cursor.getString(4);
        start = this.cursor.getInt(5);
        duration = this.cursor.getInt(6);
        end = this.cursor.getInt(7);
        days = this.cursor.getInt(8);
        allDayEvent = this.cursor.getInt(9) == 1;
        sendToVoicemail = this.cursor.getInt(10) == 1;
        number = this.cursor.getString(11);
        color = this.cursor.getInt(12);
        // Always reports the row as bound.
        return true;
    }

    @Override protected boolean canDelete() {
        // Rebuilds the inherited values from every field except the row id, keyed like the Gson
        // names, and always returns true.
        this.values = new ContentValues();
        this.values.put("identity", identity);
        this.values.put("active", active);
        this.values.put("forwarding", forwarding);
        this.values.put("name", name);
        this.values.put("start", start);
        this.values.put("duration", duration);
        this.values.put("end", end);
        this.values.put("days", days);
        this.values.put("alldayevent", allDayEvent);
        this.values.put("sendtovm", sendToVoicemail);
        this.values.put("number", number);
        this.values.put("color", color);
        return true;
    }

    public int deleteForIdentity(long id) {
        if (canDelete()) {
            // The identity goes in as a string selection argument, so 42 becomes "42" for
            // identity=?. This class's canDelete always returns true, so the delete is always
            // issued, and the result is the resolver's count of deleted rows.
            return MAMContentResolverManagement.delete(this.resolver, this.baseUri, "identity=?", new String[]{id + ""});
        }
        return 0;
    }

    public int getColor() {
        return color;
    }

    public int getDays() {
        return days;
    }

    public int getDuration() {
        return duration;
    }

    public int getEnd() {
        return end;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public long getIdentity() {
        return identity;
    }

    public int getStart() {
        return start;
    }

    public boolean hasDay(Weekday day) {
        // Example with days = 0x11: hasDay(FRIDAY) gives 0x11 & 0x10 = 0x10, so true;
        // hasDay(TUESDAY) gives 0x11 & 0x02 = 0, so false.
        return (days & day.getBit()) == day.getBit();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAllDayEvent() {
        return allDayEvent;
    }

    public boolean isForwarding() {
        return forwarding;
    }

    public boolean isSendToVoicemail() {
        return sendToVoicemail;
    }

    public boolean isFriday() {
        // Each per-day getter and setter is a thin wrapper over hasDay or setDay with one fixed
        // Weekday.
        return hasDay(Weekday.FRIDAY);
    }

    public boolean isMonday() {
        return hasDay(Weekday.MONDAY);
    }

    public boolean isSaturday() {
        return hasDay(Weekday.SATURDAY);
    }

    public boolean isSunday() {
        return hasDay(Weekday.SUNDAY);
    }

    public boolean isThursday() {
        return hasDay(Weekday.THURSDAY);
    }

    public boolean isTuesday() {
        return hasDay(Weekday.TUESDAY);
    }

    public boolean isWednesday() {
        return hasDay(Weekday.WEDNESDAY);
    }

    /**
     * AND with the complement clears the day's bit whether or not it is set: 0x11 & ~0x10 = 0x01,
     * and 0x01 & ~0x10 = 0x01.
     */
    public void removeDay(Weekday day) {
        days &= ~day.getBit();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAllDayEvent(boolean allDayEvent) {
        this.allDayEvent = allDayEvent;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setForwarding(boolean forwarding) {
        this.forwarding = forwarding;
    }

    public void setFriday(boolean check) {
        setDay(Weekday.FRIDAY, check);
    }

    public void setIdentity(long identity) {
        this.identity = identity;
    }

    public void setMonday(boolean check) {
        setDay(Weekday.MONDAY, check);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSaturday(boolean check) {
        setDay(Weekday.SATURDAY, check);
    }

    public void setSendToVoicemail(boolean sendToVoicemail) {
        this.sendToVoicemail = sendToVoicemail;
    }

    /**
     * A false isAdd goes through removeDay, so the day's bit is cleared.
     */
    public void setDay(Weekday day, boolean isAdd) {
        if (isAdd) {
            addDay(day);
        } else {
            removeDay(day);
        }
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setSunday(boolean check) {
        setDay(Weekday.SUNDAY, check);
    }

    public void setThursday(boolean check) {
        setDay(Weekday.THURSDAY, check);
    }

    public void setTuesday(boolean check) {
        setDay(Weekday.TUESDAY, check);
    }

    public void setWednesday(boolean check) {
        setDay(Weekday.WEDNESDAY, check);
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void addDay(Weekday day) {
        // OR sets the bit and leaves the others alone. Adding a day that is already present
        // changes nothing: 0x11 | 0x10 = 0x11.
        days |= day.getBit();
    }
}
