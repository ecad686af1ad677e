/*
 * Represents one row of the calls table and, while a call is live, its in-memory state.
 * Persistence goes through ContentContainer: setters for stored columns record the column name in
 * validColumns, canUpdate turns fields into ContentValues, bindCurrent reads a cursor row back,
 * and insert also merges the new call into a CallGroup. The mark methods stamp times from
 * System.currentTimeMillis in call order (created, started, ended) so markEnded can derive the
 * duration. Records move between components as Parcelables, and resolveNumber walks stored calls
 * to attach identities and contacts to their numbers.
 */
package app.contact;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sydera.myids.provider.CallsContentProvider;
import com.sydera.myids.provider.ContactProviderUtils;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import app.log.SecureLog;

public class CallRecord extends ContentContainer implements Parcelable {
    private static final String TAG = "Calls";

    /**
     * Columns
     */
    static final String[] COLUMNS = {"calls._id", "calls.identity", "date", "duration", "calls.is_read",
            "geocoded_location", "cached_number_type",
            "incoming", "completed", "connected",
            "call_group", "call_type", "display_name",
            "contact_id", "e164_phone_number", "phone_number", "profile_pic"};

    /**
     * Rebuilds records through the Parcel constructor, which must read fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<CallRecord> CREATOR = new Creator<CallRecord>() {
        @Override
        public CallRecord createFromParcel(Parcel source) {
            return new CallRecord(source);
        }

        @Override
        public CallRecord[] newArray(int size) {
            // Clamps a negative size to zero so the allocation cannot throw
            // NegativeArraySizeException; e.g. newArray(-3) returns an empty array.
            return new CallRecord[Math.max(size, 0)];
        }
    };
    // start time of the current call phase, used to compute the duration
    long lastModified;
    /**
     * Set by markEnded to the wall-clock time the call finished.
     */
    long endTime;
    private long rowId;
    /**
     * -1 means no identity yet; resolveNumber fills identity from a lookup only while it is
     * negative.
     */
    private long identity = -1;
    /**
     * Creation time in milliseconds; markCreated sets it only while it is still 0.
     */
    private long date;
    /**
     * Call length in milliseconds as computed by markEnded; markEnded sets it to 0 for calls not
     * marked completed.
     */
    private int duration;
    private int read;
    private String geocodedLocation;
    private int cachedNumberType;
    private boolean incoming;
    private boolean completed = false;
    private boolean answered = false;
    /**
     * Time the call first connected; 0 until markStarted runs, after which markStarted keeps the
     * first value.
     */
    private long connected;
    private boolean missed;

    private boolean tagged;
    private boolean notified;
    private boolean pinned;
    private boolean voicemail;
    private long callGroup;
    private String displayName;
    private long contactId;
    private String phoneNumber;
    private String e164PhoneNumber;
    private String profilePic;
    private boolean spam;
    private boolean deleted;
    private boolean hidden;
    private int callType;
    // State of a live call while it is tracked; not stored in the calls table
    private boolean sip;
    private boolean onHold;
    private boolean localHold;
    private boolean speakerOn;
    private boolean bluetoothOn;
    private boolean muted;

    public CallRecord() {
        // Points the container at the calls content URI; fields keep their defaults, with identity
        // at -1.
        super(CallsContentProvider.CallsUris.CALLS_URI);
    }

    /**
     * Builds a record from already-known values. Fields are assigned directly rather than through
     * the setters, so nothing is added to validColumns here.
     */
    public CallRecord(long _rowId, long _identity, String _e164Number, String _rawNumber, String _name, long _date, int _duration, String _displayNumber
            , String _photoUri, int _is_read, String _geocodedLocation, String _tag, int _cached_number_type
            , String _label, long _lookupId, boolean _incoming, boolean _completed, boolean _answered, long _connected
            , boolean _missed, boolean _hidden, boolean _voicemail, boolean _spam_call, boolean _deleted, boolean _tagged, boolean _notified, boolean _pinned
            , String _delay, String _unread, long _call_group, String _displayName, long _contactId, String _phoneNumber, String _e164PhoneNumber, String _profilePic, int _callType

    ) {
        super(CallsContentProvider.CallsUris.CALLS_URI);
        completed = false;
        answered = false;
        missed = false;
        hidden = false;
        voicemail = false;
        spam = false;
        deleted = false;


        this.rowId = _rowId;
        this.identity = _identity;
        this.date = _date;
        this.duration = _duration;
        this.read = _is_read;
        this.geocodedLocation = _geocodedLocation;
        this.cachedNumberType = _cached_number_type;
        this.incoming = _incoming;
        this.completed = _completed;
        this.answered = _answered;
        this.connected = _connected;
        this.missed = _missed;
        this.hidden = _hidden;
        this.voicemail = _voicemail;
        this.spam = _spam_call;
        this.deleted = _deleted;
        this.tagged = _tagged;
        this.notified = _notified;
        this.pinned = _pinned;
        this.callGroup = _call_group;
        this.displayName = _displayName;
        this.contactId = _contactId;
        this.phoneNumber = _phoneNumber;
        this.e164PhoneNumber = _e164PhoneNumber;
        this.profilePic = _profilePic;
        this.callType = _callType;
    }

