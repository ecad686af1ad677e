/*
 * Maps one row of the Call_Groups table onto fields and keeps it in step with the CallRecord rows
 * that share its call_group id. Each setter assigns a field and records its column in
 * validColumns, which canUpdate checks before any write; reset clears the fields but not that set.
 * mergeCall finds or creates the group for a new call, links the call to it and folds it in
 * through copyFrom. loadCallsFor rebuilds a group from its stored calls in date order. copyFrom
 * pushes each call's icon through the three status slots, so status_1 holds the most recently
 * folded-in call.
 */
package app.contact;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.log.SecureLog;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.provider.CallsContentProvider;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.LikeEscaper;

import java.util.List;

public class CallGroup extends ContentContainer {

    public static final String TABLE_NAME = "Call_Groups";
    /**
     * Column list for queries. Besides the group's own columns, it names display_name, contact_id,
     * both phone numbers and profile_pic. bindCurrent reads those, but neither canDelete nor
     * canUpdate writes them back.
     */
    static final String[] PROJECTION =
            { "call_groups._id", "identity", "is_read", "last_date", "last_duration", "count",
              "status_1", "status_2", "status_3", "missed", "missed_count",
              "recipient_contact_id", "display_name", "contact_id", "e164_phone_number",
              "phone_number", "profile_pic" };

    /**
     * Icon names stored in the status_1 to status_3 slots; iconFor picks one for each call.
     */
    public static final String INCOMING_ICON = "incoming_icon";
    public static final String OUTGOING_ICON = "outgoing_icon";
    public static final String MISSED_ICON = "missedcall_icon";
    public static final String CALL_TRANSFER_ICON = "icon_call_transfer";
    public static final String TDM_INCOMING_ICON = "tdm_incoming_icon";
    public static final String TDM_OUTGOING_ICON = "tdm_outgoing_icon";

    private long id;
    private long identity;
    private boolean isRead;
    private long lastDate;
    private int lastDuration;
    private int count;
    private String status1;
    private String status2;
    private String status3;
    private boolean missed;
    private int missedCount;
    private long recipientContactId;
    private String displayName;
    private long contactId;
    private String phoneNumber;
    private String e164PhoneNumber;
    private String profilePic;

    /**
     * Fills every field directly and adds nothing to validColumns, so canUpdate sees no changes
     * until a setter runs. recipientContactId arrives as an int and is widened to the long field.
     */
    public CallGroup(long id, long identity, boolean isRead, long lastDate,
                     int lastDuration, int count, String status1, String status2,
                     String status3, boolean missed, int missedCount,
                     int recipientContactId, String displayName, long contactId,
                     String phoneNumber, String e164PhoneNumber, String profilePic) {
        super(CallsContentProvider.CallsUris.CALL_GROUPS_URI);

        this.id = id;
        this.identity = identity;
        this.isRead = isRead;
        this.lastDate = lastDate;
        this.lastDuration = lastDuration;
        this.count = count;
        this.status1 = status1;
        this.status2 = status2;
        this.status3 = status3;
        this.missed = missed;
        this.missedCount = missedCount;
        this.recipientContactId = recipientContactId;
        this.displayName = displayName;
        this.contactId = contactId;
        this.phoneNumber = phoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.profilePic = profilePic;
    }

    public CallGroup() {
        super(CallsContentProvider.CallsUris.CALL_GROUPS_URI);
    }

    public long getId() {
        return id;
    }

    public long getIdentity() {
        return identity;
    }

    public boolean isRead() {
        return isRead;
    }

    public long getLastDate() {
        return lastDate;
    }

    public int getLastDuration() {
        return lastDuration;
    }

    public int getCount() {
        return count;
    }

    public String getStatus1() {
        return status1;
    }

    public String getStatus2() {
        return status2;
    }

    public String getStatus3() {
        return status3;
    }

    public boolean isMissed() {
        return missed;
    }

    public int getMissedCount() {
        return missedCount;
    }

