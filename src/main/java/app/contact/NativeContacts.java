/*
 * Represents one row of the platform contacts provider, reading its columns by position from a
 * cursor and writing a fixed set of them back on update. bindCurrent chooses between two
 * positional readers by SDK level, and getProjection chooses one of three column lists the same
 * way. The setters feed the inherited validColumns set, and canUpdate only produces update values
 * once that set is non-empty. insertRawContact creates a raw contact, its name row and a group
 * membership row, then points currentUri at the aggregated contact the provider joined it to.
 * queryPending and queryWithUri build a visible-group selection and pass it to the inherited
 * searchSorted.
 */
package app.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.log.SecureLog;
import app.ui.callbacks.ContactCursor;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.LikeEscaper;

import java.util.List;

/**
 * One row of the platform contacts table, read through the ContactCursor interface. Each setter
 * that writes a field also adds that field's provider column to validColumns. The empty setters
 * store nothing, and setTitleValue stores without recording a column.
 */
public class NativeContacts extends ContentContainer implements ContactCursor {
    private static final String TAG = "NativeContacts";
    /**
     * Column list for SDK levels up to JELLY_BEAN_MR2: 24 columns with name_raw_contact_id at
     * position 2 and display_name at both 3 and 21, but no pinned or
     * contact_last_updated_timestamp.
     */
    private static final String[] PROJECTION_LEGACY = {"_id", "lookup", "name_raw_contact_id", "display_name",
            "display_name_alt", "photo_id", "photo_uri", "photo_thumb_uri", "in_visible_group", "has_phone_number",
            "times_contacted", "last_time_contacted", "starred", "custom_ringtone", "send_to_voicemail",
            "contact_presence", "contact_status", "contact_status_ts", "contact_status_res_package",
            "contact_status_label", "contact_status_icon", "display_name", "sort_key", "photo_file_id"};
    /**
     * Column list for SDK levels 19 and 20: 24 columns without name_raw_contact_id or pinned,
     * ending with contact_last_updated_timestamp at position 23; readLegacyCursor reads its
     * positions in this order.
     */
    private static final String[] PROJECTION_KITKAT = {"_id", "lookup", "display_name", "display_name_alt",
            "photo_id", "photo_uri", "photo_thumb_uri", "in_visible_group", "has_phone_number", "times_contacted",
            "last_time_contacted", "starred", "custom_ringtone", "send_to_voicemail", "contact_presence",
            "contact_status", "contact_status_ts", "contact_status_res_package", "contact_status_label",
            "contact_status_icon", "display_name", "sort_key", "photo_file_id", "contact_last_updated_timestamp"};
    /**
     * Column list for LOLLIPOP and later: 26 columns whose positions readCursorColumns reads, with
     * pinned at 24 and contact_last_updated_timestamp at 25. display_name appears at 3 and again
     * at 21, so displayName and name both receive it.
     */
    private static final String[] PROJECTION_LOLLIPOP = {"_id", "lookup", "name_raw_contact_id", "display_name",
            "display_name_alt", "photo_id", "photo_uri", "photo_thumb_uri", "in_visible_group", "has_phone_number",
            "times_contacted", "last_time_contacted", "starred", "custom_ringtone", "send_to_voicemail",
            "contact_presence", "contact_status", "contact_status_ts", "contact_status_res_package",
            "contact_status_label", "contact_status_icon", "display_name", "sort_key", "photo_file_id", "pinned",
            "contact_last_updated_timestamp"};
    /**
     * Contact _id; getModifiedAt returns this value.
     */
    private long id;
    private String lookupKey;
    /**
     * Raw contact id from name_raw_contact_id or from the insert in insertRawContact;
     * readLegacyCursor sets it to 0.
     */
    private long rawContactId;
    private String displayName;
    private String displayNameAlt;
    private String photoId;
    private String photoUri;
    private String photoThumbUri;
    private boolean inVisibleGroup;
    private boolean hasPhoneNumber;
    private int timesContacted;
    private long lastTimeContacted;
    private boolean starred;
    private String customRingtone;
    private boolean sendToVoicemail;
    private int contactPresence;
    private String contactStatus;
    /**
     * Value of contact_status_ts; canUpdate and canDelete write it into
     * contact_last_updated_timestamp.
     */
    private long statusTimestamp;
    private String statusResPackage;
    private long statusLabel;
    private long statusIcon;
    /**
     * Second copy of display_name; setIconPath sets it, and insertRawContact uses it as the name
     * data row's data1.
     */
    private String name;
    private String sortKey;
    private String photoFileId;
    /**
     * Read from contact_last_updated_timestamp as a string; besides the readers only setTitleValue
     * changes it, and the update values never include it.
     */
    private String lastUpdatedTimestamp;
    /**
     * Read only on LOLLIPOP and later; readLegacyCursor resets it to false, and setDeleted is the
     * setter that changes it.
     */
    private boolean pinned;

