/*
 * Interface for a cursor-like object over message records, pairing per-row getters and setters
 * with storage operations. Its storage methods follow the same shapes as those on the contact
 * cursor interface. searchSorted, loadById, get and next return booleans, and updateById,
 * updateWhere, deleteById, deleteWhere, deleteAll and countWhere return an int. Unlike the contact
 * interface, it exposes getBaseUri but no setter for it, and it has none of the key/values/label
 * parameter methods.
 */
package app.ui.callbacks;

import android.net.Uri;

import com.sydera.myids.util.ContentContainer;

public interface MessageCursor {

    public int count();

    public long getId();

    public long getRawContactId();

    public String getAuthor();

    public String getRecipient();

    public String getSummary();

    public void setThreadId(long threadId);

    public boolean isRead();

    public String getAttachmentName();

    public void setAttachmentName(String attachmentName);

    public long getMessageTime();

    public String getPreviewText();

    public void setSubject(String subject);

    public void setMessageTitle(String title);

    public void setRead(boolean read);

    public void setBody(String body);

    public void setCategory(String category);

    public void setRecipient(String recipient);

    public void setSenderNumber(String senderNumber);

    public void setAuthor(String author);

    public void setStatusText(String statusText);

    public void setLabelText(String labelText);

    public int getUnreadCount();

    public String getTitleText();

    public String getSubjectText();

    public String getBodyText();

    public String getTimeText();

    public void setFolderName(String folderName);

    public void setFolderValue(String folderValue);

    public void setPreview(String preview);

    public void setReplyTo(String replyTo);

    public void setSummary(String summary);

    /**
     * Takes the send time as a long, like setReadAt below.
     */
    public void setSentAt(long setSentAt);

    public void setPriorityLevel(int level);

    public void setReadAt(long dateRead);

    public void setMessageId(long messageId);

    public String getSenderName();

    public ContentContainer getMessage();

    public String getMessageText();

    public String getCategory();

    public String getNote();

    public String getReplyTo();

    public String getFolder();
    
    /**
     * close is part of the contract.
     */
    public void close();

    public boolean insert();

    public boolean loadById(long id);

    public Uri getBaseUri();

    public int updateById(long id);

    public int updateWhere(String selection, String[] selectionArgs);

    public int deleteById(long id);

    public int deleteAll();

    public boolean get();

    public boolean next();

    /**
     * The selection, selectionArgs and sortOrder parameters match a ContentResolver query's where
     * clause, arguments and order.
     */
    public boolean searchSorted(String selection, String[] selectionArgs, String sortOrder);

    public int countWhere(String selection, String[] selectionArgs);

    public int deleteWhere(String selection, String[] selectionArgs);
}
