/*
 * Stores and reads voicemail greeting rows for one mailbox identity through the app's content
 * provider, going through the Intune MAM resolver wrappers rather than calling the ContentResolver
 * directly. Rows carry an _id, identity, type, attachment and an active flag, and most lookups
 * filter on type and identity together. Several lookups also leave the last read active value or
 * _id in instance fields, so one instance's results depend on its own call order. The class also
 * flips the locally-deleted state of type 2 message records, restores them from the trash mailbox,
 * and retypes them in the message table.
 */
package app.voicemail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.branding.provider.VoicemailMessage;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.ui.AttachedMessageController;

import app.log.SecureLog;
import app.main.VvmApp;

import java.util.ArrayList;

/**
 * Holds only a Context plus scratch fields, so each method opens its own resolver call and closes
 * its cursor before returning.
 */
public class GreetingDatabase {
    public static final String TAG = "DatabaseHelper";
    private Context context;
    String pendingAttachment = null;
    private int activeStatus, columnId;

    public GreetingDatabase(Context context) {
        this.context = context;
    }

    /**
     * Copies every column from the message, including uid and create_time, and writes the booleans
     * as Boolean values. An insert failure is printed and swallowed, so callers get no signal that
     * the row is missing.
     */
    public void insertGreeting(VoicemailMessage mVoicemailMessage) {
        ContentResolver cr = this.context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uid", Integer.valueOf (mVoicemailMessage.getUid()));
        values.put("identity", Long.valueOf (mVoicemailMessage.getSenderId()));
        values.put("greeting_name", mVoicemailMessage.getGreetingName());
        values.put("attachment", mVoicemailMessage.getAttachment());
        values.put("create_time", Long.valueOf (mVoicemailMessage.getCreateTime()));
        values.put("duration", Long.valueOf (mVoicemailMessage.getDuration()));
        values.put("deleted", Boolean.valueOf (mVoicemailMessage.isDeleted()));
        values.put("active", Boolean.valueOf (mVoicemailMessage.isActive()));
        values.put("type", Integer.valueOf (mVoicemailMessage.getType()));
        if (cr != null) {
            try {
                MAMContentResolverManagement.insert(cr, VVMContentProvider.UriContract.GREETING_URI, values);
                SecureLog.info("DatabaseHelper", "inserted greeting values into database locally successfully");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Clears the active flag on every greeting row of the identity, whatever its type, and returns
     * the updated row count, or 0 when the update throws.
     */
    public int deactivateByIdentity(long identity) {
        ContentValues values = new ContentValues();
        values.put("active", Integer.valueOf (0));
        int i = 0;
        try {
            i = MAMContentResolverManagement.update(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, values, "identity=?", new String[]{String.valueOf(identity)});
        } catch (Exception e) {
        }
        return i;
    }
    /**
     * Reads only the first matching row. Returns null when nothing matches and also stores that
     * row's active value in activeStatus as a side effect.
     */
    public String getGreetingAttachment(int type, long identity) {
        SecureLog.debug(TAG, "t : " + type);
        Cursor cursor = MAMContentResolverManagement.query(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, new String[]{"active", "attachment"}, "type=? AND identity=?", new String[]{String.valueOf(type), String.valueOf(identity)}, null, null);
        String attachmentUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            this.activeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("active"));
            attachmentUri = cursor.getString(cursor.getColumnIndexOrThrow("attachment"));
            SecureLog.debug(TAG, "active" + this.activeStatus);
            SecureLog.debug(TAG, "attachment" + attachmentUri);
        }
        if (cursor != null) {
            cursor.close();
        }
        return attachmentUri;
    }

    /**
     * Narrows the lookup to one _id on top of type and identity. Any query exception is caught, so
     * the result is null both for no match and for a failure.
     */
    public String getAttachmentById(int type, long identity, long columnId) {
        Cursor cursor = null;
        String attachmentUri = null;
        SecureLog.debug(TAG, "t : " + type);
        try {
            cursor = MAMContentResolverManagement.query(context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI,
                    new String[]{"active", "attachment"},
                    "type=? AND identity=? AND _id=?",
                    new String[]{String.valueOf(type), String.valueOf(identity), String.valueOf(columnId)}, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                activeStatus = cursor.getInt(cursor
                        .getColumnIndexOrThrow("active"));
                attachmentUri = cursor.getString(cursor.getColumnIndexOrThrow("attachment"));
                SecureLog.debug(TAG, "active" + activeStatus);
                SecureLog.debug(TAG, "attachment" + attachmentUri);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return attachmentUri;
    }

    /**
     * Walks every active row of the identity and keeps overwriting type, so the last row returned
     * wins. For example, active rows of type 1 then 2 give 2, and no active row leaves -1.
     */
    public int getActiveGreetingType(long identity) {
        String[] projection = new String[]{"type"};
        int type = -1;
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, projection, "active=? AND identity=?", new String[]{"1", String.valueOf(identity)}, null);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                type = cursor.getInt(cursor.getColumnIndex("type"));
            }
            cursor.close();
        }
        return type;
    }

