/*
 * Maps one row of the app's contacts table, read through the inherited cursor with the PROJECTION
 * columns, onto fields, and exposes them through the ContactCursor setters and getters. Each
 * setter stores a value and adds one column name to the inherited validColumns set. canUpdate
 * turns the fields into ContentValues only when that set is non-empty. Four query methods build a
 * where clause on identity and in_visible_group, append their own arguments after the caller's,
 * choose a case-insensitive name order and hand off to searchSorted. Name edits read the linked
 * name row through ContactsUtil, write this contact row, then the name row, and close the name row
 * whenever one was found.
 */
package app.contact;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.LikeEscaper;

import app.contacts.provider.ContactSortOrder;
import app.log.SecureLog;
import app.ui.callbacks.ContactCursor;

import java.util.ArrayList;
import java.util.List;

public class ContactRecord extends ContentContainer implements ContactCursor {

    /**
     * Log tag passed to SecureLog when binding a row or updating a name fails.
     */
    private static final String TAG = "Contact";

    /**
     * Column order matters: bindCurrent reads indices 0 to 33 by position, so for example index 31
     * must stay identity and 33 out_queued; only locally_added and company_name are looked up by
     * name. getProjection hands out this same array object, so changing an element changes it for
     * every instance.
     */
    static final String[] PROJECTION = {
            "_id",
            "lookup",
            "sort_key",
            "display_name",
            "display_name_alt",
            "photo_uri",
            "photo_thumb_uri",
            "photo_id",
            "photo_file_id",
            "in_visible_group",
            "has_phone_number",
            "times_contacted",
            "last_time_contacted",
            "starred",
            "pinned",
            "deleted",
            "custom_ringtone",
            "send_to_voicemail",
            "contact_presence",
            "contact_status",
            "contact_status_ts",
            "contact_status_res_package",
            "contact_status_label",
            "contact_status_icon",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "icon_color",
            "sort_by",
            "contact_last_updated_timestamp",
            "identity",
            "source",
            "out_queued",
            "locally_added",
            "company_name",
    };

    private String lookupKey;
    private long contactId;
    private String photoUri;
    private String photoId;
    private String photoFileId;

    private String photoThumbUri;
    private boolean inVisibleGroup;
    private boolean hasPhoneNumber;

    private int timesContacted;
    private long lastTimeContacted;
    private boolean starred;
    private boolean pinned;
    private boolean deleted;
    private String customRingtone;
    private boolean sendToVoicemail;

    private int contactPresence;

    private String contactStatus;
    private long contactStatusTs;
    private String contactStatusResPackage;
    private long contactStatusLabel;
    private long contactStatusIcon;
    private String contactLastUpdatedTimestamp;

    private String displayNameAlt;

    private int locallyAdded;
    private String companyName;

    private String sortKey;
    private String syncData1;
    private String syncData2;
    private String syncData3;
    private String syncData4;
    private String displayName;
    private int iconColor;
    private int sortBy;
    private String source;
    /**
     * Holds -1 until bindCurrent reads column 31 or setTimestamp or the full constructor assigns
     * it; getIdentity returns it and deleteById passes it on.
     */
    private long identity = -1L;
    private boolean outQueued;

    /**
     * Targets CONTACTS_URI; every field keeps its Java default, except identity, which starts at
     * -1, until a row is bound or a setter runs.
     */
    public ContactRecord() {
        super(ContactsContentProvider.ContactsUris.CONTACTS_URI);
    }

