/*
 * Runs voicemail IMAP operations on a background work queue and reports their results back through
 * broadcast intents. Callers enqueue an intent with enqueueImapWork, carrying a service-selection
 * index, an sls number and extras for that operation. onHandleWork maps the index to a
 * Utils.ServiceSelection value and switches on it. Each case hands the server work (inbox, trash
 * and greeting syncs, flag changes, deletes, restores, attachment fetches) to the shared
 * LocalMailboxSync client, and many then call a private send…Broadcast helper that puts the
 * outcome under EXTRA_TRANSACTION_STATUS. Exceptions in the helpers and in the dispatcher are
 * logged and swallowed, so a failed item finishes without throwing.
 */
package com.sydera.myids_vvm.imap;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.mail.client.api.FlagType;
import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import androidx.core.app.JobIntentService;
import app.main.VvmApp;
import app.voicemail.GreetingDatabase;
import app.voicemail.GreetingHandler;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.MessageStore;
import app.voicemail.NetworkState;
import app.voicemail.VoicemailFiles;
import app.voicemail.VvmLogger;
import app.audio.ResourcePrefs;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.branding.provider.VoicemailMessage;
import com.sydera.myids_vvm.sms.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class ImapInterfaceService extends JobIntentService {

    /**
     * Most broadcasts put a boolean under this key. The attachment broadcast puts a String path or
     * status under it instead, so receivers must read it with the type that matches the action.
     */
    public static final String EXTRA_TRANSACTION_STATUS = "com.sydera.TRANSACTION_STATUS";
    public static final String ACTION_INBOX_SYNC_FINISH = "com.sydera.BROADCAST_ACTION_FOR_INBOX_SYNC_FINISH";
    public static final String ACTION_TRASH_SYNC_FINISH = "com.sydera.BROADCAST_ACTION_FOR_TRASH_SYNC_FINISH";
    public static final String ACTION_FIRST_TIME_INBOX_SYNC_FINISH = "com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_INBOX_SYNC_FINISH";
    public static final String ACTION_FIRST_TIME_GREETINGS_SYNC_FINISH = "com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_GREETINGS_SYNC_FINISH";
    public static final String ACTION_LATER_TIME_GREETINGS_SYNC_FINISH = "com.sydera.BROADCAST_ACTION_LATER_TIME_GREETINGS_SYNC_FINISH";
    public static final String ACTION_BG_BODY_DOWNLOAD_FINISH = "com.sydera.BROADCAST_ACTION_FOR_BG_BODY_DOWNLOAD_FINISH";
    public static final String ACTION_FIRST_TIME_TRASH_SYNC_FINISH = "com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_TRASH_SYNC_FINISH";
    public static final String ACTION_DOWNLOAD_ATTACHMENT = "com.sydera.BROADCAST_ACTION_FOR_DOWNLOAD_ATTACHMENT";
    public static final String EXTRA_SERVICE_SELECTION = "com.sydera.SERVICE_SELECTION";
    public static final String ACTION_FLAG_UPDATE = "com.sydera.BROADCAST_ACTION_FOR_FLAG_UPDATE";
    public static final String ACTION_ACTIVATE_DEACTIVATE_GREETING = "com.sydera.BROADCAST_ACTION_FOR_ACTIVATE_DEACTIVATE_GREETING";
    /**
     * Holds the same string as ACTION_ACTIVATE_DEACTIVATE_GREETING, so a receiver registered for
     * either name gets the activate, deactivate and greeting-delete broadcasts alike.
     */
    public static final String ACTION_GREETING_ACTIVATE_DEACTIVATE = "com.sydera.BROADCAST_ACTION_FOR_ACTIVATE_DEACTIVATE_GREETING";
    public static final String ACTION_CLOSE_NUT = "com.sydera.BROADCAST_ACTION_FOR_CLOSE_NUT";
    public static final String EXTRA_LOGIN_DONE = "Login_Done";
    public static final String EXTRA_FLAG_UPDATE_CALLER_ACTIVITY_NAME = "FLAG_UPDATE_CALLER_ACTIVITY_NAME_IN_SERVICE";
    public static final String EXTRA_FLAG_TYPE = "FLAGTYPE";
    /**
     * JobIntentService.enqueueWork expects the same job ID on every call for this service class,
     * and enqueueImapWork always passes this constant.
     */
    public static final int JOB_ID = 1008;
    public static final String EXTRA_SELECTED_MAILBOX_NAME = "com.movius.ATTACHED_SELECTED_MAILBOX_NAME";
    public static final String EXTRA_ITEM_OBJECT = "com.movius.ATTACHED_ITEM_OBJECT";
    public static final String EXTRA_FLAG = "com.movius.ATTACHED_FLAG";
    public static final String EXTRA_FLAG_VALUE = "com.movius.ATTACHED_FLAG_VALUE";
    public static final String EXTRA_UPDATE_CALLER_ACTIVITY_NAME = "UPDATE_CALLER_ACTIVITY_NAME";
    public static final String EXTRA_INBOX = "com.movius.ATTACHED_INBOX";
    public static final String EXTRA_TYPE = "com.movius.ATTACHED_TYPE";
    public static final String EXTRA_SLS_NUMBER = "slsNumber";
    public static final String EXTRA_NEW_MESSAGE_COUNT = "SyncMessage.getNewMessageCount";
    public static final String EXTRA_NEW_MESSAGE_DATE_TIME = "SyncMessage.getNewMessageDateTime";

    private static final String logTag = ImapInterfaceService.class.getSimpleName();
    private static final VvmLogger logger = VvmLogger.forClass(ImapInterfaceService.class);

    /**
     * Read from VvmApp.imapHelper when the service instance is created. Every case that talks to
     * the server goes through this client.
     */
    private LocalMailboxSync imapClient = VvmApp.imapHelper;
    /**
     * Static, so it is shared by every instance of the service. The background new-message case
     * uses it to stop playback after a successful sync.
     */
    private static MediaPlayerUtil mediaPlayerManager = MediaPlayerUtil.getInstance();
    /**
     * Overwritten by each work item in onHandleWork and only used there for the dispatch and its
     * log line.
     */
    private int serviceSelection;

    public ImapInterfaceService() {
        logger.debug("In Constructor of Service");
    }

    /**
     * Greeting activation results go out on the same action as greeting-delete results, so the
     * boolean is the only payload a receiver gets.
     */
    private void sendActivateDeactivateBroadcast(boolean transactionStatus) {
        try {
            logger.debug("sendActivateDeactivateBroadcast started");
            Intent intent = new Intent(ACTION_ACTIVATE_DEACTIVATE_GREETING);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendActivateDeactivateBroadcast exception: " + e.getMessage());
        }
    }

    private void sendCloseNutBroadcast(boolean transactionStatus) {
        try {
            logger.debug("sendCloseNUTBroadcast started");
            Intent intent = new Intent(ACTION_CLOSE_NUT);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendCloseNUTBroadcast exception: " + e.getMessage());
        }
    }

    /**
     * The path travels as a String under EXTRA_TRANSACTION_STATUS. For inbox requests it is "1" or
     * "0" for fetch success, for trash requests it is whatever refreshMessageBody returned, and
     * otherwise it is empty.
     */
    private void sendDownloadAttachmentBroadcast(String path) {
        try {
            Intent intent = new Intent(ACTION_DOWNLOAD_ATTACHMENT);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, path);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendDownloadAttachmentFinishBroadcastWithStatus exception: " + e.getMessage());
        }
    }

    /**
     * Sent with no extras. Receivers only learn that the background body download pass ended, not
     * whether it succeeded.
     */
    private void sendDownloadBodyBroadcast() {
        try {
            sendBroadcast(new Intent(ACTION_BG_BODY_DOWNLOAD_FINISH));
        } catch (Exception e) {
            SecureLog.error(logTag, "sendDownloadBodyInBackgroundBroadcast exception: " + e.getMessage());
        }
    }

    /**
     * Picks the action by comparing folderName with the inbox and trash names from Utils. The sls
     * number is added so a receiver can tell which account finished. A null folderName throws
     * inside the try and is only logged.
     */
    private void sendFirstTimeSyncFinishBroadcast(String folderName, boolean transactionStatus, String slsNumber) {
        // Stays null when folderName matches neither mailbox name, and the Intent is then built
        // with that null action.
        String actionString = null;
        try {
            if (folderName.equals(Utils.getInstance().getMailBoxInbox())) {
                actionString = ACTION_FIRST_TIME_INBOX_SYNC_FINISH;
            } else if (folderName.equals(Utils.getInstance().getMailBoxTrash())) {
                actionString = ACTION_FIRST_TIME_TRASH_SYNC_FINISH;
            }
            Intent intent = new Intent(actionString);
            intent.putExtra(EXTRA_SLS_NUMBER, slsNumber);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendFirstTimeSyncFinishBroadcastWithStatus exception: " + e.getMessage());
        }
    }

    /**
     * The flag type is sent as its ordinal, so receivers map it back through FlagType's
     * declaration order. Reordering that enum changes what existing receivers decode.
     */
    private void sendFlagsUpdateBroadcast(boolean transactionStatus, FlagType type, String callerActivityName) {
        try {
            logger.debug("sendFlagsUpdateBroadcast started");
            Intent intent = new Intent(ACTION_FLAG_UPDATE);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            intent.putExtra(EXTRA_FLAG_TYPE, type.ordinal());
            intent.putExtra(EXTRA_FLAG_UPDATE_CALLER_ACTIVITY_NAME, callerActivityName);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendFlagsUpdateBroadcast exception: " + e.getMessage());
        }
    }

    /**
     * Uses the activate/deactivate action, not a delete-specific one.
     */
    private void sendGreetingDeleteBroadcast(boolean transactionStatus) {
        try {
            logger.debug("sendGreetingDeleteBroadcast started");
            Intent intent = new Intent(ACTION_ACTIVATE_DEACTIVATE_GREETING);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendGreetingDeleteBroadcast exception: " + e.getMessage());
        }
    }

    /**
     * The sls number tells receivers which account's greetings finished their first sync.
     */
    private void sendGreetingsFirstTimeSyncFinishBroadcast(boolean transactionStatus, String slsNumber) {
        try {
            Intent intent = new Intent(ACTION_FIRST_TIME_GREETINGS_SYNC_FINISH);
            intent.putExtra(EXTRA_SLS_NUMBER, slsNumber);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendGreetingsFirstTimeSyncFinishBroadcastWithStatus exception: " + e.getMessage());
        }
    }

    /**
     * Unlike the first-time variant, this broadcast carries no sls number.
     */
    private void sendGreetingsLaterSyncFinishBroadcast(boolean transactionStatus) {
        try {
            Intent intent = new Intent(ACTION_LATER_TIME_GREETINGS_SYNC_FINISH);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendGreetingsLaterSyncFinishBroadcastWithStatus exception: " + e.getMessage());
        }
    }

    /**
     * Uses the same inbox/trash choice as sendFirstTimeSyncFinishBroadcast but with the regular
     * sync-finish actions and no sls number.
     */
    private void sendSyncFinishBroadcast(String folderName, boolean transactionStatus) {
        String actionString = null;
        try {
            if (folderName.equals(Utils.getInstance().getMailBoxInbox())) {
                actionString = ACTION_INBOX_SYNC_FINISH;
            } else if (folderName.equals(Utils.getInstance().getMailBoxTrash())) {
                actionString = ACTION_TRASH_SYNC_FINISH;
            }
            Intent intent = new Intent(actionString);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            SecureLog.error(logTag, "sendSyncFinishBroadcastWithStatus exception: " + e.getMessage());
        }
    }

    /**
     * Entry point for callers. An enqueue failure is logged at debug level and not rethrown, so
     * the caller gets no sign that the work never ran.
     */
    public static void enqueueImapWork(Context context, Intent work) {
        try {
            enqueueWork(context, ImapInterfaceService.class, JOB_ID, work);
        } catch (Exception e) {
            logger.debug("enqueueWork exception: " + e.getMessage());
        }
    }

    /**
     * JobIntentService runs this on a background thread, one work item at a time. The
     * service-selection extra picks the operation, and each case reads its own extras (mostly
     * "slsNumber") and usually ends with a broadcast. Any exception, including a null or
     * unparsable extra, ends the item in the outer catch with only a log line, so no result
     * broadcast is sent.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            Utils.ServiceSelection serviceCode;
            // A missing extra yields -1, which is passed to fromIndex like any other value.
            serviceSelection = intent.getIntExtra(EXTRA_SERVICE_SELECTION, -1);
            serviceCode = Utils.ServiceSelection.fromIndex(serviceSelection);
            logger.debug("In onHandleIntent of Service - " + serviceSelection + ":" + serviceCode);
            // Switching on a null enum value throws NullPointerException, which the outer catch
            // logs.
            switch (serviceCode) {
                case SERVICE_SELECTION_INBOX_SYNC: {
                    logger.debug("SERVICE_SELECTION_SYNC started");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    // The sync's boolean result is passed straight through as the inbox
                    // sync-finish status.
                    boolean transactionSuccess = imapClient.syncInboxMailboxAndReport(slsNumber);
                    if (transactionSuccess) {
                        sendSyncFinishBroadcast(Utils.getInstance().getMailBoxInbox(), true);
                    } else {
                        sendSyncFinishBroadcast(Utils.getInstance().getMailBoxInbox(), false);
                    }
                    break;
                }
                case SERVICE_SELECTION_TRASH_SYNC: {
                    logger.debug("SERVICE_SELECTION_TRASH_SYNC started");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    // Here the trash sync result becomes the trash sync-finish status.
                    boolean transactionSuccess = imapClient.syncTrashMailboxWithDb(slsNumber);
                    if (transactionSuccess) {
                        sendSyncFinishBroadcast(Utils.getInstance().getMailBoxTrash(), true);
                    } else {
                        sendSyncFinishBroadcast(Utils.getInstance().getMailBoxTrash(), false);
                    }
                    break;
                }
                // Background new-message check: it syncs only on Wi-Fi, or on mobile data when the
                // greeting setting in ResourcePrefs is enabled. It snapshots the newest inbox
                // record, syncs the inbox and then the trash, and compares the newest record
                // before and after to decide whether anything arrived.
                case BACKGROUND_SERVICE_SELECTION_NM: {
                    String slsNumber = intent.getStringExtra("slsNumber");
                    // Boxed Boolean. The later comparison with false unboxes it, which works
                    // because it is always assigned a non-null value.
                    Boolean isNewMessageArrived = false;
                    logger.debug("BACKGROUND_SERVICE_SELECTION_NM started");
                    NetworkState networkState = NetworkState.getInstance();
                    ResourcePrefs resourcePrefs = new ResourcePrefs();
                    if (networkState.isWifiConnected() || (resourcePrefs.isGreetingEnabled() && networkState.isMobileConnected())) {

                        logger.debug("internet connection available");
                        String oldMessageUId = "";
                        MessageStore messageStore = new MessageStore(VvmApp.getContext());
                        // The identity stored under the sls number scopes the query to this
                        // account's messages.
                        MessageRecord messageRecord = messageStore.getLatestInboxMessage(VvmApp.getConfig().getLongPref(slsNumber));
                        // 1L is the sentinel used when the inbox is empty before the sync. Any
                        // record found afterwards with a different create time then counts as new;
                        // for example, an old time of 1 against a new time of 700 gives "700" !=
                        // "1".
                        long oldMessageTime = 1L;
                        if (messageRecord != null) {
                            oldMessageUId = messageRecord.getMessageId();
                            oldMessageTime = messageRecord.getCreateTime();
                        }

                        boolean transactionSuccess = imapClient.syncInboxMailboxAndReport(slsNumber);
                        if (transactionSuccess) {
                            // Runs only after a successful inbox sync, and its own result is
                            // ignored.
                            imapClient.syncTrashMailboxWithDb(slsNumber);
                            MessageRecord newLatestRecord = messageStore.getLatestInboxMessage(VvmApp.getConfig().getLongPref(slsNumber));
                            String newMessageUid = newLatestRecord != null ? newLatestRecord.getMessageId() : "";
                            // This is built from newLatestRecord, the latest record after the sync.
                            // It stays empty when the inbox table has no message.
                            String newMessageDateTime = newLatestRecord != null ? String.valueOf(newLatestRecord.getCreateTime()) : "";

                            // Compares the times as strings. For example, old 500 and new 700 sets
                            // the flag, while two equal times or an empty inbox after the sync
                            // leave it false.
                            if (newMessageDateTime != null && newMessageDateTime.length() > 0
                                    && !newMessageDateTime.equals(String.valueOf(oldMessageTime))) {
                                isNewMessageArrived = true;
                            }

                            // Playback is paused, reset and announced on every successful sync,
                            // even when the checks below find no new message.
                            if (MediaPlayerUtil.player != null && mediaPlayerManager != null) {
                                mediaPlayerManager.pause();
                                mediaPlayerManager.reset();
                                mediaPlayerManager.sendPausedBroadcast("mediaplayer paused");
                            }

                            // Exits only when both the newest UID and the create time are
                            // unchanged. The break leaves the whole switch, so setLastSync and
                            // deleteMessagesOlderThan are skipped.
                            if ((oldMessageUId.equals(newMessageUid)) && (isNewMessageArrived == false)) {
                                String alertString = "not showing notification as there are no unheard messages in inbox database";
                                logger.debug(alertString);
                                break;
                            }
                            Preferences preferences = VvmApp.getConfig();
                            long oldIdentity = preferences.getLongPref(slsNumber);

                            boolean check = false;
                            // The display title is consulted only while the app is in the
                            // foreground. A "BLOCKED" title stops the last-sync update below.
                            if (VvmApp.getConfig().isAppInForeground()) {
                                String displaymessage = VvmApp.getConfig().getDisplayTitle(VvmApp.getContext());
                                if (displaymessage.equals("BLOCKED")) {
                                    check = true;
                                    SecureLog.info(logTag, "Notification is blocked from policy");
                                }
                            }
                            if (!check) {
                                VvmApp.getConfig().setLastSync(oldIdentity);
                            }

                            // Runs whether or not the notification was blocked, as long as the
                            // unchanged-message exit above was not taken.
                            VvmApp.getConfig().deleteMessagesOlderThan(oldIdentity);
                        }

                    } else {
                        logger.debug("no internet connection available");
                        // Without a usable network nothing is synced, and notifications are
                        // cleared instead.
                        Utils.clearNotifications();
                    }
                    break;
                }

                // Applies a flag change to the selected mailbox. A DELETED flag on the inbox,
                // trash or the literal "Saved" mailbox becomes a delete call; any other flag goes
                // to modifyFlagForFolder. Only the trash and Saved deletes broadcast their result.
                case SERVICE_SELECTION_UPDATE_FLAG: {

                    logger.debug("BACKGROUND_SERVICE_SELECTION_UPDATE_FLAG started");
                    Serializable transactionObject = intent.getSerializableExtra(EXTRA_ITEM_OBJECT);
                    String LocalCallerActivityName = intent.getStringExtra(EXTRA_UPDATE_CALLER_ACTIVITY_NAME);
                    String mailboxToUpdate = intent.getStringExtra(EXTRA_SELECTED_MAILBOX_NAME);
                    FlagType flag = (FlagType) intent.getSerializableExtra(EXTRA_FLAG);
                    boolean flag_value = intent.getBooleanExtra(EXTRA_FLAG_VALUE, false);
                    String messageId = intent.getStringExtra("messageId");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    long identity = VvmApp.getConfig().getLongPref(slsNumber);
                    Preferences preferences = VvmApp.getConfig();
                    NetworkState networkState = NetworkState.getInstance();
                    UserAccount settings = preferences.getUserSettings(slsNumber);
                    // Read from the String extra "Type" and parsed. A missing or non-numeric value
                    // throws before any work is done, which ends the item in the outer catch. This
                    // key differs from EXTRA_TYPE and from the int extra "type" read by the delete
                    // case.
                    int type = (Integer.parseInt(intent.getStringExtra("Type")));

                    logger.debug("folderName: " + mailboxToUpdate);
                    logger.debug("flag: " + flag);
                    logger.debug("The flag value is : " + flag_value);
                    // The operation goes ahead when the account is not expired for this identity,
                    // or when Wi-Fi is connected. An expired account on mobile data does nothing
                    // and sends no broadcast.
                    if (settings.isExpired(identity) && !(networkState.isWifiConnected())) {
                        SecureLog.info(logTag, "Wifi is not connected");

                    } else {
                        SecureLog.info(logTag, "Wifi/cellular data is connected");
                        // A null flag extra throws here and ends the item without a broadcast.
                        if (flag.equals(FlagType.DELETED)) {
                            if (mailboxToUpdate.equals(Utils.getInstance().getMailBoxInbox())) {
                                // The inbox delete's result is discarded, so no flag-update
                                // broadcast follows it.
                                imapClient.deleteInboxMessages(transactionObject, messageId, false, type, slsNumber);
                            }
                            if (mailboxToUpdate.equals(Utils.getInstance().getMailBoxTrash())) {
                                if (imapClient.deleteInboxMessages(transactionObject, messageId, false, type, slsNumber)) {
                                    sendFlagsUpdateBroadcast(true, flag, LocalCallerActivityName);
                                } else {
                                    sendFlagsUpdateBroadcast(false, flag, LocalCallerActivityName);
                                }
                            }
                            // The "Saved" mailbox is matched by literal name rather than through
                            // Utils.
                            if (mailboxToUpdate.equals("Saved")) {

                                if (imapClient.deleteSavedMessages(transactionObject, flag, mailboxToUpdate, flag_value, slsNumber)) {
                                    sendFlagsUpdateBroadcast(true, flag, LocalCallerActivityName);
                                } else {
                                    sendFlagsUpdateBroadcast(false, flag, LocalCallerActivityName);
                                }
                            }
                        } else {
                            // The result is ignored, and no broadcast is sent for non-delete flag
                            // changes.
                            imapClient.modifyFlagForFolder(transactionObject, flag, mailboxToUpdate, flag_value, type, slsNumber);
                        }
                    }
                    break;
                }
                case SERVICE_SELECTION_INBOX_FIRST_TIME_SYNC: {
                    logger.debug("SERVICE_SELECTION_INBOX_FIRST_TIME_SYNC started");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    MessageStore messageStore = new MessageStore(VvmApp.getContext());
                    Preferences pref = VvmApp.getConfig();
                    // Any UID already stored for this identity means the inbox was synced before.
                    ArrayList<String> firstTimeSyncInboxList = messageStore.getUidsForIdentity(pref.getLongPref(slsNumber));
                    // A non-empty UID list exits with no server call and no broadcast. Only an
                    // empty or null list triggers the full inbox sync.
                    if (firstTimeSyncInboxList != null && firstTimeSyncInboxList.size() != 0) {
                        break;
                    } else {
                        if (imapClient.syncInboxMailbox(slsNumber)) {
                            sendFirstTimeSyncFinishBroadcast(Utils.getInstance().getMailBoxInbox(), true, slsNumber);
                        } else {
                            sendFirstTimeSyncFinishBroadcast(Utils.getInstance().getMailBoxInbox(), false, slsNumber);
                        }
                    }
                    break;
                }
                case SERVICE_SELECTION_TRASH_FIRST_TIME_SYNC: {
                    logger.debug("SERVICE_SELECTION_TRASH_SYNC started");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    // Sends a trash first-time result of false without calling the client.
                    sendFirstTimeSyncFinishBroadcast(Utils.getInstance().getMailBoxTrash(), false, slsNumber);
                    break;
                }
                case SERVICE_SELECTION_DOWNLOAD_ATTACHMENTS: {
                    logger.debug("SERVICE_SELECTION_DOWNLOAD_ATTACHMENTS started");
                    // The mailbox name arrives under the same key as EXTRA_TYPE. A null value
                    // throws on the equals call below and ends the item without a broadcast.
                    String type = intent.getStringExtra("com.movius.ATTACHED_TYPE");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    String path = "";
                    if (type.equals(Utils.getInstance().getMailBoxInbox())) {
                        // Inbox requests pass just a UID. A record holding only that UID is enough
                        // input for fetchAndStoreNewMessage.
                        int uid = intent.getIntExtra(EXTRA_INBOX, 0);
                        MessageRecord messageRecord = new MessageRecord();
                        messageRecord.setUid(uid);
                        SecureLog.debug("imapinterfacservice...", "uid :" + uid);
                        // The boolean result is turned into a status string: success appended to
                        // the empty path gives "1", failure gives "0".
                        int fetchStatus = imapClient.fetchAndStoreNewMessage(messageRecord, slsNumber) ? 1 : 0;
                        path = path + fetchStatus;
                    } else if (type.equals(Utils.getInstance().getMailBoxTrash())) {
                        // Trash requests pass the whole parcelable record, and the broadcast
                        // carries the path returned by refreshMessageBody.
                        MessageRecord messageData = intent.getParcelableExtra(EXTRA_INBOX);
                        String attachmentpath = imapClient.refreshMessageBody(messageData, slsNumber);
                        path = attachmentpath;
                    }
                    sendDownloadAttachmentBroadcast(path);
                    break;
                }
                case SERVICE_SELECTION_DOWNLOAD_ALL_ATTACHMENTS: {
                    logger.debug("SERVICE_SELECTION_DOWNLOAD_ALL_ATTACHMENTS started");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    // Trash messages are fetched only when the inbox pass succeeds. The finish
                    // broadcast below is sent in every case and carries no status.
                    if (imapClient.syncLocalInboxMessages(slsNumber)) {
                        logger.debug("Testing : downlaod in background");
                        imapClient.syncLocalTrashMessages(slsNumber);
                    }
                    sendDownloadBodyBroadcast();
                    break;
                }
                // The two booleans default to activate=true and deactivate=false, and deactivate
                // wins when both are set. When both are false, the currently active greeting type
                // from the database decides which greeting is re-marked active on the server.
                case SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING: {
                    logger.debug("SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING started");
                    boolean transactionSuccess;
                    boolean isActivateGreeting = intent.getBooleanExtra("ActivateGreeting", true);
                    boolean isDeactivateGreeting = intent.getBooleanExtra("DeactivateGreeting", false);
                    String slsIdNo = intent.getStringExtra("slsNumber");
                    // The long preference is boxed to Long here and unboxed again by the
                    // GreetingDatabase and GreetingHandler calls.
                    Long current_greeting_Identity = VvmApp.getConfig().getLongPref(slsIdNo);
                    SecureLog.info(logTag, "slsIdNo::" + slsIdNo + "current_greeting_Identity"
                            + current_greeting_Identity);
                    if (isDeactivateGreeting) {
                        // Deactivation reads its greeting from the "greetingID" extra, while
                        // activation uses "ID". Both are looked up under the current identity.
                        int greetingId = intent.getIntExtra("greetingID", 0);
                        VoicemailMessage message = new GreetingDatabase(
                                VvmApp.getContext()).getGreetingById(greetingId, current_greeting_Identity);
                        transactionSuccess = imapClient.setGreetingActive(message, slsIdNo);
                    } else if (isActivateGreeting) {
                        int greetingId = intent.getIntExtra("ID", 0);
                        VoicemailMessage message = new GreetingDatabase(
                                VvmApp.getContext()).getGreetingById(greetingId, current_greeting_Identity);
                        String attachment = message.getAttachment();
                        // A greeting whose attachment has a temporary file is decrypted first, and
                        // the upload then uses the returned value as its attachment.
                        attachment = VoicemailFiles.hasTmpFile(attachment) ? VoicemailFiles.decryptVoicemail(attachment) : attachment;
                        message.setAttachment(attachment);
                        transactionSuccess = imapClient.uploadGreeting(message, slsIdNo);
                    } else {
                        int voiceGreetingId;
                        int recordedGreetingId;
                        int customGreetingId;

                        GreetingHandler handler = new GreetingHandler(
                                VvmApp.getContext());
                        GreetingDatabase db = new GreetingDatabase(
                                VvmApp.getContext());
                        int greetingType = db.getActiveGreetingType(current_greeting_Identity);
                        SecureLog.info(logTag, "ACTIVE GreetingType is " + greetingType);
                        // Type 1 re-activates the active greeting and broadcasts once after the
                        // switch. Type 2 broadcasts right after its first server call and may
                        // broadcast again. Any other type returns from onHandleWork with no
                        // broadcast at all.
                        switch (greetingType) {
                            case 1:
                                voiceGreetingId = (int) handler.findActiveGreeting(current_greeting_Identity).getRowId();
                                VoicemailMessage message = new GreetingDatabase(VvmApp.getContext()).getGreetingById(voiceGreetingId, current_greeting_Identity);
                                transactionSuccess = imapClient.setGreetingActive(message, slsIdNo);
                                break;
                            case 2:
                                recordedGreetingId = (int) handler.getActiveCustomGreeting(current_greeting_Identity).getRowId();
                                VoicemailMessage message1 = new GreetingDatabase(VvmApp.getContext()).getGreetingById(recordedGreetingId, current_greeting_Identity);
                                transactionSuccess = imapClient.setGreetingActive(message1, slsIdNo);
                                // Reports the type-2 call straight away, because the early returns
                                // below would otherwise skip the broadcast at the end of this
                                // case.
                                sendActivateDeactivateBroadcast(transactionSuccess);
                                if (transactionSuccess != true) {
                                    SecureLog.info(logTag, "greeting deactivate in server status fail");
                                    return;
                                } else {
                                    new GreetingDatabase(VvmApp.getContext());
                                    // The type is read again after the server call, and only a
                                    // result of 1 leads to the second setGreetingActive call.
                                    greetingType = db.getActiveGreetingType(current_greeting_Identity);
                                    if (greetingType != 1) {
                                        SecureLog.info(logTag, "No greeting type found");
                                        return;
                                    } else {
                                        customGreetingId = (int) handler.findActiveGreeting(current_greeting_Identity).getRowId();
                                        VoicemailMessage message2 = new GreetingDatabase(VvmApp.getContext()).getGreetingById(customGreetingId, current_greeting_Identity);
                                        transactionSuccess = imapClient.setGreetingActive(message2, slsIdNo);
                                    }
                                    // Leaving the inner switch here reaches the final broadcast,
                                    // so a successful second call gives two broadcasts: the one
                                    // above and the one after the switch.
                                    break;
                                }
                            default:
                                // The return exits onHandleWork entirely. transactionSuccess was
                                // never assigned on this path.
                                return;
                        }
                    }
                    sendActivateDeactivateBroadcast(transactionSuccess);
                    break;
                }
                case SERVICE_SELECTION_DELETE_GREETING:
                    logger.debug("SERVICE_SELECTION_DELETE_GREETING started");
                    // Always reports false on the activate/deactivate action without calling the
                    // client.
                    sendGreetingDeleteBroadcast(false);
                    break;
                case SERVICE_SELECTION_CLOSE_NUT: {
                    logger.debug("SERVICE_SELECTION_CLOSE_NUT started");
                    // The client is called with an empty string, and its boolean result becomes
                    // the close broadcast's status.
                    boolean transactionSuccess = imapClient.deleteOnServer("");
                    sendCloseNutBroadcast(transactionSuccess);
                    break;
                }
                case SERVICE_SELECTION_GREETINGS_FIRST_TIME_SYNC: {
                    SecureLog.debug(logTag, "ImapInterfaceService SERVICE_SELECTION_GREETINGS_FIRST_TIME_SYNC");
                    boolean transactionSuccess = false;
                    String slsIdNo = intent.getStringExtra("slsNumber");
                    // If the client is null, the sync is skipped and the first-time greetings
                    // broadcast reports false.
                    if (imapClient != null) {
                        transactionSuccess = imapClient.syncGreetingsMailbox(true, slsIdNo);
                        SecureLog.info(logTag, "SuccessSyncingGreetings" + transactionSuccess);
                    }
                    if (transactionSuccess) {
                        sendGreetingsFirstTimeSyncFinishBroadcast(true, slsIdNo);
                    } else {
                        sendGreetingsFirstTimeSyncFinishBroadcast(false, slsIdNo);
                    }
                    break;
                }
                case SERVICE_SELECTION_GREETINGS_LATER_SYNC: {
                    logger.debug("SERVICE_SELECTION_GREETINGS_LATER_SYNC started");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    // Makes the same client call as the first-time case but reports on the
                    // later-sync action with no sls number.
                    if (imapClient.syncGreetingsMailbox(true, slsNumber)) {
                        sendGreetingsLaterSyncFinishBroadcast(true);
                    } else {
                        sendGreetingsLaterSyncFinishBroadcast(false);
                    }
                    break;
                }
                // Uses the same expiry-and-Wi-Fi check as the flag update. It acts only when the
                // mailbox is trash and broadcasts only a successful restore, reported as a DELETED
                // flag update, so a failed restore leaves receivers with no broadcast.
                case SERVICE_SELECTION_RESTORE_FLAG: {
                    logger.debug("SERVICE_SELECTION_DELETE_FLAG started");
                    Serializable object = intent.getSerializableExtra(EXTRA_ITEM_OBJECT);
                    String CallerActivityName = intent.getStringExtra(EXTRA_UPDATE_CALLER_ACTIVITY_NAME);
                    String mailboxToRestore = intent.getStringExtra(EXTRA_SELECTED_MAILBOX_NAME);
                    String messageId = intent.getStringExtra("messageId");
                    String slsNumber = intent.getStringExtra("slsNumber");
                    logger.debug("folderName: " + mailboxToRestore);
                    long identity = VvmApp.getConfig().getLongPref(slsNumber);
                    Preferences preferences = VvmApp.getConfig();
                    NetworkState networkState = NetworkState.getInstance();
                    if (preferences.getUserSettings(slsNumber).isExpired(identity) && !(networkState.isWifiConnected())) {
                        SecureLog.info(logTag, "Wifi is not connected");

                    } else {
                        SecureLog.info(logTag, "Wifi/cellular data is connected");
                        if (mailboxToRestore.equals(Utils.getInstance().getMailBoxTrash())) {
                            if (imapClient.restoreTrashMessages(object, messageId, slsNumber)) {
                                sendFlagsUpdateBroadcast(true, FlagType.DELETED, CallerActivityName);
                            }
                        }
                    }
                    break;
                }

                case SERVICE_SELECTION_DELETE_FLAG: {
                    logger.debug("SERVICE_SELECTION_DELETE_FLAG started");
                    Serializable transactionObject = intent.getSerializableExtra(EXTRA_ITEM_OBJECT);
                    String localCallerActivityName = intent.getStringExtra(EXTRA_UPDATE_CALLER_ACTIVITY_NAME);
                    String mailboxToUpdate = intent.getStringExtra(EXTRA_SELECTED_MAILBOX_NAME);
                    // An int extra "type" that defaults to 0, unlike the parsed String "Type" in
                    // the flag-update case.
                    int localType = intent.getIntExtra("type", 0);
                    String localMessageId = intent.getStringExtra("messageId");
                    String slsIdNo = intent.getStringExtra("slsNumber");
                    logger.debug("folderName: " + mailboxToUpdate);
                    long identityValue = VvmApp.getConfig().getLongPref(slsIdNo);
                    Preferences appPreferences = VvmApp.getConfig();
                    NetworkState currentNetworkState = NetworkState.getInstance();
                    if (appPreferences.getUserSettings(slsIdNo).isExpired(identityValue) && !(currentNetworkState.isWifiConnected())) {
                        SecureLog.info(logTag, "Wifi is not connected");

                    } else {
                        SecureLog.info(logTag, "Wifi/cellular data is connected");
                        if (mailboxToUpdate.equals(Utils.getInstance().getMailBoxInbox())) {
                            // Only a successful delete is broadcast. A failed inbox or trash
                            // delete sends nothing.
                            if (imapClient.deleteInboxMessageInstantly(transactionObject, localMessageId, localType, slsIdNo)) {
                                sendFlagsUpdateBroadcast(true, FlagType.DELETED, localCallerActivityName);
                            }
                        }

                        if (mailboxToUpdate.equals(Utils.getInstance().getMailBoxTrash())) {
                            if (imapClient.deleteTrashMessages(transactionObject, slsIdNo)) {
                                sendFlagsUpdateBroadcast(true, FlagType.DELETED, localCallerActivityName);
                            }
                        }
                    }
                    break;
                }
                // Unmatched selections are only logged, and no broadcast is sent.
                default: {
                    String alertString = "Invalid code, ImapInterface:onHandleIntent: " + serviceCode;
                    logger.debug(alertString);
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, and whichever case was running ends without
            // sending its result broadcast.
            SecureLog.error(logTag, "exception: " + e.getMessage());
        }
    }
}
