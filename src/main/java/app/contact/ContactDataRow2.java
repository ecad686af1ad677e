/*
 * Maps one row of the platform contacts Data table (ContactsContract.Data.CONTENT_URI) onto the
 * MessageCursor interface, so message-style code can read and write contact data columns.
 * bindCurrent copies the current cursor row into fields by position in PROJECTION. The interface
 * setters change a field and record its column name in validColumns, which canUpdate requires to
 * be non-empty before it builds ContentValues, while canDelete fills values with every data
 * column. Each interface method is tied to one fixed column, noted below.
 */
package app.contact;

import android.content.ContentValues;
import android.provider.ContactsContract;

import app.ui.callbacks.MessageCursor;
import com.sydera.myids.util.ContentContainer;

public class ContactDataRow2 extends ContentContainer implements MessageCursor {
    /**
     * Column order here is what bindCurrent relies on: index 24 is contact_id and 25 is data15,
     * which is not the order the fields are declared in. Adding or moving a column means updating
     * the matching cursor.getX(index) calls.
     */
    static final String[] PROJECTION = new String[]{
            "_id",
            "mimetype",
            "raw_contact_id",
            "is_primary",
            "is_super_primary",
            "data_version",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data9",
            "data10",
            "data11",
            "data12",
            "data13",
            "data14",
            "lookup",
            "display_name",
            "photo_id",
            "in_visible_group",
            "contact_id",
            "data15"};

    private long dataId;

    private String mimeType;

    private long rawContactId;

    /**
     * Holds the raw is_primary integer; isRead treats only the value 1 as true.
     */
    private int primary;

    private int superPrimary;

    private int dataVersion;

    private String data1;

    private String data2;

    private String data3;

    private String data4;

    private String data5;

    private String data6;

    private String data7;

    private String data8;

    private String data9;

    private String data10;

    private String data11;

    private String data12;

    private String data13;

    private String data14;

    /**
     * Kept as bytes because the data15 column can hold a blob; null when the column has any other
     * type.
     */
    private byte[] data15;

    private long contactId;

    private String lookupKey;

    private String displayName;

    private long photoId;

    private int inVisibleGroup;

    /**
     * Starts empty; fields keep their Java defaults until bindCurrent or the setters fill them.
     */
    public ContactDataRow2() {
        super(ContactsContract.Data.CONTENT_URI);
    }

    /**
     * Assigns every field directly and adds nothing to validColumns; only the setters record
     * changed columns.
     */
    public ContactDataRow2(long dataId, String mimeType, long rawContactId, int primary,
                           int superPrimary, int dataVersion, String data1, String data2, String data3,
                           String data4, String data5, String data6, String data7,
                           String data8, String data9, String data10, String data11,
                           String data12, String data13, String data14, byte[] data15,
                           long contactId, String lookupKey, String displayName, long photoId, int inVisibleGroup) {
        super(ContactsContract.Data.CONTENT_URI);
        this.dataId = dataId;
        this.mimeType = mimeType;
        this.rawContactId = rawContactId;
        this.primary = primary;
        this.superPrimary = superPrimary;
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
        this.contactId = contactId;
        this.lookupKey = lookupKey;
        this.displayName = displayName;
        this.photoId = photoId;
        this.inVisibleGroup = inVisibleGroup;
    }

    @Override
    public String getMessageText() {
        return this.data5;
    }

    @Override
    public String getSenderName() {
        // Reads data11, the column setStatusText writes.
        return this.data11;
    }

    @Override
    public void setSentAt(long value) {
        // Stores the long in contact_id, the same field getId returns.
        this.validColumns.add("contact_id");
        this.contactId = value;
    }

    @Override
    public void setRecipient(String value) {
        this.validColumns.add("data2");
        // Writes data2, the column getBodyText reads; getRecipient reads data9.
        this.data2 = value;
    }

    @Override
    public long getId() {
        // Returns contact_id, not the data row _id; the _id is exposed through getMessageTime.
        return this.contactId;
    }