    /**
     * Assigns every field directly and marks no column in validColumns; only the setters add to
     * that set, and canUpdate checks it.
     */
    public ContactRecord(
            long contactId, String lookupKey,
            String sortKey, String displayName, String photoUri,
            String photoThumbUri, String photoId, String photoFileId, boolean inVisibleGroup, boolean hasPhoneNumber,
            int timesContacted, long lastTimeContacted, boolean starred, boolean pinned,
            boolean deleted, String customRingtone, boolean sendToVoicemail, int contactPresence,
            String contactStatus, long contactStatusTs, String contactStatusResPackage,
            long contactStatusLabel, long contactStatusIcon, String syncData1,
            String syncData2, String syncData3, String syncData4, int iconColor,
            int sortBy, long identity, String source,
            String displayNameAlt, String contactLastUpdatedTimestamp, boolean outQueued, int locallyAdded, String companyName) {
        super(ContactsContentProvider.ContactsUris.CONTACTS_URI);
        this.contactId = contactId;
        this.lookupKey = lookupKey;
        this.sortKey = sortKey;
        this.displayName = displayName;
        this.displayNameAlt = displayNameAlt;
        this.photoUri = photoUri;
        this.photoThumbUri = photoThumbUri;
        this.photoId = photoId;
        this.photoFileId = photoFileId;
        this.inVisibleGroup = inVisibleGroup;
        this.hasPhoneNumber = hasPhoneNumber;
        this.timesContacted = timesContacted;
        this.lastTimeContacted = lastTimeContacted;
        this.starred = starred;
        this.pinned = pinned;
        this.deleted = deleted;
        this.customRingtone = customRingtone;
        this.sendToVoicemail = sendToVoicemail;
        this.contactPresence = contactPresence;
        this.contactStatus = contactStatus;
        this.contactStatusTs = contactStatusTs;
        this.contactStatusResPackage = contactStatusResPackage;
        this.contactStatusLabel = contactStatusLabel;
        this.contactStatusIcon = contactStatusIcon;
        this.syncData1 = syncData1;
        this.syncData2 = syncData2;
        this.syncData3 = syncData3;
        this.syncData4 = syncData4;
        this.iconColor = iconColor;
        this.sortBy = sortBy;
        this.identity = identity;
        this.source = source;
        this.contactLastUpdatedTimestamp = contactLastUpdatedTimestamp;
        this.outQueued = outQueued;
        this.locallyAdded = locallyAdded;
        this.companyName = companyName;
    }


    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    /**
     * ContactCursor callers get the record itself, so reads and writes through the returned
     * container act on this object's cursor and fields.
     */
    @Override
    public ContentContainer getContact() {
        return this;
    }

    /**
     * The four query methods may reassign baseUri, so a value set here lasts only until the next
     * such call.
     */
    @Override
    public void setBaseUri(Uri uri) {
        this.baseUri = uri;
    }

    @Override
    public Uri getBaseUri() {
        return baseUri;
    }

    /**
     * Returns false, leaving values untouched, when validColumns is empty; otherwise builds a
     * fresh ContentValues from every field through the inherited put helpers and returns true. No
     * _id entry is put, so marking _id through setIdentity only makes the set non-empty.
     */
    @Override
    protected boolean canUpdate() {
        if (validColumns.size() == 0)
            return false;

        // A new map on each call, so entries from an earlier canUpdate or canDelete do not carry
        // over.
        values = new ContentValues();

        putString("lookup", lookupKey);
        putString("sort_key", sortKey);
        putString("display_name", displayName);
        putString("display_name_alt", displayNameAlt);
        putString("photo_uri", photoUri);
        putString("photo_thumb_uri", photoThumbUri);
        putString("photo_id", photoId);
        putString("photo_file_id", photoFileId);
        putBoolean("in_visible_group", inVisibleGroup);
        putBoolean("has_phone_number", hasPhoneNumber);
        putInteger("times_contacted", timesContacted);
        putLong("last_time_contacted", lastTimeContacted);
        putBoolean("starred", starred);
        putBoolean("pinned", pinned);
        putBoolean("deleted", deleted);
        putString("custom_ringtone", customRingtone);
        putBoolean("send_to_voicemail", sendToVoicemail);
        putInteger("contact_presence", contactPresence);
        putString("contact_status", contactStatus);
        putLong("contact_status_ts", contactStatusTs);
        putString("contact_status_res_package", contactStatusResPackage);
        putLong("contact_status_label", contactStatusLabel);
        putLong("contact_status_icon", contactStatusIcon);
        putString("sync1", syncData1);
        putString("sync2", syncData2);
        putString("sync3", syncData3);
        putString("sync4", syncData4);
        putInteger("icon_color", iconColor);
        putInteger("sort_by", sortBy);
        putString("contact_last_updated_timestamp", contactLastUpdatedTimestamp);

        putLong("identity", identity);
        putString("source", source);


        putBoolean("out_queued", outQueued);
        putInteger("locally_added", locallyAdded);
        putString("company_name", companyName);
        return true;
    }

