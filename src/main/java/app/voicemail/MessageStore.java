/*
 * Reads and writes voicemail message rows behind VVMContentProvider.UriContract.MESSAGE_URI,
 * sending every query, update and delete through MAMContentResolverManagement. Most methods filter
 * by an identity value plus a uid, message_id or type column. Update methods build ContentValues,
 * run one provider update and return the count of changed rows, or 0 when the resolver is null or
 * the call throws. Query methods either gather one column into a list or map a row to a
 * MessageRecord, using readMessageFromCursor for the first row or cursorToMessage for the current
 * row; both helpers close the cursor. countUnreadInbox runs InboxLoadTask on a background thread
 * and blocks until it returns.
 */
package app.voicemail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.branding.provider.VvmDatabaseHelper;
import com.sydera.myids_vvm.sms.Utils;
import app.log.SecureLog;
import app.main.VvmApp;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * No rows are cached between calls, so each method sees the table as it is when called and the
 * methods can be called in any order.
 */
public class MessageStore {
    /**
     * Supplies the content resolver for every provider call except InboxLoadTask's, and is passed
     * to startSyncService in addMessage.
     */
    private Context context;
    /**
     * Log tag used by most SecureLog calls here; InboxLoadTask reads it through the enclosing
     * instance.
     */
    private String tag = "MessageServerHandler";

