/*
 * Maps one row of the app's own contacts data table (ContactsContentProvider's CONTACTS_DATA_URI)
 * onto MessageCursor, plus a large set of named getters and setters over the same twenty columns.
 * bindCurrent fills the fields from the current cursor row by position, and canDelete packs them
 * into values. Setters here only assign fields and record no changed columns. Many methods are
 * aliases of one another, so the notes below give the field each one actually touches; copy
 * duplicates the column fields into a fresh instance.
 */
package app.contact;

import android.content.ContentValues;
import android.text.TextUtils;

import app.ui.callbacks.MessageCursor;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.util.ContentContainer;

public class ContactRecord2 extends ContentContainer implements MessageCursor {

    /**
     * Five positions, 0 to 4, matching the first five columns bindCurrent reads: row id, mimetype,
     * contact id, primary flag and data version.
     */
    public static int[] SHORT_INDEXES = new int[]{0, 1, 2, 3, 4};

    /**
     * Twenty-one consecutive positions, 0 to 20.
     */
    public static int[] ALL_INDEXES = new int[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    long rowId;

    String mimeType;

    long contactId;

    /**
     * Boolean view of the is_primary column: bindCurrent sets it only when the stored int is
     * exactly 1.
     */
    boolean isPrimary;

    int dataVersion;

    String data1;

    String data2;

    String data3;

    String data4;

    String data5;

    String data6;

    String data7;

    String data8;

    String data9;

    String data10;

    String data11;

    String data12;

    String data13;

    String data14;

    /**
     * Text, unlike the platform row's byte array; setReadAt stores a timestamp here as decimal
     * text.
     */
    String data15;

    /**
     * Only resetIndex assigns it in this class, so it is 0 after either constructor;
     * setData2FromIndex copies it into data2.
     */
    int currentIndex = 0;

    public ContactRecord2() {
        super(ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI);
        this.resetIndex();
    }

    /**
     * contactId arrives as an int and is widened to long, so this constructor only accepts ids
     * within the int range.
     */
    public ContactRecord2(long rowId, String mimeType, int contactId, boolean isPrimary,
                          int dataVersion, String data1, String data2, String data3, String data4,
                          String data5, String data6, String data7, String data8,
                          String data9, String data10, String data11, String data12,
                          String data13, String data14, String data15) {
        super(ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI);
        this.rowId = rowId;
        this.mimeType = mimeType;
        this.contactId = (long) contactId;
        this.isPrimary = isPrimary;
        this.dataVersion = dataVersion;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.data4 = data4;
        this.data5 = data5;
        this.data6 = data6;
        this.data7 = data7;
        this.data8 = data8;
        this.data9 = data9;
        this.data10 = data10;
        this.data11 = data11;
        this.data12 = data12;
        this.data13 = data13;
        this.data14 = data14;
        this.data15 = data15;
        this.resetIndex();
    }

    private void resetIndex() {
        this.currentIndex = 0;
    }

    @Override
    public String getMessageText() {
        return this.data5;
    }

    @Override
    public String getSenderName() {
        return this.data11;
    }

    @Override
    public void setSentAt(long value) {
        // Writes contactId, the value getId and getRawContactId return.
        this.contactId = value;
    }

    public String getData1() {
        return this.data1;
    }

    public String getData3() {
        return this.data3;
    }

    /**
     * getGivenName, getData2, getData2Alias, getData2Second and getBodyText all return data2;
     * setRecipient, setData2Alt, setData2Third, setData2Copy, setData2Again and setData2FromIndex
     * all write it.
     */
    public String getGivenName() {
        return this.data2;
    }

    public String getData4() {
        return this.data4;
    }

    public String getData2Alias() {
        return this.data2;
    }

    @Override
    public void setRecipient(String value) {
        this.data2 = value;
    }

    public String getData2() {
        return this.data2;
    }

    /**
     * Shares data3 with getData3, getData3Alt, getData3Second and getSubjectText.
     */
    public String getFamilyName() {
        return this.data3;
    }

    /**
     * Joins given and family name with one space only when both are non-empty, as
     * TextUtils.isEmpty treats null and "" alike. Examples: "Ann" and "Lee" give "Ann Lee"; "Ann"
     * and null give "Ann"; null and "Lee" give "Lee"; two nulls give an empty string, never null.
     */
    public String getFullName() {
        String fullName = new String();
        String givenName = this.getGivenName();
        String familyName = this.getFamilyName();
        if (!TextUtils.isEmpty(givenName)) {
            if (!TextUtils.isEmpty(familyName)) {
                // The trailing space is added only when a family name will follow it.
                fullName = givenName + " ";
            } else {
                fullName = givenName;
            }
        }

        if (!TextUtils.isEmpty(familyName)) {
            fullName = fullName + familyName;
        }

        if (!TextUtils.isEmpty(fullName)) {
            // Trimming strips leading and trailing spaces of the joined text, e.g. a given name of
            // "  " with no family name ends as "", and "  " with "Lee" ends as "Lee".
            fullName = fullName.trim();
        }

        return fullName;
    }

    @Override
    public long getId() {
        return this.contactId;
    }

    @Override
    public boolean isRead() {
        return this.isPrimary;
    }

    @Override
    public void setSubject(String value) {
        this.data12 = value;
    }

    public String getData5() {
        return this.data5;
    }

    @Override
    public String getSubjectText() {
        return this.data3;
    }

    public String getData6() {
        return this.data6;
    }

    @Override
    public void setBody(String value) {
        this.data3 = value;
    }

    public String getData6Alias() {
        return this.data6;
    }

    public String getData11() {
        return this.data11;
    }

    @Override
    public void setSenderNumber(String value) {
        this.data8 = value;
    }

    public String getData1Alias() {
        return this.data1;
    }

    public String getData2Second() {
        return this.data2;
    }

    @Override
    public void setStatusText(String value) {
        this.data11 = value;
    }

    @Override
    protected boolean bindCurrent() {
        this.rowId = this.cursor.getLong(0);
        this.mimeType = this.cursor.getString(1);
        this.contactId = this.cursor.getLong(2);
        this.isPrimary = this.cursor.getInt(3)
                == 1;
        this.dataVersion = this.cursor.getInt(4);
        this.data1 = this.cursor.getString(5);
        this.data2 = this.cursor.getString(6);
        this.data3 = this.cursor.getString(7);
        this.data4 = this.cursor.getString(8);
        this.data5 = this.cursor.getString(9);
        this.data6 = this.cursor.getString(10);
        this.data7 = this.cursor.getString(11);
        this.data8 = this.cursor.getString(12);
        this.data9 = this.cursor.getString(13);
        this.data10 = this.cursor.getString(14);
        this.data11 = this.cursor.getString(15);
        this.data12 = this.cursor.getString(16);
        this.data13 = this.cursor.getString(17);
        this.data14 = this.cursor.getString(18);
        this.data15 = this.cursor.getString(19);
        return true;
    }

    public String getData9() {
        return this.data9;
    }

    @Override
    protected boolean canDelete() {
        this.values = new ContentValues();
        this.values.put("mimetype", this.mimeType);
        this.values.put("contact_id", this.contactId);
        this.values.put("is_primary", this.isPrimary);
        this.values.put("data_version", this.dataVersion);
        this.values.put("data1", this.data1);
        this.values.put("data2", this.data2);
        this.values.put("data3", this.data3);
        this.values.put("data4", this.data4);
        this.values.put("data5", this.data5);
        this.values.put("data6", this.data6);
        this.values.put("data7", this.data7);
        this.values.put("data8", this.data8);
        this.values.put("data9", this.data9);
        this.values.put("data10", this.data10);
        this.values.put("data11", this.data11);
        this.values.put("data12", this.data12);
        this.values.put("data13", this.data13);
        this.values.put("data14", this.data14);
        this.values.put("data15", this.data15);
        return true;
    }

    public String getData5Alias() {
        return this.data5;
    }

    public String getData1Alt() {
        return this.data1;
    }

    public String getData8() {
        return this.data8;
    }

    public String getData8Alias() {
        return this.data8;
    }

    public String getData1Text() {
        return this.data1;
    }

    public String getData4Other() {
        return this.data4;
    }

    public String getData4Alias() {
        return this.data4;
    }

    @Override
    public void setLabelText(String value) {
        this.data9 = value;
    }

    @Override
    public String getAttachmentName() {
        return this.data1;
    }

    public String getData14() {
        // Delegates to getFolder, so both return data14.
        return this.getFolder();
    }

    @Override
    public String getTimeText() {
        return this.data6;
    }

    @Override
    public void setPreview(String value) {
        this.mimeType = value;
    }

    @Override
    public String getFolder() {
        return this.data14;
    }

    @Override
    public String getPreviewText() {
        return this.mimeType;
    }

    @Override
    public void setFolderName(String value) {
        this.data14 = value;
    }

    public long getRowId() {
        return this.rowId;
    }

    @Override
    public int getUnreadCount() {
        return this.dataVersion;
    }

    @Override
    public void setAttachmentName(String value) {
        this.data6 = value;
    }

    public void setData2FromIndex() {
        // Writes currentIndex as decimal text into data2 through setData2Third, e.g. 0 becomes
        // "0".
        this.setData2Third(String.valueOf(this.currentIndex));
    }

    @Override
    public String getRecipient() {
        return this.data9;
    }

    public void setData15(String value) {
        this.data15 = value;
    }

    @Override
    public ContentContainer getMessage() {
        return this;
    }

    @Override
    public String getReplyTo() {
        return this.data7;
    }

    @Override
    public void setReplyTo(String value) {
        this.data13 = value;
    }

    public void setData3Alt(String value) {
        this.data3 = value;
    }

    public void setData3(String value) {
        this.data3 = value;
    }

    @Override
    public String getNote() {
        return this.data13;
    }

    @Override
    public void setPriorityLevel(int value) {
        this.dataVersion = value;
    }

    public void setData2Alt(String value) {
        this.data2 = value;
    }

    public void setData1(String value) {
        this.data1 = value;
    }

    @Override
    public void setCategory(String value) {
        this.data7 = value;
    }

    public void setData3Copy(String value) {
        // Goes through setBody, so it writes data3, as do setData3, setData3Alt and setData3Again.
        this.setBody(value);
    }

    public void setData2Copy(String value) {
        this.setRecipient(value);
    }

    public void setData4(String value) {
        this.data4 = value;
    }

    @Override
    public String getCategory() {
        return this.data8;
    }

    public void setData2Again(String value) {
        this.setRecipient(value);
    }

    public void setData3Again(String value) {
        this.setBody(value);
    }

    public void setData5(String value) {
        // Goes through setSummary and so writes data5, which getMessageText, getData5 and
        // getData5Alias read; getSummary reads data12.
        this.setSummary(value);
    }

    @Override
    public void setFolderValue(String value) {
        this.data10 = value;
    }

    @Override
    public void setAuthor(String value) {
        this.data4 = value;
    }

    public void setData4Again(String value) {
        // Goes through setAuthor, so it writes data4 like setData4 and setData4Third.
        this.setAuthor(value);
    }

    @Override
    public String getAuthor() {
        return this.data4;
    }

    public void setData6(String value) {
        // Goes through setAttachmentName and writes data6, which getTimeText, getData6 and
        // getData6Alias read.
        this.setAttachmentName(value);
    }

    @Override
    public void setReadAt(long value) {
        // Stores the long as decimal text in data15, e.g. 42 becomes "42"; getData15 returns that
        // text.
        this.setData15(String.valueOf(value));
    }

    public void setData6Alt(String value) {
        this.data6 = value;
    }

    public void setData7(String value) {
        this.data7 = value;
    }

    public void setData10(String value) {
        this.data10 = value;
    }

    public void setData11(String value) {
        this.data11 = value;
    }

    public void setData12(String value) {
        this.data12 = value;
    }

    public ContactRecord2 copy() {
        // Starts from the no-arg constructor, so the copy gets the same URI and a currentIndex of
        // 0 whatever this one holds; only the column fields are copied, not the fields inherited
        // from ContentContainer.
        ContactRecord2 record = new ContactRecord2();
        record.rowId = this.rowId;
        record.mimeType = this.mimeType;
        record.contactId = this.contactId;
        record.isPrimary = this.isPrimary;
        record.dataVersion = this.dataVersion;
        record.data1 = this.data1;
        record.data2 = this.data2;
        record.data3 = this.data3;
        record.data4 = this.data4;
        record.data5 = this.data5;
        record.data6 = this.data6;
        record.data7 = this.data7;
        record.data8 = this.data8;
        record.data9 = this.data9;
        record.data10 = this.data10;
        record.data11 = this.data11;
        record.data12 = this.data12;
        record.data13 = this.data13;
        record.data14 = this.data14;
        record.data15 = this.data15;
        return record;
    }

    public void setData1Again(String value) {
        this.data1 = value;
    }

    @Override
    public String getSummary() {
        return this.data12;
    }

    @Override
    public void setSummary(String value) {
        this.data5 = value;
    }

    public void setData2Third(String value) {
        this.data2 = value;
    }

    @Override
    public long getMessageTime() {
        // Returns the row id, the field setMessageId and setRowId both write.
        return this.rowId;
    }

    @Override
    public void setRead(boolean value) {
        this.isPrimary = value;
    }

    public String getData12() {
        return this.data12;
    }

    public void setData9(String value) {
        this.data9 = value;
    }

    public String getData7() {
        return this.data7;
    }

    public void setData5Again(String value) {
        this.data5 = value;
    }

    public String getData10() {
        return this.data10;
    }

    public void setData1Third(String value) {
        this.data1 = value;
    }

    public String getData3Alt() {
        return this.data3;
    }

    public void setData8(String value) {
        this.data8 = value;
    }

    public void assignData1(String value) {
        // Goes through setMessageTitle, writing data1 like setData1, setData1Again and
        // setData1Third.
        this.setMessageTitle(value);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setData8Again(String value) {
        this.data8 = value;
    }

    @Override
    public String getTitleText() {
        return this.data10;
    }

    public String getData3Second() {
        return this.data3;
    }

    public void setData4Third(String value) {
        this.data4 = value;
    }

    /**
     * Returns the same value as getCurrentIndex.
     */
    public int getIndex() {
        return this.currentIndex;
    }

    public void setData14(String value) {
        this.data14 = value;
    }

    public String getData15() {
        return this.data15;
    }

    public void setRowId(long value) {
        this.rowId = value;
    }

    @Override
    public void setMessageId(long value) {
        this.rowId = value;
    }

    @Override
    public void setThreadId(long value) {
    }

    /**
     * The app's own data rows hang directly off their contact, so the raw contact is the contact.
     */
    @Override
    public long getRawContactId() {
        return this.contactId;
    }

    @Override
    public void setMessageTitle(String value) {
        this.data1 = value;
    }

    @Override
    public String getBodyText() {
        return this.data2;
    }
}
