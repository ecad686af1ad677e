/*
 * Maps one row of the scratch content provider table: a row id, an owning identity, a type, and
 * fifteen text columns data1 to data15. It extends ContentContainer and uses the inherited cursor,
 * values, resolver and baseUri members. bindCurrent fills the fields from the current cursor row
 * by column position. canDelete rebuilds values from the fields. deleteByIdentity removes every
 * row of one identity. The SerializedName tags repeat the column names, so Gson JSON of a row uses
 * the same keys as the table.
 */
package app.contact;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.provider.ScratchContentProvider.ScratchContract;
import com.sydera.myids.util.ContentContainer;

public class ContactDataRow extends ContentContainer {
    /**
     * Serialized as "_id"; canDelete never puts it into values, so the row id is read from the
     * table but never written back through values.
     */
    @SerializedName("_id")
    private long               rowId;
    @SerializedName("identity")
    private long               identity;
    @SerializedName("type")
    private int                type;
    @SerializedName("data1")
    private String             data1;
    @SerializedName("data2")
    private String             data2;
    @SerializedName("data3")
    private String             data3;
    @SerializedName("data4")
    private String             data4;
    @SerializedName("data5")
    private String             data5;
    @SerializedName("data6")
    private String             data6;
    @SerializedName("data7")
    private String             data7;
    @SerializedName("data8")
    private String             data8;
    @SerializedName("data9")
    private String             data9;
    @SerializedName("data10")
    private String             data10;
    @SerializedName("data11")
    private String             data11;
    @SerializedName("data12")
    private String             data12;
    @SerializedName("data13")
    private String             data13;
    @SerializedName("data14")
    private String             data14;
    @SerializedName("data15")
    private String             data15;


    /**
     * Both constructors bind the instance to ScratchContract.CONTENT_URI, so every read and delete
     * here targets that table.
     */
    public ContactDataRow()
    {
        super(ScratchContract.CONTENT_URI);
    }


    public ContactDataRow(long rowId,long identity,int type, String data1,
                          String data2,
                          String data3,
                          String data4,
                          String data5,
                          String data6,
                          String data7,
                          String data8,
                          String data9,
                          String data10,
                          String data11,
                          String data12,
                          String data13,String data14,String data15)
    {
        super(ScratchContract.CONTENT_URI);
        this.rowId = rowId;
        this.identity=identity;
        this.type = type;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.data4= data4;
        this.data5 = data5;
        this.data6= data6;
        this.data7 = data7;
        this.data8 = data8;
        this.data9 = data9;
        this.data10= data10;
        this.data11 = data11;
        this.data12 = data12;
        this.data13 = data13;
        this.data14 = data14;
        this.data15 = data15;
    }

