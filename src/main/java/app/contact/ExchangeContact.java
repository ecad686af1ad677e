/*
 * Holds one contact row of the contacts content provider and maps it to and from the cursor and
 * ContentValues used by ContentContainer. bindCurrent fills the fields from the current cursor
 * row, mostly by PROJECTION position. Most setters change a field and record a column name in
 * validColumns, and canUpdate or canDelete build the values to write. The query methods build a
 * WHERE clause scoped to an identity, and optionally to starred rows and to visibility. They pick
 * baseUri, run super.searchSorted sorted case-insensitively by display name or alternate name, and
 * then, when orderBy is non-empty, pass it with the current identity to FlavorUtils.onSyncError.
 */
package app.contact;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.ui.callbacks.ContactCursor;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.LikeEscaper;
import com.sydera.myids_vvm.sms.Utils;

import java.util.List;

/**
 * Contact row stored through the contacts content provider.
 */

public class ExchangeContact extends ContentContainer implements ContactCursor {

    private static final String LOG_TAG = "ExchangeContact";

    /**
     * bindCurrent reads columns 0 to 33 by these positions, so inserting or reordering an entry
     * shifts every later read; locally_added and company_name are read by name instead.
     */
    static final String[] PROJECTION = {     // Column projection, in cursor index order
            /* 00 */ "_id",
            /* 01 */ "lookup",
            /* 02 */ "sort_key",
            /* 03 */ "display_name",
            /* 04 */ "display_name_alt",
            /* 05 */ "photo_uri",
            /* 06 */ "photo_thumb_uri",
            /* 07 */ "photo_id",
            /* 08 */ "photo_file_id",
            /* 09 */ "in_visible_group",
            /* 10 */ "has_phone_number",
            /* 11 */ "times_contacted",
            /* 12 */ "last_time_contacted",
            /* 13 */ "starred",
            /* 14 */ "pinned",
            /* 15 */ "deleted",
            /* 16 */ "custom_ringtone",
            /* 17 */ "send_to_voicemail",
            /* 18 */ "contact_presence",
            /* 19 */ "contact_status",
            /* 20 */ "contact_status_ts",
            /* 21 */ "contact_status_res_package",
            /* 22 */ "contact_status_label",
            /* 23 */ "contact_status_icon",
            /* 24 */ "sync1",
            /* 25 */ "sync2",
            /* 26 */ "sync3",
            /* 27 */ "sync4",
            /* 28 */ "icon_color",
            /* 29 */ "sort_by",
            /* 30 */ "contact_last_updated_timestamp",
            /* 31 */ "identity",
            /* 32 */ "source",
            /* 33 */ "out_queued",
            /* 34 */ "locally_added",
            /* 35 */ "company_name"
    };

    private long contactId;
    private String lookupKey;
    private String sortKey;
    private String displayName;
    private String displayNameAlt;
    private String photoUri;
    private String photoThumbUri;
    private String photoId;
    private String photoFileId;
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
    private String sync1;
    private String sync2;
    private String sync3;
    private String sync4;
    private int iconColor;

    private int sortBy;
    private String contactLastUpdatedTimestamp;
    /**
     * Starts at -1, so an object made with the no-argument constructor and not yet bound reports
     * -1 from getIdentity, which deleteById passes on.
     */
    private long identity = -1;

    private String source;
    private boolean outQueued;
    private int locallyAdded;
    private String companyName;

    /**
     * Assigns every field directly; none of these assignments adds anything to validColumns.
     */
    public ExchangeContact(long contactId, String lookupKey, String sortKey, String displayName, String displayNameAlt, String photoUri, String photoThumbUri, String photoId, String photoFileId, boolean inVisibleGroup, boolean hasPhoneNumber, int timesContacted, long lastTimeContacted, boolean starred, boolean pinned, boolean deleted, String customRingtone, boolean sendToVoicemail, int contactPresence, String contactStatus, long contactStatusTs, String contactStatusResPackage, long contactStatusLabel, long contactStatusIcon, String sync1, String sync2, String sync3, String sync4, int iconColor, int sortBy, String contactLastUpdatedTimestamp, long identity, String source, boolean outQueued, int locallyAdded, String companyName) {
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
        this.sync1 = sync1;
        this.sync2 = sync2;
        this.sync3 = sync3;
        this.sync4 = sync4;
        this.iconColor = iconColor;
        this.sortBy = sortBy;
        this.contactLastUpdatedTimestamp = contactLastUpdatedTimestamp;
        this.identity = identity;

        this.source = source;
        this.outQueued = outQueued;
        this.locallyAdded = locallyAdded;

        this.companyName = companyName;
    }

