/*
 * Wraps one MessageCursor store, picked by contacts source, behind contact-style names. The
 * factories choose the store type, and the numbered data getters and setters forward to fixed
 * store methods. Each named getter reads the same store method as its numbered getter, and each
 * named setter writes through a numbered setter, so names that share a slot read back each other's
 * values. The store operations at the end pass straight through to the same store, so querying,
 * loading, stepping, inserting and updating all act on that one object.
 */
package app.contact;

import android.net.Uri;
import android.text.TextUtils;

import app.contacts.provider.ContactsSource;
import app.ui.callbacks.MessageCursor;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;

/**
 * Named accessors over a contact data store. The named getters and setters
 * map onto the store's generic data columns; the backing store depends on
 * the configured contacts source.
 */
public class RecordWrapper {

    /**
     * The backing store. forType sets it to a ContactDataRow2 for the Native source and to a
     * ContactRecord2 for every other source.
     */
    MessageCursor store;
    /**
     * True only when the wrapper was built for the Native source, which is also the only case with
     * a ContactDataRow2 store.
     */
    boolean nativeMode;

    private RecordWrapper()
    {
        // only create via factory method
    }

    /**
     * The two constructors differ only in the store type they accept. Both are private, so the
     * store and its mode can be fixed only through forType.
     */
    private RecordWrapper(ContactRecord2 contactRecord, boolean nativeMode) {
        this.store = contactRecord;
        this.nativeMode = nativeMode;
    }

    private RecordWrapper(ContactDataRow2 contactDataRow, boolean nativeMode) {
        this.store = contactDataRow;
        this.nativeMode = nativeMode;
    }

    /**
     * Reads the current contacts-source code from MyIDsApplication, converts it with
     * ContactsSource.fromCode and hands it to forType, so the store type follows whatever source
     * is configured at the moment of the call.
     */
    public static RecordWrapper create()
    {
        // Current contact mode
        return forType(
                ContactsSource.fromCode(MyIDsApplication.getContactsUseCurrent()));
    }

    public static RecordWrapper createForAccount(long accountId)
    {
        // Same path as create, but the source code comes from the setting for the given account
        // id, so wrappers for different accounts can end up with different store types.
        return forType(
                ContactsSource.fromCode(MyIDsApplication.getContactsUseFor(accountId)));
    }

    public static RecordWrapper forType(ContactsSource contactsSource)
    {
        RecordWrapper wrapper;
        // Each call builds a fresh store. Exchange, Movius and any other value all take the same
        // ContactRecord2 branch with nativeMode false, so Native is the only case that gives a
        // ContactDataRow2 and nativeMode true.
        switch(contactsSource)
        {
            case Native:
                wrapper = new RecordWrapper(new ContactDataRow2(), true);
                break;
            case Exchange:
                wrapper = new RecordWrapper(new ContactRecord2(), false);
                break;
            case Movius:
                wrapper = new RecordWrapper(new ContactRecord2(), false);
                break;
            default:
                wrapper = new RecordWrapper(new ContactRecord2(), false);
                break;
        }
        return wrapper;
    }

    // Generic data columns

    public String getData1() {
        // Each numbered pair forwards to store methods at a fixed position. Here the read goes
        // through getAttachmentName and the write through setMessageTitle, and every named data1
        // accessor below uses these same two paths.
        return this.store.getAttachmentName();
    }

    public void setData1(String value) {
        this.store.setMessageTitle(value);
    }

    public String getData2() {
        return this.store.getBodyText();
    }

    public void setData2(String value) {
        this.store.setRecipient(value);
    }

    public String getData3() {
        return this.store.getSubjectText();
    }

    public void setData3(String value) {
        this.store.setBody(value);
    }

    public String getData4() {
        return this.store.getAuthor();
    }

    public void setData4(String value) {
        this.store.setAuthor(value);
    }

    public String getData5() {
        return this.store.getMessageText();
    }

    public void setData5(String value) {
        this.store.setSummary(value);
    }

    public String getData6() {
        return this.store.getTimeText();
    }

    public void setData6(String value) {
        this.store.setAttachmentName(value);
    }

    public String getData7() {
        return this.store.getReplyTo();
    }

    public void setData7(String value) {
        this.store.setCategory(value);
    }