    @Override
    public boolean isRead() {
        // Only is_primary == 1 counts as read; 0 or any other value reads as false.
        return this.primary == 1;
    }

    @Override
    public void setSubject(String value) {
        this.validColumns.add("data12");
        this.data12 = value;
    }

    @Override
    public String getSubjectText() {
        // Reads data3, the column setBody writes.
        return this.data3;
    }

    @Override
    public void setBody(String value) {
        this.validColumns.add("data3");
        this.data3 = value;
    }

    @Override
    public void setSenderNumber(String value) {
        this.validColumns.add("data8");
        this.data8 = value;
    }

    @Override
    public void setStatusText(String value) {
        this.validColumns.add("data11");
        this.data11 = value;
    }

    @Override
    protected boolean bindCurrent() {
        this.dataId = this.cursor.getLong(0);
        this.mimeType = this.cursor.getString(1);
        this.rawContactId = this.cursor.getLong(2);
        this.primary = this.cursor.getInt(3);
        this.superPrimary = this.cursor.getInt(4);
        this.dataVersion = this.cursor.getInt(5);
        this.data1 = this.cursor.getString(6);
        this.data2 = this.cursor.getString(7);
        this.data3 = this.cursor.getString(8);
        this.data4 = this.cursor.getString(9);
        this.data5 = this.cursor.getString(10);
        this.data6 = this.cursor.getString(11);
        this.data7 = this.cursor.getString(12);
        this.data8 = this.cursor.getString(13);
        this.data9 = this.cursor.getString(14);
        this.data10 = this.cursor.getString(15);
        this.data11 = this.cursor.getString(16);
        this.data12 = this.cursor.getString(17);
        this.data13 = this.cursor.getString(18);
        this.data14 = this.cursor.getString(19);
        this.lookupKey = this.cursor.getString(20);
        this.displayName = this.cursor.getString(21);
        this.photoId = this.cursor.getLong(22);
        this.inVisibleGroup = this.cursor.getInt(23);
        this.contactId = this.cursor.getLong(24);
        // data15 is only read when the column holds a blob
        if (this.cursor.getType(25) == 4) {
            this.data15 = this.cursor.getBlob(25);
        } else {
            this.data15 = null;
        }

        return true;
    }