    /**
     * Reads in the same order writeToParcel writes; adding or reordering a field in one method
     * without the other shifts every later read.
     */
    public CallRecord(Parcel parcel) {
        super(CallsContentProvider.CallsUris.CALLS_URI);
        completed = false;
        answered = false;
        missed = false;
        hidden = false;
        voicemail = false;
        spam = false;
        deleted = false;
        rowId = parcel.readLong();
        identity = parcel.readLong();
        date = parcel.readLong();
        duration = parcel.readInt();
        read = parcel.readInt();
        geocodedLocation = parcel.readString();
        cachedNumberType = parcel.readInt();
        incoming = parcel.readByte() != 0;
        completed = parcel.readByte() != 0;
        answered = parcel.readByte() != 0;
        connected = parcel.readLong();
        missed = parcel.readByte() != 0;
        hidden = parcel.readByte() != 0;
        voicemail = parcel.readByte() != 0;
        spam = parcel.readByte() != 0;
        deleted = parcel.readByte() != 0;
        tagged = parcel.readByte() != 0;
        notified = parcel.readByte() != 0;
        pinned = parcel.readByte() != 0;
        displayName = parcel.readString();
        contactId = parcel.readLong();
        phoneNumber = parcel.readString();
        e164PhoneNumber = parcel.readString();
        profilePic = parcel.readString();
        callType = parcel.readInt();
    }

    /**
     * Copies the stored fields and flags of another record; lastModified, endTime and the
     * live-call state (hold, speaker, mute and the rest) start fresh rather than being copied.
     */
    public CallRecord(CallRecord from) {
        super(CallsContentProvider.CallsUris.CALLS_URI);
        completed = false;
        answered = false;
        missed = false;
        hidden = false;
        voicemail = false;
        spam = false;
        deleted = false;
        this.rowId = from.rowId;
        this.identity = from.identity;
        this.date = from.date;
        this.duration = from.duration;
        this.read = from.read;
        this.geocodedLocation = from.geocodedLocation;
        this.cachedNumberType = from.cachedNumberType;
        this.incoming = from.incoming;
        this.completed = from.completed;
        this.answered = from.answered;
        this.connected = from.connected;
        this.missed = from.missed;
        this.hidden = from.hidden;
        this.voicemail = from.voicemail;
        this.spam = from.spam;
        this.deleted = from.deleted;
        this.tagged = from.tagged;
        this.notified = from.notified;
        this.pinned = from.pinned;
        this.callGroup = from.callGroup;
        this.displayName = from.displayName;
        this.contactId = from.contactId;
        this.phoneNumber = from.phoneNumber;
        this.e164PhoneNumber = from.e164PhoneNumber;
        this.profilePic = from.profilePic;
        this.callType = from.callType;

    }

    /**
     * Resolves a number to a contact for the given identity through ContactsUtil; a null result
     * and any exception both yield null, the exception after its message is logged.
     */
    public static GenericContact findContact(long identity, String number) {
        GenericContact result = null;
        try {
            result = ContactsUtil.getContactFromNumber(number, identity);
            if (result != null) {
                return result;
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "getContact exception : " + ex.getMessage());
        }
        return null;
    }

    public long getCallGroup() {
        return this.callGroup;
    }

