/*
 * Holds one voicemail message row and maps it to and from the provider's column names through
 * ProviderRecord. Reads fill the fields by position from a cursor built with PROJECTION. Setters
 * both change a field and mark its column in changedColumns, so updateById and updateWhere send
 * only marked columns, while insertRow sends every column except _id.
 */
package com.sydera.branding.provider;

import android.content.ContentValues;

public class VoicemailMessage extends ProviderRecord{

	/**
	 * Order matters: readFromCursor reads columns by index 0 to 11 in exactly this order, so
	 * adding or moving a column means changing both together.
	 */
	static final String[] PROJECTION = new String[] {
		"_id",
		"identity",
		"uid",
		"message_id",
		"greeting_name",
		"create_time",
		"duration",
		"attachment",
		"deleted",
		"read",
		"type",
		"active"
	};

	private long rowId;
	private long senderId;
	private int uid;
	private String messageId;
	private String greetingName;
	private long createTime;
	private long duration;
	private String attachment;
	private boolean deleted;
	private boolean read;
	private int type;
	private boolean active;
	/**
	 * Not in PROJECTION or in either fill method, so it lives only in memory and is never read
	 * from or written to the provider.
	 */
	private boolean saved;

	/**
	 * Fields set here are not marked as changed, so an updateById right after this constructor
	 * sends nothing and returns 0 until a setter is called; insertRow still writes them all.
	 */
	public VoicemailMessage(long rowId, long senderId, int uid, String messageId, String greetingName, long createTime,
			long duration, String attachment, boolean deleted, boolean read, int type, boolean active) {
		super(VVMContentProvider.UriContract.GREETING_URI);
		this.rowId = rowId;
		this.senderId = senderId;
		this.uid = uid;
		this.messageId = messageId;
		this.greetingName = greetingName;
		this.createTime = createTime;
		this.duration = duration;
		this.attachment = attachment;
		this.deleted = deleted;
		this.read = read;
		this.type = type;
		this.active = active;
	}

	/**
	 * Copies only the column fields; in the copy changedColumns starts empty and saved starts
	 * false.
	 */
	public VoicemailMessage(VoicemailMessage copyMe) {
		super(VVMContentProvider.UriContract.GREETING_URI);
		this.rowId = copyMe.rowId;
		this.senderId = copyMe.senderId;
		this.uid = copyMe.uid;
		this.messageId = copyMe.messageId;
		this.greetingName = copyMe.greetingName;
		this.createTime = copyMe.createTime;
		this.duration = copyMe.duration;
		this.attachment = copyMe.attachment;
		this.deleted = copyMe.deleted;
		this.read = copyMe.read;
		this.type = copyMe.type;
		this.active = copyMe.active;
	}

	public VoicemailMessage() {
		super(VVMContentProvider.UriContract.GREETING_URI);
	}

	public boolean isActive() {
		return active;
	}

	public String getAttachment() {
		return attachment;
	}

	public long getCreateTime() {
		return createTime;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public long getDuration() {
		return duration;
	}

	public String getGreetingName() {
		return greetingName;
	}

	public long getSenderId() {
		return senderId;
	}

	public String getMessageId() {
		return messageId;
	}

	public boolean isRead() {
		return read;
	}

	public int getType() {
		return type;
	}

	public int getUid() {
		return uid;
	}

	public long getRowId() {
		return rowId;
	}
	
	public boolean isSaved(){
		return saved;
	}

	@Override  
	public String[] getProjection() {  
		return PROJECTION;
	}

	@Override
	protected boolean readFromCursor() {
		rowId= cursor.getLong(0);
		senderId=cursor.getLong(1);
		uid=cursor.getInt(2);
		messageId=cursor.getString(3);
		greetingName=cursor.getString(4);
		createTime=cursor.getLong(5);
		duration=cursor.getLong(6);
		attachment=cursor.getString(7);
		// Boolean columns are stored as integers, and only the value 1 reads as true.
		deleted=cursor.getInt(8)==1;
		read=cursor.getInt(9)==1;
		type=cursor.getInt(10);
		active=cursor.getInt(11)==1;
		return true;
	}
	
	public void setActive(boolean active) {
		changedColumns.add("active");
		this.active = active;
	}

	public void setAttachment(String attachment) {
		changedColumns.add("attachment");
		this.attachment = attachment;
	}

	@Override
	protected boolean fillAllValues() {
		// A fresh ContentValues replaces any earlier one; _id is left out, so an insert never
		// supplies the row id.
		values=new ContentValues();
		values.put("identity", senderId);
		values.put("uid", uid);
		values.put("message_id", messageId);
		values.put("greeting_name", greetingName);
		values.put("create_time", createTime);
		values.put("duration", duration);
		values.put("attachment", attachment);
		values.put("deleted", deleted);
		values.put("read", read);
		values.put("type", type);
		values.put("active", active);
		return true;
	}

	@Override
	protected boolean fillChangedValues(){
		// With no marked columns nothing is built and false is returned, which makes updateById
		// and updateWhere return 0 without calling the resolver; otherwise each put helper copies
		// a field only if its column name is in changedColumns, e.g. after setRead(true) only read
		// is sent.
		if(changedColumns.size()!=0){
			values=new ContentValues();
			putLong("identity", senderId);
			putInteger("uid", uid);
			putString("message_id", messageId);
			putString("greeting_name", greetingName);
			putLong("create_time", createTime);
			putLong("duration", duration);
			putString("attachment", attachment);
			putBoolean("deleted", deleted);
			putBoolean("read", read);
			putInteger("type", type);
			putBoolean("active", active);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Unlike the column setters, this marks no column.
	 */
	public void setSaved(boolean saved){
		this.saved = saved;
	}
	
	public void setCreateTime(long createTime) {
		changedColumns.add("create_time");
		this.createTime = createTime;
	}

	public void setDeleted(boolean deleted) {
		changedColumns.add("deleted");
		this.deleted = deleted;
	}

	public void setDuration(long duration) {
		changedColumns.add("duration");
		this.duration = duration;
	}

	public void setGreetingName(String greetingName) {
		changedColumns.add("greeting_name");
		this.greetingName = greetingName;
	}

	public void setSenderId(long senderId) {
		changedColumns.add("identity");
		this.senderId = senderId;
	}

	public void setMessageId(String messageId) {
		changedColumns.add("message_id");
		this.messageId = messageId;
	}

	public void setRead(boolean read) {
		changedColumns.add("read");
		this.read = read;
	}

	public void setType(int type) {
		changedColumns.add("type");
		this.type = type;
	}

	public void setUid(int uid) {
		changedColumns.add("uid");
		this.uid = uid;
	}

	public void setRowId(long rowId) {
		changedColumns.add("_id");
		this.rowId = rowId;
	}
}