    public String getData8() {
        return this.store.getCategory();
    }

    public void setData8(String value) {
        this.store.setSenderNumber(value);
    }

    public String getData9() {
        return this.store.getRecipient();
    }

    public void setData9(String value) {
        this.store.setLabelText(value);
    }

    public String getData10() {
        return this.store.getTitleText();
    }

    public void setData10(String value) {
        this.store.setFolderValue(value);
    }

    public String getData11() {
        return this.store.getSenderName();
    }

    public void setData11(String value) {
        this.store.setStatusText(value);
    }

    public String getData12() {
        return this.store.getSummary();
    }

    public void setData12(String value) {
        this.store.setSubject(value);
    }

    public String getData13() {
        return this.store.getNote();
    }

    public void setData13(String value) {
        this.store.setReplyTo(value);
    }

    public String getData14() {
        return this.store.getFolder();
    }

    public void setData14(String value) {
        this.store.setFolderName(value);
    }

    public String getData15() {
        // No store method backs data15, so this always returns null, there is no setData15, and
        // copy stops at data14.
        return null;
    }

    // Record fields

    public long getRowId() {
        // Row ids pass through the store's long-valued methods. copy reads the id through this
        // getter and writes it to the new wrapper through setRowId.
        return this.store.getMessageTime();
    }

    public void setRowId(long rowId) {
        this.store.setMessageId(rowId);
    }

    public long getContactId() {
        // The contact id is not among the fields copy transfers.
        return this.store.getId();
    }

    public void setContactId(long contactId) {
        this.store.setSentAt(contactId);
    }

    public long getRawContactId() {
        return this.store.getRawContactId();
    }

    public void setRawContactId(long rawContactId) {
        this.store.setThreadId(rawContactId);
    }

    public String getMimeType() {
        // The mime type is kept as a plain string. None of the named accessors read or check it,
        // so the caller decides which names apply to a given row.
        return this.store.getPreviewText();
    }

    public void setMimeType(String value) {
        this.store.setPreview(value);
    }

    public boolean isPrimary() {
        // Maps the primary flag one-to-one onto the store's read flag, both when reading and when
        // writing.
        return this.store.isRead();
    }

    public void setPrimary(boolean value) {
        this.store.setRead(value);
    }

    public int getDataVersion() {
        // Carries an int through the store's count and priority methods. copy moves it across with
        // the other record fields.
        return this.store.getUnreadCount();
    }

    public void setDataVersion(int value) {
        this.store.setPriorityLevel(value);
    }

    // Named accessors, data1

    public String getPhoneNumber() {
        // Returns whatever setData1 stored. After setPhoneNumber that is the digits-only form, not
        // the text that was passed in.
        return this.store.getAttachmentName();
    }

    /**
     * Stores the number in data1 and its normalized form in data4.
     */
    public void setPhoneNumber(String number) {
        // Both values are computed from the raw argument, not from each other: data1 gets
        // PhoneUtil.digitsOnly(number) and data4 gets E164NumberUtils.normalizeNumber(number).
        // This also overwrites any prefix or job title held in data4.
        setData1(PhoneUtil.digitsOnly(number));
        setData4(E164NumberUtils.normalizeNumber(number));
    }

    public String getEmailAddress() {
        // Email address, company and website share data1 with the phone number, so a row holds
        // only one of them at a time.
        return this.store.getAttachmentName();
    }

    public void setEmailAddress(String value) {
        setData1(value);
    }

    public String getCompany() {
        return this.store.getAttachmentName();
    }

    public void setCompany(String value) {
        setData1(value);
    }

    public String getWebsite() {
        return this.store.getAttachmentName();
    }

    public void setWebsite(String value) {
        setData1(value);
    }

    // Named accessors, data2

    public String getPhoneType() {
        // Phone, email, website and event types, the given name and getType all read data2. Type
        // codes are strings here, so numeric codes are kept in their text form.
        return this.store.getBodyText();
    }

    public void setPhoneType(String value) {
        setData2(value);
    }

    public String getGivenName() {
        return this.store.getBodyText();
    }

    public void setGivenName(String value) {
        setData2(value);
    }

    public String getEmailType() {
        return this.store.getBodyText();
    }

    public void setEmailType(String value) {
        setData2(value);
    }

    public String getWebsiteType() {
        return this.store.getBodyText();
    }