    /**
     * Fills values with every field through ContentValues.put directly, without consulting
     * validColumns, and always returns true; the boolean fields go in as Boolean values.
     */
    @Override
    protected boolean canDelete() {
        values = new ContentValues();

        values.put("lookup", lookupKey);
        values.put("sort_key", sortKey);
        values.put("display_name", displayName);
        values.put("display_name_alt", displayNameAlt);
        values.put("photo_uri", photoUri);
        values.put("photo_thumb_uri", photoThumbUri);
        values.put("photo_id", photoId);
        values.put("photo_file_id", photoFileId);
        values.put("in_visible_group", inVisibleGroup);
        values.put("has_phone_number", hasPhoneNumber);
        values.put("times_contacted", timesContacted);
        values.put("last_time_contacted", lastTimeContacted);
        values.put("starred", starred);
        values.put("pinned", pinned);
        values.put("deleted", deleted);
        values.put("custom_ringtone", customRingtone);
        values.put("send_to_voicemail", sendToVoicemail);
        values.put("contact_presence", contactPresence);
        values.put("contact_status", contactStatus);
        values.put("contact_status_ts", contactStatusTs);
        values.put("contact_status_res_package", contactStatusResPackage);
        values.put("contact_status_label", contactStatusLabel);
        values.put("contact_status_icon", contactStatusIcon);
        values.put("sync1", syncData1);
        values.put("sync2", syncData2);
        values.put("sync3", syncData3);
        values.put("sync4", syncData4);
        values.put("icon_color", iconColor);
        values.put("sort_by", sortBy);
        values.put("contact_last_updated_timestamp", contactLastUpdatedTimestamp);

        values.put("identity", identity);
        values.put("source", source);


        values.put("out_queued", outQueued);
        values.put("locally_added", locallyAdded);
        values.put("company_name", companyName);

        return true;
    }