    public long getRecipientContactId() {
        return recipientContactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getContactId() {
        return contactId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public String getProfilePic() {
        return profilePic;
    }

    @Override
    protected boolean bindCurrent() {
        try {
            this.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            this.identity = cursor.getLong(cursor.getColumnIndex("identity"));
            this.isRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
            this.lastDate = cursor.getLong(cursor.getColumnIndex("last_date"));
            this.lastDuration = cursor.getInt(cursor.getColumnIndex("last_duration"));
            this.count = cursor.getInt(cursor.getColumnIndex("count"));
            this.status1 = cursor.getString(cursor.getColumnIndex("status_1"));
            this.status2 = cursor.getString(cursor.getColumnIndex("status_2"));
            this.status3 = cursor.getString(cursor.getColumnIndex("status_3"));
            this.missed = cursor.getInt(cursor.getColumnIndex("missed")) == 1;
            this.missedCount = cursor.getInt(cursor.getColumnIndex("missed_count"));
            this.recipientContactId =
                    cursor.getLong(cursor.getColumnIndex("recipient_contact_id"));
            this.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            this.contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
            this.phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
            this.e164PhoneNumber = cursor.getString(cursor.getColumnIndex("e164_phone_number"));
            this.profilePic = cursor.getString(cursor.getColumnIndex("profile_pic"));

            return true;

        } catch (Exception ex) {
            SecureLog.info(TABLE_NAME, "bindFrom" + ex.getMessage());
            return false;
        }
    }

    @Override
    protected boolean canDelete() {
        values = new ContentValues();
        values.put("identity", identity);
        values.put("is_read", isRead);
        values.put("last_date", lastDate);
        values.put("last_duration", lastDuration);
        values.put("count", count);
        values.put("status_1", status1);
        values.put("status_2", status2);
        values.put("status_3", status3);
        values.put("missed", missed);
        values.put("missed_count", missedCount);
        values.put("recipient_contact_id", recipientContactId);
        return true;
    }

    @Override
    protected boolean canUpdate() {
        // Only the setters fill validColumns, so an empty set means nothing was changed and the
        // update is refused.
        if (validColumns.size() == 0) return false;

        values = new ContentValues();
        putLong("identity", identity);
        putBoolean("is_read", isRead);
        putLong("last_date", lastDate);
        putInteger("last_duration", lastDuration);
        putInteger("count", count);
        putString("status_1", status1);
        putString("status_2", status2);
        putString("status_3", status3);
        putBoolean("missed", missed);
        putInteger("missed_count", missedCount);
        putLong("recipient_contact_id", recipientContactId);
        return true;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    /**
     * Assigns defaults straight to the fields, bypassing the setters, so validColumns keeps
     * whatever columns were marked before.
     */
    public void reset() {
        this.id = 0;
        this.identity = 0;
        this.isRead = false;
        this.lastDate = 0;
        this.lastDuration = 0;
        this.count = 0;
        this.status1 = null;
        this.status2 = null;
        this.status3 = null;
        this.missed = false;
        this.missedCount = 0;
        this.recipientContactId = 0;
        this.displayName = null;
        this.contactId = 0;
        this.phoneNumber = null;
        this.e164PhoneNumber = null;
        this.profilePic = null;
    }

    /**
     * Sets is_read on every group row with the given identity, not only this one, and returns the
     * number of rows the resolver updated.
     */
    public int markRead(long identity) {

        values = new ContentValues();
        values.put("is_read", true);

        return MAMContentResolverManagement.update(resolver, baseUri, values,
                                           "identity=?", new String[] { "" + identity });
    }

    /**
     * Rebuilds group id from its call rows. Returns false if the group cannot be loaded or has no
     * calls, and true once any call was folded in and the group row updated.
     */
    public boolean loadCallsFor(long id)
    {
        CallRecord  cr = new CallRecord();
        boolean     result = false;
        boolean     isRead = false;
        boolean     hasCalls = false;
        boolean     queried = false;

        try {
            if (!this.loadById(id)) return false;

            // The stored flag is saved before reset wipes it, for the check after the loop.
            isRead = this.isRead();

            // Clears the fields so the status slots start empty and are rebuilt from the calls.
            // count and missedCount stay 0 because copyFrom is called without incrementing.
            reset();

            // Load the calls and aggregate
            hasCalls = cr.searchSorted("call_group=?",
                                  new String[]{"" + id},
                                  "date");
            queried = true;

            // Calls arrive sorted by date, so each copyFrom overwrites the last-call fields and
            // shifts the icons: after calls A, B, C, status_1 is C, status_2 is B and status_3 is
            // A. copyFrom may also write read flags to call rows while this cursor is open.
            while (hasCalls) {
                this.copyFrom(cr, false);
                hasCalls = cr.next();
                result = true;
            }

            if (result) {
                // A group that was read takes the read flag of its last missed call
                if (isRead && cr.isIncoming() && !cr.isCompleted()) {
                    this.setRead(cr.getRead() == 1);
                }

                this.updateById(id);
            }
        } catch (Exception ex) {
            // Failures once the calls were queried still report success
            result = queried;
        } finally {
            // Runs on every exit, including the early return when loadById fails, so both cursors
            // are always closed.
            cr.close();
            this.close();
        }

        return result;
    }
    
    /**
     * An incoming call that did not complete gets the missed icon whatever its call type;
     * otherwise call type 2 selects the tdm variant. Example: a completed incoming call of type 2
     * gives TDM_INCOMING_ICON, unless the cached number type is 275, which replaces any choice.
     */
    private String iconFor(CallRecord cr) {
        String	icon;
        
        if (cr.isIncoming()) {
            icon = cr.isCompleted() ? (cr.getCallType() == 2 ?
                TDM_INCOMING_ICON : INCOMING_ICON) : MISSED_ICON;
        } else {
            icon = cr.getCallType() == 2 ? TDM_OUTGOING_ICON : OUTGOING_ICON;
        }
        
        // Transfers get their own icon
        if (cr.getCachedNumberType() == 275) {
            icon = CALL_TRANSFER_ICON;
        }

        return icon;
    }

    /**
     * Folds one call into the group as its latest call: identity, date, duration and icon come
     * from cr. The counts grow only when incrementCount is true, which mergeCall passes for a
     * newly added call and loadCallsFor does not pass when replaying stored calls.
     */
    public void copyFrom(CallRecord cr, boolean incrementCount) {
        setIdentity(cr.getIdentity());
        setLastDate(cr.getDate());
        setLastDuration(cr.getDuration());
        if (incrementCount) {
            setCount(this.count + 1);
        }
        setStatus1(iconFor(cr));

        // A missed incoming call leaves the group's read state to the call's own flag. Any other
        // call marks the group read and writes read=1 through updateWhere to every call row
        // matching cr's call_group, not only to cr.
        if (cr.isIncoming() && !cr.isCompleted()) {
            setRead(cr.getRead() == 1);
        } else {
            setRead(true);
            cr.setRead(1);
            cr.updateWhere("call_group=?", new String[]{ ""+cr.getCallGroup() });
        }

        // missed is only ever set to true here, so a group stays missed until reset clears it.
        if (cr.isIncoming() && !cr.isCompleted()) {
            setMissed(true);

            if (incrementCount) {
                setMissedCount(this.missedCount + 1);
            }
        }
   }
    
    /**
     * Finds the group for cr or creates one, links cr to it and folds cr in with counting. Returns
     * false only when no group matched and the insert failed.
     */
    public boolean mergeCall(CallRecord cr) {
        boolean merged = false;
        StringBuilder   whereCls = new StringBuilder();
        long identity = cr.getIdentity();

        List<String> filterValues = LikeEscaper.toList(null);

        // With an identity of 0 or less, the where clause stays empty and no argument is added.
        if (identity > 0) {
            whereCls.append("identity").append(" = ?");
            filterValues.add(identity + "");
        }
        // rowId falls back to id, so the later updateById(cr.getRowId()) has a row to target.
        if (cr.getRowId() < 1) {
            cr.setRowId(cr.getId());
        }

        // Adds a leading + to a number that has none, changing cr itself: 4412345 becomes
        // +4412345. The comparison and any new RecipientContact then use the prefixed form.
        if (!TextUtils.isEmpty(cr.getPhoneNumber()) && !cr.getPhoneNumber().contains("+")) {
            String plusContact = "+" + cr.getPhoneNumber();
            cr.setPhoneNumber(plusContact);
        }

        // Results are sorted newest first. A match needs the bound group's e164 number to equal
        // cr's number once both are reduced to + and digits, so a group with the same identity but
        // another number does not match.
        if (searchSorted(whereCls.toString(), LikeEscaper.toArray(filterValues), "last_date DESC")) {
            merged = TextUtils.equals(PhoneUtil.keepPlusAndDigits(this.e164PhoneNumber), PhoneUtil.keepPlusAndDigits(cr.getPhoneNumber()));
            close();
        }

        if (!merged) {
            // Clears the fields bound by the search, so the new row does not inherit another
            // group's values.
            reset();

            if (!TextUtils.isEmpty(cr.getPhoneNumber())) {
                RecipientContact rc =
                        new RecipientContact(cr.getPhoneNumber(), identity);

                // A RecipientContact with no positive id is inserted to get one. If that insert
                // fails, the group is still created without setRecipientContactId being called.
                if (rc.getId() <= 0) {
                    if (rc.insert()) {
                        long newId = rc.getId();
                        rc.setRowId(newId);
                        setRecipientContactId(newId);
                    }
                } else {
                    setRecipientContactId(rc.getId());
                }
            }

            merged = insert();
            // Copies the base class's id into this class's own id field, which getId here returns,
            // and marks _id.
            setId(super.getId());
        }
        // Runs for both a matched group and a new one. cr is pointed at the group and saved by
        // rowId, then counted into the group with incrementCount true, and the group row is
        // written.
        if (merged) {
            cr.setCallGroup(getId());
            cr.updateById(cr.getRowId());
            this.copyFrom(cr, true);
            this.updateById(getId());

        }

        return merged;
    }

    @Override
    public int deleteById(long id) {
        int count = super.deleteById(id);
        CallRecord cr = new CallRecord();

        count += cr.countWhere("call_group=?", new String[]{""+id});

        return count;
    }

    /**
     * Each setter records its column in validColumns, which canUpdate requires to be non-empty.
     */
    public void setId(long id) {
        this.id = id;
        validColumns.add(BaseColumns._ID);
    }

    public void setIdentity(long identity) {
        this.identity = identity;
        validColumns.add("identity");
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
        validColumns.add("is_read");
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
        validColumns.add("last_date");
    }

    public void setLastDuration(int lastDuration) {
        this.lastDuration = lastDuration;
        validColumns.add("last_duration");
    }

    public void setCount(int count) {
        this.count = count;
        validColumns.add("count");
    }

    /**
     * A non-null old status_1 moves to status_2, and through setStatus2 a non-null old status_2
     * moves to status_3; the old status_3 is dropped. Calling this to correct status_1 therefore
     * still shifts the slots.
     */
    public void setStatus1(String status1) {
        validColumns.add("status_1");

        // Shift the previous status down one slot
        if (this.status1 != null) {
            setStatus2(this.status1);
        }
        this.status1 = status1;

    }
    public void setStatus2(String status2) {
        validColumns.add("status_2");

        if (this.status2 != null) {
            setStatus3(this.status2);
        }
        this.status2 = status2;
    }

    public void setStatus3(String status3) {
        this.status3 = status3;
        validColumns.add("status_3");
    }

    public void setMissed(boolean missed) {
        this.missed = missed;
        validColumns.add("missed");
    }

    public void setMissedCount(int missedCount) {
        this.missedCount = missedCount;
        validColumns.add("missed_count");
    }

    public void setRecipientContactId(long recipientContactId) {
        this.recipientContactId = recipientContactId;
        validColumns.add("recipient_contact_id");
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        validColumns.add("display_name");
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
        validColumns.add("contact_id");
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        validColumns.add("phone_number");
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
        validColumns.add("e164_phone_number");
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
        validColumns.add("profile_pic");
    }
}