    public void setWebsiteType(String value) {
        setData2(value);
    }

    public String getEventType() {
        return this.store.getBodyText();
    }

    public String getType() {
        // Generic alias for data2, the same slot that every named type accessor uses.
        return getData2();
    }

    public void setType(String value) {
        setData2(value);
    }

    public void clearType()
    {
        // Writes the text "0" into data2, so getType and every named type getter then return "0",
        // not null.
        this.setType(String.valueOf(0));
    }

    // Named accessors, data3

    public String getPhoneLabel() {
        // Phone and email labels, the family name and getLabel all share data3.
        return this.store.getSubjectText();
    }

    public void setPhoneLabel(String value) {
        setData3(value);
    }

    public String getFamilyName() {
        return this.store.getSubjectText();
    }

    public void setFamilyName(String value) {
        setData3(value);
    }

    public String getEmailLabel() {
        return this.store.getSubjectText();
    }

    public void setEmailLabel(String value) {
        setData3(value);
    }

    public String getLabel() {
        return getData3();
    }

    public void setLabel(String value) {
        setData3(value);
    }

    // Named accessors, data4

    public String getNormalizedNumber() {
        // setPhoneNumber normally fills this slot. setNormalizedNumber instead stores its argument
        // exactly as given, with no normalization.
        return this.store.getAuthor();
    }

    public void setNormalizedNumber(String value) {
        setData4(value);
    }

    public String getPrefix() {
        // Prefix and job title share data4 with the normalized number.
        return this.store.getAuthor();
    }

    public void setPrefix(String value) {
        setData4(value);
    }

    public String getJobTitle() {
        return this.store.getAuthor();
    }

    public void setJobTitle(String value) {
        setData4(value);
    }

    // Named accessors, data5

    public String getMiddleName() {
        // Middle name and department share data5, so name assembly below picks up a department
        // stored in the same row.
        return this.store.getMessageText();
    }

    public void setMiddleName(String value) {
        setData5(value);
    }

    public String getDepartment() {
        return this.store.getMessageText();
    }

    public void setDepartment(String value) {
        setData5(value);
    }

    // Named accessors, data6

    public String getSuffix() {
        // Suffix and job description share data6.
        return this.store.getTimeText();
    }

    public void setSuffix(String value) {
        setData6(value);
    }

    public String getJobDescription() {
        return this.store.getTimeText();
    }

    public void setJobDescription(String value) {
        setData6(value);
    }

    // Named accessors, data7 to data14

    public String getPhoneticGivenName() {
        // The phonetic names, region, name styles and custom data are each a plain pass-through to
        // data7 to data12. Region and the phonetic middle name share data8.
        return this.store.getReplyTo();
    }

    public void setPhoneticGivenName(String value) {
        setData7(value);
    }

    public String getPhoneticMiddleName() {
        return this.store.getCategory();
    }

    public void setPhoneticMiddleName(String value) {
        setData8(value);
    }

    public String getRegion() {
        return this.store.getCategory();
    }

    public void setRegion(String value) {
        setData8(value);
    }

    public String getPhoneticFamilyName() {
        return this.store.getRecipient();
    }

    public void setPhoneticFamilyName(String value) {
        setData9(value);
    }

    public String getFullNameStyle() {
        return this.store.getTitleText();
    }

    public void setFullNameStyle(String value) {
        setData10(value);
    }

    public String getPhoneticNameStyle() {
        return this.store.getSenderName();
    }

    public void setPhoneticNameStyle(String value) {
        setData11(value);
    }

    public String getCustomData() {
        return this.store.getSummary();
    }

    public void setCustomData(String value) {
        setData12(value);
    }

    public String getSyncData() {
        // Read through getData14. There is no named setter, so this value is written only through
        // setData14.
        return getData14();
    }

    public int getStarred() {
        // getStarred, getTimesContacted and getPhotoId always return 0 and never read the store.
        return 0;
    }

    public int getTimesContacted() {
        return 0;
    }

    public int getPhotoId() {
        return 0;
    }

