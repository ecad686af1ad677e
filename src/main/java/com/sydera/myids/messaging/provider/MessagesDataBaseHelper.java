/*
 * Creates and maintains the encrypted SQLCipher schema for message threads, messages, thread
 * recipients and per-recipient delivery status. It also defines six read-only views that join
 * those tables with contact rows and `message` rows for list, chat, search and notification
 * queries. A single lazily built helper opens the database with the key from SchemaManager. It
 * turns on foreign keys on every open, so the cascading deletes declared in the tables take
 * effect. createTables builds the four tables and then calls createViews, which drops and
 * recreates each view; upgrade runs the same steps around the version-70 column additions.
 */
package com.sydera.myids.messaging.provider;

import android.content.Context;

import com.sydera.myids.provider.SchemaManager;

import app.log.SecureLog;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens one SQLCipher database file named "multiIdentities" at schema version 72; first-time
 * creation and version changes are handed to SchemaManager.
 */
public class MessagesDataBaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "MessagesDataBaseHelper";
    /**
     * Process-wide helper, built on the first getInstance call and reused by every later call.
     */
    private static MessagesDataBaseHelper instance;

    /**
     * Builds the thread, message, recipient and status tables, in that order, then rebuilds the
     * views. Every CREATE uses IF NOT EXISTS, so on a database that already has a table its
     * columns and rows stay as they are and only absent tables are created. A new column on an
     * existing table therefore needs an ALTER, as upgrade does.
     */
    public static void createTables(SQLiteDatabase db) {
        // A null database is ignored silently, so the caller gets no signal that nothing was
        // created.
        if (null == db) {
            return;
        }

        SecureLog.info(TAG, "Messages Bootstrapping database version: 72");

        // Threads are created first because the other three tables declare foreign keys to
        // MMLThreads(_id). Each thread points at an Identities row. With foreign keys on, deleting
        // that identity deletes its threads, and through their cascades the messages, recipients
        // and status rows under them. The ThreadsWithVVM and SearchMessages views select thread.*
        // and rely on this column order position by position.
        String threadQuery = "CREATE TABLE IF NOT EXISTS" + " " + TableNames.MML_THREADS_TABLE +
                " ( " +
                ThreadsColumns._ID + " integer primary key NOT NULL " + "," +
                ThreadsColumns.IDENTITY_ID + " integer " + "," +
                ThreadsColumns.THREAD_OWNER + " text " + "," +
                ThreadsColumns.SERVER_THREAD_ID + " text " + "," +
                ThreadsColumns.GROUP_NAME + " text " + "," +
                ThreadsColumns.GROUP_ICON + " text " + "," +
                SeqColumns.SEQ + " text " + "," +
                SeqColumns.SEQ_A + " text " + "," +
                SeqColumns.SEQ_B + " text " + "," +
                ThreadsColumns.RC_COUNT + " integer " + "," +
                ThreadsColumns.IS_SYNC_NEEDED + " integer DEFAULT 0" + "," +
                ThreadsColumns.LAST_READ_ON + " integer " + "," +
                ThreadsColumns.READ_STATUS_UPDATED + " integer " + "," +
                ThreadsColumns.CREATED_ON + " integer " + "," +
                ThreadsColumns.UPDATED_ON + " integer " + "," +
                ThreadsColumns.IS_ACTIVE + " integer " + "," +
                ThreadsColumns.THREAD_TYPE + " integer " + "," +
                "FOREIGN KEY (identity_id) REFERENCES Identities (_id) ON DELETE CASCADE ON UPDATE NO ACTION " +
                ");";

        db.execSQL(threadQuery);

        // msg_server_id is UNIQUE, so inserting a second message with a server id that is already
        // stored fails with a constraint error. SQLite still allows any number of rows whose
        // server id is NULL. Deleting a thread removes its messages through the cascade.
        String messagesQuery = "CREATE TABLE IF NOT EXISTS" + " " + TableNames.MML_MESSAGES_TABLE +
                " ( " +
                MessagesColumns._ID + " integer primary key NOT NULL " + "," +
                MessagesColumns.THREAD_ID + " integer " + "," +
                MessagesColumns.RECIPIENT_ID + " integer " + "," +
                MessagesColumns.MSG_BODY + " text " + "," +
                MessagesColumns.MSG_DIRECTION + " integer " + "," +
                MessagesColumns.MSG_DATA_TYPE + " integer " + "," +
                MessagesColumns.MSG_SYSTEM_TYPE_VALUE + " integer " + "," +
                MessagesColumns.SEQ + " text " + "," +
                MessagesColumns.SEQ_A + " text " + "," +
                MessagesColumns.SEQ_B + " text " + "," +
                MessagesColumns.SERVER_READ_SEQ + " text " + "," +
                MessagesColumns.MSG_SERVER_ID + " text UNIQUE " + "," +
                MessagesColumns.PARENT_MSGID + " text " + "," +
                MessagesColumns.MSG_LOCAL_EXTRAS + " text " + "," +
                MessagesColumns.MSG_SERVER_EXTRAS + " text " + "," +
                MessagesColumns.AUTO_DOWNLOAD + " integer " + "," +
                MessagesColumns.IS_IN_PURGE_PERIOD + " integer " + "," +
                MessagesColumns.MSG_STATUS + " integer " + "," +
                MessagesColumns.ERROR_CODE + " text " + "," +
                MessagesColumns.MSG_TRANSPORT + " integer " + "," +
                MessagesColumns.MSG_THUMBNAIL + " text " + "," +
                MessagesColumns.MESSAGE_IDENTIFIER + " text " + "," +
                MessagesColumns.MSG_DELIVERY_STATUS + " integer " + "," +
                MessagesColumns.MSG_READ_STAMP + " integer " + "," +
                MessagesColumns.IS_READ + " integer " + "," +
                MessagesColumns.IS_ACTIVE + " integer " + "," +
                MessagesColumns.CREATED_ON + " integer " + "," +
                MessagesColumns.UPDATED_ON + " integer " + "," +
                "FOREIGN KEY (thread_id) REFERENCES MMLThreads (_id) ON DELETE CASCADE ON UPDATE NO ACTION"
                + ");";

        db.execSQL(messagesQuery);

        // Links a thread to each of its recipient ids and stores that recipient's profile color;
        // the views join recipient_id to MMLRecipientContacts._id to get names and numbers.
        String recipientsQuery = "CREATE TABLE IF NOT EXISTS" + " " + TableNames.MML_RECIPIENTS_TABLE +
                " ( " +
                RecipientsColumns._ID + " integer primary key NOT NULL " + "," +
                RecipientsColumns.THREAD_ID + " integer " + "," +
                RecipientsColumns.RECIPIENT_ID + " integer " + "," +
                RecipientsColumns.PROFILE_COLOR + " integer " + "," +
                RecipientsColumns.CREATED_ON + " integer " + "," +
                "FOREIGN KEY (thread_id) REFERENCES MMLThreads (_id) ON DELETE CASCADE ON UPDATE NO ACTION " +
                ");";

        db.execSQL(recipientsQuery);

        // Holds one delivery status per message and recipient pair. A row is removed when either
        // the thread or the message it references is deleted.
        String messageStatusQuery = "CREATE TABLE IF NOT EXISTS" + " " + TableNames.MML_MESSAGES_STATUS_TABLE +
                " ( " +
                MessagesStatusColumns._ID + " integer primary key NOT NULL " + "," +
                MessagesStatusColumns.THREAD_ID + " integer " + "," +
                MessagesStatusColumns.RECIPIENT_ID + " integer " + "," +
                MessagesStatusColumns.MESSAGE_ID + " integer " + "," +
                MessagesStatusColumns.RC_DELIVERY_STATUS + " integer " + "," +
                MessagesStatusColumns.CREATED_ON + " integer " + "," +
                MessagesStatusColumns.UPDATED_ON + " integer " + "," +
                "FOREIGN KEY (thread_id) REFERENCES MMLThreads (_id) ON DELETE CASCADE ON UPDATE NO ACTION " +
                "FOREIGN KEY (message_id) REFERENCES MMLMessages (_id) ON DELETE CASCADE ON UPDATE NO ACTION" +
                ");";

        db.execSQL(messageStatusQuery);
        // The views are rebuilt last so they are defined against the tables as they now stand.
        createViews(db);
    }
    /**
     * Recreates each view named in ViewNames. Every view is dropped first because the CREATE VIEW
     * statements here have no IF NOT EXISTS and would fail on an existing view. Dropping also
     * makes the current definition replace any earlier one, and since views hold no data, nothing
     * is lost.
     */
    public static void createViews(SQLiteDatabase db){
        String findGroupViewQuery = "drop view if exists FindGroup";
        db.execSQL(findGroupViewQuery);
        // Yields one row per thread and recipient, with the recipient's contact id and phone
        // number. All three sources are inner-joined, so a thread with no recipients does not
        // appear. A recipient id with no MMLRecipientContacts row is also left out.
        findGroupViewQuery = "CREATE VIEW FindGroup as\n" +
                "select c._id\n" +
                ",c.identity_id\n" +
                ",c.thread_type\n" +
                ",c.thread_owner\n" +
                ",c.is_active\n" +
                ",c.recipient_id\n" +
                ",c.rc_count\n" +
                ",d.contact_id\n" +
                ",d.phone_number from\n" +
                "(select a._id \n" +
                ",a.identity_id\n" +
                ",a.thread_type\n" +
                ",a.thread_owner\n" +
                ",a.is_active\n" +
                ",a.rc_count\n" +
                ",b.recipient_id \n" +
                "from MMLThreads a,MMLRecipients b \n" +
                "where a._id = b.thread_id) c,\n" +
                "MMLRecipientContacts d where \n" +
                "c.recipient_id = d._id";

        db.execSQL(findGroupViewQuery);
        SecureLog.infoStrict(TAG, "View findGroup : "+findGroupViewQuery);

        String listOfRecipients = "drop view if exists RecipientListOnGroup";
        db.execSQL(listOfRecipients);
        // Lists each thread's recipients with their phone numbers; a recipient without a matching
        // contact row is left out.
        listOfRecipients = "CREATE VIEW RecipientListOnGroup \n" +
                "as select a.thread_id,\n" +
                "a.recipient_id,\n" +
                "b.phone_number \n" +
                "from MMLRecipients a , \n" +
                "MMLRecipientContacts b \n" +
                "where a.recipient_id = b._id";
        db.execSQL(listOfRecipients);
        SecureLog.infoStrict(TAG, "View listOfRecipients : "+listOfRecipients);

        String chatinfoSQl = "drop view if exists MMLThreadChat";
        db.execSQL(chatinfoSQl);

        // Builds chat rows for messages as two branches joined by UNION ALL. Messages with
        // msg_direction 2 take the first branch, with empty contact fields and profile_color 0 and
        // no contact join. All other messages are inner-joined to their contact and to the
        // thread's MMLRecipients row for the same recipient. Such a message is absent from the
        // view if its recipient is missing from either table. UNION ALL matches columns by
        // position and takes names from the first branch, so both branches must keep the same
        // count and order.
        chatinfoSQl = "CREATE VIEW MMLThreadChat as\n" +
                "select msg._id as msgId,\n"+
                "thread._id as threadId,\n"+
                "thread.thread_type,\n"+
                "thread.thread_owner,\n"+
                "msg.msg_body,\n"+
                "msg.msg_local_extras,\n"+
                "msg.msg_server_extras,\n"+
                "msg.is_in_purge_period,\n"+
                "msg.auto_download,\n"+
                "msg.msg_direction,\n" +
                "msg.msg_status,\n" +
                "msg.msg_data_type,\n" +
                "msg.msg_system_type_value,\n" +
                "msg.is_read,\n" +
                "msg.is_active,\n" +
                "msg.recipient_id,\n" +
                "msg.created_on,\n" +
                "msg.updated_on,\n" +
                "'' as display_name,\n" +
                "'' as phone_number,\n" +
                "'' as e164_phone_number,\n" +
                "'' as profile_pic,\n" +
                " 0 as profile_color \n" +
                "from \n" +
                "MMLMessages msg,MMLThreads thread \n" +
                "where msg.thread_id = thread._id \n" +
                "and msg.msg_direction = 2\n" +
                "UNION ALL\n" +
                "select msg._id as msgId,\n" +
                "thread._id as threadId,\n"+
                "thread.thread_type,\n"+
                "thread.thread_owner,\n"+
                "msg.msg_body,\n" +
                "msg.msg_local_extras,\n" +
                "msg.msg_server_extras,\n" +
                "msg.is_in_purge_period,\n" +
                "msg.auto_download,\n" +
                "msg.msg_direction,\n" +
                "msg.msg_status,\n" +
                "msg.msg_data_type,\n" +
                "msg.msg_system_type_value,\n" +
                "msg.is_read,\n" +
                "msg.is_active,\n" +
                "msg.recipient_id,\n" +
                "msg.created_on,\n" +
                "msg.updated_on,\n" +
                "contact.display_name,\n" +
                "contact.phone_number,\n" +
                "contact.e164_phone_number,\n" +
                "contact.profile_pic,\n" +
                "recipient.profile_color\n" +
                "from \n" +
                "MMLMessages msg,\n" +
                "MMLThreads thread,\n" +
                "MMLRecipientContacts contact,\n" +
                "MMLRecipients recipient \n" +
                "where msg.recipient_id = contact._id and \n" +
                "msg.thread_id = recipient.thread_id and \n" +
                "msg.recipient_id = recipient.recipient_id and \n" +
                "msg.thread_id = thread._id and \n" +
                "msg.msg_direction not in ('2')";
        db.execSQL(chatinfoSQl);
        SecureLog.infoStrict(TAG, "View execChatData : "+chatinfoSQl);

        String threadsQuery = "drop view if exists ThreadsWithVVM";
        db.execSQL(threadsQuery);

        // Builds the conversation list: one row per thread plus one row per `message` row of type
        // 0, newest first by msgcreated_on. The first branch left-joins each thread to its
        // messages and groups by thread._id. Because max(created_on) is the only aggregate, SQLite
        // fills the bare message columns from the row holding that maximum, so each thread shows
        // its latest message. A thread with no messages still appears, with NULL message fields.
        // The display contact comes from one MMLRecipients row picked per thread.
        threadsQuery = "CREATE VIEW ThreadsWithVVM as \n"+
                "select * from ( select \n"+
                "thread.* ,max(messages.created_on) as msgcreated_on,\n"+
                "messages.msg_body, \n"+
                "messages.msg_data_type,\n"+
                "messages.msg_system_type_value,\n"+
                " messages.is_read,\n"+
                " messages._id as msgId,\n"+
                " messages.msg_direction,\n"+
                " messages.msg_status, \n"+
                " coalesce(recontactObjOne.display_name, '') as msg_sender_display_name, \n"+
                " coalesce(recontactObjOne.e164_phone_number,'') as msg_sender_e164_phone_number, \n"+
                " coalesce(recontactObjOne.phone_number,'') as msg_sender_phone_number, \n"+
                " coalesce(recontactObjTwo.display_name, '') as display_name, \n"+
                " coalesce(recontactObjTwo.e164_phone_number,'') as e164_phone_number, \n"+
                " coalesce(recontactObjTwo.phone_number,'') as phone_number,\n"+
                " coalesce(recontactObjTwo.profile_pic,'') as profile_pic, \n"+
                " coalesce(recontactObjTwo.contact_id,0) as contact_id,\n"+
                " 0 as type,\n"+
                " '' as attachment ,\n"+
                " '' as callback_number,\n"+
                " '' as uid ,\n"+
                " '' as duration ,\n"+
                " '' as deleted ,\n"+
                " '' as locally_deleted ,\n"+
                " '' as urgent , \n"+
                " '' as sensitive from MMLThreads thread left join MMLMessages messages on messages.thread_id = thread._id\n"+
                " left join MMLRecipientContacts recontactObjOne on recontactObjOne._id = messages.recipient_id\n"+
                " left join (select * from MMLRecipients group by thread_id order by thread_id,\n"+
                " min(recipient_id)) as rcmapping on rcmapping.thread_id = thread._id \n"+
                " left join MMLRecipientContacts recontactObjTwo on recontactObjTwo._id = rcmapping.recipient_id \n"+
                " group by thread._id \n"+
                " union all \n"+
                " select vvmMessage._id as _id,\n"+
                "vvmMessage.identity as identity_id,\n"+
                "'' as thread_owner,\n"+
                "'' as server_thread_id,\n"+
                "'' as group_name,\n"+
                "'' as group_icon, \n"+
                "'' as seq,\n"+
                "'' as seq_a,\n"+
                "'' as seq_b,\n"+
                "0 as rc_count,\n"+
                "0 as is_sync_needed,\n"+
                "0 as last_read_on,\n"+
                "0 as read_status_updated,\n"+
                "vvmMessage.create_time as created_on,\n"+
                "0 as updated_on,\n"+
                "0 as is_active,\n"+
                "1 as thread_type,\n"+
                "vvmMessage.create_time as msgcreated_on, \n"+
                "vvmMessage.vm_to_text as msg_body,\n"+
                "0 as msg_data_type, \n"+
                "0 as msg_system_type_value, \n"+
                "vvmMessage.read as is_read,\n"+
                "vvmMessage.message_id as msgId,\n"+
                "0 as msg_direction,\n"+
                "1 as msg_status,\n"+
                " coalesce(recontactObjTwo.display_name, '') as msg_sender_display_name, \n"+
                " coalesce(recontactObjTwo.e164_phone_number,'') as msg_sender_e164_phone_number, \n"+
                " coalesce(recontactObjTwo.phone_number,'') as msg_sender_phone_number, \n"+
                " coalesce(recontactObjTwo.display_name, '') as display_name, \n"+
                " coalesce(recontactObjTwo.e164_phone_number,'') as e164_phone_number, \n"+
                " coalesce(recontactObjTwo.phone_number,'') as phone_number,\n"+
                " coalesce(recontactObjTwo.profile_pic,'') as profile_pic, \n"+
                " coalesce(recontactObjTwo.contact_id,0) as contact_id,\n"+
                "vvmMessage.type,\n"+
                "vvmMessage.attachment ,\n"+
                "vvmMessage.callback_number ,\n"+
                "vvmMessage.uid ,\n"+
                "vvmMessage.duration,\n"+
                "vvmMessage.deleted ,\n"+
                "vvmMessage.locally_deleted ,\n"+
                "vvmMessage.urgent,\n"+
                "vvmMessage.sensitive from message vvmMessage\n"+
                "left join MMLRecipientContacts recontactObjTwo on recontactObjTwo._id = vvmMessage.recipient_contact_id\n"+
                "where vvmMessage.type =0) order by msgcreated_on desc";
        // The second branch fills the thread columns with placeholders, thread_type 1 and
        // msg_status 1. A column added to MMLThreads would also need a placeholder at the matching
        // position there, or the UNION ALL would have branches of different widths.
        db.execSQL(threadsQuery);
        SecureLog.infoStrict(TAG, "View execThreadData : "+threadsQuery);

        String searchViewQuery = "drop view if exists SearchMessages";
        db.execSQL(searchViewQuery);

        // Search source. Unlike ThreadsWithVVM it starts from MMLMessages and does not group, so
        // it yields one row per message, joined to its thread and to one recipient contact per
        // thread. A message whose thread row is missing still appears, with NULL thread columns.
        // mtype is 0 for these rows and 1 for the `message` rows of type 0 in the second branch.
        // Those rows report thread_type 0 here, not the 1 used in ThreadsWithVVM.
        searchViewQuery = "CREATE VIEW SearchMessages as \n"+
                "select * from\n"+
                "(select thread.*,\n"+
                "messages.created_on as msgcreated_on,\n"+
                "messages.msg_body,\n"+
                "messages.msg_data_type,\n"+
                "messages.msg_system_type_value,\n"+
                "messages.is_read, \n"+
                "messages._id as msgId,\n"+
                "messages.msg_direction,\n"+
                "messages.msg_status, \n"+
                "coalesce(recontactObjOne.display_name, '') as msg_sender_display_name,\n"+
                "coalesce(recontactObjOne.e164_phone_number,'') as msg_sender_e164_phone_number,\n"+
                "coalesce(recontactObjOne.phone_number,'') as msg_sender_phone_number, \n"+
                "coalesce(recontactObjTwo.display_name, '') as display_name, \n"+
                "coalesce(recontactObjTwo.e164_phone_number,'') as e164_phone_number, \n"+
                "coalesce(recontactObjTwo.phone_number,'') as phone_number, \n"+
                "coalesce(recontactObjTwo.profile_pic,'') as profile_pic, \n"+
                "coalesce(recontactObjTwo.contact_id,0) as contact_id,0 as mtype,\n"+
                "0 as type,\n"+
                "'' as attachment,\n"+
                "'' as callback_number,\n"+
                "'' as uid,\n"+
                "'' as duration,\n"+
                "'' as deleted ,\n"+
                "'' as locally_deleted,\n"+
                "'' as urgent,\n"+
                "'' as sensitive from MMLMessages messages \n"+
               " left join MMLRecipientContacts recontactObjOne on messages.recipient_id = recontactObjOne._id \n"+
                " left join MMLThreads thread on messages.thread_id = thread._id \n"+
                " left join (select * from MMLRecipients group by thread_id order by thread_id,\n"+
                " min(recipient_id) ) as rcmapping on rcmapping.thread_id = thread._id \n"+
                " left join MMLRecipientContacts recontactObjTwo on recontactObjTwo._id = rcmapping.recipient_id\n"+
                " union all \n"+
                " select \n"+
                " vvmMessage._id as _id,\n"+
                " vvmMessage.identity as identity_id,\n"+
                "'' as thread_owner,\n"+
                "'' as server_thread_id,\n"+
                "'' as group_name,\n"+
                "'' as group_icon, \n"+
                "'' as seq,\n"+
                "'' as seq_a,\n"+
                "'' as seq_b,\n"+
                "0 as rc_count,\n"+
                "0 as is_sync_needed, \n"+
                "0 as last_read_on,\n"+
                "0 as read_status_updated,\n"+
                "vvmMessage.create_time as created_on,\n"+
                "0 as updated_on,\n"+
                "0 as is_active,\n"+
                "0 as thread_type,\n"+
                "vvmMessage.create_time as msgcreated_on,\n"+
                "vvmMessage.vm_to_text as msg_body,\n"+
                "0 as msg_data_type,\n"+
                "0 as msg_system_type_value,\n"+
                "vvmMessage.read as is_read,\n"+
                "vvmMessage.message_id as msgId,\n"+
                "0 as msg_direction, 1 as msg_status, \n"+
                "coalesce(recontactObjTwo.display_name, '') as msg_sender_display_name,\n"+
                "coalesce(recontactObjTwo.e164_phone_number,'') as msg_sender_e164_phone_number,\n"+
                "coalesce(recontactObjTwo.phone_number,'') as msg_sender_phone_number, \n"+
                "coalesce(recontactObjTwo.display_name, '') as display_name, \n"+
                "coalesce(recontactObjTwo.e164_phone_number,'') as e164_phone_number, \n"+
                "coalesce(recontactObjTwo.phone_number,'') as phone_number, \n"+
                "coalesce(recontactObjTwo.profile_pic,'') as profile_pic, \n"+
                "coalesce(recontactObjTwo.contact_id,0) as contact_id,1 as mtype,vvmMessage.type, \n"+
                "vvmMessage.attachment,\n"+
                "vvmMessage.callback_number,\n"+
                "vvmMessage.uid,\n"+
                "vvmMessage.duration,\n"+
                "vvmMessage.deleted,\n"+
                "vvmMessage.locally_deleted,\n"+
                "vvmMessage.urgent, \n"+
                "vvmMessage.sensitive from message vvmMessage \n"+
                "left join MMLRecipientContacts recontactObjTwo on recontactObjTwo._id = vvmMessage.recipient_contact_id\n"+
                "where vvmMessage.type =0) order by msgcreated_on DESC";

        db.execSQL(searchViewQuery);
        SecureLog.infoStrict(TAG, "View searchView : "+searchViewQuery);

        String notitficationVIew = "drop view if exists NotificationView";
        db.execSQL(notitficationVIew);

        // Notification source. orderOfThread keeps one row per thread that has a message with
        // is_read 0 and msg_direction other than 2, so each such thread is joined in once. The
        // messages subquery then supplies every message of that thread. The closing where clause
        // repeats the unread and direction filters, leaving one row per qualifying message with
        // its sender and the thread's display contact. The second branch adds unread `message`
        // rows of type 0, using their _id as both threadId and msgId. No final ordering is
        // applied, so callers sort.
        notitficationVIew = "CREATE VIEW NotificationView as \n"+
                "select* from( \n"+
                "select thread._id as threadId,\n"+
                "thread.identity_id, \n"+
                "thread.thread_type, \n"+
                "messages._id as msgId,\n"+
                "messages.msg_body,\n"+
                "messages.msg_direction,\n"+
                "messages.created_on,\n"+
                "coalesce(recontactObjOne.display_name, '') as msg_sender_display_name, \n"+
                "coalesce(recontactObjOne.e164_phone_number,'') as msg_sender_e164_phone_number, \n"+
                "coalesce(recontactObjTwo.display_name, '') as display_name, \n"+
                "coalesce(recontactObjTwo.e164_phone_number,'') as e164_phone_number, \n"+
                "coalesce(recontactObjTwo.phone_number,'') as phone_number, \n"+
                "coalesce(recontactObjTwo.profile_pic,'') as profile_pic, \n"+
                "coalesce(recontactObjTwo.contact_id,0) as contact_id,thread.rc_count, \n"+
                "messages.msg_data_type as type \n"+
                "from (select * from MMLMessages where thread_id is not null \n"+
                "and is_read = 0 and msg_direction not in ('2') group by thread_id \n"+
                "order by created_on desc, max(created_on)) orderOfThread \n"+
                "left join MMLThreads thread on thread._id = orderOfThread.thread_id \n"+
                "left join ( select * from MMLMessages AS messageOne where _id in \n"+
                "( select _id from MMLMessages AS messageTwo where messageTwo.thread_id = messageOne.thread_id \n"+
                " order by created_on desc) group by thread_id, _id) AS messages on \n"+
                " messages.thread_id = thread._id \n"+
                " left join MMLRecipientContacts recontactObjOne on messages.recipient_id = recontactObjOne._id \n"+
                " left join (select * from MMLRecipients group by thread_id order by thread_id, min(recipient_id) )\n"+
                " as rcmapping on rcmapping.thread_id = thread._id \n"+
                " left join MMLRecipientContacts recontactObjTwo on recontactObjTwo._id = rcmapping.recipient_id \n"+
                " where messages.thread_id is not null and \n"+
                " messages.is_read = 0 and messages.msg_direction not in ('2')\n"+
                " union all\n"+
                " select vvmMessage._id as threadId ,\n"+
                " vvmMessage.identity as identity_id,\n"+
                " 1 as thread_type,\n"+
                " vvmMessage._id as msgId,\n"+
                " vvmMessage.vm_to_text as msg_body,\n"+
                " 1 as msg_direction,\n"+
                " vvmMessage.create_time as created_on, \n"+
                "coalesce(recontactObjTwo.display_name, '') as msg_sender_display_name, \n"+
                "coalesce(recontactObjTwo.e164_phone_number,'') as msg_sender_e164_phone_number, \n"+
                "coalesce(recontactObjTwo.display_name, '') as display_name, \n"+
                "coalesce(recontactObjTwo.e164_phone_number,'') as e164_phone_number, \n"+
                "coalesce(recontactObjTwo.phone_number,'') as phone_number, \n"+
                "coalesce(recontactObjTwo.profile_pic,'') as profile_pic, \n"+
                "coalesce(recontactObjTwo.contact_id,0) as contact_id, 0 as rc_count, \n"+
                " vvmMessage.type \n"+
                " from message vvmMessage \n"+
                " left join MMLRecipientContacts recontactObjTwo on recontactObjTwo._id = vvmMessage.recipient_contact_id \n"+
                " where vvmMessage.type =0 and vvmMessage.read = 0)";

        db.execSQL(notitficationVIew);

        SecureLog.infoStrict(TAG, "View notitficationVIew : "+notitficationVIew);
    }
    /**
     * Private, so instances come only from getInstance. The null factory argument selects
     * SQLCipher's default cursor factory. The 72 is compared with the stored version to decide
     * whether onCreate or onUpgrade runs.
     */
    private MessagesDataBaseHelper(Context context) {
        super(context, "multiIdentities", null, 72);
    }

    /**
     * Synchronized so concurrent first calls still build a single helper. The context passed on
     * the first call is the one kept; contexts passed later are ignored.
     */
    public static synchronized MessagesDataBaseHelper getInstance(Context context) {
        if (null == instance) {
            instance = new MessagesDataBaseHelper(context);
        }
        return instance;
    }

    /**
     * Both branches unlock the file with SchemaManager.getKey() as the SQLCipher passphrase. The
     * first call of either one opens the file and runs onCreate or onUpgrade when needed, and
     * later calls reuse the open database.
     */
    public SQLiteDatabase getDatabase(boolean writable) {
        if (writable) {
            return this.getWritableDatabase(SchemaManager.getKey());
        } else {
            return this.getReadableDatabase(SchemaManager.getKey());
        }
    }

    /**
     * Runs only when the file has no schema yet; building it is delegated to SchemaManager.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        SchemaManager.createSchema(sqLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * SchemaManager.upgradeSchema can throw IOException, which this override cannot declare. It is
     * rethrown unchecked, so the database open that triggered the upgrade fails instead of
     * continuing with a partly upgraded schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            SchemaManager.upgradeSchema(sqLiteDatabase, oldVersion, newVersion);
        } catch (IOException e) {
            SecureLog.error(TAG, "onUpgrade exception :" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Brings the message tables up to the current layout. createTables adds any missing table, the
     * version-70 block adds columns to tables that predate them, and createViews runs again after
     * the ALTERs so the views are defined once both new columns exist.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        SecureLog.infoRedacted(TAG, "upgrade - oldVersion - "+oldVersion + "- newversion -"+newVersion);

        // Runs first so every table exists before the ALTERs; tables already present keep their
        // rows.
        createTables(db);
        // True only when the upgrade crosses version 70. From 68 to 72 both ALTERs run; from 70 or
        // later to 72 they are skipped and only the tables and views are ensured.
        if (oldVersion < 70 && newVersion >= 70) {
            // Adds the columns introduced with version 70; failures are only logged
            try {
                // When createTables has just built MMLThreads or MMLMessages from scratch, these
                // columns already exist and ALTER fails with a duplicate-column error, which the
                // catch absorbs. Both statements share one try, so a failure on the first skips
                // the second.
                db.execSQL("alter table MMLThreads add column thread_type integer ;");
                db.execSQL("alter table MMLMessages add column msg_system_type_value integer ;");
            } catch (Exception e) {
                SecureLog.error(TAG, ""+e.getMessage());
            }

        }
        createViews(db);
    }
    /**
     * View names matching the CREATE VIEW statements in createViews; a rename has to be made in
     * both places.
     */
    public interface ViewNames {
        String FIND_GROUP_VIEW = "FindGroup";
        String RECIPIENT_LIST_ON_GROUP_VIEW = "RecipientListOnGroup";
        String MML_THREAD_CHAT_VIEW = "MMLThreadChat";
        String THREADS_WITH_VVM_VIEW = "ThreadsWithVVM";
        String SEARCH_MESSAGES_VIEW = "SearchMessages";
        String NOTIFICATION_VIEW = "NotificationView";
    }
    /**
     * Columns that every column-set interface inherits through ThreadLinkColumns.
     */
    public interface CommonColumns {
        String _ID = "_id";
        String CREATED_ON = "created_on";
        String UPDATED_ON = "updated_on";
    }

    /**
     * Table names used in createTables. The foreign-key clauses and the view SQL spell these names
     * literally, so they do not follow a change here.
     */
    public interface TableNames {
        String MML_THREADS_TABLE = "MMLThreads";
        String MML_MESSAGES_TABLE = "MMLMessages";
        String MML_RECIPIENTS_TABLE = "MMLRecipients";
        String MML_MESSAGES_STATUS_TABLE = "MMLMessagesStatus";
    }

    /**
     * Adds thread_id to every column set that extends it, ThreadsColumns included via SeqColumns.
     */
    protected interface ThreadLinkColumns extends CommonColumns {
        String THREAD_ID = "thread_id";
    }

    /**
     * Column names for MMLMessagesStatus, with thread_id and the common columns inherited.
     */
    protected interface MessagesStatusColumns extends ThreadLinkColumns {
        String MESSAGE_ID = "message_id";
        String RECIPIENT_ID = "recipient_id";
        String MSG_READ_STAMP = "msg_read_stamp";
        String RC_DELIVERY_STATUS = "rc_delivery_status";
    }

    /**
     * seq, seq_a and seq_b exist in both MMLThreads and MMLMessages, which is why both column sets
     * extend this interface.
     */
    protected interface SeqColumns extends ThreadLinkColumns {
        String SEQ = "seq";
        String SEQ_A = "seq_a";
        String SEQ_B = "seq_b";
    }

    /**
     * Column names for MMLRecipients; recipient_id is joined to MMLRecipientContacts._id by the
     * views.
     */
    public interface RecipientsColumns extends ThreadLinkColumns {
        String RECIPIENT_ID = "recipient_id";
        String PROFILE_COLOR = "profile_color";
    }

    /**
     * Column names for MMLThreads; _ID, CREATED_ON, UPDATED_ON and the seq columns are inherited.
     */
    public interface ThreadsColumns extends SeqColumns {
        String IDENTITY_ID = "identity_id";
        String SERVER_THREAD_ID = "server_thread_id";
        String THREAD_OWNER = "thread_owner";
        String GROUP_NAME = "group_name";
        String GROUP_ICON = "group_icon";
        String RC_COUNT = "rc_count";
        String IS_SYNC_NEEDED = "is_sync_needed";
        String READ_STATUS_UPDATED = "read_status_updated";
        String LAST_READ_ON = "last_read_on";
        String IS_ACTIVE = "is_active";
        String THREAD_TYPE = "thread_type";
    }

    /**
     * Column names for MMLMessages; RECIPIENT_ID has the same value as in RecipientsColumns and
     * MessagesStatusColumns.
     */
    public interface MessagesColumns extends SeqColumns {
        String RECIPIENT_ID = "recipient_id";
        String MSG_BODY = "msg_body";
        String MSG_DIRECTION = "msg_direction";
        String MSG_DATA_TYPE = "msg_data_type";
        String MSG_SYSTEM_TYPE_VALUE = "msg_system_type_value";
        String MSG_SERVER_ID = "msg_server_id";
        String SERVER_READ_SEQ = "server_read_seq";
        String MSG_LOCAL_EXTRAS = "msg_local_extras";
        String MSG_SERVER_EXTRAS = "msg_server_extras";
        String ERROR_CODE = "error_code";
        String MSG_TRANSPORT = "msg_transport";
        String MSG_THUMBNAIL = "msg_thumbnail";
        String IS_READ = "is_read";
        String IS_IN_PURGE_PERIOD = "is_in_purge_period";
        String AUTO_DOWNLOAD = "auto_download";
        String MSG_DELIVERY_STATUS = "msg_delivery_status";
        String MSG_READ_STAMP = "msg_read_stamp";
        String MESSAGE_IDENTIFIER = "message_identifier";
        String MSG_STATUS = "msg_status";
        String PARENT_MSGID = "parent_msgid";
        String CONTENT_TYPE = "content_type";
        String IS_ACTIVE = "is_active";
    }

    /**
     * Sort fields that refer to the msgcreated_on column of the views.
     */
    public interface OrderColumns {
        String[] SORT_ORDER_FIELDS = {MessageSortColumns.MESSAGE_SORT_FIELD};
    }

    public interface MessageSortColumns {
        /**
         * Matches the msgcreated_on alias produced by ThreadsWithVVM and SearchMessages, both of
         * which already order by it descending.
         */
        String MESSAGE_SORT_FIELD = "msgcreated_on";
    }

}