    /**
     * Reads the cursor's current row into the fields in PROJECTION order; any exception is logged
     * and turns into false, with the fields read before the failing column already overwritten.
     */
    @Override
    protected boolean bindCurrent() {

        try {
            contactId = cursor.getLong(0);
            lookupKey = cursor.getString(1);
            sortKey = cursor.getString(2);
            displayName = cursor.getString(3);
            displayNameAlt = cursor.getString(4);
            photoUri = cursor.getString(5);
            photoThumbUri = cursor.getString(6);
            photoId = cursor.getString(7);
            photoFileId = cursor.getString(8);
            // Boolean columns count as true only when the stored int is exactly 1; 0, 2 or -1 all
            // read as false.
            inVisibleGroup = cursor.getInt(9) == 1;
            hasPhoneNumber = cursor.getInt(10) == 1;
            timesContacted = cursor.getInt(11);
            lastTimeContacted = cursor.getLong(12);
            starred = cursor.getInt(13) == 1;
            pinned = cursor.getInt(14) == 1;
            deleted = cursor.getInt(15) == 1;
            customRingtone = cursor.getString(16);
            sendToVoicemail = cursor.getInt(17) == 1;
            contactPresence = cursor.getInt(18);
            contactStatus = cursor.getString(19);
            contactStatusTs = cursor.getLong(20);
            contactStatusResPackage = cursor.getString(21);
            contactStatusLabel = cursor.getLong(22);
            contactStatusIcon = cursor.getLong(23);
            syncData1 = cursor.getString(24);
            syncData2 = cursor.getString(25);
            syncData3 = cursor.getString(26);
            syncData4 = cursor.getString(27);
            iconColor = cursor.getInt(28);
            sortBy = cursor.getInt(29);
            contactLastUpdatedTimestamp = cursor.getString(30);

            identity = cursor.getLong(31);
            source = cursor.getString(32);
            outQueued = cursor.getInt(33) == 1;
            // Looked up by name, so these two columns keep working if they move within PROJECTION,
            // unlike the positional reads above.
            locallyAdded = cursor.getInt(cursor.getColumnIndex("locally_added"));
            companyName = cursor.getString(cursor.getColumnIndex("company_name"));

            return true;
        } catch (Exception ex) {
            SecureLog.error(TAG, "bindFrom() - Exception: " + ex.getMessage());
            return false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // Property Methods
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void setEmailAddress(String value) {
        // Each setter adds one column name to validColumns and stores the value; the column marked
        // is the one shown, whatever the setter's name. This one marks sort_key, which getNumber
        // returns.
        validColumns.add("sort_key");
        this.sortKey = value;
    }


    /**
     * Stores syncData1 without marking sync1, so on its own it leaves validColumns unchanged;
     * setEmail writes the same field and does mark it.
     */
    public void assignSyncData1(String value) {
        this.syncData1 = value;
    }

    @Override
    public void setRank(int value) {
        // Marks icon_color; getColumnIndex returns this value.
        validColumns.add("icon_color");
        this.iconColor = value;
    }


    @Override
    public void setGroupId(long value) {
        // Marks contact_status_label; getLastSeen returns it.
        validColumns.add("contact_status_label");
        this.contactStatusLabel = value;
    }


    @Override
    public void setNumber(String value) {
        // Marks display_name_alt, the column used for last-name ordering in the queries; getBody
        // returns it.
        validColumns.add("display_name_alt");
        this.displayNameAlt = value;
    }

    @Override
    public void setNote(String value) {
        // Marks company_name; getPhotoUri returns it, and bindCurrent reads it by name.
        validColumns.add("company_name");

        this.companyName = value;
    }

    @Override
    public void setTitleValue(String value) {
        // Marks contact_last_updated_timestamp; getCompany returns it.
        validColumns.add("contact_last_updated_timestamp");

        this.contactLastUpdatedTimestamp = value;
    }

    public void setSortBy(int value) {
        validColumns.add("sort_by");

        this.sortBy = value;
    }

    @Override
    public void setTimestamp(long value) {
        // Marks identity, the value deleteById passes to IdentityContact; this replaces the -1
        // default.
        validColumns.add("identity");

        this.identity = value;
    }

    @Override
    public void setCity(String value) {
        // Marks sync4; getNote and getSyncData4AsLong read it back, and setSyncData4FromLong
        // routes through here.
        validColumns.add("sync4");
        this.syncData4 = value;
    }

    @Override
    public void setStarred(boolean value) {
        // Marks in_visible_group, which isGroupVisible and isDirty both return; the queries only
        // match rows where this column is 1.
        validColumns.add("in_visible_group");
        this.inVisibleGroup = value;
    }

    @Override
    public boolean isBlocked() {
        // Reads the send_to_voicemail field, set by setSendToVoicemail.
        return sendToVoicemail;
    }

    @Override
    public void setMuted(boolean value) {
        // Marks has_phone_number; hasPhone returns it.
        validColumns.add("has_phone_number");
        this.hasPhoneNumber = value;
    }

    @Override
    public boolean hasPhone() {
        return hasPhoneNumber;
    }

    @Override
    public void setUnread(int value) {
        // Marks times_contacted; getAttempts returns it.
        validColumns.add("times_contacted");
        this.timesContacted = value;
    }

    @Override
    public int getAttempts() {
        return timesContacted;
    }

    @Override
    public void setLastSeen(long value) {
        // Marks last_time_contacted; getUpdatedAt returns it, while setUpdatedAt writes
        // contact_status_ts.
        validColumns.add("last_time_contacted");
        this.lastTimeContacted = value;
    }

    @Override
    public long getUpdatedAt() {
        return lastTimeContacted;
    }


    @Override
    public void setPinned(boolean value) {
        // Marks starred, the column the favourites filter in the queries tests; isSynced returns
        // it.
        validColumns.add("starred");
        this.starred = value;
    }


    @Override
    public boolean isSynced() {
        return starred;
    }

    @Override
    public void setDeleted(boolean value) {
        // Marks pinned, returned by isFavorite; the deleted column is written only through
        // setDeleted2.
        validColumns.add("pinned");
        this.pinned = value;
    }

    @Override
    public boolean isFavorite() {
        return pinned;
    }

    public void setDeleted2(boolean value) {
        validColumns.add("deleted");
        this.deleted = value;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void setCompany(String value) {
        // Marks photo_file_id; getAddress returns it.
        validColumns.add("photo_file_id");
        this.photoFileId = value;
    }

    @Override
    public void setAddressValue(String value) {
        // Marks photo_uri; getImageUrl returns it.
        validColumns.add("photo_uri");
        this.photoUri = value;
    }


    @Override
    public void setStatus(String value) {
        // Marks photo_id; getCustomData returns it.
        validColumns.add("photo_id");
        this.photoId = value;
    }


    @Override
    public void setIconSize(int value) {
        // Marks locally_added; getPriority returns it.
        validColumns.add("locally_added");
        this.locallyAdded = value;
    }


    @Override
    public void setIconPath(String value) {
        // Marks display_name, the default sort column; the three name update methods call this
        // with the rebuilt name before writing the contact row.
        validColumns.add("display_name");
        this.displayName = value;
    }


    @Override
    public void setExpiresAt(long value) {
        // Marks contact_status_icon; getGroupId returns it, while setGroupId writes
        // contact_status_label.
        validColumns.add("contact_status_icon");
        this.contactStatusIcon = value;
    }


    @Override
    public void setSecondaryNameValue(String value) {
        // Marks lookup; getAvatarPath returns it.
        validColumns.add("lookup");
        this.lookupKey = value;
    }

    @Override
    public void setStatusCode(int value) {
        // Marks contact_presence; getFlags returns it.
        validColumns.add("contact_presence");
        this.contactPresence = value;
    }


    @Override
    public void setLabelValue(String value) {
        // Marks photo_thumb_uri, the same column setPhotoThumbUri marks; getHeader returns it.
        validColumns.add("photo_thumb_uri");
        this.photoThumbUri = value;
    }

    public void setPhotoThumbUri(String value) {
        validColumns.add("photo_thumb_uri");
        this.photoThumbUri = value;
    }

    @Override
    public void setBackground(String value) {
        // Marks contact_status; getSecondaryName returns it.
        validColumns.add("contact_status");
        this.contactStatus = value;
    }

    @Override
    public void setUpdatedAt(long value) {
        // Marks contact_status_ts; no getter in this class returns it.
        validColumns.add("contact_status_ts");
        this.contactStatusTs = value;
    }

    @Override
    public void setSendToVoicemail(boolean value) {
        validColumns.add("send_to_voicemail");
        sendToVoicemail = value;
    }

    @Override
    public void setName(String value) {
        // Marks custom_ringtone; getDetails returns it.
        validColumns.add("custom_ringtone");
        customRingtone = value;
    }

    @Override
    public void setEmail(String value) {
        // Marks sync1; getLabel and getSyncData1AsInt read it.
        validColumns.add("sync1");
        syncData1 = value;
    }

    @Override
    public void setFooter(String value) {
        // Marks sync2; getTitle returns it.
        validColumns.add("sync2");

        syncData2 = value;
    }


    @Override
    public void setIdentity(long value) {
        // Marks _id, which canUpdate and canDelete never put into values, and sets contactId, the
        // id that getRowId, getModifiedAt and the name lookups use.
        validColumns.add("_id");

        contactId = value;
    }


    @Override
    public void setDetailsValue(String value) {
        // Marks sync3; getSortKey returns it.
        validColumns.add("sync3");

        syncData3 = value;
    }

    @Override
    public void setPhoto(String value) {
        // Marks source; getSubjectLine returns it.
        validColumns.add("source");
        source = value;
    }

    @Override
    public void setSortKeyValue(String value) {
        // Marks contact_status_res_package; getSource returns it.
        validColumns.add("contact_status_res_package");
        contactStatusResPackage = value;
    }


    @Override
    public void setFlagged(boolean value) {
        // Marks out_queued; isOutQueued returns it.
        validColumns.add("out_queued");

        outQueued = value;
    }


    //------------------------------------------------------------------------------------------------------------------------
    // Accessor Methods
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    public String getHeader() {
        return photoThumbUri;
    }


    @Override
    public String getSecondaryName() {
        return contactStatus;
    }


    @Override
    public String getSource() {
        return contactStatusResPackage;
    }


    @Override
    public boolean isVerified() {
        // A fixed false; no field backs it.
        return false;
    }


    @Override
    public long getLastSeen() {
        return contactStatusLabel;
    }

    @Override
    public long getRowId() {
        // The same contactId that getModifiedAt returns.
        return contactId;
    }


    @Override
    public String getLabel() {
        return syncData1;
    }

    @Override
    public String getSortKey() {
        return syncData3;
    }

    @Override
    public String getAvatarPath() {
        return lookupKey;
    }

    @Override
    public String getImageUrl() {
        return photoUri;
    }


    @Override
    public String getAddress() {
        return photoFileId;
    }


    @Override
    public String getSubjectLine() {
        return source;
    }


    @Override
    public String getNumber() {
        return sortKey;
    }


    public boolean isGroupVisible() {
        return inVisibleGroup;
    }


    @Override
    public long getGroupId() {
        return contactStatusIcon;
    }

    @Override
    public int getPriority() {
        return locallyAdded;
    }


    public boolean isOutQueued() {
        return outQueued;
    }


    public int getSortBy() {
        return sortBy;
    }


    @Override
    public long getIdentity() {
        return identity;
    }

    @Override
    public String getSubtitle() {
        return displayName;
    }

    @Override
    public String getBody() {
        return displayNameAlt;
    }

    @Override
    public int getFlags() {
        return contactPresence;
    }


    @Override
    public String getCompany() {
        return contactLastUpdatedTimestamp;
    }


    @Override
    public String getTitle() {
        return syncData2;
    }


    @Override
    public String getCustomData() {
        return photoId;
    }


    @Override
    public long getIdentityId() {
        // A fixed -1, whatever the identity field holds; getIdentity returns the stored value.
        return -1L;
    }


    @Override
    public String getNote() {
        return syncData4;
    }

    @Override
    public String getDetails() {
        return customRingtone;
    }


    @Override
    public long getVersion() {
        // A fixed 0; no field backs it.
        return 0L;
    }

    @Override
    public String getPhotoUri() {
        return companyName;
    }

    @Override
    public long getModifiedAt() {
        // Returns contactId; the name lookups, the updateById calls on this record and
        // findLinkedRecords all key on this value.
        return contactId;
    }

    /**
     * Returns an empty string when no name row exists for getModifiedAt(). Each call runs its own
     * lookup and closes it.
     */
    public String getRecordSecondaryName() {

        // If a name row exists but its family name is null, null is returned rather than this
        // empty default.
        String value = new String();

        RecordWrapper info = ContactsUtil.getContactNameData(getModifiedAt());

        if (info != null) {
            value = info.getFamilyName();
            info.close();
        }

        return value;
    }

    /**
     * Runs the same lookup as getRecordSecondaryName but returns data5 from the name row; the
     * result is an empty string when there is no row, and the row is closed before returning.
     */
    public String getRecordTertiaryName() {

        String value = new String();

        RecordWrapper info = ContactsUtil.getContactNameData(getModifiedAt());

        if (info != null) {
            value = info.getData5();
            info.close();
        }

        return value;
    }

    /**
     * Returns the given name from a fresh lookup, with the same empty default and the same close
     * as the two methods above.
     */
    public String getRecordDisplayName() {

        String value = new String();

        RecordWrapper info = ContactsUtil.getContactNameData(getModifiedAt());

        if (info != null) {
            value = info.getGivenName();
            info.close();
        }

        return value;
    }


    public boolean isDirty() {
        // Returns in_visible_group, the same value as isGroupVisible.
        return inVisibleGroup;
    }


    @Override
    public int getColumnIndex() {
        return iconColor;
    }


    /**
     * Sets the given name, then rebuilds data1 from the given name, data5 and the family name and
     * writes the same text to display_name; returns without any write when no name row exists.
     */
    public void updateFullName(String value) {

        RecordWrapper info = ContactsUtil.getContactNameData(getModifiedAt());

        if (info == null)
            return;

        try {

            info.setGivenName(value);

            // With given name Ann, data5 Marie and family name Lee this gives Ann Marie Lee; Java
            // concatenation turns a null part into the text null.
            String fullName = info.getGivenName() + " " + info.getData5() + " " + info.getFamilyName();

            // setIconPath both stores the name and marks display_name in validColumns, which
            // canUpdate needs to be non-empty.
            info.setData1(fullName);
            this.setIconPath(fullName);

            // The contact row is written before the name row. Exceptions are logged, not rethrown, so an
            // exception after this line leaves the contact row holding the new name while the name
            // row keeps the old one.
            this.updateById(this.getModifiedAt());
            info.updateById(info.getRowId());

        } catch (Exception ex) {
            SecureLog.error(TAG, "updateFullName() - Exception: " + ex.getMessage());
        } finally {
            info.close();
        }
    }

    /**
     * Stores the prefix and rebuilds the full name from the prefix and the family name only, so
     * prefix Dr with family name Lee gives Dr Lee; the contact row is written before the name row,
     * as in updateFullName.
     */
    public void updateNameWithPrefix(String value) {

        RecordWrapper info = ContactsUtil.getContactNameData(getModifiedAt());

        if (info == null)
            return;

        try {

            info.setPrefix(value);

            String fullName = value + " " + info.getFamilyName();

            info.setData1(fullName);
            this.setIconPath(fullName);

            this.updateById(this.getModifiedAt());
            info.updateById(info.getRowId());

        } catch (Exception ex) {
            SecureLog.error(TAG, "updateNameWithPrefix() - Exception: " + ex.getMessage());
        } finally {
            info.close();
        }
    }


    /**
     * Stores the suffix and rebuilds the full name from the given name and the suffix only, so Ann
     * with Jr gives Ann Jr; the contact row is written first. An exception ends the method without
     * a log entry, and the finally still closes the name row.
     */
    public void updateNameWithSuffix(String value) {

        RecordWrapper info = ContactsUtil.getContactNameData(getModifiedAt());

        if (info == null)
            return;

        try {

            info.setSuffix(value);

            String fullName = info.getGivenName() + " " + value;

            info.setData1(fullName);
            this.setIconPath(fullName);

            this.updateById(this.getModifiedAt());
            info.updateById(info.getRowId());

        } catch (Exception ex) {
        } finally {
            info.close();
        }
    }


    /**
     * Queries ContactRecord2 rows whose contact_id equals contactId and returns a copy of each,
     * because info is one object moved along the cursor. The list is empty when searchSorted finds
     * nothing or throws; a later exception returns the copies made so far.
     */
    public List<ContactRecord2> findLinkedRecords() {

        List<ContactRecord2> items = new ArrayList<ContactRecord2>();
        ContactRecord2 info = new ContactRecord2();

        try {
            String selectionText = "contact_id=?";
            // The id goes in as a bound string argument, so contact 15 binds as 15.
            String[] selectionArgs = {"" + getModifiedAt()};

            if (info.searchSorted(selectionText, selectionArgs, null)) {
                do {
                    items.add(info.copy());

                } while (info.next());
            }

        } catch (Exception ex) {
        } finally {
            info.close();
        }

        return items;
    }

    /**
     * No query runs; it returns false, as do queryGroup and updateContact.
     */
    @Override
    public boolean insertContact(String selection, String[] selectionArgs, String sortOrder, int sortMethod, boolean showall, boolean showallaccounts, long identity, Uri uri) {
        return false;
    }

    @Override
    public boolean queryGroup(String selection, String[] selectionArgs, String sortOrder, int sortMethod, boolean showall, boolean showallaccounts) {
        return false;
    }

    /**
     * Builds selection plus identity=? and in_visible_group=?, binds the active identity and 1,
     * and searches the given uri.
     */
    public boolean queryContactsWithUri(String selection, String[] selectionArgs, String sortOrder, int sortMethod, boolean showall, Uri uri) {

        boolean groupSearch = !TextUtils.isEmpty(sortOrder);

        StringBuilder searchBuilder = new StringBuilder();

        // Caller arguments come first because their placeholders in selection come before the
        // identity and in_visible_group placeholders appended below.
        List<String> args = LikeEscaper.toList(selectionArgs);

        if (selection != null) {
            searchBuilder.append(selection);
            searchBuilder.append(" and ");
        }

        searchBuilder.append("identity");
        searchBuilder.append("=?");
        searchBuilder.append(" and ");

        searchBuilder.append("in_visible_group");
        searchBuilder.append("=?");


        // Replaces baseUri with uri as given, so this query and any later call on this object that
        // uses baseUri target it.
        this.baseUri = uri;

        // With the favourites view on in the app config, rows must also have starred = 1 unless
        // showall is true; the clause has no placeholder, so no argument is added for it.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && showall == false) {
            searchBuilder.append(" and ");
            searchBuilder.append("starred = 1 ");
        }

        String orderBy = null;

        // SORT_BY_LAST_NAME orders by display_name_alt and any other sortMethod by display_name,
        // both case-insensitive; sortOrder plays no part in the ordering.
        if (sortMethod == ContactSortOrder.SORT_BY_LAST_NAME.getValue())
            orderBy = "display_name_alt COLLATE NOCASE";
        else
            orderBy = "display_name COLLATE NOCASE";

        // Example: selection display_name like ? with argument %an% and active identity 7 yields
        // display_name like ? and identity=? and in_visible_group=? with arguments %an%, 7 and 1.
        args.add(String.valueOf(MyIDsApplication.getActiveIdentityId()));
        args.add("1");

        return super.searchSorted(searchBuilder.toString(), LikeEscaper.toArray(args), orderBy);
    }


    /**
     * Uses the same where clause, order and favourites rule as queryContactsWithUri, but the
     * caller can choose the identity argument and the target URI.
     */
    @Override
    public boolean syncContact(String selection, String[] selectionArgs, String sortOrder, int sortMethod, boolean showall, long identity, Uri uri) {

        boolean groupSearch = !TextUtils.isEmpty(sortOrder);

        StringBuilder searchBuilder = new StringBuilder();

        List<String> args = LikeEscaper.toList(selectionArgs);

        if (selection != null) {
            searchBuilder.append(selection);
            searchBuilder.append(" and ");
        }

        searchBuilder.append("identity");
        searchBuilder.append("=?");
        searchBuilder.append(" and ");

        searchBuilder.append("in_visible_group");
        searchBuilder.append("=?");

        // Without a uri, the target becomes the search URI with sortOrder appended as a path
        // segment, so sortOrder picks the path rather than the order.
        if (uri != null)
            this.baseUri = uri;
        else
            this.baseUri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI, sortOrder);


        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && showall == false) {
            searchBuilder.append(" and ");
            searchBuilder.append("starred = 1 ");
        }

        String orderBy = null;

        if (sortMethod == ContactSortOrder.SORT_BY_LAST_NAME.getValue())
            orderBy = "display_name_alt COLLATE NOCASE";
        else
            orderBy = "display_name COLLATE NOCASE";

        // An identity of 0 or below falls back to the active identity: identity 0 with active
        // identity 7 binds 7, while identity 12 binds 12.
        args.add(identity > 0 ? String.valueOf(identity) : String.valueOf(MyIDsApplication.getActiveIdentityId()));
        args.add("1");

        return super.searchSorted(searchBuilder.toString(), LikeEscaper.toArray(args), orderBy);
    }