    /**
     * Leaves every field at its default, with identity at -1, until bindCurrent or the setters
     * fill them.
     */
    public ExchangeContact() {
        super(ContactsContentProvider.ContactsUris.CONTACTS_URI);
    }

    /**
     * Reads the system airplane-mode setting through the application context's ContentResolver,
     * using 0 when the setting is absent; any non-zero value counts as on.
     */
    private static boolean isAirplaneModeOn() {
        int result = Settings.System.getInt(MyIDsApplication.getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

        return (result != 0);
    }

    @Override
    public boolean isFavorite() {
        return this.pinned;
    }

    @Override
    public String getSortKey() {
        return this.sync3;
    }

    /**
     * Records photo_thumb_uri in validColumns before storing the value; setLabelValue does the
     * same for this column.
     */
    public void setPhotoThumbUri(String photoThumbUri) {
        validColumns.add("photo_thumb_uri");
        this.photoThumbUri = photoThumbUri;
    }

    @Override
    public long getRowId() {
        return this.contactStatusTs;
    }

    public void setSortBy(int sortBy) {
        validColumns.add("sort_by");
        this.sortBy = sortBy;
    }

    @Override
    public String getPhotoUri() {
        return this.companyName;
    }

    @Override
    public String getSecondaryName() {
        return this.contactStatus;
    }

    /**
     * Goes through setDetailsValue, so sync3 is also recorded in validColumns.
     */
    public void updateSync3(String sync3) {
        setDetailsValue(sync3);
    }

    /**
     * Changes identity in memory only; no column name is added to validColumns.
     */
    @Override
    public void setTimestamp(long timestamp) {
        this.identity = timestamp;
    }

    @Override
    public String getDetails() {
        return this.customRingtone;
    }

    /**
     * Unlike setEmail, which writes the same field, this adds nothing to validColumns.
     */
    public void assignSync1(String sync1) {
        this.sync1 = sync1;
    }

    @Override
    public boolean isVerified() {
        return this.outQueued;
    }

    @Override
    public String getAddress() {
        return photoFileId;
    }

    @Override
    public long getLastSeen() {
        return this.contactStatusLabel;
    }

    @Override
    public void setMuted(boolean muted) {
        validColumns.add("has_phone_number");
        this.hasPhoneNumber = muted;
    }

    @Override
    public void setAddressValue(String address) {
        validColumns.add("photo_uri");
        this.photoUri = address;
    }

    /**
     * Always queries visible rows: visible is fixed to true, while selection, arguments, orderBy,
     * sortOrder and includeAll pass through to queryGroup.
     */
    @Override
    public boolean queryPending(String selection, String[] selectionArgs, String orderBy, int sortOrder, boolean includeAll) {
        return queryGroup(selection, selectionArgs, orderBy, sortOrder, true, includeAll);
    }

    @Override
    public void setDeleted(boolean deleted) {
        validColumns.add("pinned");
        this.pinned = deleted;
    }

    @Override
    public boolean hasPhone() {
        return this.hasPhoneNumber;
    }

    @Override
    public void setStatus(String status) {
        validColumns.add("photo_id");
        this.photoId = status;
    }

    @Override
    public String getNumber() {
        return sortKey;
    }

    @Override
    public void setNumber(String number) {
        validColumns.add("display_name_alt");
        this.displayNameAlt = number;
    }

    @Override
    public void setName(String name) {
        validColumns.add("custom_ringtone");
        this.customRingtone = name;
    }

    @Override
    public String getLabel() {
        return sync1;
    }

    /**
     * Builds the WHERE clause and its arguments, runs the sorted search and then the sync-error
     * hook. orderBy never sets the sort; it serves only as the non-empty test and as the hook's
     * argument. Example: selection "display_name LIKE ?" with ["%an%"], visible false, includeAll
     * true and identity 7 gives "display_name LIKE ? and identity=? and in_visible_group=0 and
     * source=?" with ["%an%", "7", the Exchange source name], read from ANY_VISIBILITY_URI.
     */
    @Override
    public boolean updateContact(String selection, String[] selectionArgs, String orderBy, int sortOrder, boolean visible, boolean includeAll, long currentIdentity) {
        Identity identity;
        List<String> args;
        // Decided up front so the hook after the search runs only for a non-empty orderBy;
        // TextUtils.isEmpty is true for null as well as for "".
        boolean bConn = !TextUtils.isEmpty(orderBy);
        StringBuilder sb = new StringBuilder();

        // The caller's arguments become a list so the identity and source values can be appended
        // in the same order as their ? marks in the clause.
        args = LikeEscaper.toList(selectionArgs);

        // A null selection leaves the identity test as the first term, so the clause never begins
        // with " and ".
        if (selection != null) {
            sb.append(selection);
            sb.append(" and ");
        }

        sb.append("identity").append("=?");

        // Zero or any negative value, such as the -1 default of the identity field, means the
        // active identity id is used instead.
        if (currentIdentity <= 0)
            currentIdentity = MyIDsApplication.getActiveIdentityId();

        args.add(String.valueOf(currentIdentity));

        // With the favourites view on in the initial config, only starred rows match unless
        // includeAll asks for every row.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && !includeAll) {
            sb.append(" and ").append("starred = 1 ");
        }

        sb.append(" and ").append("in_visible_group");

        // Visible rows come from CONTACTS_URI; hidden rows are narrowed to the Exchange source and
        // read from ANY_VISIBILITY_URI, with the source value appended last to match the last ?
        // mark.
        if (visible) {
            sb.append("=1");

            baseUri = ContactsContentProvider.ContactsUris.CONTACTS_URI;
        } else {
            sb.append("=0");
            sb.append(" and ").append("source").append("=?");

            args.add(String.valueOf(ContactsSource.Exchange.getName()));

            baseUri = ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI;
        }

        String whereClause = sb.toString();
        // Only the value of SORT_BY_LAST_NAME chooses display_name_alt; any other sortOrder,
        // including the 0 that searchSorted passes, sorts by display_name.
        String sortBy = (sortOrder == ContactSortOrder.SORT_BY_LAST_NAME.getValue() ? "display_name_alt" : "display_name");

        // Calls the superclass version because this class's own searchSorted routes into
        // queryGroup, which would build a different clause.
        boolean bResult = super.searchSorted(whereClause, LikeEscaper.toArray(args), sortBy + " COLLATE NOCASE");

        if (bConn) {
            // The current identity is closed right after the hook, and the hook is skipped when
            // there is none.
            identity = MyIDsApplication.getCurrentIdentity();

            if (identity != null) {
                FlavorUtils.onSyncError(identity, orderBy);
                identity.close();
            }
        }

        return bResult;
    }