    public int getCallType() {
        return callType;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    /**
     * Each setter for a stored column adds its column name to validColumns; canUpdate refuses to
     * build values while that set is empty, so values set only through constructors are not
     * written by an update.
     */
    public void setIdentity(long identity) {
        validColumns.add("identity");
        this.identity = identity;
    }

    public long getConnected() {
        return connected;
    }

    public long getDate() {
        return date;
    }

    public boolean isTagged() {
        return tagged;
    }

    public int getDuration() {
        return duration;
    }

    public String getGeocodedLocation() {
        return geocodedLocation;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public int getRead() {
        return read;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSpam() {
        return spam;
    }

    public boolean isVoicemail() {
        return voicemail;
    }

    /**
     * Reads the current cursor row: column 0 is taken as the row id, matching calls._id at the
     * head of COLUMNS, and the rest are found by name. If a read throws, the exception is caught
     * and logged, the fields after it keep their earlier values, and the method still returns
     * true. answered, missed and the other flags are not in the projection and are left untouched.
     */
    @Override
    protected boolean bindCurrent() {
        try {
            rowId = this.cursor.getLong(0);
            this.identity = cursor.getLong(cursor.getColumnIndex("identity"));
            this.date = cursor.getLong(cursor.getColumnIndex("date"));
            this.duration = cursor.getInt(cursor.getColumnIndex("duration"));
            this.read = cursor.getInt(cursor.getColumnIndex("is_read"));
            this.geocodedLocation = cursor.getString(cursor.getColumnIndex("geocoded_location"));
            this.cachedNumberType = cursor.getInt(cursor.getColumnIndex("cached_number_type"));
            // Integer flags become true only on exactly 1; e.g. 1 gives true, while 0 or 2 give
            // false.
            this.incoming = cursor.getInt(cursor.getColumnIndex("incoming")) == 1;
            completed = cursor.getInt(cursor.getColumnIndex("completed")) == 1;
            this.connected = cursor.getLong(cursor.getColumnIndex("connected"));
            this.callGroup = cursor.getLong(cursor.getColumnIndex("call_group"));
            this.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            this.contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
            this.phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
            this.e164PhoneNumber = cursor.getString(cursor.getColumnIndex("e164_phone_number"));
            this.profilePic = cursor.getString(cursor.getColumnIndex("profile_pic"));
            this.callType = cursor.getInt(cursor.getColumnIndex("call_type"));
        } catch (Exception ex) {
            SecureLog.error(TAG, " Bind from index not found");
        }
        return true;
    }

    public long getContactId() {
        return this.contactId;
    }

    /**
     * Always allows deletion; as a side effect it rebuilds values from the current fields,
     * replacing anything built earlier.
     */
    @Override
    protected boolean canDelete() {
        values = new ContentValues();
        values.put("identity", identity);
        values.put("date", date);
        values.put("duration", duration);
        values.put("is_read", read);
        values.put("geocoded_location", geocodedLocation);
        values.put("cached_number_type", cachedNumberType);
        values.put("incoming", incoming);
        values.put("completed", completed);
        values.put("connected", connected);
        values.put("call_group", callGroup);
        values.put("call_type", callType);
        return true;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    @Override
    protected boolean canUpdate() {
        // Nothing was changed through the column setters, so there is nothing to write and the
        // update is refused.
        if (this.validColumns.size() == 0) return false;
        // Offers the same eleven stored columns that canDelete fills, through the typed put
        // helpers of ContentContainer; display name, numbers, contact id and profile picture are
        // not among them.
        values = new ContentValues();
        putLong("identity", identity);
        putLong("date", date);
        putInteger("duration", duration);
        putInteger("is_read", read);
        putString("geocoded_location", geocodedLocation);
        putInteger("cached_number_type", cachedNumberType);
        putBoolean("incoming", incoming);
        putBoolean("completed", completed);
        putLong("connected", connected);
        putLong("call_group", callGroup);
        putInteger("call_type", callType);
        return true;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProfilePic() {
        return this.profilePic;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isMissed() {
        return missed;
    }

    /**
     * Iterates the rows returned by searchSorted(null, null, null) and, for each call whose E.164
     * number maps to an identity, assigns that identity if none is set. When the lookup state is
     * not dirty it fetches the guest number through RelationshipRecord; a non-empty result sets
     * the relationship's identity, renormalizes the E.164 number, links or creates a contact and
     * writes the row back with updateById. Exceptions end the walk silently, the cursor is closed
     * in finally, and the return value is 0 in every case.
     */
    public int resolveNumber() {
        try {
            String sortOrder = null;
            boolean searched = searchSorted(null, null, sortOrder);
            while (searched) {
                LookupState guest = Identity.lookupByNumber(e164PhoneNumber);
                long guestIdentity = guest.id;
                if (guestIdentity != -1) {
                    if (this.identity < 0) {
                        this.identity = guestIdentity;
                    }
                    RelationshipRecord relationship = new RelationshipRecord();
                    if (!guest.isDirty) {
                        final String name = relationship.fetchGuestNumber(e164PhoneNumber);
                        // The assignment stores the fetched value into phoneNumber before the
                        // emptiness test, so an empty result still replaces phoneNumber.
                        if (!TextUtils.isEmpty(phoneNumber = name)) {
                            long guestRealIdentity = relationship.getIdentity();
                            setIdentity(guestRealIdentity);
                            e164PhoneNumber = E164NumberUtils.normalizeNumber(phoneNumber);
                            final long contactId = ContactProviderUtils.getOrAddContact(e164PhoneNumber, guestRealIdentity).contactId;
                            // getOrAddContact can yield a non-positive id; only a positive one
                            // replaces contactId.
                            if (contactId > 0) {
                                this.contactId = contactId;
                            }
                            updateById(getRowId());
                        }
                    }
                }
                // Advances the cursor; the loop ends when next reports no further row.
                searched = next();
            }
        } catch (Exception ignore) {
        } finally {
            close();
        }
        return 0;
    }

    /**
     * Flags such as pinned, notified, hidden, tagged, deleted, spam, voicemail, answered and
     * missed are set without touching validColumns and are not in canUpdate's values, so they live
     * only in memory and in parcels.
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setCachedNumberType(int cachedNumberType) {
        validColumns.add("cached_number_type");
        this.cachedNumberType = cachedNumberType;
    }

    public void setCallGroup(long callGroup) {
        validColumns.add("call_group");
        this.callGroup = callGroup;
    }

    public void setCallType(int callType) {
        validColumns.add("call_type");
        this.callType = callType;
    }

    public void setCompleted(boolean completed) {
        validColumns.add("completed");
        this.completed = completed;
    }

    public void setConnected(long connected) {
        validColumns.add("connected");
        this.connected = connected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String[] getProjection() {
        return COLUMNS;
    }

    public void setDate(long date) {
        validColumns.add("date");
        this.date = date;
    }

    public void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    public void setDuration(int duration) {
        validColumns.add("duration");
        this.duration = duration;
    }

    public long getIdentity() {
        return this.identity;
    }

    /**
     * Only a successful insert merges the call into a CallGroup; a failed insert returns false and
     * leaves grouping untouched.
     */
    @Override
    public boolean insert() {
        boolean inserted = super.insert();
        if(inserted) {
            CallGroup callGroup = new CallGroup();
            callGroup.mergeCall(this);
        }
        return inserted;
    }

    public void setGeocodedLocation(String geocodedLocation) {
        validColumns.add("geocoded_location");
        this.geocodedLocation = geocodedLocation;
    }

    public void setIncoming(boolean incoming) {
        validColumns.add("incoming");
        this.incoming = incoming;
    }

    public void setRead(int read) {
        validColumns.add("is_read");
        this.read = read;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setSpam(boolean spam) { this.spam = spam; }

    public void setVoicemail(boolean voicemail) {
        this.voicemail = voicemail;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setContactId(long contactId) {
        validColumns.add("contact_id");
        this.contactId = contactId;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        validColumns.add("e164_phone_number");
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public void setDisplayName(String displayName) {
        validColumns.add("display_name");
        this.displayName = displayName;
    }

    /**
     * Sets connected once, on the first call, but refreshes lastModified every time, so markEnded
     * measures from the latest mark.
     */
    public void markStarted() {
        if (this.connected == 0) {
            this.connected = System.currentTimeMillis();
        }
        this.lastModified = System.currentTimeMillis();
    }

    public void setPhoneNumber(String phoneNumber) {
        validColumns.add("phone_number");
        this.phoneNumber = phoneNumber;
    }

    /**
     * Sets date once and starts the duration clock through lastModified; a later markStarted
     * restarts that clock at connect time.
     */
    public void markCreated() {
        if (this.date == 0) {
            this.date = System.currentTimeMillis();
        }
        this.lastModified = System.currentTimeMillis();
    }

    public void setProfilePic(String profilePic) {
        validColumns.add("profile_pic");
        this.profilePic = profilePic;
    }

    public long getRowId() {
        return this.rowId;
    }

    /**
     * Duration is the time since the last markCreated or markStarted, counted only for completed
     * calls; e.g. lastModified 1,000 and endTime 61,000 give 60,000 ms, while an incomplete call
     * gets 0. Going through setDuration marks duration for the next update.
     */
    public void markEnded() {
        this.endTime = System.currentTimeMillis();
        int callDuration = 0;
        if (isCompleted()) {
            callDuration = (int) (endTime - this.lastModified);
        }
        setDuration(callDuration);
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    /**
     * Marks every call of the given identity read in one update, using the parameter rather than
     * this record's identity, and returns the count of rows the resolver reports changed. It
     * replaces values, so values prepared earlier by canUpdate or canDelete are lost.
     */
    public int markReadByIdentity(long identity) {
        Uri uri = baseUri;

        values = new ContentValues();
        values.put("is_read", 1);
        return MAMContentResolverManagement.update(resolver, uri, values,
                "identity=?", new String[]{identity + ""});
    }

    public void setMissed(boolean missed) {
        this.missed = missed;
    }

    /**
     * Deletes every call row of the given identity, not just this record; canDelete always returns
     * true here, so the delete always runs, with the id passed as text, e.g. 42 becomes "42".
     */
    public int deleteByIdentity(long identity) {
        boolean can = canDelete();
        if (can) {
            Uri uri = baseUri;
            return MAMContentResolverManagement.delete(resolver, uri,
                    "identity=?", new String[]{identity + ""});
        }
        return 0;
    }

    // doing hard query
    public boolean query(String param_where, String[] param_args) {
        // Locking on the resolver serializes query calls that share it so they do not swap
        // this.cursor under each other; the old cursor is closed first so replacing it does not
        // leak it.
        synchronized (resolver) {
            if (this.cursor != null) {
                this.cursor.close();
            }
            boolean rc = false;
            try {
                this.cursor = MAMContentResolverManagement.query(this.resolver, this.baseUri, getProjection(), param_where, param_args, null);
                rc = moveToFirstSafe();
            } catch (IllegalArgumentException e) {
                SecureLog.error(TAG, "get() - Error in query: " + this.baseUri, e);
                rc = false;
            }
            // With a row present the result is whether bindSafely succeeded; otherwise false.
            return rc ? bindSafely() : rc;
        }
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Field order here is the format the Parcel constructor reads back; each boolean travels as
     * one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(rowId);
        parcel.writeLong(identity);
        parcel.writeLong(date);
        parcel.writeInt(duration);
        parcel.writeInt(read);
        parcel.writeString(geocodedLocation);
        parcel.writeInt(cachedNumberType);
        parcel.writeByte((byte) (incoming ? 1 : 0));
        parcel.writeByte((byte) (completed ? 1 : 0));
        parcel.writeByte((byte) (answered ? 1 : 0));
        parcel.writeLong(connected);
        parcel.writeByte((byte) (missed ? 1 : 0));
        parcel.writeByte((byte) (hidden ? 1 : 0));
        parcel.writeByte((byte) (voicemail ? 1 : 0));
        parcel.writeByte((byte) (spam ? 1 : 0));
        parcel.writeByte((byte) (deleted ? 1 : 0));
        parcel.writeByte((byte) (tagged ? 1 : 0));
        parcel.writeByte((byte) (notified ? 1 : 0));
        parcel.writeByte((byte) (pinned ? 1 : 0));
        parcel.writeString(displayName);
        parcel.writeLong(contactId);
        parcel.writeString(phoneNumber);
        parcel.writeString(e164PhoneNumber);
        parcel.writeString(profilePic);
        parcel.writeInt(callType);
    }

    public boolean isNotified() {
        return this.notified;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getCachedNumberType() {
        return cachedNumberType;
    }

    /**
     * sip and the hold, speaker, Bluetooth and mute flags are not written to parcels either, so
     * they are lost when a record is passed as a Parcelable.
     */
    public boolean isSip() { return sip; }

    public void setSip(boolean sip) { this.sip = sip; }

    public boolean isOnHold() { return onHold; }

    public void setOnHold(boolean onHold) { this.onHold = onHold; }

    /** A tracked call is active while it is not on hold. */
    public boolean isActive() { return !onHold; }

    public void setLocalHold(boolean localHold) { this.localHold = localHold; }

    public boolean isSpeakerOn() { return speakerOn; }

    public void setSpeakerOn(boolean speakerOn) { this.speakerOn = speakerOn; }

    public boolean isBluetoothOn() { return bluetoothOn; }

    public void setBluetoothOn(boolean bluetoothOn) { this.bluetoothOn = bluetoothOn; }

    public boolean isMuted() { return muted; }

    public void setMuted(boolean muted) { this.muted = muted; }
}