    /**
     * Collapses the stored active value to a boolean, so any nonzero value such as 1 or 2 gives
     * true.
     */
    public boolean isGreetingActivated(long identity, long greetingId) {
        int activateStatus = 0;
        // Matches only rows whose type is 1. Returns false when no row matches or "active" is 0.
        // Its callers pass the greeting id first and the identity second, so they bind in this order.
        Cursor cursor = MAMContentResolverManagement.query(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, null, "identity=? AND _id=? AND type=?", new String[]{String.valueOf(greetingId), String.valueOf(identity), "1"}, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                activateStatus = cursor.getInt(cursor.getColumnIndexOrThrow("active"));
                SecureLog.debug(TAG, "activateStatus" + activateStatus);
            }
            cursor.close();
        }
        return ((activateStatus == 0) ? 0 : 1) != 0;
    }

    /**
     * Builds one message per row of the given type and identity, in provider order, and returns an
     * empty list when the cursor is null or empty. The saved argument is passed straight to
     * cursorToGreeting.
     */
    public ArrayList<VoicemailMessage> getGreetings(int type, Boolean saved, long identity) {
        ArrayList<VoicemailMessage> greetingList = new ArrayList();
        String[] projection = new String[]{"_id", "identity", "greeting_name", "duration", "attachment", "type", "active"};
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(),
                VVMContentProvider.UriContract.GREETING_URI, projection, "type=? AND identity=?", new String[]{String.valueOf(type), String.valueOf(identity)}, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                greetingList.add(cursorToGreeting(cursor, saved));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return greetingList;
    }

    /**
     * Uses the same filter as getGreetings but only counts the rows. A null cursor counts as 0.
     */
    public int countGreetings(int type, long identity) {
        int count = 0;
        String[] projection = new String[]{"_id", "identity", "greeting_name", "duration", "attachment", "type", "active"};
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, projection, "type=? AND identity=?", new String[]{String.valueOf(type), String.valueOf(identity)}, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Resets columnId first so that a miss cannot return an _id left over from an earlier call.
     */
    public long getGreetingId(int greetingType, long identity) {
        SecureLog.debug(TAG, "GreetingType is: " + greetingType);
        this.columnId = 0;
        Cursor cursor = MAMContentResolverManagement.query(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, null, "type=? AND identity=?", new String[]{String.valueOf(greetingType), String.valueOf(identity)}, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // columnId is a field, not a local. When no row matches, 0 is returned.
                this.columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                SecureLog.debug(TAG, "columnID" + this.columnId);
            }
            cursor.close();
        }
        return this.columnId;
    }

    /**
     * Expects a cursor already positioned on a row with all seven projected columns, as built by
     * getGreetings; a missing column makes getColumnIndex return -1. Only saved == false together
     * with active > 0 marks the greeting saved. For example, saved=false and active=1 gives
     * setSaved(true), while saved=true never calls setSaved, so the message keeps its default.
     */
    public VoicemailMessage cursorToGreeting(Cursor cursor, Boolean saved) {
        VoicemailMessage greeting = new VoicemailMessage();
        greeting.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
        greeting.setSenderId(cursor.getLong(cursor.getColumnIndex("identity")));
        greeting.setGreetingName(cursor.getString(cursor.getColumnIndex("greeting_name")));
        greeting.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        greeting.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
        SecureLog.debug("mactive :- ", "" + cursor.getInt(cursor.getColumnIndex("active")));
        if (cursor.getInt(cursor.getColumnIndex("active")) != 0) {
            greeting.setActive(true);
        } else {
            greeting.setActive(false);
        }
        if (!(saved || cursor.getInt(cursor.getColumnIndex("active")) <= 0)) {
            greeting.setSaved(true);
        }
        greeting.setType(cursor.getInt(cursor.getColumnIndex("type")));
        return greeting;
    }

    /**
     * Selects by _id alone and passes saved=true, so the saved flag is never set here. If more
     * than one row matched, the last one would be returned; with no row the result is null.
     */
    public VoicemailMessage getGreetingById(long id, long identity) {
        VoicemailMessage mEvoicemail = null;
        String[] selectionArgs = new String[]{"" + id};
        Cursor cursor = MAMContentResolverManagement.query(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, null, "_id=?", selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (true) {
                if (cursor.isAfterLast()) {
                    break;
                }
                mEvoicemail = cursorToGreeting(cursor, Boolean.valueOf(true));
                cursor.moveToNext();
            }
            cursor.close();
        }
        SecureLog.info("DatabaseHelper", "getGreetingUsingID and current identity is completed");
        return mEvoicemail;
    }

    /**
     * The sort string carries "LIMIT 1", so the provider returns at most the row with the lowest
     * _id for this identity and type. Returns -1 when there is none.
     */
    public long findOldGreetingId(int greetingType, long identity) {
        long oldGreetingColumnId = -1;
        SecureLog.info(TAG, "Searching for existed old greeting from table");
        String[] selectionArgs = new String[]{String.valueOf(identity), String.valueOf(greetingType)};
        String[] projection = new String[]{"_id"};
        Cursor cursor = MAMContentResolverManagement.query(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, projection, "identity=? AND type=?", selectionArgs, "_id ASC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                oldGreetingColumnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                SecureLog.debug(TAG, "old greeeeting columnID" + oldGreetingColumnId);
            }
            cursor.close();
        }
        return oldGreetingColumnId;
    }

    /**
     * The type is fixed at 2 rather than passed in. Unlike the other attachment lookups, a miss
     * returns an empty string, not null.
     */
    public String getOldGreetingAttachment(long identity, long oldGreetingColumnId) {
        String attachmentUri = "";
        Cursor cursor = MAMContentResolverManagement.query(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, null, "identity=? AND type=? AND _id=?", new String[]{String.valueOf(identity), "2", String.valueOf(oldGreetingColumnId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                attachmentUri = cursor.getString(cursor.getColumnIndexOrThrow("attachment"));
                SecureLog.debug(TAG, "old greeeeting columnID related attachment" + attachmentUri);
            }
            cursor.close();
        }
        return attachmentUri;
    }

    /**
     * Thin alias, so it shares getGreetingAttachment's null-on-miss result and its write to
     * activeStatus.
     */
    public String getAttachment(int type, long identity) {
        return getGreetingAttachment(type, identity);
    }

    /**
     * Thin alias that keeps getAttachmentById's exception handling and null result.
     */
    public String getAttachmentOfId(int type, long identity, long columnId) {
        return getAttachmentById(type, identity, columnId);
    }

    /**
     * Delegates directly, so the not-found behaviour of getGreetingId applies.
     */
    public long getGreetingColumnId(int greetingType, long identity) {
        return getGreetingId(greetingType, identity);
    }

    /**
     * The selection string is used as-is with no arguments, so the caller must build a complete
     * WHERE clause. Returns true in every case, even when no row changed or the update threw; the
     * count is only logged.
     */
    public Boolean activateSelection(String selection, long identity) {
        ContentValues values = new ContentValues();
        values.put("active", Integer.valueOf (1));
        SecureLog.info(TAG, "selection save" + selection);
        int activatedStatus = 0;
        try {
            activatedStatus = MAMContentResolverManagement.update(this.context.getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, values, selection, null);
            SecureLog.debug("UpdatedSelection : ", "" + activatedStatus);
        } catch (Exception e) {
        }
        return Boolean.valueOf (true);
    }

    /**
     * Targets the row by _id and identity and rewrites every column, including identity and type,
     * from the message. A failure is printed and swallowed.
     */
    public void updateGreeting(VoicemailMessage mVoicemailMessage) {
        ContentResolver cr = this.context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uid", Integer.valueOf (mVoicemailMessage.getUid()));
        values.put("identity", Long.valueOf (mVoicemailMessage.getSenderId()));
        values.put("greeting_name", mVoicemailMessage.getGreetingName());
        values.put("attachment", mVoicemailMessage.getAttachment());
        values.put("create_time", Long.valueOf (mVoicemailMessage.getCreateTime()));
        values.put("duration", Long.valueOf (mVoicemailMessage.getDuration()));
        values.put("deleted", Boolean.valueOf (mVoicemailMessage.isDeleted()));
        values.put("active", Boolean.valueOf (mVoicemailMessage.isActive()));
        values.put("type", Integer.valueOf (mVoicemailMessage.getType()));
        if (cr != null) {
            try {
                MAMContentResolverManagement.update(cr, VVMContentProvider.UriContract.GREETING_URI, values, "_id=? AND identity=?", new String[]{String.valueOf(mVoicemailMessage.getRowId()), String.valueOf(mVoicemailMessage.getSenderId())});
                SecureLog.info("DatabaseHelper", "Existed greeting values updated");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets active on one row of the identity. The count check is >= 0, so a selection that matched
     * no row also reports true.
     */
    public boolean activateGreeting(int columnId, long identity) {
        SecureLog.info("DatabaseHelper", "updateGreetingActiveStatusActive iss" + columnId);
        ContentValues values = new ContentValues();
        values.put("active", Boolean.valueOf (true));
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri uri = VVMContentProvider.UriContract.GREETING_URI;
        String selection = "_id=? AND identity=?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(columnId);
        selectionArgs[1] = String.valueOf(identity);
        boolean status = MAMContentResolverManagement.update(contentResolver, uri, values, selection, selectionArgs) >= 0;
        SecureLog.info("DatabaseHelper", "updateGreetingActiveStatusActive status is " + status);
        return status;
    }

    /**
     * Mirrors activateGreeting with active set to false. The b argument plays no part in the
     * update, and a miss still returns true.
     */
    public boolean deactivateGreeting(int columnId, boolean b, long identity) {
        ContentValues values = new ContentValues();
        values.put("active", Boolean.valueOf (false));
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri uri = VVMContentProvider.UriContract.GREETING_URI;
        String selection = "_id=? AND identity=?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(columnId);
        selectionArgs[1] = String.valueOf(identity);
        boolean status = MAMContentResolverManagement.update(contentResolver, uri, values, selection, selectionArgs) >= 0;
        SecureLog.info("DatabaseHelper", "updateGreetingActiveStatusDeactive status is " + status);
        return status;
    }

    /**
     * Writes _id back with the value it is selected by, so the key stays the same while uid and
     * greeting_name change. Unlike the activate methods, this returns true only when at least one
     * row was updated.
     */
    public boolean updateGreetingUid(int columnId, int uid, String greetingName, long identity) {
        ContentValues values = new ContentValues();
        values.put("uid", Integer.valueOf (uid));
        values.put("_id", Integer.valueOf (columnId));
        values.put("greeting_name", greetingName);
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri uri = VVMContentProvider.UriContract.GREETING_URI;
        String selection = "_id=? AND identity=?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(columnId);
        selectionArgs[1] = String.valueOf(identity);
        boolean status = MAMContentResolverManagement.update(contentResolver, uri, values, selection, selectionArgs) > 0;
        SecureLog.info("DatabaseHelper", "updateGreetingUidStatus" + status);
        return status;
    }

    /**
     * Looks up the type 2 message record for the uid and toggles its locally-deleted state. If it
     * is already locally deleted, the flag is cleared with the value 1. Otherwise it is marked
     * deleted with 0 and a restore of that record from the trash mailbox starts, passing mode 2
     * and the attachment. The result is always 0.
     */
    public int applyGreetingChange(int uid, long identity, String attachment) {
        MessageStore messageStore = new MessageStore(VvmApp.getContext());
        MessageRecord messageRecord = messageStore.getType2MessageByUid(uid + "", identity);
        if (messageRecord.isLocallyDeleted()) {
            messageStore.updateLocallyDeletedForUidType(uid + "", false, 1, identity);
        } else {
            messageStore.updateLocallyDeletedForUidType(uid + "", true, 0, identity);
            AttachedMessageController attachedMessageController = new AttachedMessageController(VvmApp.getContext());
            ArrayList<MessageRecord> messageRecords = new ArrayList();
            // Guards the list add only; the record is already dereferenced by isLocallyDeleted
            // above.
            if (messageRecord != null) {
                messageRecords.add(messageRecord);
            }
            attachedMessageController.startRestoringMessages(Utils.getInstance().getMailBoxTrash(), messageRecords, TAG, 2, attachment);
        }
        return 0;
    }

    /**
     * Updates the message table, not the greeting table, and only rows whose current type is 2. So
     * calling it with type 1 moves a matching uid out of that set. The row count is only logged.
     */
    public void updateGreetingType(String uid, int type, long identity) {
        ContentResolver cr = this.context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("type", Integer.valueOf (type));
        int status = 0;
        if (cr != null) {
            try {
                status = MAMContentResolverManagement.update(cr, VVMContentProvider.UriContract.MESSAGE_URI, values, "uid=? AND type=? AND identity=?", new String[]{String.valueOf(uid), String.valueOf(2), String.valueOf(identity)});
                SecureLog.info("DatabaseHelper", "Type update to :" + type + " " + status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
