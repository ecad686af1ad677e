/*
 * Stores, syncs and resends messages in the app's SQLCipher message database. Server sync pages
 * (syncThreads, syncMessages) become local threads through linkThreadRecipients and are inserted
 * as message rows inside transactions that ignore conflicting rows. Outgoing messages become
 * pending rows through createPendingRecord or createMmsMessage after a thread is found or created.
 * Those rows are then posted on the EventBus and handed to the single registered listener when it
 * watches that thread. A background runnable, started by startOfflineSend and stopped by
 * cancelOfflineThread, reloads failed messages and resends them through SipManager, a local
 * processor or DeviceUtil. The listener, its thread id, the singleton and the offline runner are
 * static state shared by every caller.
 */
package com.sydera.myids.messaging.codes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.MessageListener;
import com.sydera.myids.messaging.attachment.PictureHandler;
import com.sydera.myids.messaging.model.MessageQueryRow;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.MessageThread;
import com.sydera.myids.messaging.model.ParsedParty;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.messaging.model.ThreadInfo;
import com.sydera.myids.messaging.model.ThreadInfo2;
import com.sydera.myids.messaging.model.ThreadRecipient;
import com.sydera.myids.messaging.api.SendResult;
import com.sydera.myids.messaging.onboard.model.Message2;
import com.sydera.myids.messaging.onboard.model.ThreadMessagesResponse;
import com.sydera.myids.messaging.onboard.model.ThreadsResponse;
import com.sydera.myids.messaging.provider.MessagesDataBaseHelper;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.service.receivers.MessageCountMonitor;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NotificationHelper;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.thread.ThreadModel;
import app.ui.callbacks.SyncCallback;
import app.contact.Identity;
import app.contacts.events.EventPoster;
import app.sip.account.SipManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton reached through getInstance. Most methods work on static fields or on model objects
 * they create and close themselves, so the only per-instance state is the cached database helper
 * and the fallback recipient cap.
 */
public class MessageHelper {

    private static final String TAG = "MessageHelper";
    /**
     * Created on the first getInstance call, with no locking around the check.
     */
    private static MessageHelper instance;

    /**
     * Single listener shared by all callers; notifyListener forwards a record to it only when the
     * record's thread id equals listenerThreadId.
     */
    private static MessageListener listener;
    /**
     * listenerThreadId is the thread the listener was registered for; notifiedThreadId is set by
     * updateNotificationListener and reset to 0 whenever a new listener is registered.
     */
    private static long listenerThreadId = 0, notifiedThreadId = 0;

    /**
     * Fallback cap returned by getMaxRecipients when the configured participant count is 0 or
     * negative; syncMessages compares each page size against that cap.
     */
    private final int maxRecipients = 40;
    /**
     * Pause after each send in the paced pass of sendOfflineMessages; a thread with 3 grouped
     * messages therefore takes about 4.5 seconds of waiting.
     */
    private static final int OFFLINE_SEND_DELAY_MS = 1500;
    /**
     * The last run started; startOfflineSend starts no second run while it is alive.
     */
    static Thread offlineThread;
    /**
     * Cached runnable handed out by getOfflineSender; cancelOfflineThread drops it so the next
     * start builds a fresh one.
     */
    static SendOfflineThread offlineSender;

    /**
     * Resolved lazily from the application context by getMessageProvider; stays null while no
     * context exists.
     */
    private MessagesDataBaseHelper messageProvider;

    /**
     * Runnable that collects failed messages and resends them. run walks the failed-message query
     * row by row and sorts each row into one of three resend paths. Data-type-1 rows are sent
     * through sendOfflineMessages. Rows with server extras and a status other than 1 go out at
     * once through sendPendingMessage. The remaining rows are handed to
     * DeviceUtil.sendPendingThreads at the end.
     */
    static class SendOfflineThread implements Runnable {

        /**
         * Sends the grouped messages thread by thread. A thread with exactly one message is sent
         * at once. Messages from threads with more than one are collected and sent afterwards with
         * a pause after each. A message whose row id has no entry in identityMap, or whose
         * identity fails to load, is skipped.
         */
        private void sendOfflineMessages(HashMap<Long, ArrayList<MessageRecord>> messageMap, HashMap<Long, Long> identityMap) {
            try {
                ArrayList<MessageRecord> mediaMessages = new ArrayList<>();

                if (messageMap != null && messageMap.size() > 0)
                    for (Map.Entry<Long, ArrayList<MessageRecord>> entry : messageMap.entrySet()) {
                        ArrayList<MessageRecord> messagesList = entry.getValue();
                        SecureLog.infoStrict(TAG, "You have a offline message");
                        // A list of size 1 goes straight out through the loop below; for a larger
                        // list the loop is not used and the whole list is deferred to the paced
                        // pass.
                        if (messagesList.size() == 1)
                            for (MessageRecord pendingMessage : messagesList) {
                                // A fresh Identity per message, closed in finally whether the send
                                // succeeds or throws.
                                Identity identity = new Identity();
                                try {
                                    // -1 marks a message with no mapped identity, and loadById is
                                    // not attempted then.
                                    long identityId = -1;
                                    if (identityMap != null && identityMap.containsKey(pendingMessage.getRowId()))
                                        identityId = identityMap.get(pendingMessage.getRowId());
                                    if (identityId != -1 && identity.loadById(identityId)) {
                                        // buildRecordTag also writes this message's creation time
                                        // as the thread's update time before the send.
                                        RecordTag post = buildRecordTag(pendingMessage.getThreadId(), pendingMessage);
                                        SipManager.sendInstantMessage(identity, post, pendingMessage);
                                        SecureLog.info(TAG, "SendOfflineThread sent without Delay");
                                    }
                                } catch (Exception e) {
                                    // A failure on one message is logged and the loop continues
                                    // with the next thread.
                                    SecureLog.error(TAG, "SendOfflineThread run inside method exception" + e.getMessage());
                                } finally {
                                    identity.close();
                                }
                            }
                        else {
                            mediaMessages.addAll(messagesList);
                        }
                    }

                // Paced pass: messages run in the order their thread lists were visited, which
                // follows HashMap iteration order rather than thread id order; inside one thread
                // the cursor order is kept.
                if (mediaMessages.size() > 0) {
                    for (MessageRecord pendingMessage : mediaMessages) {
                        Identity identity = new Identity();
                        try {
                            long identityId = -1;
                            if (identityMap != null && identityMap.containsKey(pendingMessage.getRowId()))
                                identityId = identityMap.get(pendingMessage.getRowId());
                            if (identityId != -1 && identity.loadById(identityId)) {
                                RecordTag post = buildRecordTag(pendingMessage.getThreadId(), pendingMessage);
                                SipManager.sendInstantMessage(identity, post, pendingMessage);
                                // An interrupt during this pause, or one raised during the send,
                                // stops the grouped send.
                                Thread.sleep(OFFLINE_SEND_DELAY_MS);
                                SecureLog.info(TAG, "SendOfflineThread Delay added");
                            }
                        } catch (InterruptedException e) {
                            // Restoring the flag keeps the interrupt visible to run, which then
                            // skips DeviceUtil.sendPendingThreads; the rest of the paced list is
                            // abandoned.
                            Thread.currentThread().interrupt();
                            return;
                        } catch (Exception e) {
                            // Any other failure is logged and the paced loop moves to the next
                            // message.
                            SecureLog.error(TAG, "SendOfflineThread run inside method exception" + e.getMessage());
                        } finally {
                            identity.close();
                        }

                    }
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "SendOfflineThread run method exception" + e.getMessage());
            }
        }