    private static final Uri RAW_CONTACTS_URI;

    /**
     * Returns the contact _id rather than a modification time.
     */
    @Override
    public long getModifiedAt() {
        return id;
    }

    @Override
    public String getAvatarPath() {
        return lookupKey;
    }

    @Override
    public String getImageUrl() {
        return photoId;
    }

    @Override
    public String getAddress() {
        return photoFileId;
    }

    @Override
    public String getBody() {
        return displayNameAlt;
    }

    /**
     * Returns the name reported by ContactsSource.Native instead of a row field, so it is the same
     * for every row.
     */
    @Override
    public String getSubjectLine() {
        return ContactsSource.Native.getName();
    }

    @Override
    public String getSecondaryName() {
        return contactStatus;
    }

    @Override
    public String getNumber() {
        return sortKey;
    }

    @Override
    public long getLastSeen() {
        return lastTimeContacted;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public long getIdentity() {
        return 0L;
    }

    @Override
    public long getUpdatedAt() {
        return statusTimestamp;
    }

    @Override
    public String getLabel() {
        return null;
    }

    /**
     * getVersion and getIdentityId both return rawContactId, which is 0 for rows read by
     * readLegacyCursor.
     */
    @Override
    public long getVersion() {
        return rawContactId;
    }

    @Override
    public String getDetails() {
        return customRingtone;
    }

    @Override
    public int getAttempts() {
        return timesContacted;
    }

    @Override
    public boolean isSynced() {
        return starred;
    }

    @Override
    public boolean isBlocked() {
        return sendToVoicemail;
    }

    @Override
    public boolean hasPhone() {
        return hasPhoneNumber;
    }

    @Override
    public String getCustomData() {
        return name;
    }

    @Override
    public String getHeader() {
        return photoThumbUri;
    }

    @Override
    public String getNote() {
        return null;
    }

    @Override
    public String getSortKey() {
        return null;
    }

    @Override
    public String getCompany() {
        return null;
    }

    public String getSummary() {
        return null;
    }

    @Override
    public long getGroupId() {
        return statusLabel;
    }

    @Override
    public long getIdentityId() {
        return rawContactId;
    }

    /**
     * Each recording setter adds the provider column of the field it actually writes, which need
     * not match the setter's name; here that column is photo_thumb_uri.
     */
    @Override
    public void setLabelValue(final String label) {
        validColumns.add("photo_thumb_uri");
        this.photoThumbUri = label;
    }

    /**
     * The empty setters touch neither fields nor validColumns, so calling only these never lets
     * canUpdate return true.
     */
    @Override
    public void setRank(int rank) {
    }

    @Override
    public void setNote(final String note) {
    }

    @Override
    public void setIconSize(int size) {
    }

    @Override
    public void setFooter(final String cr) {
    }

    @Override
    public long getRowId() {
        return statusIcon;
    }

    /**
     * Writes statusLabel, the value getGroupId returns, and records contact_status_label.
     */
    @Override
    public void setGroupId(final long groupId) {
        validColumns.add("contact_status_label");
        this.statusLabel = groupId;
    }

    @Override
    public void setIconPath(final String path) {
        validColumns.add("display_name");
        this.name = path;
    }

    /**
     * Writes statusIcon, the value getRowId returns, and records contact_status_icon.
     */
    @Override
    public void setExpiresAt(final long expiresAt) {
        validColumns.add("contact_status_icon");
        this.statusIcon = expiresAt;
    }

    @Override
    public void setSortKeyValue(final String sortKey) {
        validColumns.add("contact_status_res_package");
        this.statusResPackage = sortKey;
    }

    @Override
    public void setStatus(final String photoId) {
        validColumns.add("photo_id");
        this.photoId = photoId;
    }

    @Override
    public void setAddressValue(final String photoUri) {
        validColumns.add("photo_uri");
        this.photoUri = photoUri;
    }

    @Override
    public void setEmailAddress(final String email) {
        validColumns.add("sort_key");
        this.sortKey = email;
    }

    @Override
    public void setSecondaryNameValue(final String secondaryName) {
        validColumns.add("lookup");
        lookupKey = secondaryName;
    }

    @Override
    public void setTitleValue(final String title) {
        // No column is recorded here, so this call alone leaves validColumns unchanged and does
        // not enable canUpdate.
        lastUpdatedTimestamp = title;
    }

    @Override
    public void setPhoto(String path) {
    }

    @Override
    public void setEmail(String email) {
    }

    @Override
    public void setNumber(final String number) {
        validColumns.add("display_name_alt");
        displayNameAlt = number;
    }

    @Override
    public void setName(final String name) {
        validColumns.add("custom_ringtone");
        customRingtone = name;
    }

    @Override
    public void setCity(String city) {
    }

    @Override
    public void setCompany(final String company) {
        validColumns.add("photo_file_id");
        photoFileId = company;
    }

    @Override
    public void setTimestamp(long timestamp) {
    }

    @Override
    public void setStatusCode(final int contactPresence) {
        validColumns.add("contact_presence");
        this.contactPresence = contactPresence;
    }

    @Override
    public void setBackground(final String contactStatus) {
        validColumns.add("contact_status");
        this.contactStatus = contactStatus;
    }

    @Override
    public void setUpdatedAt(final long lastUpdatedTimestamp) {
        validColumns.add("contact_status_ts");
        statusTimestamp = lastUpdatedTimestamp;
    }

    @Override
    public void setFlagged(boolean sendToVoicemail) {
    }

    @Override
    public void setIdentity(final long id) {
        validColumns.add("_id");
        this.id = id;
    }

    @Override
    public void setMuted(final boolean hasPhoneNumber) {
        validColumns.add("has_phone_number");
        this.hasPhoneNumber = hasPhoneNumber;
    }

    /**
     * setDeleted controls pinned while setPinned controls starred; each records the column it
     * writes.
     */
    @Override
    public void setDeleted(final boolean pinned) {
        validColumns.add("pinned");
        this.pinned = pinned;
    }

    @Override
    public void setPinned(final boolean starred) {
        validColumns.add("starred");
        this.starred = starred;
    }

    @Override
    public void setSendToVoicemail(final boolean sendToVoicemail) {
        validColumns.add("send_to_voicemail");
        this.sendToVoicemail = sendToVoicemail;
    }

    /**
     * Writes inVisibleGroup, which isDirty returns, and records in_visible_group.
     */
    @Override
    public void setStarred(final boolean inVisibleGroup) {
        validColumns.add("in_visible_group");
        this.inVisibleGroup = inVisibleGroup;
    }

    @Override
    public void setLastSeen(final long lastTimeContacted) {
        validColumns.add("last_time_contacted");
        this.lastTimeContacted = lastTimeContacted;
    }

    @Override
    public void setUnread(final int timesContacted) {
        validColumns.add("times_contacted");
        this.timesContacted = timesContacted;
    }

    static {
        RAW_CONTACTS_URI = ContactsContract.RawContacts.CONTENT_URI;
    }

    @Override
    public void setDetailsValue(String address) {
    }

    /**
     * Returns contactPresence, the contact_presence value.
     */
    @Override
    public int getFlags() {
        return contactPresence;
    }

    public String getSubtitle() {
        return displayName;
    }

    @Override
    public boolean isFavorite() {
        return pinned;
    }

    @Override
    public boolean isDirty() {
        return inVisibleGroup;
    }

    @Override
    public String getTitle() {
        return lastUpdatedTimestamp;
    }

    @Override
    public String getSource() {
        return statusResPackage;
    }

    @Override
    public String getPhotoUri() {
        return photoUri;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    /**
     * Binds the container to the aggregated contacts URI; every field keeps its Java default and
     * nothing is added to validColumns here.
     */
    public NativeContacts() {
        super(ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * Assigns every field directly instead of through the setters, so this constructor records
     * nothing in validColumns.
     */
    public NativeContacts(final long id, final String lookupKey, final long rawContactId, final String displayName,
            final String displayNameAlt, final String photoId, final String photoUri, final String photoThumbUri,
            final boolean inVisibleGroup, final boolean hasPhoneNumber, final int timesContacted,
            final long lastTimeContacted, final boolean starred, final String customRingtone,
            final boolean sendToVoicemail, final int contactPresence, final String contactStatus,
            final long statusTimestamp, final String statusResPackage, final long statusLabel, final long statusIcon,
            final String name, final String sortKey, final String photoFileId, final String lastUpdatedTimestamp,
            final boolean pinned) {
        super(ContactsContract.Contacts.CONTENT_URI);
        this.id = id;
        this.lookupKey = lookupKey;
        this.rawContactId = rawContactId;
        this.displayName = displayName;
        this.displayNameAlt = displayNameAlt;
        this.photoId = photoId;
        this.photoUri = photoUri;
        this.photoThumbUri = photoThumbUri;
        this.inVisibleGroup = inVisibleGroup;
        this.hasPhoneNumber = hasPhoneNumber;
        this.timesContacted = timesContacted;
        this.lastTimeContacted = lastTimeContacted;
        this.starred = starred;
        this.customRingtone = customRingtone;
        this.sendToVoicemail = sendToVoicemail;
        this.contactPresence = contactPresence;
        this.contactStatus = contactStatus;
        this.statusTimestamp = statusTimestamp;
        this.statusResPackage = statusResPackage;
        this.statusLabel = statusLabel;
        this.statusIcon = statusIcon;
        this.name = name;
        this.sortKey = sortKey;
        this.photoFileId = photoFileId;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.pinned = pinned;
    }

    /**
     * Chooses by SDK level: 21 and up gets PROJECTION_LOLLIPOP, 19 and 20 get PROJECTION_KITKAT,
     * 18 or below gets PROJECTION_LEGACY. For example SDK 20 fails the first test, passes 20 > 18
     * and returns the KitKat list.
     */
    @Override
    public String[] getProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return NativeContacts.PROJECTION_LOLLIPOP;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return NativeContacts.PROJECTION_KITKAT;
        }
        return NativeContacts.PROJECTION_LEGACY;
    }

    // Column order follows PROJECTION_LOLLIPOP.
    protected boolean readCursorColumns() {
        // Columns are read by position, so inserting or reordering an entry in PROJECTION_LOLLIPOP
        // shifts every later field; each boolean is true only when the stored int is exactly 1.
        this.id = this.cursor.getLong(0);
        this.lookupKey = this.cursor.getString(1);
        this.rawContactId = this.cursor.getLong(2);
        this.displayName = this.cursor.getString(3);
        this.displayNameAlt = this.cursor.getString(4);
        this.photoId = this.cursor.getString(5);
        this.photoUri = this.cursor.getString(6);
        this.photoThumbUri = this.cursor.getString(7);
        this.inVisibleGroup = (this.cursor.getInt(8) == 1);
        this.hasPhoneNumber = (this.cursor.getInt(9) == 1);
        this.timesContacted = this.cursor.getInt(10);
        this.lastTimeContacted = this.cursor.getLong(11);
        this.starred = (this.cursor.getInt(12) == 1);
        this.customRingtone = this.cursor.getString(13);
        this.sendToVoicemail = (this.cursor.getInt(14) == 1);
        this.contactPresence = this.cursor.getInt(15);
        this.contactStatus = this.cursor.getString(16);
        this.statusTimestamp = this.cursor.getLong(17);
        this.statusResPackage = this.cursor.getString(18);
        this.statusLabel = this.cursor.getLong(19);
        this.statusIcon = this.cursor.getLong(20);
        this.name = this.cursor.getString(21);
        this.sortKey = this.cursor.getString(22);
        this.photoFileId = this.cursor.getString(23);
        this.pinned = (this.cursor.getInt(24) == 1);
        this.lastUpdatedTimestamp = this.cursor.getString(25);
        return true;
    }

    // Column order has no name_raw_contact_id, so the raw contact id and pinned flag are reset.
    protected boolean readLegacyCursor() {
        // Positions follow PROJECTION_KITKAT's order, with display_name at 2 and again at 20, and
        // contact_last_updated_timestamp at 23.
        this.id = this.cursor.getLong(0);
        this.lookupKey = this.cursor.getString(1);
        this.displayName = this.cursor.getString(2);
        this.displayNameAlt = this.cursor.getString(3);
        this.photoId = this.cursor.getString(4);
        this.photoUri = this.cursor.getString(5);
        this.photoThumbUri = this.cursor.getString(6);
        this.inVisibleGroup = (this.cursor.getInt(7) == 1);
        this.hasPhoneNumber = (this.cursor.getInt(8) == 1);
        this.timesContacted = this.cursor.getInt(9);
        this.lastTimeContacted = this.cursor.getLong(10);
        this.starred = (this.cursor.getInt(11) == 1);
        this.customRingtone = this.cursor.getString(12);
        this.sendToVoicemail = (this.cursor.getInt(13) == 1);
        this.contactPresence = this.cursor.getInt(14);
        this.contactStatus = this.cursor.getString(15);
        this.statusTimestamp = this.cursor.getLong(16);
        this.statusResPackage = this.cursor.getString(17);
        this.statusLabel = this.cursor.getLong(18);
        this.statusIcon = this.cursor.getLong(19);
        this.name = this.cursor.getString(20);
        this.sortKey = this.cursor.getString(21);
        this.photoFileId = this.cursor.getString(22);
        this.lastUpdatedTimestamp = this.cursor.getString(23);
        this.pinned = false;
        this.rawContactId = 0L;
        return true;
    }

    /**
     * Copies every field except id, rawContactId, name, sortKey, photoFileId, starred and pinned
     * into the record through its setters.
     */
    public void copyTo(final ContactRecord contactRecord) {
        contactRecord.setSecondaryNameValue(this.lookupKey);
        contactRecord.setIconPath(this.displayName);
        contactRecord.setNumber(this.displayNameAlt);
        // A null photoId is passed on as null.
        contactRecord.setStatus(this.photoId);
        contactRecord.setAddressValue(this.photoUri);
        contactRecord.setPhotoThumbUri(this.photoThumbUri);
        contactRecord.setStarred(this.inVisibleGroup);
        contactRecord.setMuted(this.hasPhoneNumber);
        contactRecord.setUnread(this.timesContacted);
        contactRecord.setLastSeen(this.lastTimeContacted);
        contactRecord.setName(this.customRingtone);
        contactRecord.setSendToVoicemail(this.sendToVoicemail);
        contactRecord.setStatusCode(this.contactPresence);
        contactRecord.setBackground(this.contactStatus);
        contactRecord.setUpdatedAt(this.statusTimestamp);
        contactRecord.setSortKeyValue(this.statusResPackage);
        contactRecord.setGroupId(this.statusLabel);
        contactRecord.setExpiresAt(this.statusIcon);
        contactRecord.setTitleValue(this.lastUpdatedTimestamp);
    }

    /**
     * Looks up the first group whose account_type and account_name match; -1 marks not found and
     * stays -1 when the cursor is null, empty or has no _id column.
     */
    private long findOrCreateGroup(final String accountType, final String accountName) {
        long groupId = -1L;
        final String[] selectionArgs = {accountType, accountName};
        final Cursor cursor = MAMContentResolverManagement.query(resolver, ContactsContract.Groups.CONTENT_URI, null, "account_type=? and account_name=?", selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex("_id");
                if (columnIndex != -1) {
                    groupId = cursor.getLong(columnIndex);
                }
            }
            cursor.close();
        }
        // No group matched, so one is inserted, titled with the account name and marked visible
        // and syncing; its id is parsed from the returned URI, and a null URI leaves the result at
        // -1.
        if (groupId == -1L) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("account_type", accountType);
            contentValues.put("account_name", accountName);
            contentValues.put("title", accountName);
            contentValues.put("group_visible", true);
            contentValues.put("should_sync", true);
            final Uri groupUri = MAMContentResolverManagement.insert(resolver, ContactsContract.Groups.CONTENT_URI, contentValues);
            if (groupUri != null) {
                return ContentUris.parseId(groupUri);
            }
        }
        return groupId;
    }

