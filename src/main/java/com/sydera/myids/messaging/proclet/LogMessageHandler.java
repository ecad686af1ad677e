/*
 * Files incoming messages in the local message store and starts the work that follows.
 * logIncomingMessage works out, on a background AsyncTask, which local identity a message belongs
 * to and passes it to saveMessage. saveMessage drops duplicates by server id, finds or creates the
 * thread, builds and saves a MessageRecord, updates the identity's last message time, queues
 * attachment downloads according to the global auto-download setting, and notifies thread
 * listeners, the message counter and the notification tone. updateMessageStatus separately
 * rewrites the server id, status and timestamps of a record that is already stored, and posts an
 * event when the update succeeds.
 */
package com.sydera.myids.messaging.proclet;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.codes.MessageTypes;
import com.sydera.myids.messaging.attachment.MessageItem;
import com.sydera.myids.messaging.attachment.PictureHandler;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.MessageCountMonitor;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;

import app.log.SecureLog;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.IdentityConfig;
import app.contact.LookupState;
import app.contact.RelationshipRecord;

import java.util.ArrayList;

public class LogMessageHandler {

    private static final String TAG = "LogMessage";

    protected static final String ACTION_LOG_MSG = "com.sydera.myids.service.action.logMsg";
    /**
     * The lock object is the action string itself; it is held only while the task is created and
     * started, not while doInBackground runs.
     */
    protected static final Object LOCK = ACTION_LOG_MSG;

    private static final int DELAY_MS = 3000;
    private static LogMessageHandler instance;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static LogMessageHandler getInstance() {
        if (instance == null) {
            instance = new LogMessageHandler();
        }
        return instance;
    }

    /**
     * The body is empty, so this call has no effect.
     */
    public void onEventReceived(String body, String number, String sipUri, String serverId,
                                String msgTimestamp, String recRead, String contentUri, boolean isVoice) {
        // Not handled.
    }

    /**
     * Resolves the owning identity in two ways. With an incoming number, it matches a stored
     * identity by number. Without one, it maps the sender through the relationship records. The
     * message is passed to saveMessage with thread type 1, or with type 2 when the sender string
     * contains the incoming number. If no identity or mapping is found, nothing is saved.
     */
    public void logIncomingMessage(final String sender, final String text, final String incomingNumber,
                                   final String sender_id, final String message_id, final String msg_filter,
                                   final String read_timestamp, final boolean isRead, final String recipient_list,
                                   final String thread_id, final String content_url, final String mime_type,
                                   final String external_service_id, final String external_service_handle) {

        synchronized (LOCK) {

            class SendMessageTask extends AsyncTask<Void, Void, Void> {

                @Override
                protected Void doInBackground(Void... params) {
                    // The formatted number is used below as a suffix pattern, so any stored number
                    // that ends with it also matches.
                    String tmpIncomingNum = E164NumberUtils.formatNumber(incomingNumber);
                    ContentContainer container;
                    if (!TextUtils.isEmpty(incomingNumber)) {
                        Identity identity = new Identity();
                        container = identity;
                        // container points at the same Identity, so the single close at the end of
                        // the task also covers this branch.
                        if (!container.searchSorted("number like ? OR number like ?", new String[]{incomingNumber, "%" + tmpIncomingNum}, null)) {
                            container.close();
                            return null;
                        }
                        // Type 2 marks a message whose sender contains the identity's own number.
                        // saveMessage then gives it direction 2 and inserts no recipient contact.
                        if (!TextUtils.isEmpty(sender) && sender.contains(incomingNumber)) {
                            saveMessage(sender, text, identity.getRowId(), 2, false, sender_id, message_id, msg_filter,
                                    read_timestamp, isRead, recipient_list, thread_id, content_url, incomingNumber,
                                    mime_type, external_service_id, external_service_handle);
                        } else {
                            saveMessage(sender, text, identity.getRowId(), 1, false, sender_id, message_id, msg_filter,
                                    read_timestamp, isRead, recipient_list, thread_id, content_url, incomingNumber,
                                    mime_type, external_service_id, external_service_handle);
                        }
                    } else {
                        LookupState state = Identity.lookupByNumber(sender);
                        RelationshipRecord relationshipDB = new RelationshipRecord();
                        container = relationshipDB;
                        // The guest number is fetched with the query built by the sender lookup.
                        // An empty result means the relationship records hold no mapping for this
                        // sender.
                        String local_number = relationshipDB.fetchGuestNumber(state.query);
                        if (TextUtils.isEmpty(local_number)) {
                            // Fall back to the primary identity, then to the looked-up identity
                            Identity identity = new Identity();
                            // The identity with algorithm 0 comes first. The identity id from the
                            // lookup is used only when no such row exists and that id is not -1.
                            if (identity.searchSorted("algorithm=?", new String[]{"0"}, null)) {
                                saveMessage(sender, text, identity.getRowId(), 1, false, sender_id, message_id, msg_filter,
                                        read_timestamp, isRead, recipient_list, thread_id, content_url, incomingNumber,
                                        mime_type, external_service_id, external_service_handle);
                            } else if (state.id != -1L) {
                                saveMessage(sender, text, state.id, 1, false, sender_id, message_id, msg_filter,
                                        read_timestamp, isRead, recipient_list, thread_id, content_url, incomingNumber,
                                        mime_type, external_service_id, external_service_handle);
                            }
                            // This temporary Identity is closed here; the RelationshipRecord held
                            // in container is closed after the branch.
                            identity.close();
                        } else if (!TextUtils.equals(local_number, sender)) {
                            saveMessage(relationshipDB.getGuestNum(), text, relationshipDB.getIdentity(), 1, false,
                                    sender_id, message_id, msg_filter, read_timestamp, isRead, recipient_list, thread_id,
                                    content_url, incomingNumber, mime_type, external_service_id, external_service_handle);
                        }
                    }
                    // Closes the Identity from the first branch or the RelationshipRecord from the
                    // second, whichever container was assigned.
                    container.close();
                    return null;
                }
            }
            new SendMessageTask().execute();
        }
    }

