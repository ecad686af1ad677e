/*
 * Wraps one ContactCursor, chosen by contacts source, and exposes contact accessors that delegate
 * to it, plus helpers that query RecordWrapper data rows by contact id and mime type. The static
 * factories read a source code from MyIDsApplication and pick the cursor implementation.
 * Single-row lookups cache nameData and phoneData, and the list helpers cache their lists; every
 * cursor-moving or re-querying method clears those caches first, so later lookups re-query for the
 * new row. updateDisplayNames builds two display values from name data, falling back to phone then
 * e-mail, and writes them back through the cursor. Many mutating calls post a refresh through
 * EventPoster.
 */
package app.contact;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ImageUtil;

import app.log.SecureLog;
import app.contacts.events.EventPoster;
import app.contacts.provider.ContactsSource;
import app.ui.callbacks.ContactCursor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GenericContact {

    /**
     * Log tag passed to every SecureLog.error call in this class.
     */
    private static final String TAG = "GenericContact";

    /**
     * Cursor that nearly every accessor delegates to; assigned once by the private constructor
     * that create calls.
     */
    ContactCursor store;
    /**
     * Source the cursor was chosen for; isNative, setPhoto and writePhoto branch on it, and
     * getAccountTypeName reads its name.
     */
    ContactsSource accountType;

    /**
     * Cached single-row wrappers that hold an open query result; callers that close one must also
     * null the field, or the cache keeps a closed wrapper.
     */
    RecordWrapper nameData = null;
    RecordWrapper phoneData = null;

    /**
     * Lazily filled caches; a null field means the next getter call queries again.
     */
    List<RecordWrapper> addressList = null;
    List<RecordWrapper> phoneList = null;
    List<RecordWrapper> emailList = null;
    List<RecordWrapper> contactDataList = null;

    /**
     * Only drops references; it does not call close on the cached wrappers.
     */
    private void clearCache() {
        nameData = null;
        phoneData = null;
        addressList = null;
        phoneList = null;
        contactDataList = null;
    }

    /**
     * Private, so instances come only from create or the two factories that call it.
     */
    private GenericContact(ContactCursor storage, ContactsSource type) {
        this.store = storage;
        this.accountType = type;
    }

    /**
     * Leaves store and accountType null, so any delegating method would throw if called on such an
     * instance.
     */
    private GenericContact() {

    }

    /**
     * Maps the application's current contacts-use code to a ContactsSource and builds through
     * create.
     */
    public static GenericContact ofCurrentAccount() {
        ContactsSource type = ContactsSource.fromCode(MyIDsApplication.getContactsUseCurrent());
        return create(type);
    }

    /**
     * Same as ofCurrentAccount, but reads the contacts-use code stored for the given account id.
     */
    public static GenericContact ofAccount(long accountId) {
        ContactsSource type = ContactsSource.fromCode(MyIDsApplication.getContactsUseFor(accountId));
        return create(type);
    }

    /**
     * Native gets NativeContacts, Movius gets ContactRecord, Exchange gets ExchangeContact; any
     * other value gets ContactRecord and is recorded as Movius, so getAccountType never returns
     * the unmatched value and isNative is false for it. A null type throws NullPointerException
     * from the switch.
     */
    public static GenericContact create(ContactsSource type) {
        GenericContact contact;
        ContactCursor helper;
        switch (type) {
            case Native:
                helper = new NativeContacts();
                contact = new GenericContact(helper, type);
                break;
            case Movius:
                helper = new ContactRecord();
                contact = new GenericContact(helper, type);
                break;
            case Exchange:
                helper = new ExchangeContact();
                contact = new GenericContact(helper, type);
                break;
            default:
                helper = new ContactRecord();
                contact = new GenericContact(helper, ContactsSource.Movius);
                break;
        }
        return contact;
    }

    public String getNickname() {
        return store.getSubtitle();
    }

    public void setNickname(String name) {
        store.setName(name);
    }

    public String getCompany() {
        return store.getBody();
    }

    public void setCompany(String company) {
        // updateDisplayNames writes its computed display name through this setter, so that value
        // reaches the cursor through setIconPath.
        store.setIconPath(company);
    }

    /**
     * Not cached, unlike getNameData and getPhoneData: each call opens a new wrapper, and the
     * caller must close it.
     */
    public RecordWrapper getEmailData() {
        return getTypeData("vnd.android.cursor.item/email_v2");
    }

    /**
     * updateDisplayNames writes its second computed value through this setter, so it reaches the
     * cursor through setNumber.
     */
    public void setJobTitle(String title) {
        store.setNumber(title);
    }

    /**
     * Returns the given name of the name row, or an empty string when there is no name row or the
     * lookup fails. The wrapper it closes is the cached nameData, which is then dropped from the
     * cache so the next lookup queries again.
     */
    public String getFirstName() {
        String value = new String();
        RecordWrapper data = null;
        try {
            data = getNameData();
            if (data != null) {
                value = data.getGivenName();
                data.close();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getFirstName() - Exception: " + e.getMessage());
        } finally {
            if (data != null) {
                data.close();
                nameData = null;
            }
        }
        return value;
    }

    public void setStarred(boolean starred) {
        store.setMuted(starred);
    }

    public boolean isFavorite() {
        return store.hasPhone();
    }

    public void setSortIndex(int sortId) {
        store.setRank(sortId);
    }

    public int getVersion() {
        return store.getColumnIndex();
    }

    public void setRawContactId(long rowId) {
        store.setTimestamp(rowId);
    }

    public long getRowId() {
        return store.getIdentity();
    }

    public void setDirty(boolean dirty) {
        store.setStarred(dirty);
    }

    /**
     * Same pattern as getFirstName, but reads getFirstName from the name row. An empty string
     * means there is no row or the lookup failed.
     */
    public String getLastName() {
        String value = new String();
        RecordWrapper data = null;
        try {
            data = getNameData();
            if (data != null) {
                value = data.getFamilyName();
                data.close();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getLastName() - Exception: " + e.getMessage());
        } finally {
            if (data != null) {
                data.close();
                nameData = null;
            }
        }
        return value;
    }

    public void setTimestamp(long time) {
        store.setLastSeen(time);
    }

    public long getUpdatedAt() {
        return store.getUpdatedAt();
    }

    public void setSource(String source) {
        store.setTitleValue(source);
    }

    public String getTextValue() {
        return store.getSubjectLine();
    }

    public void setSyncState(int syncFlag) {
        store.setIconSize(syncFlag);
    }

    public String getAccountName() {
        return store.getAvatarPath();
    }

    public void setPhoneticFirst(String firstName) {
        store.setSecondaryNameValue(firstName);
    }

    /**
     * Returns the suffix of the name row, or an empty string when there is no row or the lookup
     * throws. Afterwards it closes the cached wrapper and clears nameData, so the next getNameData
     * call queries again.
     */
    public String getMiddleName() {
        String value = new String();
        RecordWrapper data = null;
        try {
            data = getNameData();
            if (data != null) {
                value = data.getSuffix();
                data.close();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getMiddleName() - Exception: " + e.getMessage());
        } finally {
            if (data != null) {
                data.close();
                nameData = null;
            }
        }
        return value;
    }

    public void setVisible(boolean isVisible) {
        store.setFlagged(isVisible);
    }

    public long getDataVersion() {
        return store.getVersion();
    }

    /**
     * Only acts for Native contacts; for every other source the bitmap is ignored. The bitmap is
     * encoded as PNG at quality 100, and a null bitmap throws inside the try, where the error is
     * logged and nothing is written.
     */
    public void setPhoto(Bitmap userImage) {
        try {
            if (getAccountType() == ContactsSource.Native) {
                //native contact - add or replace data photo
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                userImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();
                // Example: a 1,200,000-byte PNG is re-encoded through
                // ImageUtil.compressBitmapToBytes, while a 999,999-byte PNG is written unchanged.
                if (data.length >= 1000000) {
                    data = ImageUtil.compressBitmapToBytes(userImage);
                }
                writePhoto(data);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "setPhoto(1) - Exception: " + e.getMessage());
        }
    }

    public boolean isReadOnly() {
        return store.isVerified();
    }

    /**
     * For Native contacts only, deletes the existing photo rows for this raw contact id and then
     * inserts one new row. The new row carries the bytes in data15, the raw contact id through
     * setThreadId and the contact id through setSentAt. The delete runs first so this call
     * replaces the photo instead of adding to it. Failures are logged, and the row is closed in
     * finally.
     */
    public void writePhoto(byte[] data) {
        ContactDataRow2 row = null;
        try {
            if (getAccountType() == ContactsSource.Native) {
                //native contact - add or replace data photo
                row = new ContactDataRow2();
                // Concatenating with an empty string turns the long id into the String selection
                // argument.
                row.deleteWhere("mimetype=? and raw_contact_id=?", new String[]{
                        "vnd.android.cursor.item/photo",
                        "" + this.getRawContactId()
                });
                row.setPreview("vnd.android.cursor.item/photo");
                row.setData15(data);
                row.setThreadId(this.getRawContactId());
                row.setSentAt(this.getContactId());
                row.insert();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "setPhoto(2) - Exception : " + e.getMessage());
        } finally {
            if (row != null) {
                row.close();
            }
        }
    }

    /**
     * The first call queries and caches the wrapper; later calls return the same open wrapper
     * until clearCache runs or a caller nulls phoneData, as updateDisplayNames does.
     */
    public RecordWrapper getPhoneData() {
        if (phoneData == null) {
            phoneData = getTypeData("vnd.android.cursor.item/phone_v2");
        }
        return phoneData;
    }

    public void setPhoneticMiddle(String middleNameSound) {
        store.setCompany(middleNameSound);
    }

    public String getDisplayNameSource() {
        return store.getAddress();
    }

    public void setPhoneticLast(String lastNameSound) {
        store.setStatus(lastNameSound);
    }

    public String getGivenName() {
        return store.getCustomData();
    }

    public void setCustomRingtone(String ringtone) {
        store.setLabelValue(ringtone);
    }

    public String getHeader() {
        return store.getHeader();
    }

    public void setPrefix(String prefix) {
        store.setAddressValue(prefix);
    }

    public String getSecondaryName() {
        return store.getImageUrl();
    }

    public void setPinned(boolean isPinned) {
        store.setDeleted(isPinned);
    }

    public boolean isSuperPrimary() {
        return store.isFavorite();
    }

    public void setPrimary(boolean isPrimary) {
        store.setSendToVoicemail(isPrimary);
    }

    public int getPosition() {
        return store.getPosition();
    }

    public void setSearchKey(String searchKey) {
        store.setEmailAddress(searchKey);
    }

    /**
     * writePhoto keys both the delete and the insert on this value.
     */
    public long getRawContactId() {
        return store.getIdentityId();
    }

    public void setAccountTypeName(String accountTypeName) {
        store.setPhoto(accountTypeName);
    }

    public boolean isDirtyFlag() {
        return store.isBlocked();
    }

    public void setDeleted(boolean isDeleted) {
        store.setPinned(isDeleted);
    }

    public String getSyncId() {
        return store.getNumber();
    }

    public void setAddressBookName(String addressBookName) {
        store.setEmail(addressBookName);
    }

    /**
     * Read from accountType, not from the cursor.
     */
    public String getAccountTypeName() {
        return accountType.getName();
    }

    public void setSyncData(String syncData) {
        store.setFooter(syncData);
    }

    /**
     * Cached like getPhoneData; the name getters close this wrapper after one read and null the
     * field.
     */
    public RecordWrapper getNameData() {
        if (nameData == null) {
            nameData = getTypeData("vnd.android.cursor.item/name");
        }
        return nameData;
    }

    public void setFormattedName(String formattedName) {
        store.setDetailsValue(formattedName);
    }

    public String getDisplayLabel() {
        return store.getLabel();
    }

    public void setPhoneticNumber(String phoneticName) {
        store.setCity(phoneticName);
    }

    /**
     * Closes only the cursor; cached wrappers and list entries are left as they are.
     */
    public void close() {
        store.close();
    }

    public String getStatus() {
        return store.getTitle();
    }

    public void setStatusLevel(int statusLevel) {
        store.setUnread(statusLevel);
    }

    public int count() {
        return store.count();
    }

    public String getProfileId() {
        return store.getSortKey();
    }

    public void setGroupId(long groupId) {
        store.setIdentity(groupId);
    }

    /**
     * Returns store.countWhere for the selection; unlike the other row-count methods here, it
     * posts no refresh event.
     */
    public int delete(String where, String[] args) {
        return store.countWhere(where, args);
    }

    public String getSearchTerm() {
        return store.getNote();
    }

    public ContactsSource getAccountType() {
        return accountType;
    }

    /**
     * Posts a refresh on every call, even when no row was affected.
     */
    public int deleteByRawId(long rawId) {
        int rows = store.deleteById(rawId);
        EventPoster.postRefresh();
        return rows;
    }

    public int getFlagsRaw() {
        return store.getAttempts();
    }

    /**
     * Delegates to store.updateById and always posts a refresh.
     */
    public int countByRawId(long rawId) {
        int rows = store.updateById(rawId);
        EventPoster.postRefresh();
        return rows;
    }

    /**
     * Same delegation as deleteByRawId, but the refresh event is posted only when refresh is true.
     */
    public int deleteRow(long rawId, boolean refresh) {
        int rows = store.deleteById(rawId);
        if (refresh) {
            EventPoster.postRefresh();
        }
        return rows;
    }

    // Returns the first data row of the given mime type, or null when there is none
    public RecordWrapper getTypeData(String type) {
        RecordWrapper data = null;
        try {
            data = RecordWrapper.create();
            if (data.query("contact_id=?  AND mimetype=?", new String[]{
                    "" + getContactId(),
                    type
            }, null)) {
                return data;
            }
            data.close();
            return null;
        } catch (Exception e) {
            SecureLog.error(TAG, "getTypeData() - Exception: " + e.getMessage());
            if (data != null) {
                data.close();
            }
        }
        return null;
    }

    /**
     * The refresh argument is not read; a refresh event is posted on every call, including the
     * call made by updateDisplayNames.
     */
    public int countRow(long contactId, boolean refresh) {
        int rows = store.updateById(contactId);
        EventPoster.postRefresh();
        return rows;
    }

    /**
     * Delegates to store.deleteWhere and posts a refresh.
     */
    public int updateRows(String where, String[] args) {
        int rows = store.deleteWhere(where, args);
        EventPoster.postRefresh();
        return rows;
    }

    public Uri getContentUri() {
        return store.getBaseUri();
    }

    /**
     * Delegates to store.updateWhere and posts a refresh.
     */
    public int countMatching(String where, String[] args) {
        int rows = store.updateWhere(where, args);
        EventPoster.postRefresh();
        return rows;
    }

    /**
     * Delegates to store.deleteAll and posts a refresh.
     */
    public int updateAll() {
        int rows = store.deleteAll();
        EventPoster.postRefresh();
        return rows;
    }

    /**
     * This id keys every data-row query in this class and is written into new photo rows through
     * setSentAt.
     */
    public long getContactId() {
        return store.getModifiedAt();
    }

    // Builds both display names from the name data, falling back to phone number, then e-mail
    public boolean updateDisplayNames(boolean refresh) {
        // firstName holds the family name and lastName holds the given name, with any suffix
        // appended. For example, family Smith, given Ann and suffix Jr give display value "Ann Jr
        // Smith" and second value "Smith, Ann Jr".
        String firstName;
        String lastName;
        String displayName;
        String metaNumber;
        RecordWrapper data = null;
        RecordWrapper nameData = null;
        try {
            long id = this.getContactId();
            // A non-positive contact id returns false without reading or writing anything.
            if (id > 0) {
                nameData = this.getNameData();
                if (nameData != null) {
                    firstName = nameData.getFamilyName();
                    lastName = nameData.getGivenName();
                    String prefix = nameData.getSuffix();

                    boolean bFirstEmpty = TextUtils.isEmpty(firstName);
                    boolean bLastEmpty = TextUtils.isEmpty(lastName);
                    // Both emptiness flags are computed before the suffix merge, so a lone suffix
                    // with an empty given name still counts as an empty given name below. For
                    // non-native sources the merged given name is saved back to the name row, and
                    // data14 is cleared.
                    if (!TextUtils.isEmpty(prefix)) {
                        if (bLastEmpty) {
                            lastName = prefix;
                        } else {
                            lastName = lastName + " " + prefix;
                        }
                        if (this.isNative() == false) {
                            nameData.setGivenName(lastName);
                            nameData.setData14("");
                            nameData.updateById(nameData.getRowId());
                        }
                    }
                    if (bFirstEmpty == false && bLastEmpty == false) {
                        displayName = lastName + " " + firstName;
                        metaNumber = firstName + ", " + lastName;
                    } else {
                        // Family name only, for example Smith: both values become Smith. Given
                        // name only, for example Ann: bLastEmpty is false, so both values become
                        // Ann, plus any suffix.
                        if (bLastEmpty == true) {
                            if (bFirstEmpty == false) {
                                lastName = firstName;
                            } else {
                                // Neither name is present, so the phone number is tried first.
                                // phoneData is nulled after close because getPhoneData cached that
                                // wrapper.
                                lastName = null;
                                metaNumber = null;

                                data = this.getPhoneData();
                                if (data != null) {
                                    metaNumber = E164NumberUtils.formatNumber(data.getPhoneNumber());
                                    lastName = E164NumberUtils.formatNumber(data.getPhoneNumber());
                                    data.close();
                                    phoneData = null;
                                }

                                // An empty formatted number falls through to the first e-mail row.
                                // If there is no e-mail row either, the display value stays null,
                                // or the empty formatted number when a phone row existed.
                                if (TextUtils.isEmpty(metaNumber)) {
                                    data = this.getEmailData();
                                    if (data != null) {
                                        lastName = data.getEmailAddress();
                                        data.close();
                                    }
                                } else {
                                    lastName = metaNumber;
                                }
                            }
                        }
                        metaNumber = lastName;
                        displayName = lastName;
                    }
                    this.setCompany(displayName);
                    this.setJobTitle(metaNumber);
                    // Non-native sources persist the new values through countRow, which always
                    // posts a refresh.
                    if (this.isNative() == false) {
                        this.countRow(this.getContactId(), refresh);
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            SecureLog.error(TAG, "updateDisplayNames() - Exception: " + e.getMessage());
            return false;
        } finally {
            // The local nameData shadows the field, so closing it closes the cached wrapper while
            // the field keeps referencing it until clearCache runs.
            if (data != null) {
                data.close();
            }

            if (nameData != null) {
                nameData.close();
            }

        }
    }

    /**
     * The caches are cleared before moving so that name, phone and list data are re-queried for
     * the new row.
     */
    public boolean moveToFirst() {
        clearCache();
        return store.get();
    }

    public int getStatusFlags() {
        return store.getPriority();
    }

    public boolean isNative() {
        return (accountType == ContactsSource.Native);
    }

    /**
     * The cache is cleared even when rawId is -1, which returns false without querying.
     */
    public boolean moveToRawId(long rawId) {
        clearCache();
        if (rawId == -1) {
            return false;
        }

        return store.loadById(rawId);
    }

    public ContentContainer getCursorHelper() {
        return this.store.getContact();
    }

    /**
     * queryWith, query and queryPaged all clear the cache first, because the cursor's current row
     * changes.
     */
    public boolean queryWith(String selection, String[] selectionArgs, String sortOrder) {
        clearCache();
        return this.store.searchSorted(selection, selectionArgs, sortOrder);
    }

    /**
     * Delegates to store.insert and always posts a refresh, whatever the result.
     */
    public boolean isSyncable() {
        boolean inserted = this.store.insert();
        EventPoster.postRefresh();
        return inserted;
    }

    public boolean query(String selection, String[] selectionArgs, String orderBy, int limit, boolean distinct) {
        clearCache();
        return this.store.queryPending(selection, selectionArgs, orderBy, limit, distinct);
    }

    /**
     * Same insert as isSyncable, with the refresh event posted only when refresh is true.
     */
    public boolean isMarked(boolean refresh) {
        boolean inserted = this.store.insert();
        if (refresh) {
            EventPoster.postRefresh();
        }
        return inserted;
    }

    public boolean queryPaged(String selection, String[] selectionArgs, String orderBy, int limit, boolean distinct, boolean mainQueryFlags) {
        clearCache();
        return this.store.queryGroup(selection, selectionArgs, orderBy, limit, distinct, mainQueryFlags);
    }

    public long getRowCount() {
        return this.store.getId();
    }

    /**
     * Caches a list holding at most one copy, of the first postal-address row; the wrapper is
     * closed after copying. With no rows, an empty list is cached, so later calls do not query
     * again until clearCache runs.
     */
    public List<RecordWrapper> getAddressData() {
        RecordWrapper addressData = null;
        try {
            if (null == addressList) {
                addressList = new ArrayList<RecordWrapper>();
                addressData = getTypeData("vnd.android.cursor.item/postal-address_v2");
                if (addressData != null) {
                    addressList.add(addressData.copy());
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception : " + e.getMessage());
        } finally {
            if (addressData != null) {
                addressData.close();
            }
        }
        return addressList;
    }

    /**
     * Builds a new list on each call and never caches it; this local list shadows the addressList
     * field.
     */
    public List<RecordWrapper> getAllAddressData() {
        List<RecordWrapper> addressList = new ArrayList<RecordWrapper>();
        RecordWrapper data = null;
        try {
            data = RecordWrapper.create();
            if (data != null &&
                    data.query("contact_id=?  AND mimetype=?", new String[]{
                            "" + getContactId(),
                            "vnd.android.cursor.item/postal-address_v2"
                    }, null)
                    ) {
                // A true result from query means the wrapper is already on the first row, so
                // do/while copies that row before advancing. Each row is copied so the entries
                // survive the close in finally.
                do {
                    addressList.add(data.copy());
                } while (data.moveToNext());
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getAllAddressData() - Exception: " + e.getMessage());
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return addressList;
    }

    /**
     * Like getAllAddressData, but for e-mail rows; the list is new on each call, and an exception
     * still returns whatever rows were copied before it.
     */
    public List<RecordWrapper> getAllEmailData() {
        List<RecordWrapper> emailList = null;
        RecordWrapper data = null;
        try {
            emailList = new ArrayList<RecordWrapper>();
            data = RecordWrapper.create();
            if (data != null &&
                    data.query("contact_id=?  AND mimetype=?", new String[]{
                            "" + getContactId(),
                            "vnd.android.cursor.item/email_v2"
                    }, null)
                    ) {
                do {
                    emailList.add(data.copy());
                } while (data.moveToNext());
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "GenericContactexception : " + e.getMessage());
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return emailList;
    }

    /**
     * Cached in phoneList; if a query or copy throws, the rows copied so far stay cached until
     * clearCache runs.
     */
    public List<RecordWrapper> getAllPhoneData() {
        RecordWrapper data = null;
        if (phoneList == null) {
            phoneList = new ArrayList<RecordWrapper>();
            try {
                data = RecordWrapper.create();
                if (data != null &&
                        data.query("contact_id=?  AND mimetype=?", new String[]{
                                "" + getContactId(),
                                "vnd.android.cursor.item/phone_v2"
                        }, null)
                        ) {
                    do {
                        phoneList.add(data.copy());
                    } while (data.moveToNext());

                }
            } catch (Exception e) {
                SecureLog.error(TAG, "getAllPhoneData() - Exception: " + e.getMessage());
            } finally {
                if (data != null) {
                    data.close();
                }
            }
        }
        return phoneList;
    }

    public boolean isDirty() {
        return this.store.isSynced();
    }

    public String getOwnerText() {
        return this.store.getPhotoUri();
    }

    public boolean isOwned() {
        return this.store.isDirty();
    }

    /**
     * Collects every data row of the contact regardless of mime type, and caches the list like
     * getAllPhoneData.
     */
    public List<RecordWrapper> getContactData() {
        RecordWrapper data = null;
        if (contactDataList == null) {
            contactDataList = new ArrayList<RecordWrapper>();
            try {
                data = RecordWrapper.create();
                if (data != null &&
                        data.query("contact_id=?", new String[]{
                                "" + getContactId()
                        }, null)
                        ) {
                    do {
                        contactDataList.add(data.copy());
                    } while (data.moveToNext());
                    data.close();
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "getContactData() - Exception: " + e.getMessage());
            } finally {
                if (data != null) {
                    data.close();
                }
            }

        }
        return contactDataList;

    }

    /**
     * The cache is cleared before advancing, so wrappers and lists fetched for the previous row
     * are not reused.
     */
    public boolean moveToNext() {
        clearCache();
        return this.store.next();
    }

    public int getTotalCount() {
        return this.store.getFlags();
    }

    public void setOwner(String owner) {
        this.store.setNote(owner);
    }

    public String getSubtype() {
        return this.store.getSecondaryName();
    }

    public void setFlags(int flags) {
        this.store.setStatusCode(flags);
    }

    public long getColumnIdValue() {
        return this.store.getGroupId();
    }

    public void setFlagsText(String note) {
        this.store.setBackground(note);
    }

    public long getRawIdentity() {
        return this.store.getLastSeen();
    }

    public void setNumberValue(long number) {
        this.store.setExpiresAt(number);
    }

    public String getMimeText() {
        return this.store.getSource();
    }

    public void setTarget(long target) {
        this.store.setGroupId(target);
    }

    public long getSizeValue() {
        return this.store.getRowId();
    }

    public void setDisplayTitle(String title) {
        this.store.setSortKeyValue(title);
    }

    public String getDescription() {
        return this.store.getDetails();
    }

    public void setRecordId(long recordId) {
        this.store.setUpdatedAt(recordId);
    }
}