    public MessageStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the unread count from InboxLoadTask, or 0 if waiting is interrupted or the task
     * throws; both exceptions are printed and then dropped.
     */
    public int countUnreadInbox() {
        int inboxCount = 0;
        try {
            // A new task is built on every call because an AsyncTask instance can be executed only
            // once; get() holds the calling thread until doInBackground has returned.
            inboxCount = new InboxLoadTask().execute((Void) null).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return inboxCount;
    }

    /**
     * File.delete removes a file or an empty directory only; for a non-empty directory or a
     * missing path it returns false, and a debug line is logged instead of an exception.
     */
    public void deleteFile(String path) {
        try {
            File directory = new File(path);
            if (!directory.delete()) {
                SecureLog.debug(MessageStore.class.getName(), "Deletion of directory failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches rows with the given uid and identity whose type is 2 and whose locally_deleted
     * equals the type argument, then writes the new flag and sets type to 0. For example, type 0
     * with locallyDeleted true turns a type 2 row flagged 0 into a type 0 row flagged 1, while a
     * type 2 row already flagged 1 is not matched. Returns the count of changed rows.
     */
    public int updateLocallyDeletedForUidType(String uid, boolean locallyDeleted, int type, long identity) {
        int rowsUpdated = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();

            values.put("locally_deleted", locallyDeleted ? 1 : 0);
            values.put("type", 0);
            if (resolver != null) {
                // The four selection arguments bind in order to uid, type, locally_deleted and
                // identity, so the type parameter lands in the locally_deleted slot.
                rowsUpdated = MAMContentResolverManagement.update(resolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid =? AND type =? AND locally_deleted =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(2), String.valueOf(type), String.valueOf(identity)});
                SecureLog.info(tag, "update message values into database successfully" + values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    public int updateLocallyDeletedForType(String uid, boolean locallyDeleted, int type, long identity) {
        int rowsUpdated = 0;
        try {
            // With type 1, only the flag changes, and every row for the uid and identity matches
            // whatever its type. With any other value, only type 0 rows match, and they move to
            // type 2 along with the flag. For example, type 3 with locallyDeleted false gives a
            // type 0 row type 2 and locally_deleted 0.
            if (type == 1) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("locally_deleted", locallyDeleted ? 1 : 0);
                if (resolver != null) {
                    // Only the type 1 branch has its own catch. Either way a failed update leaves
                    // rowsUpdated at 0.
                    try {
                        rowsUpdated = MAMContentResolverManagement.update(resolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(identity)});
                        SecureLog.info(tag, "update message values into database successfully" + values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();

                values.put("locally_deleted", locallyDeleted ? 1 : 0);
                values.put("type", 2);
                if (resolver != null) {
                    // The literal 0 in the arguments is the type the rows must have before the
                    // update, and the 2 in values is the type they get.
                    rowsUpdated = MAMContentResolverManagement.update(resolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid =? AND type =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(0), String.valueOf(identity)});
                    SecureLog.info(tag, "update message values into database successfully" + values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Sets the flag on every row for the uid and identity regardless of type, the same write as
     * the type 1 branch of updateLocallyDeletedForType.
     */
    public int updateLocallyDeletedForUid(String uid, boolean locallyDeleted, long identity) {
        int rowsUpdated = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("locally_deleted", locallyDeleted ? 1 : 0);
            if (resolver != null) {
                rowsUpdated = MAMContentResolverManagement.update(resolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(identity)});
                SecureLog.info(tag, "update message values into database successfully" + values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Copies msg's attachment value into every row with msg's uid and the given identity, across
     * all types; the record's own identity field is not consulted.
     */
    public int updateAttachment(MessageRecord msg, long identity) {
        int rowsUpdated = 0;
        try {
            ContentResolver localContentResolver = this.context.getContentResolver();
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("attachment", msg.getAttachment());
            if (localContentResolver != null) {
                try {
                    // The uid comes from the record and the identity from the parameter, so both
                    // must refer to the same account for a row to match.
                    rowsUpdated = MAMContentResolverManagement.update(localContentResolver, VVMContentProvider.UriContract.MESSAGE_URI, localContentValues, "uid=? AND identity=?", new String[]{String.valueOf(msg.getUid()), String.valueOf(identity)});
                    SecureLog.info(this.tag, "update message values into database successfully" + localContentValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Same write as updateAttachment but limited to type 0 rows, with the uid and the values
     * logged before the update.
     */
    public int updateAttachmentForInbox(MessageRecord msg, long identity) {
        int rowsUpdated = 0;
        try {
            SecureLog.info(this.tag, "Uid :" + msg.getUid());
            ContentResolver contentResolver = this.context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("attachment", msg.getAttachment());
            SecureLog.info(this.tag, "contentValues :" + values);
            if (contentResolver != null) {
                try {
                    rowsUpdated = MAMContentResolverManagement.update(contentResolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid=? AND type =? AND identity =?", new String[]{String.valueOf(msg.getUid()), String.valueOf(0), String.valueOf(identity)});
                    SecureLog.info(this.tag, "update message values into database successfully" + values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Writes msg's vm_to_text value into type 0 rows with msg's uid and the given identity, and
     * returns the count of changed rows.
     */
    public int updateTranscription(MessageRecord msg, long identity) {
        int rowsUpdated = 0;
        try {
            SecureLog.info(this.tag, "Uid :" + msg.getUid());
            ContentResolver contentResolver = this.context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("vm_to_text", msg.getVmToText());
            SecureLog.info(this.tag, "contentValues :" + contentValues);
            if (contentResolver != null) {
                try {
                    rowsUpdated = MAMContentResolverManagement.update(contentResolver, VVMContentProvider.UriContract.MESSAGE_URI, contentValues, "uid=? AND type =? AND identity =?", new String[]{String.valueOf(msg.getUid()), String.valueOf(0), String.valueOf(identity)});
                    SecureLog.info(this.tag, "update message values into database successfully" + contentValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Finds rows by message_id instead of uid and overwrites the flag, the type and the uid in one
     * update, so a row can change type and take a new uid in one step.
     */
    public int updateMessage(String messageId, boolean locallyDeleted, int type, String uid, long identity) {
        int rowsUpdated = 0;
        try {
            String selection = "message_id = ? AND identity = ?";
            // Concatenating with an empty string gives the same decimal digits as
            // String.valueOf(identity).
            String[] selectionArgs = {messageId, identity + ""};
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("locally_deleted", locallyDeleted ? 1 : 0);
            values.put("type", type);
            values.put("uid", uid);

            if (resolver != null) {
                rowsUpdated = MAMContentResolverManagement.update(resolver, VVMContentProvider.UriContract.MESSAGE_URI, values, selection, selectionArgs);
                SecureLog.info(tag, "update message values into database successfully" + values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Attachment update limited to type 2 rows, the counterpart of updateAttachmentForInbox, which
     * targets type 0.
     */
    public int updateAttachmentForType(MessageRecord msg, long identity) {
        int rowsUpdated = 0;
        try {
            ContentResolver contentResolver = this.context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("attachment", msg.getAttachment());
            if (contentResolver != null) {
                try {
                    rowsUpdated = MAMContentResolverManagement.update(contentResolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid=? AND type =? AND identity =?", new String[]{String.valueOf(msg.getUid()), String.valueOf(2), String.valueOf(identity)});
                    SecureLog.info(this.tag, "update message values into database successfully" + values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Updates the read flag on type 0 rows only. updateReadType covers type 2.
     */
    public int updateReadInbox(String uid, boolean read, long identity) {
        int rowsUpdated = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("read", read ? 1 : 0);
            if (resolver != null) {
                // The read flag is stored as 1 or 0, and only rows with this uid, type 0 and the
                // identity change.
                rowsUpdated = MAMContentResolverManagement.update(resolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid =? AND type =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(0), String.valueOf(identity)});
                SecureLog.info(tag, "update message values into database successfully" + values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Counterpart of updateReadInbox for type 2 rows; rows of other types with the same uid are
     * left unchanged.
     */
    public int updateReadType(String uid, boolean read, long identity) {
        int rowsUpdated = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("read", read ? 1 : 0);
            if (resolver != null) {
                rowsUpdated = MAMContentResolverManagement.update(resolver, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid =? AND type =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(2), String.valueOf(identity)});
                SecureLog.info(tag, "update message values into database successfully" + values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * The record inserts its own row through insertRow, and only then is the sync service started.
     * If insertRow throws, the service is not started, and only the exception message is logged.
     */
    public void addMessage(MessageRecord message) {
        try {
            message.insertRow();
            VvmApp.getConfig().startSyncService(context);
        } catch (Exception e) {
            SecureLog.error(tag, "addMessage - exception: " + e.getMessage());
        }
    }

    /**
     * Deletes every row for the uid and identity whatever its type, and logs the deleted-row count
     * the provider returns.
     */
    public void deleteMessageByUid(String uid, long identity) {
        try {
            System.out.println("Comment deleted with id: " + uid);
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                int status = MAMContentResolverManagement.delete(resolver, VVMContentProvider.UriContract.MESSAGE_URI, "uid =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(identity)});
                SecureLog.info(tag, "delete status:" + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only rows of the given type, so the same uid stays present under its other types.
     */
    public void deleteMessagesByType(String uid, int type, long identity) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                MAMContentResolverManagement.delete(resolver, VVMContentProvider.UriContract.MESSAGE_URI, "uid =? AND type =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(type), String.valueOf(identity)});
                SecureLog.info(tag, "delete message from database successfully");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by message_id rather than uid, across all types for the identity; the removed-row
     * count is neither returned nor logged.
     */
    public void deleteMessageById(String messageId, long identity) {
        try {
            System.out.println("Comment deleted with id: " + messageId);
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                MAMContentResolverManagement.delete(resolver, VVMContentProvider.UriContract.MESSAGE_URI, "message_id =? AND identity=?", new String[]{String.valueOf(messageId), String.valueOf(identity)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed-type form of deleteMessagesByType with type 2.
     */
    public void deleteType2MessageByUid(String uid, long identity) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                MAMContentResolverManagement.delete(resolver, VVMContentProvider.UriContract.MESSAGE_URI, "uid =? AND type =? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(2), String.valueOf(identity)});
                SecureLog.info(tag, "delete message from database successfully");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the uid values of rows whose type is 5 or 6 for the identity; each OR branch
     * repeats the identity test so that rows of other identities stay out. Returns an empty list
     * when nothing matches or the query throws.
     */
    public ArrayList<String> getPendingUids(long identity) {
        ArrayList<String> uids = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "(type =? AND identity=?) OR (type =?  AND identity=?)";
            String[] selectionArgs = {String.valueOf(5), String.valueOf(identity), String.valueOf(6), String.valueOf(identity)};
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, selectionArgs, null);
            // moveToFirst is false for an empty cursor, so the loop is skipped and the empty list
            // falls through to the final return.
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    // getColumnIndex relies on MESSAGE_PROJECTION containing uid; the value is
                    // read as text here, while cursorToMessage reads the same column as an int.
                    uids.add(messageCursor.getString(messageCursor.getColumnIndex("uid")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return uids;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return uids;
    }

    /**
     * Lists the uid values of type 0 rows for the identity. Exceptions are swallowed without
     * logging, so a failure partway through returns the uids gathered until then.
     */
    public ArrayList<String> getInboxUids(long identity) {
        ArrayList<String> uids = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type=? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(0), String.valueOf(identity)}, null);

            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    uids.add(messageCursor.getString(messageCursor.getColumnIndex("uid")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return uids;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return uids;
    }

    /**
     * Same selection and column as getInboxUids; only the spacing in the selection text differs.
     */
    public ArrayList<String> getInboxMessageUids(long identity) {
        ArrayList<String> uids = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type = ? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(0), String.valueOf(identity)}, null);
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    uids.add(messageCursor.getString(messageCursor.getColumnIndex("uid")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return uids;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return uids;
    }

    /**
     * Type 0 rows for the identity whose locally_deleted equals 0. Rows flagged 1, or holding
     * NULL, fail the equality test and are left out.
     */
    public ArrayList<String> getUnsyncedInboxUids(long identity) {
        ArrayList<String> uids = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type =? AND locally_deleted =? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(0), "0", String.valueOf(identity)}, null);
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    uids.add(messageCursor.getString(messageCursor.getColumnIndex("uid")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return uids;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return uids;
    }

    /**
     * Every uid for the identity across all types, so a uid stored under two types appears twice
     * in the list.
     */
    public ArrayList<String> getUidsForIdentity(long identity) {
        ArrayList<String> uids = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(identity)}, null);
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    uids.add(messageCursor.getString(messageCursor.getColumnIndex("uid")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return uids;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return uids;
    }

    /**
     * Returns the message_id values of rows of the given type flagged locally_deleted 1 for the
     * identity; getLocallyDeletedUids uses the same selection but returns uid.
     */
    public ArrayList<String> getLocallyDeletedMessageIds(int type, long identity) {
        ArrayList<String> messageIds = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type =? AND locally_deleted =? AND identity=?";
            // The flag is passed as the text 1, matching the integer 1 that the update methods
            // store for true.
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(type), "1", String.valueOf(identity)}, null);
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    messageIds.add(messageCursor.getString(messageCursor.getColumnIndex("message_id")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return messageIds;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return messageIds;
    }

    /**
     * Same rows as getLocallyDeletedMessageIds, but the uid column is collected, and the result
     * list keeps the name messageIds.
     */
    public ArrayList<String> getLocallyDeletedUids(int type, long identity) {
        ArrayList<String> messageIds = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type =? AND locally_deleted =? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(type), "1", String.valueOf(identity)}, null);
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    messageIds.add(messageCursor.getString(messageCursor.getColumnIndex("uid")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return messageIds;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return messageIds;
    }

    /**
     * message_id values of type 2 rows for the identity; errors are dropped silently here, while
     * getType2Uids logs them.
     */
    public ArrayList<String> getType2MessageIds(long identity) {
        ArrayList<String> messageIds = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type=? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(2), String.valueOf(identity)}, null);
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    messageIds.add(messageCursor.getString(messageCursor.getColumnIndex("message_id")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return messageIds;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return messageIds;
    }

    /**
     * uid values of type 2 rows for the identity.
     */
    public ArrayList<String> getType2Uids(long identity) {
        ArrayList<String> uids = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type =? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(2), String.valueOf(identity)}, null);
            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    uids.add(messageCursor.getString(messageCursor.getColumnIndex("uid")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return uids;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return uids;
    }

    /**
     * message_id values of type 6 rows for the identity; an exception returns whatever was
     * collected before it, without logging.
     */
    public ArrayList<String> getType6MessageIds(long identity) {
        ArrayList<String> messageIds = new ArrayList<>();
        Cursor messageCursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type=? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(6), String.valueOf(identity)}, null);

            if (messageCursor != null && messageCursor.moveToFirst()) {
                while (!messageCursor.isAfterLast()) {
                    messageIds.add(messageCursor.getString(messageCursor.getColumnIndex("message_id")));
                    messageCursor.moveToNext();
                }
                messageCursor.close();
                return messageIds;
            }
            if (messageCursor != null) {
                messageCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return messageIds;
    }

    /**
     * Returns null only when the query throws or yields no cursor. With zero matching rows,
     * readMessageFromCursor still returns a new MessageRecord with default fields, so a null check
     * does not detect a missing row.
     */
    public MessageRecord getMessageByUidType5(String uid, long identity) {
        Cursor messageCursor;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "uid =? AND type =? AND identity=?";

            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(uid), String.valueOf(5), String.valueOf(identity)}, null);

            if (messageCursor == null) return null;
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
            return null;
        }

        // readMessageFromCursor calls moveToFirst itself, so the result of this call does not
        // affect which row is read.
        messageCursor.moveToFirst();

        MessageRecord message = this.readMessageFromCursor(messageCursor);

        messageCursor.close();
        return message;
    }

    /**
     * Unlike the type-specific lookups, this returns null when no row matches, because
     * readMessageFromCursor is reached only after moveToFirst succeeds. When several types share
     * the uid, the first row the provider returns is used.
     */
    public MessageRecord getMessageByUid(String uid, long identity) {
        MessageRecord message = null;
        Cursor messageCursor;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "uid=? AND identity=?";

            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(uid), String.valueOf(identity)}, null);
            if (messageCursor == null) return message;
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
            return message;
        }
        if (messageCursor.moveToFirst()) {
            message = this.readMessageFromCursor(messageCursor);
        }
        messageCursor.close();
        return message;
    }

    /**
     * Type 0 lookup by uid; as with getMessageByUidType5, an empty result gives a blank
     * MessageRecord rather than null.
     */
    public MessageRecord getInboxMessageByUid(String uid, long identity) {
        Cursor messageCursor;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "uid =? AND type =? AND identity=?";

            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(uid), String.valueOf(0), String.valueOf(identity)}, null);
            if (messageCursor == null) return null;
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
            return null;
        }

        messageCursor.moveToFirst();

        MessageRecord message = this.readMessageFromCursor(messageCursor);
        messageCursor.close();
        return message;
    }

    // Reads the row at the cursor's current position and closes the cursor.
    public MessageRecord cursorToMessage(Cursor cursor) {
        MessageRecord message = new MessageRecord();
        // Any exception from a getter is swallowed, so the record keeps the fields set before it
        // and the remaining fields keep their defaults.
        try {
            // A null cursor yields a MessageRecord with every field at its default value.
            if (cursor != null) {
                message.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
                message.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                message.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
                // Boolean.parseBoolean is true only for the text true in any letter case, so a
                // column holding 1 maps to false; read and locally_deleted, by contrast, are
                // compared with 1 as integers.
                message.setDeleted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("deleted"))));
                // The column names for alias, label and note are taken from the app config at call
                // time; if a name is not among the cursor's columns, getColumnIndex returns -1.
                message.setAlias(cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getBaseUrl())));
                message.setLabel(cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getSessionId())));
                message.setNote(cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getEncryptionKey())));
                message.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1);
                message.setLocallyDeleted(cursor.getInt(cursor.getColumnIndex("locally_deleted")) == 1);
                message.setSensitive(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("sensitive"))));
                message.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
                message.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                message.setCallbackNumber(cursor.getString(cursor.getColumnIndex("callback_number")));
                message.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                message.setModifiedTime(cursor.getLong(cursor.getColumnIndex("modified_time")));
                // identity is read as an int, while the lookup methods here take identity as a
                // long.
                message.setIdentity(cursor.getInt(cursor.getColumnIndex("identity")));
                message.setReplied(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("replied"))));
                message.setType(cursor.getInt(cursor.getColumnIndex("type")));
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed here even when mapping fails, so callers must not read it
            // afterwards.
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * No sort order, so the last of the identity's type 0 rows is taken, in whatever order the
     * provider returns. Returns null when it has none or the query fails.
     */
    public MessageRecord getLatestInboxMessage(long identity) {
        MessageRecord message = null;
        Cursor cursor;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type =? AND identity=?";
            cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(0), String.valueOf(identity)}, null);
        } catch (Exception e) {
            SecureLog.error(tag, "getLatestInbox exception: " + e.getMessage(), e);
            return message;
        }
        // getCount guards moveToLast, so an empty result leaves message null instead of producing
        // a blank record.
        if (cursor != null && cursor.getCount() > 0) {
            // moveToLast is needed because cursorToMessage reads the row at the current position
            // and never moves the cursor.
            cursor.moveToLast();
            message = this.cursorToMessage(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * Counts type 2 rows for the identity by fetching them with the full projection and reading
     * getCount; the int count is widened to the long return type. Returns 0 for an empty result or
     * a failure.
     */
    public long countType2Messages(long identity) {
        int count = 0;
        Cursor cursor = null;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "type =? AND identity=?";

            // The type is given as the literal text 2 here; the other methods pass
            // String.valueOf(2), which produces the same argument.
            cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{"2", String.valueOf(identity)}, null);

            if (cursor != null) {
                // moveToFirst fails on an empty cursor, so count stays 0 in that case.
                if (cursor.moveToFirst()) {
                    count = cursor.getCount();
                }
                cursor.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    // Reads the first row of the cursor and closes the cursor.
    public MessageRecord readMessageFromCursor(Cursor messageCursor) {
        // Always returns a non-null record: a null, empty or failing cursor gives one whose fields
        // keep their defaults.
        MessageRecord message = new MessageRecord();
        try {
            if (messageCursor != null) {
                // The method positions the cursor on the first row itself, so a caller that moved
                // the cursor elsewhere still gets row one.
                if (messageCursor.moveToFirst()) {
                    message.setRowId(messageCursor.getInt(messageCursor.getColumnIndex("_id")));
                    message.setUid(messageCursor.getInt(messageCursor.getColumnIndex("uid")));
                    message.setMessageId(messageCursor.getString(messageCursor.getColumnIndex("message_id")));
                    message.setDeleted(Boolean.parseBoolean(messageCursor.getString(messageCursor.getColumnIndex("deleted"))));
                    message.setAlias(messageCursor.getString(messageCursor.getColumnIndex(VvmApp.getConfig().getBaseUrl())));
                    message.setLabel(messageCursor.getString(messageCursor.getColumnIndex(VvmApp.getConfig().getSessionId())));
                    message.setNote(messageCursor.getString(messageCursor.getColumnIndex(VvmApp.getConfig().getEncryptionKey())));
                    message.setRead(messageCursor.getInt(messageCursor.getColumnIndex("read")) == 1);
                    message.setLocallyDeleted(messageCursor.getInt(messageCursor.getColumnIndex("locally_deleted")) == 1);
                    message.setSensitive(Boolean.parseBoolean(messageCursor.getString(messageCursor.getColumnIndex("sensitive"))));
                    message.setAttachment(messageCursor.getString(messageCursor.getColumnIndex("attachment")));
                    message.setDuration(messageCursor.getLong(messageCursor.getColumnIndex("duration")));
                    message.setCallbackNumber(messageCursor.getString(messageCursor.getColumnIndex("callback_number")));
                    message.setCreateTime(messageCursor.getLong(messageCursor.getColumnIndex("create_time")));
                    message.setModifiedTime(messageCursor.getLong(messageCursor.getColumnIndex("modified_time")));
                    message.setIdentity(messageCursor.getInt(messageCursor.getColumnIndex("identity")));
                    message.setReplied(Boolean.parseBoolean(messageCursor.getString(messageCursor.getColumnIndex("replied"))));
                    message.setType(messageCursor.getInt(messageCursor.getColumnIndex("type")));
                }
            }
        } catch (Exception e) {
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * Type 6 lookup by uid, with the same null and blank-record rules as getMessageByUidType5.
     */
    public MessageRecord getMessageByUidType6(String uid, long identity) {
        Cursor messageCursor;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "uid =? AND type =? AND identity=?";

            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(uid), String.valueOf(6), String.valueOf(identity)}, null);
            if (messageCursor == null) return null;
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
            return null;
        }

        messageCursor.moveToFirst();

        MessageRecord message = this.readMessageFromCursor(messageCursor);
        messageCursor.close();
        return message;
    }


    /**
     * Looks for type 2 rows with the given message_id and identity and maps the last one returned;
     * returns null when none match or the query fails.
     */
    public MessageRecord getMessageByMessageId(String refMessageId, long identity) {
        MessageRecord message = null;
        Cursor messageCursor = null;
        try {
            // The selection text itself is logged at error level under the LOG tag before every
            // query, whether or not anything fails.
            SecureLog.error("LOG", "message_id =? AND type =? AND identity=?");
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "message_id =? AND type =? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(refMessageId), String.valueOf(2), String.valueOf(identity)}, null);

            // Checking getCount first leaves message null for an empty result, so here null does
            // mean no row was found.
            if (messageCursor != null && messageCursor.getCount() > 0) {
                messageCursor.moveToLast();

                message = this.cursorToMessage(messageCursor);
                messageCursor.close();
            }
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * Type 2 lookup by uid; no match gives a blank MessageRecord, not null, and only a failed or
     * null query returns null.
     */
    public MessageRecord getType2MessageByUid(String uid, long identity) {
        Cursor messageCursor;
        try {
            Uri uri = VVMContentProvider.UriContract.MESSAGE_URI;
            String selection = "uid =? AND type =? AND identity=?";
            messageCursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, selection, new String[]{String.valueOf(uid), String.valueOf(2), String.valueOf(identity)}, null);

            if (messageCursor == null) return null;
        } catch (Exception e) {
            SecureLog.error(tag, e.getMessage(), e);
            return null;
        }

        messageCursor.moveToFirst();

        MessageRecord message = this.readMessageFromCursor(messageCursor);
        messageCursor.close();
        return message;
    }

    /**
     * Counts unread rows on a background thread; its fields hold the query parts and the result
     * for a single run. No identity filter is applied, so rows of every identity are counted.
     */
    class InboxLoadTask extends AsyncTask<Void, Void, Integer> {
        Uri uri = null;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor;
        int rowCount = 0;
        int inboxCount = 0;

        @Override
        protected Integer doInBackground(Void... voids) {
            // Uses the application context from VvmApp rather than the enclosing store's context
            // field.
            Context context = VvmApp.getContext();
            try {
                uri = VVMContentProvider.UriContract.MESSAGE_URI;
                // A null projection asks the provider for all columns, although only the row count
                // is used.
                projection = null;
                // Counts rows of the INBOX ordinal type with read equal to 0 and locally_deleted
                // not equal to 1. A row whose locally_deleted is NULL fails the <> test in SQL and
                // is not counted.
                selection = "type =? AND read =? AND locally_deleted <> ?";
                // The type argument is the ordinal of Utils.MessageType.INBOX, so reordering that
                // enum's constants changes which rows are counted.
                selectionArgs = new String[]{String.valueOf(Utils.MessageType.INBOX.ordinal()), "0", "1"};
                sortOrder = null;
                cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, selection, selectionArgs, sortOrder);
            } catch (Exception e) {
                SecureLog.error(tag, "InboxTableHandler - exception: " + e.getMessage());
            } finally {
                // If the query throws, cursor stays null and 0 is returned; otherwise the count
                // covers every matching row, and the cursor is closed before the return.
                if (cursor != null) {
                    inboxCount = cursor.getCount();
                    cursor.close();
                }
            }
            return inboxCount;
        }
    }
}