    @Override
    public long getGroupId() {
        return this.contactStatusIcon;
    }

    @Override
    public String getNote() {
        return sync4;
    }

    @Override
    public void setNote(String note) {
        validColumns.add("company_name");
        companyName = note;
    }

    @Override
    public String getSource() {
        return this.contactStatusResPackage;
    }

    @Override
    public void setUnread(int unread) {
        validColumns.add("times_contacted");
        this.timesContacted = unread;
    }

    /**
     * Copies the cursor's current row into the fields. Integer columns 9, 10, 13 to 15, 17 and 33
     * count as true only when exactly 1, so a stored 2 reads as false. Any exception while reading
     * is logged and makes the method return false; fields read before the exception keep their new
     * values.
     */
    @Override
    protected boolean bindCurrent() {
        // Read each column from the Cursor and store the data in member variables
        try {
            contactId = cursor.getLong(0);  // Read the id from the Cursor

            lookupKey = cursor.getString(1);  // Read the lookup key from the Cursor
            sortKey = cursor.getString(2);

            displayName = cursor.getString(3);  // Read the display name from the Cursor
            displayNameAlt = cursor.getString(4);  // Read the alternative display name from the Cursor

            photoUri = cursor.getString(5);
            photoThumbUri = cursor.getString(6);
            photoId = cursor.getString(7);
            photoFileId = cursor.getString(8);

            inVisibleGroup = (cursor.getInt(9) == 1);
            hasPhoneNumber = (cursor.getInt(10) == 1);
            timesContacted = cursor.getInt(11);

            lastTimeContacted = cursor.getLong(12); // Read the last time contacted

            starred = (cursor.getInt(13) == 1);
            pinned = (cursor.getInt(14) == 1);
            deleted = (cursor.getInt(15) == 1);

            customRingtone = cursor.getString(16);
            sendToVoicemail = (cursor.getInt(17) == 1);

            contactPresence = cursor.getInt(18);

            contactStatus = cursor.getString(19);
            contactStatusTs = cursor.getLong(20);

            contactStatusResPackage = cursor.getString(21);
            contactStatusLabel = cursor.getLong(22);
            contactStatusIcon = cursor.getLong(23);

            sync1 = cursor.getString(24);
            sync2 = cursor.getString(25);
            sync3 = cursor.getString(26);
            sync4 = cursor.getString(27);

            iconColor = cursor.getInt(28);
            sortBy = cursor.getInt(29);
            contactLastUpdatedTimestamp = cursor.getString(30);

            identity = cursor.getLong(31);

            source = cursor.getString(32);
            outQueued = (cursor.getInt(33) == 1);
            // The last two columns are looked up by name
            locallyAdded = cursor.getInt(cursor.getColumnIndex("locally_added"));
            companyName = cursor.getString(cursor.getColumnIndex("company_name"));

            return true;
        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "bindFrom() - Exception: " + ex.getMessage());

            return false;
        }
    }

    @Override
    public boolean isBlocked() {
        return this.sendToVoicemail;
    }

    @Override
    public void setPhoto(String photo) {
        this.source = photo;
    }

    /**
     * Rebuilds the inherited values from every field except contactId, whatever validColumns
     * holds, storing booleans as Boolean values, and always returns true.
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

        values.put("sync1", sync1);
        values.put("sync2", sync2);
        values.put("sync3", sync3);
        values.put("sync4", sync4);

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

    @Override
    public void setStarred(boolean ignore) {
        validColumns.add("in_visible_group");
        this.inVisibleGroup = ignore;
    }

    @Override
    public void setSortKeyValue(String sortKey) {
        validColumns.add("contact_status_res_package");
        this.contactStatusResPackage = sortKey;
    }

    /**
     * Returns false without touching values when validColumns is empty. Otherwise it builds a
     * fresh values object through the put helpers, giving each column name with its field, and
     * returns true.
     */
    @Override
    protected boolean canUpdate() {
        if (validColumns.size() == 0)
            return false;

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

        putString("sync1", sync1);
        putString("sync2", sync2);
        putString("sync3", sync3);
        putString("sync4", sync4);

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

    @Override
    public void setSendToVoicemail(boolean sendToVoicemail) {
        validColumns.add("send_to_voicemail");
        this.sendToVoicemail = sendToVoicemail;
    }

    @Override
    public void setGroupId(long groupId) {
        validColumns.add("contact_status_label");
        this.contactStatusLabel = groupId;
    }

    @Override
    public String getTitle() {
        return sync2;
    }

    @Override
    public String getSubtitle() {
        return displayName;
    }

    @Override
    public void setLastSeen(long lastSeen) {
        validColumns.add("last_time_contacted");
        this.lastTimeContacted = lastSeen;
    }

    @Override
    public void setTitleValue(String timestamp) {
        validColumns.add("contact_last_updated_timestamp");
        this.contactLastUpdatedTimestamp = timestamp;
    }

    @Override
    public void setPinned(boolean starred) {
        validColumns.add("starred");
        this.starred = starred;
    }

    @Override
    public int getColumnIndex() {
        return this.iconColor;
    }

    /**
     * Deletes through IdentityContact, scoped to this object's identity field and the given id,
     * and returns that call's result.
     */
    @Override
    public int deleteById(long id) {
        return new IdentityContact().deleteByIdentityAndContact(getIdentity(), id);
    }

    @Override
    public void setLabelValue(String photoThumbUri) {
        validColumns.add("photo_thumb_uri");
        this.photoThumbUri = photoThumbUri;
    }

    @Override
    public void setDetailsValue(String sortOrder) {
        validColumns.add("sync3");
        this.sync3 = sortOrder;
    }

    @Override
    public void setSecondaryNameValue(String lookupKey) {
        validColumns.add("lookup");
        this.lookupKey = lookupKey;
    }

    @Override
    public boolean isSynced() {
        return this.starred;
    }

    @Override
    public ContentContainer getContact() {
        return this;
    }

    @Override
    public String[] getProjection() {
        return ExchangeContact.PROJECTION;
    }

    /**
     * Any later call to updateContact, insertContact, queryGroup or queryIdentity, including
     * searchSorted and queryPending through queryGroup, replaces this value.
     */
    @Override
    public void setBaseUri(Uri baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public String getAvatarPath() {
        return this.lookupKey;
    }

    /**
     * Builds the same clause as updateContact, but a non-null baseUri argument replaces the
     * default URI in both the visible and the hidden branch. The this. prefix on the assignments
     * is needed because the parameter shadows the field.
     */
    @Override
    public boolean insertContact(String selection, String[] selectionArgs, String orderBy, int sortOrder, boolean visible, boolean includeAll, long currentIdentity, Uri baseUri) {
        Identity identity;
        List<String> args;
        boolean bConn = !TextUtils.isEmpty(orderBy);
        StringBuilder sb = new StringBuilder();

        args = LikeEscaper.toList(selectionArgs);

        if (selection != null) {
            sb.append(selection);
            sb.append(" and ");
        }

        sb.append("identity").append("=?");

        if (currentIdentity <= 0)
            currentIdentity = MyIDsApplication.getActiveIdentityId();

        args.add(String.valueOf(currentIdentity));

        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && !includeAll) {
            sb.append(" and ").append("starred = 1 ");
        }

        sb.append(" and ").append("in_visible_group");

        if (visible) {
            sb.append("=1");

            if (baseUri == null)
                this.baseUri = ContactsContentProvider.ContactsUris.CONTACTS_URI;
            else
                this.baseUri = baseUri;
        } else {
            sb.append("=0");
            sb.append(" and ").append("source").append("=?");

            args.add(String.valueOf(ContactsSource.Exchange.getName()));

            if (baseUri == null)
                this.baseUri = ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI;
            else
                this.baseUri = baseUri;
        }

        String whereClause = sb.toString();
        String sortBy = (sortOrder == ContactSortOrder.SORT_BY_LAST_NAME.getValue() ? "display_name_alt" : "display_name");

        boolean bResult = super.searchSorted(whereClause, LikeEscaper.toArray(args), sortBy + " COLLATE NOCASE");

        if (bConn) {
            identity = MyIDsApplication.getCurrentIdentity();

            if (identity != null) {
                FlavorUtils.onSyncError(identity, orderBy);
                identity.close();
            }
        }

        return bResult;
    }

    @Override
    public long getIdentity() {
        return this.identity;
    }

    @Override
    public void setCity(String city) {
        validColumns.add("sync4");
        this.sync4 = city;
    }

    @Override
    public long getUpdatedAt() {
        return this.lastTimeContacted;
    }

    @Override
    public void setUpdatedAt(long updatedAt) {
        validColumns.add("contact_status_ts");
        this.contactStatusTs = updatedAt;
    }

    @Override
    public boolean updateMembership(String selection, String[] selectionArgs, String orderBy, int sortOrder, boolean visible, long currentIdentity) {
        // Not handled by this container
        return false;
    }

    @Override
    public String getCompany() {
        return contactLastUpdatedTimestamp;
    }

    @Override
    public void setCompany(String company) {
        validColumns.add("photo_file_id");
        this.photoFileId = company;
    }

    /**
     * Each plain search goes through queryGroup with sortOrder 0 and visible rows. The caller's
     * selection therefore gets the identity and visibility terms added, and orderBy only triggers
     * the sync-error hook rather than setting the order.
     */
    @Override
    public boolean searchSorted(String selection, String[] selectionArgs, String orderBy) {
        return queryGroup(selection, selectionArgs, orderBy, 0, true, false);
    }

    @Override
    public void setStatusCode(int statusCode) {
        validColumns.add("contact_presence");
        this.contactPresence = statusCode;
    }

    /**
     * Has no identity parameter and always uses the active identity id. It wraps selection in
     * parentheses so an OR inside it stays grouped ahead of the added terms, since AND binds
     * tighter than OR in SQL.
     */
    @Override
    public boolean queryGroup(String selection, String[] selectionArgs, String orderBy, int sortOrder, boolean visible, boolean includeAll) {
        Identity identity;
        List<String> args;
        boolean bConn = !TextUtils.isEmpty(orderBy);
        StringBuilder sb = new StringBuilder();

        args = LikeEscaper.toList(selectionArgs);

        if (selection != null) {
            sb.append('(').append(selection).append(')');
            sb.append(" and ");
        }

        sb.append("identity").append("=?");

        args.add(String.valueOf(MyIDsApplication.getActiveIdentityId()));

        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && !includeAll) {
            sb.append(" and ").append("starred = 1 ");
        }

        sb.append(" and ").append("in_visible_group");

        String sSortBy, whereClause;

        if (visible) {
            sb.append("=1");

            baseUri = ContactsContentProvider.ContactsUris.CONTACTS_URI;
        } else {
            sb.append("=0");
            sb.append(" and ").append("source").append("=?");

            // Appended after the identity value, matching the order of the two ? marks.
            args.add(String.valueOf(ContactsSource.Exchange.getName()));

            baseUri = ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI;
        }

        whereClause = sb.toString();
        sSortBy = (sortOrder == ContactSortOrder.SORT_BY_LAST_NAME.getValue() ? "display_name_alt" : "display_name");

        // Must stay super.searchSorted: this class's searchSorted calls queryGroup, so an
        // unqualified call would recurse without end.
        boolean bResult = super.searchSorted(whereClause, LikeEscaper.toArray(args), sSortBy + " COLLATE NOCASE");

        // Only when the device is not in airplane mode and the network check passes
        if (bConn && (!isAirplaneModeOn() && Utils.isNetworkAvailable())) {
            identity = MyIDsApplication.getCurrentIdentity();

            if (identity != null) {
                FlavorUtils.onSyncError(identity, orderBy);
                identity.close();
            }
        }

        return bResult;
    }

    /**
     * Changes contactId and records _id, a column that neither canUpdate nor canDelete puts into
     * values.
     */
    @Override
    public void setIdentity(long identity) {
        validColumns.add("_id");
        this.contactId = identity;
    }

    /**
     * Always -1; the stored identity is read with getIdentity.
     */
    @Override
    public long getIdentityId() {
        return -1;
    }

    @Override
    public void setEmail(String email) {
        validColumns.add("sync1");
        this.sync1 = email;
    }

    @Override
    public int getPriority() {
        return locallyAdded;
    }

    @Override
    public void setRank(int columnIndex) {
        validColumns.add("icon_color");
        this.iconColor = columnIndex;
    }

    @Override
    public Uri getBaseUri() {
        return baseUri;
    }

    @Override
    public void setEmailAddress(String sortKey) {
        validColumns.add("sort_key");
        this.sortKey = sortKey;
    }

    @Override
    public long getVersion() {
        return 0;
    }

    /**
     * Builds the same clause as queryGroup, without the parentheses, but stores the given baseUri
     * as is for both branches instead of choosing a provider URI.
     */
    public boolean queryIdentity(String selection, String[] selectionArgs, String orderBy, int sortOrder, boolean visible, boolean includeAll, Uri baseUri) {
        Identity identity;
        List<String> args;
        boolean bConn = !TextUtils.isEmpty(orderBy);
        StringBuilder sb = new StringBuilder();

        args = LikeEscaper.toList(selectionArgs);

        if (selection != null) {
            sb.append(selection);
            sb.append(" and ");
        }

        sb.append("identity").append("=?");

        args.add(String.valueOf(MyIDsApplication.getActiveIdentityId()));

        if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() && !includeAll) {
            sb.append(" and ").append("starred = 1 ");
        }

        sb.append(" and ").append("in_visible_group");

        if (visible) {
            sb.append("=1");
        } else {
            sb.append("=0");
            sb.append(" and ").append("source").append("=?");

            args.add(String.valueOf(ContactsSource.Exchange.getName()));
        }

        this.baseUri = baseUri;

        String whereClause = sb.toString();
        String sortBy = (sortOrder == ContactSortOrder.SORT_BY_LAST_NAME.getValue() ? "display_name_alt" : "display_name");

        boolean bResult = super.searchSorted(whereClause, LikeEscaper.toArray(args), sortBy + " COLLATE NOCASE");

        if (bConn) {
            identity = MyIDsApplication.getCurrentIdentity();

            if (identity != null) {
                FlavorUtils.onSyncError(identity, orderBy);
                identity.close();
            }
        }

        return bResult;
    }

    @Override
    public boolean loadById(long id) {
        return super.loadById(id);
    }

    /**
     * Returns sync2 by way of getTitle.
     */
    public String getSync2Value() {
        return getTitle();
    }

    @Override
    public long getModifiedAt() {
        return this.contactId;
    }

    public int getSortBy() {
        return this.sortBy;
    }

    /**
     * Does nothing and reports false.
     */
    @Override
    public boolean syncContact(String selection, String[] selectionArgs, String orderBy, int sortOrder, boolean visible, long currentIdentity, Uri baseUri) {
        return false;
    }

    @Override
    public boolean isDirty() {
        return this.inVisibleGroup;
    }

    @Override
    public String getImageUrl() {
        return this.photoUri;
    }

    public String getSync3Value() {
        return this.sync3;
    }

    @Override
    public int getFlags() {
        return this.contactPresence;
    }

    @Override
    public void setFlagged(boolean flagged) {
        validColumns.add("out_queued");
        this.outQueued = flagged;
    }

    /**
     * Null or empty sync1 yields 0 and "12" yields 12; text that is not a whole number makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getSync1AsInt() {
        return TextUtils.isEmpty(sync1) ? 0 : Integer.valueOf(sync1);
    }

    @Override
    public String getCustomData() {
        return this.photoId;
    }

    @Override
    public void setIconPath(String displayName) {
        validColumns.add("display_name");
        this.displayName = displayName;
    }

    @Override
    public void setIconSize(int priority) {
        validColumns.add("locally_added");
        this.locallyAdded = priority;
    }

    @Override
    public void setBackground(String contactStatus) {
        validColumns.add("contact_status");
        this.contactStatus = contactStatus;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    public void setFooter(String sync2) {
        validColumns.add("sync2");
        this.sync2 = sync2;
    }

    @Override
    public String getHeader() {
        return this.photoThumbUri;
    }

    public boolean isVisibleGroup() {
        return this.inVisibleGroup;
    }

    @Override
    public String getSubjectLine() {
        return source;
    }

    /**
     * This is the setter that records the deleted column.
     */
    public void setDeleted3(boolean deleted) {
        validColumns.add("deleted");
        this.deleted = deleted;
    }

    @Override
    public String getBody() {
        return this.displayNameAlt;
    }

    @Override
    public void setExpiresAt(long expiresAt) {
        validColumns.add("contact_status_icon");
        this.contactStatusIcon = expiresAt;
    }

    @Override
    public int getAttempts() {
        return this.timesContacted;
    }

    /**
     * Goes through setFooter, so sync2 is also recorded in validColumns.
     */
    public void updateSync2(String sync2) {
        setFooter(sync2);
    }
}