    @Override
    public int deleteById(final long id) {
        // Logs only when exactly one row was reported deleted; the inherited count is returned
        // unchanged.
        final int deleteById = super.deleteById(id);
        if (deleteById == 1) {
            final String idString = "" + id;
            new ContentValues();
            SecureLog.infoRedacted("NativeContacts", "Changed records: " + 0);
        }
        return deleteById;
    }

    public boolean insertRawContact() {
        // Starts false and turns true only once currentUri is set, so a later group lookup or
        // membership insert that fails does not change the result.
        boolean inserted = false;
        try {
            final String packageName = MyIDsApplication.getContext().getPackageName();
            final ContentValues contentValues = new ContentValues();
            final ContentValues dataValues = new ContentValues();
            // The raw contact goes under an account whose type is the app package name and whose
            // name is a fixed string; findOrCreateGroup is later called with the same pair.
            contentValues.put("account_type", packageName);
            contentValues.put("account_name", "acme");
            final Uri rawContactUri = MAMContentResolverManagement.insert(resolver, ContactsContract.RawContacts.CONTENT_URI, contentValues);
            if (rawContactUri != null) {
                // The new raw contact id is kept so both the name row and the group membership row
                // point at it.
                this.rawContactId = ContentUris.parseId(rawContactUri);
                dataValues.put("raw_contact_id", Long.valueOf(this.rawContactId));
                dataValues.put("mimetype", "vnd.android.cursor.item/name");
                // The name row takes its text from name, the field setIconPath writes and readers
                // fill from display_name.
                dataValues.put("data1", this.name);
                final Uri dataUri = MAMContentResolverManagement.insert(resolver, ContactsContract.Data.CONTENT_URI, dataValues);
                if (dataUri != null) {
                    // The new data row is read back because the provider assigns contact_id, the
                    // aggregated contact the raw contact joined; that id completes currentUri.
                    final Cursor cursor = MAMContentResolverManagement.query(resolver, dataUri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            final int columnIndex = cursor.getColumnIndex("contact_id");
                            if (columnIndex >= 0) {
                                final String contactId = cursor.getString(columnIndex);
                                this.currentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                                inserted = true;
                                final long groupId = findOrCreateGroup(packageName, "acme");
                                // Membership is added only for a positive group id, so -1 from
                                // findOrCreateGroup skips this step.
                                if (groupId > 0L) {
                                    dataValues.clear();
                                    dataValues.put("raw_contact_id", Long.valueOf(this.rawContactId));
                                    dataValues.put("data1", Long.valueOf(groupId));
                                    dataValues.put("mimetype", "vnd.android.cursor.item/group_membership");
                                    // The group membership row is inserted while building the log message.
                                    SecureLog.debug("NativeContacts", "insert() - Group Data Uri: "
                                            + MAMContentResolverManagement.insert(resolver, ContactsContract.Data.CONTENT_URI, dataValues));
                                }
                            }
                        }
                        cursor.close();
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception from the inserts or queries lands here; the method then returns what
            // inserted held, which is true if the failure came after currentUri was set.
            SecureLog.error("NativeContacts", "Native contacts Insert Exception :  " + ex.getMessage());
        }
        return inserted;
    }

    @Override
    public int updateById(final long id) {
        // Runs the inherited update first, then treats a photoUri that is null or shorter than 5
        // characters as no photo and deletes the contact's photo data rows. For example an empty
        // photoUri has length 0 and triggers the delete, while any longer URI keeps them. The
        // update count is returned either way.
        final int count = super.updateById(id);
        final String uri = this.photoUri;
        if (uri == null || uri.length() < 5) {
            new ContactDataRow().deleteWhere("mimetype=? and contact_id=?", new String[] { "vnd.android.cursor.item/photo", "" + id });
        }
        return count;
    }

    @Override
    protected boolean bindCurrent() {
        // Uses the same LOLLIPOP test as getProjection, so on 21 and up the positional reads line
        // up with the list that was queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return this.readCursorColumns();
        }
        return this.readLegacyCursor();
    }

    @Override
    public ContentContainer getContact() {
        // Returns this object itself as the contact container.
        return this;
    }

    @Override
    public boolean searchSorted(final String selection, final String[] selectionArgs, String sortOrder) {
        // Display name orderings are served by the provider's sort key columns.
        if ("display_name".equals(sortOrder)) {
            sortOrder = "sort_key";
        } else if ("display_name_alt".equals(sortOrder)) {
            sortOrder = "sort_key_alt";
        }
        // Any other order, null included, reaches the inherited search unchanged.
        return super.searchSorted(selection, selectionArgs, sortOrder);
    }

    /**
     * Like updateContact, queryGroup, insertContact and syncContact, this returns false without
     * touching the provider.
     */
    @Override
    public boolean updateMembership(final String selection, final String[] selectionArgs, final String filter, final int sortType, final boolean includeAll, final long identity) {
        return false;
    }

    @Override
    public boolean updateContact(final String selection, final String[] selectionArgs, final String filter, final int sortType, final boolean includeAll, final boolean showAllAccounts, final long identity) {
        return false;
    }

    @Override
    public boolean queryPending(final String selection, final String[] selectionArgs, final String filter, final int sortType, final boolean includeAll) {
        // A null or empty filter leaves baseUri as this call found it; a non-empty one switches
        // the query to the contacts filter URI with the text encoded as a path segment.
        final boolean hasFilter = !TextUtils.isEmpty(filter);
        final StringBuilder sb = new StringBuilder();
        final List<String> list = LikeEscaper.toList(selectionArgs);
        // The caller's selection comes first and is joined with and, so its placeholders bind to
        // selectionArgs ahead of the visible group placeholder.
        if (selection != null) {
            sb.append(selection);
            sb.append(" and ");
        }
        if (hasFilter) {
            this.baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
        }
        // Worked case: selection "has_phone_number=1" with no args, favourites view on and
        // includeAll false gives "has_phone_number=1 and in_visible_group=? and starred = 1 " with
        // arguments ["1"].
        sb.append("in_visible_group");
        sb.append("=?");
        if (MyIDsApplication.getMainConfig().getSettings().isViewFavourate() && !includeAll) {
            sb.append(" and ");
            sb.append("starred = 1 ");
        }
        // The "1" goes last because the in_visible_group placeholder is the last ? in the built
        // selection.
        list.add("1");
        final String[] args = LikeEscaper.toArray(list);
        String sortOrder = null;
        // Sorting by first name orders on display_name, any other sortType on display_name_alt,
        // both ignoring case.
        if (sortType == ContactSortOrder.SORT_BY_FIRST_NAME.getValue()) {
            try {
                sortOrder = "display_name COLLATE NOCASE";
            } catch (Exception e) {}
        } else {
            try {
                sortOrder = "display_name_alt COLLATE NOCASE";
            } catch (Exception e) {}
        }
        boolean result = false;
        try {
            // Calls the inherited searchSorted directly, so this class's sort_key rewrite does not
            // apply; an exception is printed and the method returns false.
            result = super.searchSorted(sb.toString(), args, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the same selection, arguments and sort order as queryPending, but always queries the
     * given uri and does not use filter.
     */
    public boolean queryWithUri(final String selection, final String[] selectionArgs, final String filter, final int sortType, final boolean includeAll, final Uri uri) {
        TextUtils.isEmpty(filter);
        final StringBuilder sb = new StringBuilder();
        final List<String> list = LikeEscaper.toList(selectionArgs);
        if (selection != null) {
            sb.append(selection);
            sb.append(" and ");
        }
        this.baseUri = uri;
        sb.append("in_visible_group");
        sb.append("=?");
        if (MyIDsApplication.getMainConfig().getSettings().isViewFavourate() && !includeAll) {
            sb.append(" and ");
            sb.append("starred = 1 ");
        }
        list.add("1");
        final String[] args = LikeEscaper.toArray(list);
        String sortOrder = null;
        if (sortType == ContactSortOrder.SORT_BY_FIRST_NAME.getValue()) {
            try {
                sortOrder = "display_name COLLATE NOCASE";
            } catch (Exception e) {}
        } else {
            try {
                sortOrder = "display_name_alt COLLATE NOCASE";
            } catch (Exception e) {}
        }
        boolean result = false;
        try {
            // As in queryPending, the inherited search is called directly and an exception yields
            // false.
            result = super.searchSorted(sb.toString(), args, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean queryGroup(final String selection, final String[] selectionArgs, final String filter, final int sortType, final boolean includeAll, final boolean showAllAccounts) {
        return false;
    }

    @Override
    public boolean insertContact(final String selection, final String[] selectionArgs, final String filter, final int sortType, final boolean includeAll, final boolean showAllAccounts, final long identity, final Uri uri) {
        return false;
    }

    @Override
    public boolean syncContact(final String selection, final String[] selectionArgs, final String filter, final int sortType, final boolean includeAll, final long identity, final Uri uri) {
        return false;
    }

    @Override
    public int getColumnIndex() {
        return 0;
    }

    @Override
    protected boolean canUpdate() {
        // The same seven columns are written whichever setter ran. validColumns only decides
        // whether any update happens at all.
        if (validColumns.size() != 0) {
            // Values are rebuilt on every call, so nothing from an earlier call carries over.
            // Example: after only setUnread(3), validColumns holds times_contacted, yet all seven
            // columns are sent, starred and pinned included.
            values = new ContentValues();
            putInteger("times_contacted", timesContacted);
            putLong("last_time_contacted", lastTimeContacted);
            putBoolean("starred", starred);
            putBoolean("pinned", pinned);
            putString("custom_ringtone", customRingtone);
            putBoolean("send_to_voicemail", sendToVoicemail);
            // statusTimestamp, the contact_status_ts value, is what fills
            // contact_last_updated_timestamp.
            putLong("contact_last_updated_timestamp", statusTimestamp);
            return true;
        }
        return false;
    }

    @Override
    protected boolean canDelete() {
        (this.values = new ContentValues()).put("times_contacted", timesContacted);
        this.values.put("last_time_contacted", lastTimeContacted);
        this.values.put("starred", Boolean.valueOf(starred));
        this.values.put("pinned", Boolean.valueOf(pinned));
        this.values.put("custom_ringtone", customRingtone);
        this.values.put("send_to_voicemail", Boolean.valueOf(sendToVoicemail));
        this.values.put("contact_last_updated_timestamp", statusTimestamp);
        return true;
    }

}