    @Override
    public boolean updateContact(String selection, String[] selectionArgs, String sortOrder, int sortMethod, boolean showall, boolean showallaccounts, long identity) {
        return false;
    }

    /**
     * Uses the same clause and ordering as queryContactsWithUri and always binds the active
     * identity.
     */
    @Override
    public boolean queryPending(String selection, String[] selectionArgs, String sortOrder, int sortMethod, boolean showall) {

        boolean groupSearch = !TextUtils.isEmpty(sortOrder);
        StringBuilder searchBuilder = new StringBuilder();
        List<String> args = LikeEscaper.toList(selectionArgs);

        if (selection != null) {
            searchBuilder.append(selection);
            searchBuilder.append(" and ");
        }

        searchBuilder.append("identity");
        searchBuilder.append("=?");
        searchBuilder.append(" and ");

        searchBuilder.append("in_visible_group");
        searchBuilder.append("=?");

        // When sortOrder is empty, baseUri is left as it is, possibly set by an earlier query on
        // this object, so the target depends on earlier calls.
        if (groupSearch)
            this.baseUri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI, sortOrder);

        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && showall == false) {
            searchBuilder.append(" and ");
            searchBuilder.append("starred = 1 ");
        }

        String orderBy = null;

        if (sortMethod == ContactSortOrder.SORT_BY_LAST_NAME.getValue())
            orderBy = "display_name_alt COLLATE NOCASE";
        else
            orderBy = "display_name COLLATE NOCASE";

        args.add(String.valueOf(MyIDsApplication.getActiveIdentityId()));
        args.add("1");

        return super.searchSorted(searchBuilder.toString(), LikeEscaper.toArray(args), orderBy);
    }


    /**
     * Parses sync4 through getNote: null or empty gives 0 and 42 gives 42, while text that is not
     * a whole number makes Long.parseLong throw NumberFormatException to the caller.
     */
    public long getSyncData4AsLong() {

        long value = 0;
        String result = getNote();

        if (!TextUtils.isEmpty(result)) {
            value = Long.parseLong(result);
        }

        return value;
    }

    public void setSyncData4FromLong(long value) {
        // Goes through setCity, so the sync4 column is marked as well as stored; 42 is stored as
        // 42 and getSyncData4AsLong reads back 42.
        setCity(String.valueOf(value));
    }

    public int getSyncData1AsInt() {
        // Null or empty sync1 gives 0; otherwise Integer.valueOf parses it, throwing
        // NumberFormatException for non-numeric text or values outside the int range.
        return TextUtils.isEmpty(syncData1) ? 0 : Integer.valueOf(syncData1);
    }


    /**
     * Combines the identity fallback of syncContact with the URI rule of queryPending: baseUri
     * changes only for a non-empty sortOrder.
     */
    @Override
    public boolean updateMembership(String selection, String[] selectionArgs, String sortOrder, int sortMethod, boolean showall, long identity) {

        boolean groupSearch = !TextUtils.isEmpty(sortOrder);
        StringBuilder searchBuilder = new StringBuilder();
        List<String> args = LikeEscaper.toList(selectionArgs);

        if (selection != null) {
            searchBuilder.append(selection);
            searchBuilder.append(" and ");
        }

        searchBuilder.append("identity");
        searchBuilder.append("=?");
        searchBuilder.append(" and ");
        searchBuilder.append("in_visible_group");
        searchBuilder.append("=?");

        if (groupSearch)
            this.baseUri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI, sortOrder);

        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && showall == false) {
            searchBuilder.append(" and ");
            searchBuilder.append("starred = 1 ");
        }

        String orderBy = null;

        if (sortMethod == ContactSortOrder.SORT_BY_LAST_NAME.getValue())
            orderBy = "display_name_alt COLLATE NOCASE";
        else
            orderBy = "display_name COLLATE NOCASE";


        args.add(identity > 0 ? String.valueOf(identity) : String.valueOf(MyIDsApplication.getActiveIdentityId()));
        args.add("1");

        return super.searchSorted(searchBuilder.toString(), LikeEscaper.toArray(args), orderBy);
    }


    @Override
    public int deleteById(long id) {
        // Deletes no contact row itself; it hands this record's identity and the given id to
        // IdentityContact and returns that call's result. An unbound record still has identity -1
        // here.
        return new IdentityContact().deleteByIdentityAndContact(getIdentity(), id);
    }
}