    /**
     * Name as "Family, Given Middle", skipping empty parts.
     */
    public String getNameLastFirst() {
        // Example: family "Smith", given "Ann", middle "B" gives "Smith, Ann B". Without a given
        // name the result is "Smith B". With all three empty it returns "", never null.
        StringBuilder displayName = new StringBuilder();

        String familyName = getFamilyName();
        String givenName = getGivenName();
        if (!TextUtils.isEmpty(familyName)) {
            displayName.append(familyName);
        }
        // The separator is added only when both parts are present, so a lone family or given name
        // never gets a comma.
        if (!TextUtils.isEmpty(familyName) && !TextUtils.isEmpty(givenName)) {
            displayName.append(", ");
        }
        if (!TextUtils.isEmpty(givenName)) {
            displayName.append(givenName);
        }
        String middleName = getMiddleName();
        if (!TextUtils.isEmpty(middleName)) {
            displayName.append(" ").append(middleName);
        }

        return displayName.toString();
    }

    /**
     * Name as "Prefix Given Middle Family", skipping empty parts.
     */
    public String getFullName() {
        // Example: prefix "Dr", given "Ann", middle "B", family "Smith" gives "Dr Ann B Smith".
        // The middle and family names each bring their own leading space, and the prefix brings a
        // trailing one.
        StringBuilder fullName = new StringBuilder();

        String prefix = getPrefix();
        if (!TextUtils.isEmpty(prefix)) {
            fullName.append(prefix).append(" ");
        }

        String givenName = getGivenName();
        if (!TextUtils.isEmpty(givenName)) {
            fullName.append(givenName);
        }

        String middleName = getMiddleName();
        if (!TextUtils.isEmpty(middleName)) {
            fullName.append(" ").append(middleName);
        }

        String familyName = getFamilyName();
        if (!TextUtils.isEmpty(familyName)) {
            fullName.append(" ").append(familyName);
        }

        return fullName.toString();
    }

    /**
     * Copies the current record into a new wrapper for the current contacts source.
     */
    public RecordWrapper copy() {
        // The target comes from create, so it uses the currently configured source, which may give
        // a different store type and nativeMode than this wrapper has.
        RecordWrapper record = RecordWrapper.create();

        // Only the row id, mime type, raw contact id, primary flag, data version and data1 to
        // data14 are transferred. Nothing is inserted or saved by this method.
        record.setRowId(getRowId());
        record.setMimeType(getMimeType());
        record.setRawContactId(getRawContactId());
        record.setPrimary(isPrimary());
        record.setDataVersion(getDataVersion());

        record.setData1(getData1());
        record.setData2(getData2());
        record.setData3(getData3());
        record.setData4(getData4());
        record.setData5(getData5());
        record.setData6(getData6());
        record.setData7(getData7());
        record.setData8(getData8());
        record.setData9(getData9());
        record.setData10(getData10());
        record.setData11(getData11());
        record.setData12(getData12());
        record.setData13(getData13());
        record.setData14(getData14());

        return record;
    }

    // Store operations

    public void close() {
        // These store operations delegate unchanged, and their results are whatever the store
        // reports.
        this.store.close();
    }

    public int count() {
        return this.store.count();
    }

    public int deleteWhere(String selection, String[] selectionArgs) {
        return this.store.deleteWhere(selection, selectionArgs);
    }

    public int deleteById(long rowId) {
        return this.store.deleteById(rowId);
    }

    public int countWhere(String selection, String[] selectionArgs) {
        return this.store.countWhere(selection, selectionArgs);
    }

    public int deleteAll() {
        return this.store.deleteAll();
    }

    public boolean get() {
        return this.store.get();
    }

    public boolean loadById(long rowId) {
        return this.store.loadById(rowId);
    }

    public Uri getUri() {
        return this.store.getBaseUri();
    }

    public boolean query(String selection, String[] selectionArgs, String orderBy) {
        // The selection, its arguments and the sort order go to the store's searchSorted as they
        // are.
        return this.store.searchSorted(selection, selectionArgs, orderBy);
    }

    public boolean insert() {
        return this.store.insert();
    }

    public int updateById(long rowId) {
        return this.store.updateById(rowId);
    }

    public int updateWhere(String selection, String[] selectionArgs) {
        return this.store.updateWhere(selection, selectionArgs);
    }

    public boolean isNativeMode() {
        return nativeMode;
    }

    public boolean moveToNext() {
        // Steps the store to its next row through its next method and returns the store's answer.
        return this.store.next();
    }

}