        /**
         * Buckets records by thread id and keeps their input order inside each bucket. Example:
         * records with thread ids 5, 7, 5 give {5: [first, third], 7: [second]}. An exception
         * stops grouping and returns the map built so far.
         */
        private HashMap<Long, ArrayList<MessageRecord>> groupByThread(ArrayList<MessageRecord> messages) {
            HashMap<Long, ArrayList<MessageRecord>> messageMap = new HashMap<>();
            try {
                for (MessageRecord offlineMessage : messages) {
                    long threadId = offlineMessage.getThreadId();
                    if (messageMap.containsKey(threadId))
                        messageMap.get(threadId).add(offlineMessage);
                    else {
                        ArrayList<MessageRecord> messagesList = new ArrayList<>();
                        messagesList.add(offlineMessage);
                        messageMap.put(threadId, messagesList);
                    }

                }

            } catch (Exception e) {
                SecureLog.error(TAG, "createOfflineMap  method exception" + e.getMessage());
            }
            return messageMap;
        }

        @Override
        public void run() {
            ArrayList<RecipientContact> threadRecipients = new ArrayList<RecipientContact>();
            ArrayList<ThreadInfo2> pendingThreads = new ArrayList<ThreadInfo2>();
            ArrayList<MessageRecord> mediaMessages = new ArrayList<MessageRecord>();
            HashMap<Long, Long> identityMap = new HashMap<Long, Long>();
            SecureLog.info(TAG, "sendAllOffLineSMS started");
            Cursor cursor = null;
            try {
                MessageRecord record = new MessageRecord();
                // The query text comes from MessageRecord.failedMessagesQuery and must yield the
                // identity_id and msgId columns read below by name.
                cursor = record.getDatabase(false).rawQuery(record.failedMessagesQuery(), null);
                if (cursor != null && cursor.getCount() > 0) {
                    // currentThreadId caches the thread whose recipients sit in threadRecipients;
                    // 0 forces a lookup on the first row that is not data type 1.
                    long currentThreadId = 0, identityId = 0, localMessageId = 0;
                    cursor.moveToFirst();
                    // SipManager's pendingMessages collection is emptied before this pass resends
                    // anything.
                    if (SipManager.pendingMessages != null) SipManager.pendingMessages.clear();
                    do {
                        identityId = cursor.getLong(cursor.getColumnIndex("identity_id"));
                        localMessageId = cursor.getLong(cursor.getColumnIndex("msgId"));
                        MessageRecord pendingMessage = new MessageRecord();
                        try {
                            if (pendingMessage.loadById(localMessageId)) {
                                Identity identity = new Identity();
                                try {
                                    if (identity.loadById(identityId)) {
                                        // Data-type-1 rows are only recorded here and sent after
                                        // the loop; identityMap lets sendOfflineMessages reload
                                        // the identity by the message's row id.
                                        if (pendingMessage.getDataType() == 1) {
                                            identityMap.put(localMessageId, identityId);
                                            mediaMessages.add(pendingMessage);
                                        } else {
                                            SecureLog.infoStrict(TAG, "You have a offline Picture message");
                                            // Recipients are reloaded only when the thread
                                            // changes, so consecutive rows of one thread share one
                                            // lookup; rows of a thread separated by other threads
                                            // trigger a reload each time.
                                            if (currentThreadId == 0 ||
                                                    currentThreadId != pendingMessage.getThreadId()) {
                                                threadRecipients = getRecipientsForThread(pendingMessage.getThreadId());
                                                currentThreadId = pendingMessage.getThreadId();
                                            }
                                            // A message with server extras and a status other than
                                            // 1 goes to the local processor registered under key
                                            // 1. Any other message is queued in pendingThreads
                                            // together with its sender identity and the thread's
                                            // recipients.
                                            if (pendingMessage.getServerExtras() != null && pendingMessage.getStatus() != 1)
                                                MessageHelper.sendPendingMessage(identity, pendingMessage);
                                            else {
                                                ThreadInfo2 threadInfo = new ThreadInfo2();
                                                threadInfo.sender = identity;
                                                threadInfo.identity = pendingMessage;
                                                threadInfo.recipients = threadRecipients;
                                                pendingThreads.add(threadInfo);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    SecureLog.error(TAG, "sendAllOffLineSMS for Thread" + e.getMessage());
                                } finally {
                                    identity.close();
                                    pendingMessage.close();
                                }
                            }
                        } catch (Exception e) {
                            // A failure while loading one row is logged and the do-while continues
                            // with the next cursor row.
                            SecureLog.error(TAG, "sendAllOffLineSMS for Thread" + e.getMessage());
                        }

                    }
                    while (cursor.moveToNext());
                }
                // messageMap stays null when no data-type-1 rows were found, and
                // sendOfflineMessages is then not called.
                HashMap<Long, ArrayList<MessageRecord>> messageMap = null;
                if (mediaMessages.size() > 0)
                    messageMap = groupByThread(mediaMessages);

                if (messageMap != null && messageMap.size() > 0 && identityMap.size() > 0)
                    sendOfflineMessages(messageMap, identityMap);
                // An interrupt raised during the paced pass leaves the flag set, so the pending
                // threads are not handed on in that case.
                if (pendingThreads.size() > 0 && !Thread.currentThread().isInterrupted())
                    DeviceUtil.sendPendingThreads(pendingThreads);

            } catch (Exception e) {
                SecureLog.error(TAG, "sendAllOffLineSMS" + e.getMessage());
            } finally {
                // The cursor is closed whether the row loop completes or throws.
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * The tag always carries threadId as its id. Label and kind are filled only when the thread
     * loads. As a side effect, the record's creation time is saved as the thread's update time. On a
     * failed load, update or exception the tag is returned as far as it got.
     */
    public static RecordTag buildRecordTag(long threadId, MessageRecord record) {
        RecordTag post = new RecordTag();
        post.setId(threadId);
        // A null record or a non-positive id skips the thread lookup, and the tag then carries
        // only the id.
        if (record != null && threadId > 0) {
            MessageThread thread = new MessageThread();
            try {
                if (thread.loadById(threadId)) {
                    thread.setUpdatedOn(record.getCreatedOn());
                    post.setId(threadId);
                    post.setLabel(thread.getServerThreadId());
                    post.setKind(thread.getThreadType());
                    if (thread.updateById(thread.getRowId()) > 0) {
                        return post;
                    }
                }
            } catch (Exception e) {
                // the tag is returned as filled so far
            } finally {
                // The thread is closed on every path, including the early return inside the try.
                thread.close();
            }
        }
        return post;
    }

    /**
     * Hands a message to the SyncCallback registered in BaseServiceAction.LOCAL_PROCESSORS under
     * key 1. The record tag is built first, and with it the thread's update time is written. That
     * write therefore happens even when no processor is registered or the message has no row id.
     */
    static void sendPendingMessage(Identity identity, MessageRecord message) {
        SyncCallback sender = BaseServiceAction.LOCAL_PROCESSORS.get(1L);
        RecordTag post = buildRecordTag(message.getThreadId(), message);
        if (sender != null && message.getRowId() > 0) {
            sender.onSyncRequested(identity, post, message);
        }
    }

    /**
     * Counts a message as read when there is no read time (0 or less), no message timestamp, or a
     * parsed message time at or before the read time. Example: read time 1000 with message time
     * 900 gives true; message time 1100 gives false.
     */
    private boolean isReadByTimestamp(long readTimeStamp, String msgTimeStamp) {
        SecureLog.infoStrict(TAG, "readTimeStamp  : " + readTimeStamp + " msgTimeStamp " + msgTimeStamp);

        return readTimeStamp <= 0 || TextUtils.isEmpty(msgTimeStamp) || MessageUtils.parseTimestamp(msgTimeStamp) <= readTimeStamp;
    }

    /**
     * Builds the identifier for a new outgoing record from the identity's number, a hyphen and the
     * current millisecond time. For example, number N at time 123456 gives "N-123456". Returns
     * null when the identity fails to load.
     */
    private String buildIdentityKey(long identityId) {
        String key = null;
        Identity identity = new Identity();
        if (identity.loadById(identityId))
            key = identity.getNumber() + "-" + Long.toString(getCurrentTime());
        identity.close();
        return key;
    }

    /**
     * Creates the singleton on the first call and returns the same object afterwards.
     */
    public static MessageHelper getInstance() {
        if (instance == null)
            instance = new MessageHelper();
        return instance;
    }

    /**
     * Returns the cached runnable, creating one on first use or after cancelOfflineThread cleared
     * it.
     */
    public static SendOfflineThread getOfflineSender() {
        if (offlineSender == null)
            offlineSender = new SendOfflineThread();
        return offlineSender;
    }

    /**
     * Splits a "prefix:address" participant on ':' and takes the second field as the address. A
     * prefix equal, ignoring case, to the literal checked below gives type 3, and any other prefix
     * gives type 0. Without a colon, or for an empty or null value, the whole value is the address
     * with type 0. Example: "x:+15550001" gives type 0 and address "+15550001".
     */
    private ParsedParty parseParty(String participant) {
        ParsedParty resParties = new ParsedParty();
        if (!TextUtils.isEmpty(participant) && participant.contains(":")) {
            String parties[] = participant.split(":");
            if (parties != null && parties.length > 0) {
                if (parties[0].equalsIgnoreCase("whatsapp")) {
                    resParties.setType(3);
                    participant = parties[1];
                } else {
                    resParties.setType(0);
                    participant = parties[1];
                }
                resParties.setAddress(participant);
            }
        } else {
            resParties.setType(0);
            resParties.setAddress(participant);
        }
        SecureLog.infoStrict(TAG, "resParties : " + resParties.getAddress());
        SecureLog.infoStrict(TAG, "resParties type : " + resParties.getType());
        return resParties;
    }

    /**
     * Matches a sender against the thread's recipients after reducing the sender to '+' and
     * digits. A recipient matches when either number contains the other, so "+15550001" matches a
     * stored "5550001". Returns the first match's row id. Returns 0 for no match or missing input,
     * which the sync code reads as a sender outside the recipient list.
     */
    private long findRecipientId(ArrayList<RecipientContact> recipients, String sender) {
        if (sender == null || recipients == null || recipients.size() <= 0) return 0;
        sender = PhoneUtil.keepPlusAndDigits(sender);
        for (RecipientContact contact : recipients) {
            if (contact != null && !TextUtils.isEmpty(contact.getPhoneNumber())) {
                if (sender.contains(contact.getPhoneNumber()) || contact.getPhoneNumber().contains(sender))
                    return contact.getRowId();
            }
        }
        return 0;
    }

    /**
     * Loads the recipient contacts linked to a thread through ThreadRecipient rows, in the order
     * querySorted returns them. Links with a non-positive recipient id, or whose contact fails to
     * load, are skipped. A non-positive threadId gives an empty list, not null.
     */
    public static ArrayList<RecipientContact> getRecipientsForThread(long threadId) {
        ArrayList<RecipientContact> recipients = new ArrayList<RecipientContact>();
        if (threadId > 0) {
            ThreadRecipient dR = new ThreadRecipient();
            if (dR.querySorted(dR.buildThreadSelection(threadId), null, null, null)) {
                if (dR.getCursor() != null) {
                    dR.moveTo(0);
                    do {
                        RecipientContact recipient = new RecipientContact();
                        if (dR.getRecipientId() > 0 && recipient.loadById(dR.getRecipientId()))
                            recipients.add(recipient);
                    }
                    while (dR.next());
                }
            }
            dR.close();
        }
        return recipients;
    }

    /**
     * Inserts the message only for a positive thread id and returns the new row id, or 0. On
     * success the row id is set on the record and the thread's update time is refreshed through
     * buildRecordTag.
     */
    public long saveWithThread(MessageRecord message, long threadId) {
        long localId = 0;
        if (threadId > 0) {
            localId = getInsertedRowId(message);
        }
        if (localId > 0) {
            message.setRowId(localId);

            if (message != null) {
                message.close();
            }

            buildRecordTag(threadId, message);
        }
        return localId;
    }

    /**
     * Turns an imported query row into a message in the given thread, finding or inserting its
     * recipient from the row's name and identity id. Address "System" gives direction 3, and
     * priority 2 gives direction 2 with no recipient. Every other row gives direction 1. read is 0
     * only when the row's direction is 0, and status is 2 when delivery status is 1, otherwise 1.
     * Returns the inserted row id or 0.
     */
    public long importQueryRow(MessageQueryRow row, long threadId) {
        long recipientId = getRecipientIdFromAddress(row.getName(), row.getIdentityId());

        MessageRecord message = new MessageRecord();
        String addr = row.getE164PhoneNumber();
        if (addr != null && addr.equals("System")) {
            message.setDirection(3);
            message.setRecipientId(recipientId);
        } else {
            if (row.getPriority() == 2) {
                message.setDirection(2);
            } else {
                message.setDirection(1);
                message.setRecipientId(recipientId);
            }
        }
        message.setCreatedOn(row.getLastMessageTime());
        message.setThreadId(threadId);
        message.setBody(row.getProfilePic());

        message.setDataType(1);
        if (row.getDirection() == 0)
            message.setRead(0);
        else
            message.setRead(1);
        if (row.getDeliveryStatus() == 1)
            message.setStatus(2);
        else
            message.setStatus(1);
        message.setTransport(1);
        message.setServerId(row.getIdentityLabel());
        message.setReadStamp(row.getTimestamp());
        return getInsertedRowId(message);
    }

    /**
     * Creates a pending outgoing record, first finding or creating a thread for the recipients
     * when threadId is not positive. threadType is stored as the record's status. A null result
     * from a missing thread or failed insert still reaches postMessageEvent, which ignores null.
     */
    public MessageRecord saveMessage(int callType, Identity identity, int threadType, long threadId, String body, ArrayList<RecipientContact> recipients, boolean flag) {
        MessageRecord messageRecord = null;
        if (threadId > 0) {
            messageRecord = createPendingRecord(identity.getRowId(), threadId, body, threadType, flag);
        } else {
            threadId = linkThreadRecipients(callType, identity.getRowId(), recipients, null, 0, 0, false);
            if (threadId > 0) {
                messageRecord = createPendingRecord(identity.getRowId(), threadId, body, threadType, flag);
            }
        }
        postMessageEvent(messageRecord);
        return messageRecord;
    }

    /**
     * Same flow as saveMessage, but the thread lookup always uses call type 0 and the file
     * path is stored instead of a body.
     */
    public MessageRecord createMessageForRecipients(Identity identity, int threadType, long threadId, String filePath, ArrayList<RecipientContact> recipients) {
        // Stays null unless a thread exists or is created and the insert succeeds.
        MessageRecord mediaMessage = null;
        if (threadId > 0) {
            // threadType becomes the record's status, as in saveMessage.
            mediaMessage = createMmsMessage(identity.getRowId(), threadId, filePath, threadType);
        } else {
            threadId = linkThreadRecipients(0, identity.getRowId(), recipients, null, 0, 0, false);
            if (threadId > 0) {
                mediaMessage = createMmsMessage(identity.getRowId(), threadId, filePath, threadType);
            }
        }
        postMessageEvent(mediaMessage);
        return mediaMessage;
    }

    /**
     * Stores one page of a thread's messages from the server. A non-zero identityId is used
     * directly as the local thread id; otherwise the thread is looked up by server thread id.
     * Returns true when the page was written or there was nothing to write (no server id, no local
     * thread). Returns false when the active identity fails to load, the database is unavailable
     * or an insert throws.
     */
    public boolean syncMessages(ThreadMessagesResponse response, long threadTimeStamp, long identityId) {
        SQLiteDatabase db = null;
        boolean isSyncDone = false;
        int sync_more = 0;
        Identity identity = new Identity();
        // The loaded identity is not read further; a failed load makes the method return false
        // without touching the database.
        if (identity.loadById(MyIDsApplication.getActiveIdentityId())) {
            if (getMessageProvider() != null)
                db = getMessageProvider().getDatabase(true);
            sync_more = 0;
            if (db == null) return false;
            String serverThreadId = response.getThread().getThreadId();
            if (!TextUtils.isEmpty(serverThreadId)) {
                // A non-zero argument is taken as the local thread id, and no server-id lookup
                // happens then.
                long threadId = identityId;
                if (threadId == 0)
                    threadId = findThreadByServerId(serverThreadId, 0, false);
                if (threadId > 0) {
                    // A page smaller than getMaxRecipients (40 by default) ends paging. For
                    // example, 12 messages give sync_more 0, and the thread's sync-needed field is
                    // set to 0 before inserting. A full page leaves that field unchanged here.
                    if (response.getMessages().size() < getMaxRecipients())
                        sync_more = 0;
                    else
                        sync_more = 1;
                    if (sync_more == 0)
                        markThreadUnread(threadId, sync_more);

                    boolean isCreated = false;

                    // Recipients are loaded once per page and used to match each message's sender.
                    ArrayList<RecipientContact> recipients = getRecipientsForThread(threadId);
                    // All inserts of the page share one transaction; an exception skips
                    // setTransactionSuccessful, so endTransaction rolls back every row of the
                    // page.
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        String msgBody = "";
                        for (Message2 apiMessage : response.getMessages()) {
                            values.clear();

                            String resParticipants = apiMessage.getSender();
                            ParsedParty resParties = parseParty(resParticipants);
                            int tye_value = resParties.getType();
                            String sender = resParties.getAddress();
                            long recipientId = findRecipientId(recipients, sender);
                            int direction = 0;

                            // Direction choice: a type in MessageTypes' set gives 4 and also
                            // stores the type value. Type 0 or less gives 1 when the sender
                            // matches a recipient and 2 otherwise. Any other positive type gives
                            // 3.
                            if (MessageTypes.getMessageTypes().contains(apiMessage.getMessageType())) {
                                direction = 4;
                                values.put("msg_system_type_value", apiMessage.getMessageType());
                                values.put("msg_direction", direction);
                            } else if (apiMessage.getMessageType() <= 0) {
                                if (recipientId > 0) {
                                    direction = 1;
                                    values.put("msg_direction", direction);
                                } else {
                                    direction = 2;
                                    values.put("msg_direction", direction);
                                }
                            } else {
                                direction = 3;
                                values.put("msg_direction", direction);
                            }


                            // once a message counts as read, all later ones in the batch do too
                            if (!isCreated) {
                                // Direction 2 marks the message read without a timestamp check,
                                // and by the rule above every later message in the page too.
                                if (direction == 2)
                                    isCreated = true;
                                else
                                    isCreated = isReadByTimestamp(threadTimeStamp, apiMessage.getTimestamp());
                            }
                            if (isCreated)
                                values.put("is_read", 1);
                            else
                                values.put("is_read", 0);
                            msgBody = null;
                            // Messages without a server message id are skipped; the direction and
                            // read values put above are discarded by the next clear.
                            if (apiMessage != null && !TextUtils.isEmpty(apiMessage.getMessageId())) {

                                values.put("thread_id", threadId);
                                values.put("recipient_id", recipientId);
                                msgBody = apiMessage.getBody();
                                values.put("msg_body", msgBody);

                                int dataType = 1;
                                String fileName = null;
                                // With a multimedia id, the data type comes from the MIME type, or
                                // 2 when no MIME type is given. A local file path is built from
                                // that type and the trimmed id.
                                if (!TextUtils.isEmpty(apiMessage.getMultimediaId())) {
                                    values.put("msg_server_extras", apiMessage.getMultimediaId().trim());
                                    if (!TextUtils.isEmpty(apiMessage.getMultimediaContentType()))
                                        dataType = PictureHandler.getTypeFromMime(apiMessage.getMultimediaContentType());
                                    else
                                        dataType = 2;
                                    fileName = PictureHandler.getInstance().buildPath(dataType, apiMessage.getMultimediaId().trim());
                                } else if (MessageTypes.getMessageTypes().contains(apiMessage.getMessageType())) {
                                    dataType = 4;
                                }
                                values.put("msg_data_type", dataType);

                                values.put("msg_server_id", apiMessage.getMessageId());
                                values.put("seq", apiMessage.getSeq());
                                values.put("seq_a", apiMessage.getSeqA());
                                values.put("msg_local_extras", fileName);
                                values.put("msg_transport", 1);
                                values.put("msg_delivery_status", 1);
                                values.put("msg_status", 1);
                                // The parsed message timestamp is stored as both the read stamp
                                // and created_on; updated_on is the local clock at insert time.
                                values.put("msg_read_stamp", MessageUtils.parseTimestamp(apiMessage.getTimestamp()));
                                values.put("created_on", MessageUtils.parseTimestamp(apiMessage.getTimestamp()));
                                values.put("updated_on", getCurrentTime());

                                // CONFLICT_IGNORE makes a row that breaks a table constraint be
                                // skipped instead of throwing, so a repeated sync does not abort
                                // the page; such a skip returns -1 and is only logged.
                                long affected = db.insertWithOnConflict("MMLMessages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                                if (affected > 0) {
                                    SecureLog.infoStrict(TAG, "sync msg inserted");
                                } else {
                                    SecureLog.infoStrict(TAG, "sync msg insertion failed");
                                }
                            }

                        }
                        // Set only after the whole loop ran, so a throw inside it leaves the
                        // result false.
                        isSyncDone = true;
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        isSyncDone = false;
                        SecureLog.info(TAG, e.getMessage() + "");
                    } finally {
                        db.endTransaction();
                    }

                } else isSyncDone = true;
            } else
                isSyncDone = true;
        }
        return isSyncDone;
    }

    /**
     * Stores a page of threads with their latest messages. For each thread with messages,
     * participants other than the active identity's own number become recipients. A local thread
     * is then found or created with the server thread id and read time, and the messages are
     * inserted in a per-thread transaction. Returns false when the identity fails to load, the
     * database is unavailable or one thread's inserts throw; threads committed before that failure
     * stay stored.
     */
    public boolean syncThreads(ThreadsResponse response) {
        Identity identity = new Identity();

        if (identity.loadById(MyIDsApplication.getActiveIdentityId())) {
            SQLiteDatabase db = null;
            int sync_more = 0;
            if (getMessageProvider() != null)
                db = getMessageProvider().getDatabase(true);
            if (db == null)
                return false;
            for (com.sydera.myids.messaging.onboard.model.Thread thread : response.getThreads()) {
                // Threads without messages are skipped and get no local thread.
                if (thread != null && thread.getMessages() != null && thread.getMessages().size() > 0) {
                    ArrayList<RecipientContact> recipients = new ArrayList<RecipientContact>();
                    int threadType = 0;
                    // The comma-separated participant string is tried first; the list form is read
                    // only when that yields no recipients.
                    if (!TextUtils.isEmpty(thread.getPartiesList())) {
                        try {
                            String[] participants = thread.getPartiesList().split(",");
                            if (participants != null && participants.length > 0) {
                                for (String participant : participants) {
                                    ParsedParty resParties = parseParty(participant);
                                    if (resParties != null) {
                                        // The last participant parsed decides the thread type.
                                        threadType = resParties.getType();
                                        // A participant is left out when its address and the
                                        // identity's number contain one another, which keeps the
                                        // own number out of the recipient list.
                                        if (!(resParties.getAddress().contains(identity.getNumber()) || identity.getNumber().contains(resParties.getAddress())))
                                            recipients.add(new RecipientContact(resParties.getAddress(), identity.getRowId()));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            SecureLog.info(TAG, ex.getMessage() + "");
                        }
                    }
                    if (recipients.size() == 0) {
                        List<String> participants = thread.getParties();
                        if (participants != null && participants.size() > 0) {
                            for (String participant : participants) {
                                ParsedParty resParties = parseParty(participant);
                                if (resParties != null) {
                                    threadType = resParties.getType();
                                    if (!(resParties.getAddress().contains(identity.getNumber()) || identity.getNumber().contains(resParties.getAddress())))
                                        recipients.add(new RecipientContact(resParties.getAddress(), identity.getRowId()));
                                }
                            }
                        }
                    }
                    // Stays 0 when the thread has no read time, and isReadByTimestamp then treats
                    // every message as read.
                    long threadTimeStamp = 0;
                    if (!TextUtils.isEmpty(thread.getReadTime())) {
                        threadTimeStamp = MessageUtils.parseTimestamp(thread.getReadTime());
                        SecureLog.info(TAG, " readTimeStamp  : " + threadTimeStamp);
                    }
                    // The cap here is a fixed 10: fewer messages end paging, while 10 or more set
                    // the thread's sync-needed field to 1.
                    if (thread.getMessages().size() < 10)
                        sync_more = 0;
                    else
                        sync_more = 1;
                    // linkThreadRecipients reuses a thread whose stored recipients match exactly
                    // and otherwise creates one; addServerThread false leaves the read-status flag
                    // unset on a new thread.
                    long threadId = linkThreadRecipients(threadType, MyIDsApplication.getActiveIdentityId(), recipients, thread.getThreadId(), 0, threadTimeStamp, false);
                    // Runs before the threadId check; markThreadUnread simply returns false when
                    // the id does not load.
                    if (sync_more > 0) markThreadUnread(threadId, sync_more);

                    if (threadId > 0) {
                        boolean isCreated = false;
                        db.beginTransaction();
                        try {
                            ContentValues values = new ContentValues();
                            String msgBody = "";
                            for (Message2 apiMessage : thread.getMessages()) {
                                values.clear();
                                String resParticipants = apiMessage.getSender();
                                ParsedParty resParties = parseParty(resParticipants);
                                String sender = resParties.getAddress();
                                long recipientId = findRecipientId(recipients, sender);
                                int direction = 0;

                                // Unlike syncMessages, system types get direction 4 only in type-3
                                // threads; in other threads they fall through to the type-based
                                // branches below.
                                if (MessageTypes.getMessageTypes().contains(apiMessage.getMessageType()) && threadType == 3) {
                                    direction = 4;
                                    values.put("msg_system_type_value", apiMessage.getMessageType());
                                    values.put("msg_direction", direction);
                                } else if (apiMessage.getMessageType() <= 0) {
                                    if (recipientId > 0) {
                                        direction = 1;
                                        values.put("msg_direction", direction);
                                    } else {
                                        direction = 2;
                                        values.put("msg_direction", direction);
                                    }
                                } else {
                                    direction = 3;
                                    values.put("msg_direction", direction);
                                }


                                // once a message counts as read, all later ones in the batch do too
                                if (!isCreated) {
                                    if (direction == 2)
                                        isCreated = true;
                                    else
                                        isCreated = isReadByTimestamp(threadTimeStamp, apiMessage.getTimestamp());
                                }
                                if (isCreated)
                                    values.put("is_read", 1);
                                else
                                    values.put("is_read", 0);
                                msgBody = null;
                                // Same column mapping as in syncMessages; a message without a
                                // server id is skipped.
                                if (apiMessage != null && !TextUtils.isEmpty(apiMessage.getMessageId()) && thread != null) {

                                    values.put("thread_id", threadId);
                                    values.put("recipient_id", recipientId);
                                    msgBody = apiMessage.getBody();
                                    values.put("msg_body", msgBody);

                                    int dataType = 1;
                                    String fileName = null;
                                    if (!TextUtils.isEmpty(apiMessage.getMultimediaId())) {
                                        values.put("msg_server_extras", apiMessage.getMultimediaId().trim());
                                        if (!TextUtils.isEmpty(apiMessage.getMultimediaContentType()))
                                            dataType = PictureHandler.getTypeFromMime(apiMessage.getMultimediaContentType());
                                        else
                                            dataType = 2;
                                        fileName = PictureHandler.getInstance().buildPath(dataType, apiMessage.getMultimediaId().trim());
                                    } else if (MessageTypes.getMessageTypes().contains(apiMessage.getMessageType()) && threadType == 3) {
                                        dataType = 4;
                                    }

                                    values.put("msg_data_type", dataType);

                                    values.put("msg_server_id", apiMessage.getMessageId());
                                    values.put("seq", apiMessage.getSeq());
                                    values.put("seq_a", apiMessage.getSeqA());
                                    values.put("msg_local_extras", fileName);
                                    values.put("msg_transport", 1);
                                    values.put("msg_delivery_status", 1);
                                    values.put("msg_status", 1);
                                    values.put("msg_read_stamp", MessageUtils.parseTimestamp(apiMessage.getTimestamp()));
                                    values.put("created_on", MessageUtils.parseTimestamp(apiMessage.getTimestamp()));
                                    values.put("updated_on", getCurrentTime());

                                    long affected = db.insertWithOnConflict("MMLMessages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                                    if (affected > 0) {
                                        SecureLog.infoStrict(TAG, "sync msg inserted");
                                    } else {
                                        SecureLog.infoStrict(TAG, "sync msg insertion failed");
                                    }
                                }
                            }
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            SecureLog.info(TAG, e.getMessage() + "");
                            // Returning here abandons the remaining threads of the page, while
                            // threads committed earlier stay stored.
                            return false;
                        } finally {
                            db.endTransaction();
                        }
                    }

                }
            }
            // Reached when every thread was handled, including those skipped for having no
            // messages or no local thread.
            return true;
        }
        return false;
    }

    /**
     * Writes the thread's read-status-updated field; a non-positive id or failed load does
     * nothing, and exceptions are only logged.
     */
    public void setThreadStatus(long threadId, int status) {
        if (threadId > 0) {
            try {
                MessageThread thread = new MessageThread();
                if (thread.loadById(threadId)) {
                    thread.setReadStatusUpdated(status);
                    thread.updateById(thread.getRowId());
                    thread.close();
                }
            } catch (Exception e) {
                SecureLog.infoStrict(TAG, e.getMessage() + "");
            }
        }
    }

    /**
     * Starts the home screen as a new task or brings it to the front, marks the launch as a
     * notification click, and picks tab 0 when the dialer tab is configured first, else 1.
     */
    public void openHomeActivity(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("NotificationClicked", "NotificationTrayClicked");
        intent.putExtra("tabPosition", MyIDsApplication.getMainConfig().getSettings().isDialerTabFirst() ? 0 : 1);
        context.startActivity(intent);
    }

    public void postMessageEvent(MessageRecord messageRecord) {
        postEvent(messageRecord, false);
    }

    /**
     * Posts a non-null record on the default EventBus; the direct listener call follows only when
     * shouldMonitor is false, which is what postMessageEvent passes.
     */
    public void postEvent(MessageRecord messageRecord, boolean shouldMonitor) {
        if (messageRecord != null) {
            EventBus.getDefault().post(messageRecord);
            if (!shouldMonitor) {
                notifyListener(messageRecord);
            }
        }
    }

    public void notifyListener(MessageRecord messageRecord) {
        // Only a listener registered for the record's thread receives it; records for other
        // threads reach EventBus subscribers only.
        if ((listener != null) && (listenerThreadId == messageRecord.getThreadId())) {
            listener.onMessage(messageRecord);
        }
    }

    /**
     * Searches the identity's threads that have exactly rcs.size() recipients and the given type
     * for one whose recipient ids include every requested id. Query rows are walked in order, and
     * the rows of one thread are collected until their count reaches the requested size, then
     * compared. On a match the tag carries the thread row id and its active state; otherwise its
     * id is 0.
     */
    public RecordTag findThreadForRecipients(long identityId, List<RecipientContact> rcs, int type) {
        ArrayList<Long> recipientIDs = new ArrayList<Long>();
        for (RecipientContact recipient : rcs) {
            recipientIDs.add(recipient.getRowId());
        }
        int rcSize = rcs.size();

        ThreadInfo dR = new ThreadInfo();
        RecordTag thread = new RecordTag();

        thread.setId(0);
        try {
            mainloop:
            {
                if (dR.querySorted(dR.buildThreadQuery(identityId, rcSize, type), null, null, null)) {
                    if (dR.getCursor() != null) {
                        dR.moveTo(0);
                        ArrayList<Long> tempRecipients = new ArrayList<Long>();

                        do {
                            // A new thread row id starts a fresh collection, so the counting needs
                            // the query to return each thread's rows together.
                            if ((thread.getId() != 0) && (thread.getId() != dR.getRowId())) {
                                tempRecipients.clear();
                            }
                            thread.setId(dR.getRowId());
                            tempRecipients.add(dR.getRecipientId());

                            // Example: requesting recipients {4, 6}, thread 9's rows collect [4],
                            // continue, then [4, 6]; the set is compared and matches.
                            if (rcSize != tempRecipients.size()) {
                                continue;
                            }
                            if (tempRecipients.containsAll(recipientIDs)) {
                                thread.setState(dR.getActive());
                                break mainloop;
                            }
                            // A full but non-matching set is discarded and the id reset, so the
                            // next row starts a new collection.
                            tempRecipients.clear();
                            thread.setId(0);
                        }
                        while (dR.next());
                    }
                }
            }
        } catch (Exception e) {
            // the tag is returned as filled so far
        } finally {
            dR.close();
        }
        return thread;
    }

    /**
     * Returns the id from the insert, or 0 when insert reports failure; callers treat 0 as not
     * stored.
     */
    public long getInsertedRowId(MessageRecord m) {
        if (m.insert())
            return m.getId();
        return 0;
    }

    /**
     * Returns null until the application context exists; once found, the helper is cached on this
     * instance.
     */
    private MessagesDataBaseHelper getMessageProvider() {
        if (messageProvider == null && MyIDsApplication.getContext() != null) {
            messageProvider = MessagesDataBaseHelper.getInstance(MyIDsApplication.getContext());
        }
        return messageProvider;
    }

    /**
     * At most one offline runner runs at a time; a call while it runs only logs.
     */
    public void startOfflineSend() {
        try {
            // A finished Thread cannot be restarted, so each run gets a new Thread around the
            // shared runnable.
            if (offlineThread == null || !offlineThread.isAlive()) {
                offlineThread = new Thread(MessageHelper.getOfflineSender());
                offlineThread.start();
            } else
                SecureLog.info(TAG, "sendAllOffLineSMS thread already running");
        } catch (Exception e) {
            SecureLog.error(TAG, "sendAllOffLineSMS exception: " + e.getMessage());
        }
    }

    /**
     * Inserts an outgoing text record (direction 2, data type 1, transport 1, already read) for a
     * non-zero thread id. The status parameter becomes the record's status, and the template flag
     * is stored as JSON in the error code field. Returns null when threadId is 0 or the insert
     * fails.
     */
    public MessageRecord createPendingRecord(long identityId, long threadId, String body, int status, boolean templateFlag) {
        MessageRecord message = null;
        if (threadId != 0) {
            message = new MessageRecord();
            message.setThreadId(threadId);
            message.setBody(body);
            message.setRecipientId(0);
            message.setDirection(2);
            message.setDataType(1);
            message.setTransport(1);
            message.setRead(1);
            message.setIdentifier(buildIdentityKey(identityId));
            message.setStatus(status);
            // Gson serializes a non-null object to at least "{}", so the emptiness check passes
            // and the field is written.
            String extras = buildFlagsJson(templateFlag);
            if (!TextUtils.isEmpty(extras))
                message.setErrorCode(extras);
            if (message.insert())
                message.setRowId(message.getId());
            else return null;
        }
        return message;
    }

    /**
     * Same as createPendingRecord but with an empty body, the file path in local extras and a data
     * type taken from the file by PictureHandler; no flags JSON is stored.
     */
    public MessageRecord createMmsMessage(long identityId, long threadId, String filePath, int status) {
        MessageRecord message = null;
        if (threadId != 0) {

            int type = PictureHandler.getDataTypeFromFile(filePath);
            message = new MessageRecord();
            message.setThreadId(threadId);
            message.setBody("");
            message.setLocalExtras(filePath);
            message.setRecipientId(0);
            message.setDirection(2);
            message.setDataType(type);
            message.setTransport(1);
            message.setRead(1);
            message.setIdentifier(buildIdentityKey(identityId));
            message.setStatus(status);
            if (message.insert())
                message.setRowId(message.getId());
            else return null;
        }
        return message;
    }

    /**
     * Same as createPendingRecord except for transport 2 and no flags JSON.
     */
    public MessageRecord createMessageWithTransport(long identityId, long threadId, String body, int status) {
        MessageRecord message = null;
        if (threadId != 0) {
            message = new MessageRecord();

            message.setThreadId(threadId);
            message.setBody(body);
            message.setRecipientId(0);
            message.setDirection(2);
            message.setDataType(1);
            message.setTransport(2);
            message.setRead(1);
            message.setIdentifier(buildIdentityKey(identityId));
            message.setStatus(status);
            if (message.insert())
                message.setRowId(message.getId());
            else return null;
        }
        return message;
    }

    /**
     * Replaces the one static listener and its thread id; resetting notifiedThreadId keeps an
     * earlier notification id from carrying over to the new listener.
     */
    public void setNewMessageListener(MessageListener listener, long threadId) {
        SecureLog.info(TAG, "setOnNewMessageListener : " + threadId);
        this.listener = listener;
        this.listenerThreadId = threadId;
        this.notifiedThreadId = 0;
    }

    /**
     * Stores title as the thread's group name when the id is positive and the title non-null; an
     * empty title is still written.
     */
    public void updateThreadSubject(long threadId, String title) {
        if (threadId > 0 && threadId > 0 && title != null) {
            MessageThread thread = new MessageThread();
            if (thread.loadById(threadId)) {
                thread.setGroupName(title);
                thread.updateById(thread.getRowId());
                thread.close();
            }
        }
    }

    /**
     * Writes syncMore to the thread's sync-needed field and returns true only when the update
     * touched a row.
     */
    public boolean markThreadUnread(long threadId, int syncMore) {
        boolean updated = false;
        MessageThread thread = new MessageThread();
        if (thread.loadById(threadId)) {
            thread.setSyncNeeded(syncMore);
            if (thread.updateById(threadId) > 0) {
                updated = true;
            }
        }
        thread.close();
        return updated;
    }

    /**
     * Uses the application context, so it can be called without an activity.
     */
    public void showGroupNotAllowedToast() {
        Toast.makeText(MyIDsApplication.getContext(), MyIDsApplication.getContext().getResources().getString(R.string.not_allowed_create_group), Toast.LENGTH_SHORT).show();
    }

    public void showPictureDisabledToast(Context context) {
        if (context != null)
            Toast.makeText(context, context.getResources().getString(R.string.picture_msg_disabled), Toast.LENGTH_LONG).show();
    }

    /**
     * Records notificationId only while a listener thread is set, otherwise stores 0. With a
     * listener thread, the notification whose id is that thread id cast to int is cancelled, and
     * the thread's messages are marked read.
     */
    public void updateNotificationListener(int notificationId) {
        if (notificationId > 0 && listenerThreadId > 0)
            notifiedThreadId = notificationId;
        else
            notifiedThreadId = 0;
        if (listenerThreadId > 0) {
            NotificationHelper.cancelNotification((int) listenerThreadId);

            MessageUtils.setSmsReadStatus("upDateMessageNotificationListener", listenerThreadId);
        }
    }

    /**
     * True when a listener is registered and its thread id equals the given value.
     */
    public boolean isListeningTo(long identityId) {
        return (listener != null) && (listenerThreadId == identityId);
    }

    /**
     * Stores active 0 when flagged and 1 otherwise; a message that fails to load is left
     * unchanged.
     */
    public void setMessageFlag(boolean flagged, long messageId) {
        MessageRecord message = new MessageRecord();
        if (message.loadById(messageId)) {
            message.setActive(flagged ? 0 : 1);
            message.updateById(messageId);
        }
    }

    /**
     * contactId is narrowed to int before being passed on.
     */
    public void addContactFromThread(Context context, long contactId, String number) {
        SecureLog.debug(TAG, "addContact(View view," + contactId + "," + number + ")");
        ContactsUtil.startContactNewTaskWithNumber(context, (int) contactId, number);
    }

    public void addToExistingContactFromThread(Context context, long contactId, String number) {
        SecureLog.debug(TAG, "addToExistingContact(View view," + contactId + "," + number + ")");
        ContactsUtil.startAddContactWithNumber(context, (int) contactId, number);
    }

    /**
     * Same active mapping as setMessageFlag: flagged gives 0, unflagged gives 1.
     */
    public void setThreadFlag(long threadId, boolean flaged) {
        MessageThread thread = new MessageThread();
        if (thread.loadById(threadId)) {
            thread.setActive(flaged ? 0 : 1);
            thread.updateById(threadId);
        }
    }

    /**
     * Places a call through DeviceUtil with source "call"; a null number shows an error toast and
     * logs instead.
     */
    public void callBackContact(Context context, String number, long contactId) {
        if (number != null) {
            DeviceUtil.placeCall(context, number, contactId, null, "call", false);
        } else {
            Toast.makeText(context, context.getString(R.string.message_couldnt_call) + number, Toast.LENGTH_SHORT).show();
            SecureLog.error(TAG, "callBackContact() - Could not call: " + number);
        }
    }

    /**
     * Non-positive thread ids are ignored; otherwise the read update runs on a background task.
     */
    public void updateMessageStatus(long threadId, long identityId, long readStamp) {
        if (threadId > 0) {
            updateStatusInBackground(threadId, identityId, readStamp);
        }
    }

    /**
     * Interrupts the running runner and clears both static fields, so startOfflineSend can start a
     * new run at once. Only the paced pass and the final hand-off react to the interrupt. Rows
     * already sent stay sent.
     */
    public void cancelOfflineThread() {
        try {
            if (offlineThread != null) {
                offlineThread.interrupt();
                offlineThread = null;
            }
            if (offlineSender != null)
                offlineSender = null;

        } catch (Exception e) {
            SecureLog.error(TAG, "cancelOfflineThread exception: " + e.getMessage());
        }
    }

    /**
     * Marks a thread's messages read on an AsyncTask. A positive readStamp uses the SQL from
     * markReadBeforeSql, otherwise the SQL from markThreadReadSql. Afterwards, on the main thread,
     * the identity's unread count is refreshed and a mute-change event is posted, even when the
     * update threw.
     */
    public void updateStatusInBackground(final long threadId, final long identityId, final long readStamp) {
        class DownloadFilesTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... v) {
                MessageRecord message = new MessageRecord();
                try {
                    SQLiteDatabase db;
                    String id;
                    if (readStamp > 0) {
                        db = message.getDatabase(true);
                        id = message.markReadBeforeSql(threadId, readStamp);
                    } else {
                        db = message.getDatabase(true);
                        id = message.markThreadReadSql(threadId);
                    }
                    db.execSQL(id);
                } catch (Exception e) {
                    SecureLog.info(TAG, "Updating message status got exception");
                } finally {
                    message.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                MessageCountMonitor.getInstance().updateUnreadCount(MyIDsApplication.getContext(), identityId);
                EventPoster.postMuteChange();
            }
        }
        new DownloadFilesTask().execute();
    }

    /**
     * Takes the first non-empty display name, or failing that the first recipient's E.164 number,
     * then appends " & N More" for the others. Example: three recipients where only the second is
     * named "Team" give "Team & 2 More". Returns null for a null or empty list.
     */
    public String getDisplayName(ArrayList<RecipientContact> recipients) {
        String displayName = null;
        if (recipients != null && recipients.size() > 0) {
            for (RecipientContact recipient : recipients) {
                if (!TextUtils.isEmpty(recipient.getDisplayName())) {
                    displayName = recipient.getDisplayName();
                    break;
                }
            }
            int count = recipients.size() - 1;
            if (displayName == null) {
                displayName = recipients.get(0).getE164PhoneNumber();
                if (count > 0) {
                    displayName = displayName + " & " + count + " More";
                }
            } else {
                if (count > 0) {
                    displayName = displayName + " & " + count + " More";
                }
            }
        }
        return displayName;
    }

    public void openContact(Context context, long contactId) {
        ContactsUtil.startContactView(context, (int) contactId);
    }

    /**
     * Prefers the thread with this server id, stamping its update time and read-status flag.
     * Otherwise it falls back to matching or creating a thread by recipients. Returns 0 when
     * neither yields a thread.
     */
    public long findOrCreateThread(int callType, String threadIdentifier, ArrayList<RecipientContact> recipients, long messageTime, long activeIdentityId, int threadType) {
        long threadId = 0;
        if (threadIdentifier != null)
            threadId = findThreadByServerId(threadIdentifier, messageTime, true);
        if (threadId == 0 && recipients != null && recipients.size() > 0) {
            threadId = linkThreadRecipients(callType, activeIdentityId, recipients, threadIdentifier, messageTime, 0, true);
        }
        return threadId;
    }

    /**
     * Inserts a thread row owned by the identity's number and returns its id, or 0 when the insert
     * fails. Name, server id and last-read time are set only when given, and shouldFlag sets the
     * read-status field to 1.
     */
    public long createThread(int callType, long activeIdentityId, String threadName, int size, String threadIdentifier, long timeStamp, boolean shouldFlag) {
        MessageThread thread = new MessageThread();

        thread.setIdentityId(activeIdentityId);
        if (threadName != null)
            thread.setGroupName(threadName);
        thread.setRcCount(size);
        if (threadIdentifier != null)
            thread.setServerThreadId(threadIdentifier);
        if (timeStamp > 0)
            thread.setLastReadOn(timeStamp);
        if (shouldFlag)
            thread.setReadStatusUpdated(1);
        thread.setThreadType(callType);
        Identity identity = new Identity();
        identity.loadById(activeIdentityId);
        thread.setThreadOwner(identity.getNumber());

        if (thread.insert())
            return thread.getId();

        return 0;
    }

    /**
     * Returns 0 for an empty list. Any recipient without a row id forces a new thread; otherwise
     * an existing thread with the same recipients is reused. On reuse, the server id, update time
     * (messageTime) and read time are written only when the thread has no server id yet.
     */
    public long linkThreadRecipients(int callType, long activeIdentityId, ArrayList<RecipientContact> recipients, String serverThreadId, long messageTime, long timeStamp, boolean addServerThread) {
        if (recipients.size() == 0)
            return 0;
        long threadId = 0;
        boolean hasNewRecipient = false;
        boolean threadExists = false;
        if (recipients != null && recipients.size() > 0) {
            for (RecipientContact recipient : recipients) {
                // One recipient not yet stored means no existing thread can match by ids, so a new
                // thread is created.
                if (recipient.getRowId() <= 0) {
                    hasNewRecipient = true;
                    break;
                }
            }
        }
        if (hasNewRecipient) {
            threadId = createThread(callType, activeIdentityId, null, recipients.size(), serverThreadId, timeStamp, addServerThread);
        } else {
            // callType is the thread type searched for.
            RecordTag info = findThreadForRecipients(activeIdentityId, recipients, callType);
            threadId = info.getId();
            if (threadId > 0) {
                threadExists = true;
                SecureLog.infoStrict(TAG, "thread exists..." + threadId);
                try {
                    if (!TextUtils.isEmpty(serverThreadId) || messageTime > 0) {
                        MessageThread thread = new MessageThread();
                        if (thread.loadById(threadId)) {
                            if (TextUtils.isEmpty(thread.getServerThreadId())) {
                                if (messageTime > 0)
                                    thread.setUpdatedOn(messageTime);
                                if (timeStamp > 0)
                                    thread.setLastReadOn(timeStamp);
                                thread.setServerThreadId(serverThreadId);

                                thread.updateById(thread.getRowId());
                            }

                        }
                    }
                } catch (Exception e) {
                    SecureLog.infoStrict(TAG, "serverThreadId updating failed");
                }
            } else
                threadId = createThread(callType, activeIdentityId, null, recipients.size(), serverThreadId, timeStamp, addServerThread);
        }

        // a newly created thread gets its recipients linked
        if (threadId > 0 && !threadExists && recipients != null && recipients.size() > 0) {
            for (int i = 0; i < recipients.size(); i++) {
                RecipientContact recipient = recipients.get(i);
                long rowId = recipient.getRowId();
                // Unstored recipients are inserted first and their new ids written back into the
                // caller's list; a failed insert stops linking the remaining recipients.
                if (rowId <= 0) {
                    if (recipient.insert()) {
                        rowId = recipient.getId();
                        recipients.get(i).setRowId(rowId);
                        SecureLog.infoRedacted(TAG, "RecipientContact linking done");
                    } else {
                        SecureLog.infoRedacted(TAG, "RecipientContact linking not done so break");
                        break;
                    }
                }
                if (rowId > 0) {
                    ThreadRecipient tR = new ThreadRecipient();
                    tR.setThreadId(threadId);
                    tR.setRecipientId(rowId);
                    // The list index is stored as the profile color, so recipients get 0, 1, 2 and
                    // so on in list order.
                    tR.setProfileColor(i);
                    if (tR.insert()) {
                        SecureLog.infoRedacted(TAG, "Recipients linking done");
                    } else {
                        SecureLog.infoRedacted(TAG, "Recipients linking not done");
                    }
                }
            }
        }
        SecureLog.infoStrict(TAG, "threadCreated" + threadId);
        return threadId;
    }

    /**
     * Deletes the thread row and posts a mute-change event; returns false for a non-positive id or
     * a thread that fails to load.
     */
    public boolean archiveMessage(long threadId) {
        boolean archived = false;
        if (threadId > 0) {
            MessageThread message = new MessageThread();
            if (message.loadById(threadId)) {
                message.deleteById(message.getRowId());
                message.close();
                EventPoster.postMuteChange();
                archived = true;
            } else {
                SecureLog.error(TAG, "archiveMessage() - message could not be deleted.  threadId: " + threadId);
            }
        }
        return archived;
    }

    /**
     * Takes the row the query lands on. It writes messageTime as the thread's update time when positive, and the read-status
     * flag when flag is set. Returns 0 when nothing matches. A failed update still returns the id
     * found.
     */
    public long findThreadByServerId(String identifier, long messageTime, boolean flag) {
        long threadId = 0;

        MessageThread thread = new MessageThread();
        try {
            if (thread.querySorted(thread.buildServerThreadClause(identifier), null, null, null)) {
                threadId = thread.getRowId();
                try {
                    if (messageTime > 0)
                        thread.setUpdatedOn(messageTime);
                    if (flag)
                        thread.setReadStatusUpdated(1);
                    thread.updateById(threadId);
                } catch (Exception ex) {
                    // the found thread id is still returned
                }
            }
        } catch (Exception ex2) {
            // the id found so far is returned
        } finally {
            thread.close();
        }
        return threadId;
    }

    /**
     * Value last set by updateNotificationListener, or 0 after a new listener was registered.
     */
    public long getNotifiedThreadId() {
        return notifiedThreadId;
    }

    /**
     * Gson returns null for a null or empty string and throws for malformed JSON; callers receive
     * either.
     */
    public SendResult parseMessageJson(String messageExtras) {
        Gson gson = new Gson();
        SendResult pojo = gson.fromJson(messageExtras, SendResult.class);
        return pojo;
    }

    /**
     * Serializes a SendResult carrying only the error code; parseMessageJson reads it back.
     */
    public String buildExtrasJson(int resultCode) {
        SendResult pojo = new SendResult();
        pojo.setErrorCode(resultCode);
        String extras = new Gson().toJson(pojo);
        return extras;
    }

    /**
     * For more than one recipient, the name (or the number when the name is empty) gets " & N
     * More" with N one less than rcCount; rcCount 3 gives "Name & 2 More". Returns null for a null
     * thread.
     */
    public String getDisplayTitle(ThreadModel thread) {
        if (thread == null) return null;
        String title = null;
        if (thread.getRcCount() > 1) {
            int count = thread.getRcCount() - 1;
            title = thread.getDisplayName();
            if (TextUtils.isEmpty(title))
                title = thread.getE164PhoneNumber();
            if (count > 0)
                title = title + " & " + count + " More";
        } else {
            title = thread.getDisplayName();
            if (TextUtils.isEmpty(title))
                title = thread.getE164PhoneNumber();
        }
        return title;
    }

    /**
     * Configured participant count, or 40 when it is 0 or negative.
     */
    public int getMaxRecipients() {
        int recipientLimit = MyIDsApplication.getMainConfig().getSettings().getNumberOfParticipants();
        if (recipientLimit <= 0) recipientLimit = maxRecipients;
        return recipientLimit;
    }

    /**
     * Builds a contact for the address and identity; an existing row id is used as is, otherwise
     * the contact is inserted. Returns 0 when the insert fails or an exception occurs, and the
     * contact is closed in every case.
     */
    public long getRecipientIdFromAddress(String address, long identityId) {
        long recipientId = 0;
        RecipientContact c = null;
        try {
            try {
                c = new RecipientContact(address, identityId);

                if (c.getRowId() > 0) recipientId = c.getRowId();
                else if (c.insert()) recipientId = c.getId();
            } catch (Exception ex) {
                SecureLog.error(TAG, "While dumping old messages getRecipientId  is " + ex.getMessage());
            }
        } finally {
            if (c != null)
                c.close();
        }
        return recipientId;
    }

    /**
     * Serializes a SendResult with only the template flag set; createPendingRecord stores the
     * result in the error code field.
     */
    public String buildFlagsJson(boolean templateFlag) {
        SendResult pojo = new SendResult();
        pojo.setTemplateMessage(templateFlag);
        String extras = new Gson().toJson(pojo);
        return extras;
    }

    /**
     * Wraps one address as a one-element list, so only threads with exactly one recipient of the
     * type can match.
     */
    public RecordTag findThreadForAddress(String address, long identityId, int type) {
        final ArrayList<RecipientContact> recipients = new ArrayList<RecipientContact>();

        RecipientContact c = new RecipientContact(address, identityId);
        recipients.add(c);

        return findThreadForRecipients(identityId, recipients, type);
    }

    /**
     * Wall-clock milliseconds, used for record identifiers and the updated_on column.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