    public String getData5() {
        return data5;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public String getData11() {
        return data11;
    }

    /**
     * Stores the id as its decimal text, for example 42 becomes "42".
     */
    public void setData1FromId(long id) {
        this.data1 = id + "";
    }

    public void setIdentity(long identity)
    {
        this.identity=identity;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public void setData12(String data12) {
        this.data12 = data12;
    }

    public String getData3() {
        return data3;
    }

    /**
     * Writes the same field as setData3; both names exist and are interchangeable.
     */
    public void setData3Text(String data3) {
        this.data3 = data3;
    }

    public void  setData8(String data8)
    {
        this.data8=data8;
    }

    public void  setData11(String data11)
    {
        this.data11=data11;
    }



    /**
     * Reads by fixed position: 0 is _id, 1 is identity, 2 is type, and 3 to 17 are data1 to
     * data15. The query projection must list the columns in exactly this order, or fields silently
     * get the wrong columns. It always returns true.
     */
    @Override
    protected boolean bindCurrent() {
        rowId = cursor.getLong(0);
        identity=cursor.getLong(1);
        type = cursor.getInt(2);
        data1 = cursor.getString(3);
        data2 = cursor.getString(4);
        data3 = cursor.getString(5);
        data4= cursor.getString(6);
        data5 = cursor.getString(7);
        data6= cursor.getString(8);
        data7 = cursor.getString(9);
        data8 = cursor.getString(10);
        data9 = cursor.getString(11);
        data10= cursor.getString(12);
        data11 = cursor.getString(13);
        data12 = cursor.getString(14);
        data13 = cursor.getString(15);
        data14 = cursor.getString(16);
        data15 = cursor.getString(17);
        return true;
    }

    /**
     * Replaces the inherited values with a new ContentValues of 17 entries (identity, type and
     * data1 to data15, without _id), taken from the current fields. It always returns true.
     */
    @Override
    protected boolean canDelete() {
        values = new ContentValues();
        values.put("identity",identity);
        values.put("type",type);
        values.put("data1",data1);
        values.put("data2",data2);
        values.put("data3",data3);
        values.put("data4",data4);
        values.put("data5",data5);
        values.put("data6",data6);
        values.put("data7",data7);
        values.put("data8",data8);
        values.put("data9",data9);
        values.put("data10",data10);
        values.put("data11",data11);
        values.put("data12",data12);
        values.put("data13",data13);
        values.put("data14",data14);
        values.put("data15",data15);
        return true;
    }

    public void setData9(String data9) {
        this.data9 = data9;
    }

    public String getData1() {
        return data1;
    }

    public String getData6() {
        return data6;
    }

    public String getData14() {
        return data14;
    }

    public void setData14Text(String data14) {
        this.data14 = data14;
    }

    public void setData6Text(String data6) {
        this.data6 = data6;
    }

    /**
     * Several columns have both a plain and a "Text" accessor that reach the same field, for
     * example getData9Text here and setData9 above.
     */
    public String getData9Text() {
        return data9;
    }

    public String getData7() {
        return data7;
    }

    public void setData13( String data13){this.data13 = data13;}

    public String getData13Text() {
        return data13;
    }

    public long getIdentity() {
        return identity;
    }

    public void setData7Text(String data7) {
        this.data7 = data7;
    }

    public String getData8Text() {
        return data8;
    }

    public void setData10(String data10) {
        this.data10 = data10;
    }

    public void setData4Text(String data4) {
        this.data4 = data4;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getData4() {
        return data4;
    }

    /**
     * Builds a new row bound to the same URI and copies every field, rowId included, so the copy
     * points at the same table row. Strings are immutable, so later setter calls on either row do
     * not affect the other. The mixed plain and "Text" accessors used here each read or write the
     * same field as their partner.
     */
    public ContactDataRow copy() {

        ContactDataRow newDataRow = new ContactDataRow();

        newDataRow.setRowId(this.getRowId());
        newDataRow.setIdentity(this.getIdentity());
        newDataRow.setType(this.getType());
        newDataRow.setData1(this.getData1());
        newDataRow.setData2(this.getData2Text());
        newDataRow.setData3Text(this.getData3());
        newDataRow.setData4Text(this.getData4());
        newDataRow.setData5 (this.getData5());
        newDataRow.setData6Text (this.getData6());
        newDataRow.setData7Text(this.getData7());
        newDataRow.setData8(this.getData8Text());
        newDataRow.setData9(this.getData9Text());
        newDataRow.setData10(this.getData10Text());
        newDataRow.setData11(this.getData11());
        newDataRow.setData12(this.getData12Text());
        newDataRow.setData13(this.getData13Text());
        newDataRow.setData14Text(this.getData14());
        newDataRow.setData15(this.getData15());

        return newDataRow;
    }

	public String getData12Text() {
		return data12;
	}

    public void setData5(String data5) {
        this.data5 = data5;
    }
    /**
     * Deletes every scratch row whose identity column equals the argument, not this row's own
     * identity; for example 7 becomes the selection argument "7". canDelete always returns true
     * here, so the delete always runs, and as a side effect values is rebuilt. It returns the
     * resolver's count of removed rows, or 0 if canDelete returned false.
     */
    public int deleteByIdentity(long idtty)
    {
        int rowCount = 0;

        if (canDelete())
        {
            rowCount = MAMContentResolverManagement.delete(resolver, baseUri, "identity=?", new String[]{idtty + ""});
        }
        return rowCount;
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Same field as getData1.
     */
    public String getData1Text() {
        return data1;
    }

    public String getData15() {
        return data15;
    }

    public String getData2() {
        return data2;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public int getType() {
        return type;
    }

    public String getData3Text() {
        return data3;
    }

    public String getData10Text() {
        return data10;
    }
    public void setData15(String data15){this.data15 = data15;}

	/**
	 * Same field as getData2; setData2Text below likewise writes the same field as setData2.
	 */
	public String getData2Text() {
		return data2;
	}

	public void setData2Text(String data2) {
		this.data2 = data2;
	}

	public void setType(int type) {
		this.type = type;
	}
}