    /**
     * Finds the config row for the identity, turns WhatsApp off and writes the change back by row
     * id. The log line shows whether any row changed. Exceptions are logged and swallowed, and the
     * config is closed in every case.
     */
    private void refreshWhatsAppConfig(long identityDB) {
        IdentityConfig config = new IdentityConfig();
        try {
            if (config.searchSorted(config.buildIdentitySelection(identityDB), null, null)) {
                config.setWhatsAppEnabled(false);
                SecureLog.info(TAG, config.updateById(config.getRowId()) > 0 ? "whatsConfig : updated" : "whatsConfig : not updated");
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "" + e.getMessage());
        } finally {
            config.close();
        }
    }

    /**
     * threadType 1 means a message received by the identity and 2 means one sent from it. When
     * readtoFrom is true, the last-message-time update is skipped. msg_filter carries the message
     * timestamp string, and tag is passed on to the notification tone. Every failure is caught and
     * logged, so the method never throws.
     */
    protected void saveMessage(String sender, String text, long identityDB, int threadType, boolean readtoFrom,
                               String sender_id, String message_id, String msg_filter, String read_timestamp,
                               boolean isRead, String recipient_list, String thread_id, String content_url,
                               String tag, String mime_type, String external_service_id, String external_service_handle) {
        Identity identity = null;
        try {
            // Both values stay 0 unless the WhatsApp branch sets them; errorCode feeds the thread
            // lookup, the data type and the direction.
            int thread_category = 0;
            int errorCode = 0;

            if (!TextUtils.isEmpty(external_service_id) && external_service_id.equalsIgnoreCase("whatsapp")) {
                // 3: WhatsApp thread
                thread_category = 3;
                if (!TextUtils.isEmpty(external_service_handle)) {
                    // A handle that is not a number throws NumberFormatException. The outer catch
                    // receives it, so the whole message is dropped, not just the code.
                    errorCode = Integer.parseInt(external_service_handle.trim());
                    // 206 / 207: the WhatsApp config has to be refreshed
                    if (errorCode == 206 || errorCode == 207) {
                        refreshWhatsAppConfig(identityDB);
                    }
                }
            }

            //Check if this message already exist
            if (message_id != null) {
                MessageRecord messageRecord = new MessageRecord();
                if (messageRecord.searchSorted(messageRecord.serverIdWhere(message_id), null, null)) {
                    SecureLog.info(TAG, "This message already exists");
                    messageRecord.close();
                    return;
                }
                messageRecord.close();
            }

            identity = new Identity();
            // If the identity row cannot be loaded, nothing is saved and no notification happens.
            if (identity.loadById(identityDB)) {

                if (!TextUtils.isEmpty(sender_id)) {
                    // A non-empty sender_id replaces sender. From here on, the contact, the
                    // recipient list fallback and the download request all use it.
                    sender = sender_id;
                }
                SecureLog.infoStrict(TAG, "senderContactNumber " + sender);
                RecipientContact recipientContact = null;
                if (sender != null) {
                    recipientContact = new RecipientContact(sender, identity.getRowId());
                    // A contact is inserted only for messages received by the identity (type other
                    // than 2), and only when it has no stored row yet. After the insert, its new
                    // id is copied into the row id.
                    if (threadType != 2) {
                        if (recipientContact.getRowId() <= 0) {
                            if (recipientContact.insert()) {
                                recipientContact.setRowId(recipientContact.getId());
                            }
                        }
                    }
                }

                ArrayList<RecipientContact> senderNumber = new ArrayList<>();
                MessageHelper messageHelper = MessageHelper.getInstance();
                String[] recipients;
                // Entries are separated by "|". An entry is skipped when it contains the
                // identity's number or is contained in it. For example, "111|222" with identity
                // number "111" keeps only "222". An empty list splits into one empty entry, and
                // the identity's number always contains it, so the result is an empty list.
                if (recipient_list != null && (recipients = recipient_list.split("\\|")).length > 0) {
                    for (String recipient : recipients) {
                        if (!recipient.contains(identity.getNumber()) && !identity.getNumber().contains(recipient)) {
                            RecipientContact contact = new RecipientContact(recipient, identity.getRowId());
                            senderNumber.add(contact);
                        }
                    }
                } else {
                    // Without a recipient list, the sender's contact is the only participant. It
                    // is null when sender was null.
                    senderNumber.add(recipientContact);
                }
                long messageTime;
                if (TextUtils.isEmpty(msg_filter)) {
                    messageTime = System.currentTimeMillis();
                } else {
                    messageTime = MessageUtils.parseTimestamp(msg_filter);
                }
                // A positive id means the thread was found or created; any other value skips the
                // save below.
                long threadUpdatedId = messageHelper.findOrCreateThread(thread_category, thread_id,
                        senderNumber, messageTime, identity.getRowId(), errorCode);

                if (threadUpdatedId > 0) {
                    MessageHelper.getInstance().setThreadFlag(threadUpdatedId, true);
                }

                SecureLog.infoStrict(TAG, "threadCreated logMessage" + threadUpdatedId);

                if (threadUpdatedId > 0) {
                    MessageRecord message = new MessageRecord();
                    message.setThreadId(threadUpdatedId);
                    message.setBody(text);
                    // Attachments get their data type from the MIME type. Plain text gets 4 when
                    // errorCode is one of the listed message types and 1 otherwise. Non-WhatsApp
                    // messages keep errorCode 0.
                    if (!TextUtils.isEmpty(content_url)) {
                        message.setServerExtras(content_url);
                        int type = PictureHandler.getTypeFromMime(mime_type);
                        message.setDataType(type);
                    } else {
                        if (MessageTypes.getMessageTypes().contains(errorCode)) {
                            message.setDataType(4);
                        } else {
                            message.setDataType(1);
                        }
                    }

                    message.setTransport(1);
                    message.setStatus(1);
                    message.setCreatedOn(messageTime);
                    // For type 1, the direction is 4 for a listed WhatsApp code, 1 when unread and
                    // 3 when read. Type 2 always gets direction 2. The recipient id is set only
                    // when the contact has a stored row.
                    if (threadType == 1) {

                        if (recipientContact != null && recipientContact.getRowId() > 0) {
                            message.setRecipientId(recipientContact.getRowId());
                        }
                        if (thread_category == 3) {
                            message.setErrorCode(String.valueOf(errorCode));
                            if (MessageTypes.getMessageTypes().contains(errorCode)) {
                                message.setDirection(4);
                            } else if (!isRead) {
                                message.setDirection(1);
                            } else {
                                message.setDirection(3);
                            }
                        } else {
                            if (!isRead) {
                                message.setDirection(1);
                            } else {
                                message.setDirection(3);
                            }

                        }

                    } else {
                        message.setDirection(2);
                    }
                    // Marked read only when both timestamps are present and the message is no
                    // later than the read time. For example, message 100 and read 150 give read 1,
                    // while message 200 and read 150 leave 0.
                    message.setRead(0);

                    if (!TextUtils.isEmpty(msg_filter) && !TextUtils.isEmpty(read_timestamp)) {
                        if (MessageUtils.parseTimestamp(msg_filter) <= MessageUtils.parseTimestamp(read_timestamp)) {
                            message.setRead(1);
                        }
                    }

                    if (!TextUtils.isEmpty(read_timestamp)) {
                        message.setReadStamp(MessageUtils.parseTimestamp(read_timestamp));
                    }
                    // Server-side message id
                    message.setServerId(message_id);

                    // The returned row id controls the notification steps below; download requests
                    // queued before that check receive it as it is.
                    long messageID = messageHelper.saveWithThread(message, threadUpdatedId);

                    // The last message time is written only for a stored identity, when readtoFrom
                    // is false and the identity is not syncing. Both branches store msg_filter,
                    // but only the non-empty case is logged.
                    if (identity.getRowId() > 0 && !readtoFrom && !MyIDsApplication.getSettingsStore().isSyncing(identity.getRowId())) {

                        if (!TextUtils.isEmpty(msg_filter)) {
                            identity.setLastMessageTime(msg_filter);
                            identity.updateById(identityDB);
                            SecureLog.infoStrict(TAG, "logMessage lastMessageUpdatedTime: " + msg_filter);
                        } else {
                            identity.setLastMessageTime(msg_filter);
                            identity.updateById(identityDB);
                        }
                    }

                    // Auto-download of attachments: 1 = always, 2 = depends on the identity's Wi-Fi setting
                    if (!TextUtils.isEmpty(content_url)) {
                        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
                        // With setting 1, a download is queued only while online. With setting 2,
                        // a Wi-Fi-only identity also needs to be online, and any other identity is
                        // queued at once. Any other setting queues nothing.
                        if (settings.getAutoDownloadSettings() == 1) {
                            if (ConnectivityReceiver.isOnline(MyIDsApplication.getContext())) {
                                saveDownloadRequest(threadUpdatedId, message.getServerExtras(), messageID, sender);
                            }
                        } else if (settings.getAutoDownloadSettings() == 2) {
                            if (identity.getWifiOnly()) {
                                if (ConnectivityReceiver.isOnline(MyIDsApplication.getContext())) {
                                    saveDownloadRequest(threadUpdatedId, message.getServerExtras(), messageID, sender);
                                }
                            } else {
                                saveDownloadRequest(threadUpdatedId, message.getServerExtras(), messageID, sender);
                            }
                        } else {
                            SecureLog.info(TAG, "Never Download is set!");
                        }
                    }

                    if (messageID > 0) {
                        // The row id is set first so that the event posted by updateMessage refers
                        // to the stored record.
                        message.setRowId(messageID);
                        updateMessage(message, true);

                        if (DeviceUtil.isManagedDevice()) {
                            String enrollemntID = FlavorUtils.getEnrollmentId(MyIDsApplication.getContext());
                            // When a managed device reports the "BLOCKED" enrollment id, only the
                            // thread listener and the message counter are updated. The early
                            // return skips the tone and the reload of recent messages.
                            if (enrollemntID.equals("BLOCKED")) {
                                SecureLog.info(TAG, "Notification is blocked from policy");
                                if (MessageHelper.getInstance().isListeningTo(message.getThreadId())) {
                                    MessageHelper.getInstance().notifyListener(message);
                                }
                                try {
                                    MessageCountMonitor.getInstance().update(MyIDsApplication.getContext(),
                                            identity.getRowId());
                                } catch (Exception ex) {
                                    SecureLog.error(TAG, "Exception: " + ex.getMessage());
                                }
                                return;
                            }
                        }

                        // When a listener watches this thread, the tone and reload run only if the
                        // notified thread id is positive. Otherwise they always run.
                        if (MessageHelper.getInstance().isListeningTo(message.getThreadId())) {
                            MessageHelper.getInstance().notifyListener(message);

                            if (MessageHelper.getInstance().getNotifiedThreadId() > 0) {
                                startDownloadTask(msg_filter, read_timestamp, tag, identity.getRowId());
                            }
                        } else {
                            startDownloadTask(msg_filter, read_timestamp, tag, identity.getRowId());
                        }

                        try {
                            // A counter failure is logged and does not undo the saved message.
                            MessageCountMonitor.getInstance().update(
                                    MyIDsApplication.getContext(), identity.getRowId());
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "Exception: " + ex.getMessage());
                        }
                    } else {
                        SecureLog.info(TAG, "Message not updated UI");
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "LogMessage : " + e.getMessage());
        } finally {
            // The identity is opened only after the duplicate check, so it can still be null here.
            if (identity != null) {
                identity.close();
            }
        }
    }

    /**
     * The tone plays unless both timestamps are present and the message time is no later than the
     * read time. For example, message 200 and read 100 play the tone. LastMessagesLoader is then
     * restarted for the identity in every case.
     */
    private void startDownloadTask(String msg_filter, String read_timestamp, String tag, long identity_id) {
        // Play the tone unless the message was already read
        if (TextUtils.isEmpty(msg_filter) || TextUtils.isEmpty(read_timestamp)
                || MessageUtils.parseTimestamp(msg_filter) > MessageUtils.parseTimestamp(read_timestamp)) {
            AuralFeedback.getInstance().playNotificationTone(tag);
        }
        LastMessagesLoader.restartFor(identity_id).execute();
    }

    /**
     * Copies the thread, message and sender into a MessageItem and hands it to
     * DownLoadImageJobService's task queue.
     */
    private void saveDownloadRequest(long threadId, String downLoadUrl, long messageId,
                                     String sender) {
        MessageItem messageItem = new MessageItem();
        messageItem.threadId = threadId;
        // An empty URL leaves mmsId unset; otherwise surrounding spaces are trimmed.
        if (!TextUtils.isEmpty(downLoadUrl)) {
            messageItem.mmsId = downLoadUrl.trim();
        }
        messageItem.messageId = messageId;
        messageItem.remoteNumber = sender;
        DownLoadImageJobService.addDownloadTask(messageItem);
    }

    private void updateMessage(final MessageRecord message,
                               final boolean isIncomingMessage) {
        // isIncomingMessage is passed through unchanged; saveMessage always sends true.
        MessageHelper.getInstance().postEvent(message, isIncomingMessage);
    }

    /**
     * Does nothing for a null record or one without a positive row id. The background step sets
     * the server id and status 1. It sets the created time from the timestamp, or to now when the
     * timestamp is empty, and sets the read stamp only when one is given.
     */
    public void updateMessageStatus(final MessageRecord message, final String message_id, final String timestamp, final String read_timestamp) {
        if (message != null && message.getRowId() > 0) {
            class UpdateMessageStatusTask extends AsyncTask<Void, Void, Boolean> {

                @Override
                protected Boolean doInBackground(Void... params) {
                    message.setServerId(message_id);
                    message.setStatus(1);
                    if (TextUtils.isEmpty(timestamp)) {
                        message.setCreatedOn(System.currentTimeMillis());
                    } else {
                        long timeStamp = MessageUtils.parseTimestamp(timestamp);
                        message.setCreatedOn(timeStamp);
                    }
                    if (!TextUtils.isEmpty(read_timestamp)) {
                        message.setReadStamp(MessageUtils.parseTimestamp(read_timestamp));
                    }
                    // True only when the update by row id changed at least one row.
                    if (message.updateById(message.getRowId()) > 0) {
                        return true;
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    // onPostExecute runs on the main thread, and the event is posted only after a
                    // successful update.
                    if (success != null) {
                        if (success) {
                            MessageHelper.getInstance().postMessageEvent(message);
                        }
                    }
                }
            }
            new UpdateMessageStatusTask().execute();
        }
    }

    /**
     * "image/gif" gives 3. Every other value gives 2, including null, empty and "image/jpeg".
     */
    private static int mediaTypeOf(String source) {
        int result = 2;
        if (!TextUtils.isEmpty(source)) {
            if (source.equalsIgnoreCase("image/gif")) {
                result = 3;
            } else if (source.equalsIgnoreCase("image/jpeg")) {
                result = 2;
            }
        }
        return result;
    }
}