    @Override
    protected boolean canDelete() {
        // Rebuilds values from scratch with mimetype, raw_contact_id, both primary flags,
        // data_version and data1 to data15, nulls included; _id, contact_id and the display
        // columns are left out.
        this.values = new ContentValues();
        this.values.put("mimetype", this.mimeType);
        this.values.put("raw_contact_id", this.rawContactId);
        this.values.put("is_primary", this.primary);
        this.values.put("is_super_primary", this.superPrimary);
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

    @Override
    protected boolean canUpdate() {
        // An empty validColumns means no setter has recorded a change, so no update values are
        // built.
        if (this.validColumns.size() == 0) {
            return false;
        } else {
            // Writes through the container's put helpers instead of values.put, and adds
            // display_name and photo_id, which canDelete omits.
            this.values = new ContentValues();
            this.putString("mimetype", this.mimeType);
            this.putLong("raw_contact_id", this.rawContactId);
            this.putInteger("is_primary", this.primary);
            this.putInteger("is_super_primary", this.superPrimary);
            this.putInteger("data_version", this.dataVersion);
            this.putString("data1", this.data1);
            this.putString("data2", this.data2);
            this.putString("data3", this.data3);
            this.putString("data4", this.data4);
            this.putString("data5", this.data5);
            this.putString("data6", this.data6);
            this.putString("data7", this.data7);
            this.putString("data8", this.data8);
            this.putString("data9", this.data9);
            this.putString("data10", this.data10);
            this.putString("data11", this.data11);
            this.putString("data12", this.data12);
            this.putString("data13", this.data13);
            this.putString("data14", this.data14);
            this.putBlob("data15", this.data15);
            this.putString("display_name", this.displayName);
            this.putLong("photo_id", this.photoId);
            return true;
        }
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public void setLabelText(String value) {
        this.validColumns.add("data9");
        this.data9 = value;
    }

    @Override
    public String getAttachmentName() {
        return this.data1;
    }

    @Override
    public String getTimeText() {
        return this.data6;
    }

    @Override
    public void setPreview(String value) {
        this.validColumns.add("mimetype");
        // Writes the mimetype column, the same field getPreviewText returns; in the Data table
        // that value decides what kind of data the row holds.
        this.mimeType = value;
    }

    @Override
    public String getFolder() {
        // Reads data14, the column setFolderName writes.
        return this.data14;
    }

    @Override
    public String getPreviewText() {
        return this.mimeType;
    }

    @Override
    public void setFolderName(String value) {
        this.validColumns.add("data14");
        this.data14 = value;
    }

    @Override
    public int getUnreadCount() {
        // Returns data_version, the field setPriorityLevel writes.
        return this.dataVersion;
    }

    @Override
    public void setAttachmentName(String value) {
        this.validColumns.add("data6");
        this.data6 = value;
    }

    @Override
    public String getRecipient() {
        return this.data9;
    }

    @Override
    public ContentContainer getMessage() {
        // Returns this object, so message callers work on the same container and its recorded
        // changes.
        return this;
    }

    @Override
    public String getReplyTo() {
        return this.data7;
    }

    @Override
    public void setReplyTo(String value) {
        this.validColumns.add("data13");
        this.data13 = value;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public String getNote() {
        return this.data13;
    }

    @Override
    public void setPriorityLevel(int value) {
        this.validColumns.add("data_version");
        this.dataVersion = value;
    }

    @Override
    public void setCategory(String value) {
        this.validColumns.add("data7");
        this.data7 = value;
    }

    @Override
    public String getCategory() {
        // Reads data8, which setSenderNumber writes; setCategory writes data7, which getReplyTo
        // reads.
        return this.data8;
    }

    @Override
    public void setFolderValue(String value) {
        this.validColumns.add("data10");
        this.data10 = value;
    }

    @Override
    public void setAuthor(String value) {
        this.validColumns.add("data4");
        this.data4 = value;
    }

    @Override
    public void setMessageId(long value) {
        this.validColumns.add("_id");
        // Marks _id as changed; getMessageTime returns this value.
        this.dataId = value;
    }

    @Override
    public String getAuthor() {
        return this.data4;
    }

    /**
     * Has no body, so the read time is not stored in any column of this row.
     */
    @Override
    public void setReadAt(long value) {
    }

    public byte[] getData15() {
        return this.data15;
    }

    @Override
    public String getSummary() {
        // Reads data12, the column setSubject writes.
        return this.data12;
    }

    @Override
    public void setSummary(String value) {
        this.validColumns.add("data5");
        this.data5 = value;
    }

    public int getInVisibleGroup() {
        return this.inVisibleGroup;
    }

    @Override
    public long getMessageTime() {
        return this.dataId;
    }

    @Override
    public void setRead(boolean value) {
        this.validColumns.add("is_primary");
        // Stores true as 1 and false as 0 in is_primary, so isRead afterwards returns the value
        // passed here.
        this.primary = value ? 1 : 0;
    }

    public int getSuperPrimary() {
        return this.superPrimary;
    }

    public String getLookupKey() {
        return this.lookupKey;
    }

    public long getPhotoId() {
        return this.photoId;
    }

    @Override
    public void setThreadId(long value) {
        this.validColumns.add("raw_contact_id");
        // The thread id is stored as raw_contact_id, which getRawContactId returns.
        this.rawContactId = value;
    }

    @Override
    public void setMessageTitle(String value) {
        this.validColumns.add("data1");
        this.data1 = value;
    }

    @Override
    public long getRawContactId() {
        return this.rawContactId;
    }

    public void setData15(byte[] value) {
        // Marks data15 changed; canUpdate writes it through putBlob.
        this.validColumns.add("data15");
        this.data15 = value;
    }

    @Override
    public String getTitleText() {
        return this.data10;
    }

    @Override
    public String getBodyText() {
        return this.data2;
    }
}
