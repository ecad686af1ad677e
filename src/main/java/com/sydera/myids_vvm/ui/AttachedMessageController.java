/*
 * Builds requests that ask the IMAP background service to delete, restore or change a flag on one
 * message, and handles the broadcasts that report results. Each request takes only the first
 * record of the list it is given. The intent carries the mailbox, a service-selection ordinal, the
 * caller name, a type value, the message id, the account number and the uid as a string, and is
 * enqueued as service work. A flag update also registers a receiver that dismisses the shared
 * static progress dialog and unregisters itself when the flag-update broadcast arrives. The other
 * receivers follow the same pattern: dismiss the dialog, read a transaction status, report it,
 * then unregister. Every failure is caught and logged.
 */
package com.sydera.myids_vvm.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.mail.client.api.FlagType;
import app.core.res.AppResources;
import app.log.SecureLog;
import app.main.VvmApp;
import app.voicemail.VvmLogger;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;

import java.util.ArrayList;

/**
 * Starts delete, restore and flag update operations for messages through the background IMAP service
 * and handles the broadcasts that report their results.
 */
public class AttachedMessageController {

    /**
     * Static, so it is shared by every instance; each receiver below dismisses it if it is
     * showing, so whoever shows it depends on a result broadcast to close it.
     */
    public static ProgressDialog progressDialog;
    public static final String EXTRA_ATTACHED_INBOX = "com.movius.ATTACHED_INBOX";
    public static final String EXTRA_ATTACHED_TYPE = "com.movius.ATTACHED_TYPE";
    /**
     * Action and extra keys of the broadcast built by sendDownloadFinishBroadcast; listeners read
     * the status, uid and folder under these keys.
     */
    public static final String ACTION_SERVICE_HANDLER = "com.sydera.BROADCAST_ACTION_FOR_SERVICE_HANDLER";
    public static final String EXTRA_DOWNLOAD_STATUS = "com.sydera.DOWNLOAD_STATUS";
    public static final String EXTRA_FOLDER = "com.sydera.folder";
    public static final String EXTRA_UID = "com.sydera.Uid";

    // Constants
    public static final String EXTRA_MAILBOX_NAME = "com.movius.ATTACHED_SELECTED_MAILBOX_NAME";
    /**
     * Key for the message uid, which travels as a decimal string, for example uid 42 becomes "42".
     */
    public static final String EXTRA_ITEM_OBJECT = "com.movius.ATTACHED_ITEM_OBJECT";
    /**
     * The flag key holds a FlagType and the flag-value key holds its new boolean; only flag
     * updates set them.
     */
    public static final String EXTRA_FLAG = "com.movius.ATTACHED_FLAG";
    public static final String EXTRA_FLAG_VALUE = "com.movius.ATTACHED_FLAG_VALUE";
    /**
     * Key for the caller name that the service receives with each request.
     */
    public static final String EXTRA_UPDATE_CALLER = "UPDATE_CALLER_ACTIVITY_NAME";

    /**
     * Work is enqueued, broadcasts are sent and receivers are registered and unregistered on this
     * context, and a receiver must be unregistered on the same context it was registered on.
     */
    private Context context = null;
    private String uid;
    /**
     * The uid and folder are sent with the download-finish broadcast; folder starts as NONE.
     */
    private Utils.MailboxFolder folder = Utils.MailboxFolder.NONE;
    /**
     * True while flagUpdateReceiver is registered, so registerFlagUpdateReceiver can unregister it
     * before registering again, and the receiver can clear it once it fires.
     */
    private boolean flagReceiverRegistered = false;
    private static final VvmLogger logger = VvmLogger.forClass(AttachedMessageController.class);

    /**
     * Handles a download result by dismissing the dialog and forwarding the string status through
     * sendDownloadFinishBroadcast. It then unregisters itself, so it runs once per registration.
     */
    private BroadcastReceiver downloadReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            try {
                logger.debug("downloadAttachmentInboxBroadcastReceiverinNewVoiceMailPlayer");

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // getExtras() is null when the intent has no extras; the exception this causes is
                // only logged, and because the unregister call comes after this line, the receiver
                // stays registered.
                String status = intent.getExtras().getString("com.sydera.TRANSACTION_STATUS");

                sendDownloadFinishBroadcast(status);
                AttachedMessageController.this.context.unregisterReceiver(downloadReceiver);


            } catch (Exception e) {
                logger.info("downloadAttachmentInboxBroadcastReceiverinNewVoiceMailPlayer exception: " + e.getMessage());
            }
        }
    };


    public AttachedMessageController(Context context) {
        this.context = context;
    }

    /**
     * Rebroadcasts the status under ACTION_SERVICE_HANDLER with the current uid and folder; the
     * folder enum goes in as a Serializable extra.
     */
    private void sendDownloadFinishBroadcast(String statusFlag) {
        try {
            Intent intent = new Intent(AttachedMessageController.ACTION_SERVICE_HANDLER);
            intent.putExtra(AttachedMessageController.EXTRA_DOWNLOAD_STATUS, statusFlag);
            intent.putExtra(AttachedMessageController.EXTRA_UID, uid);
            intent.putExtra(AttachedMessageController.EXTRA_FOLDER, folder);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            logger.info("sendDownloadFinishBroadcastWithStatus exception: " + e.getMessage());

        }
    }

    /**
     * Starts deleting a message in the background.
     *
     * @param mailBox          Name of the mailbox the message is in
     * @param deleteItemObject List of message records; the first one is deleted through the background service
     * @param uniqueCode       Name of the caller, passed on to the service
     * @param ttype            Type value passed on to the service
     */
    public void startDeletingMessages(String mailBox, Object deleteItemObject, String uniqueCode, int ttype) {
        try {
            // The cast is unchecked. A non-list argument throws ClassCastException and an empty
            // list throws IndexOutOfBoundsException; both are caught below, so nothing is
            // enqueued. Records after index 0 are ignored.
            ArrayList<MessageRecord> selectedMessages = (ArrayList<MessageRecord>) deleteItemObject;
            MessageRecord record = selectedMessages.get(0);
            int uid = record.getUid();
            String messageId = record.getMessageId();

            Intent delete = new Intent(context, ImapInterfaceService.class);
            delete.putExtra(EXTRA_MAILBOX_NAME, mailBox);
            // The service picks the operation by this enum ordinal, so the sender and the service
            // must share the same ordering of ServiceSelection constants.
            delete.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_DELETE_FLAG.ordinal());
            delete.putExtra(EXTRA_UPDATE_CALLER, uniqueCode);
            // Delete and restore send the type as an int under "type", while the flag update sends
            // it as a string under "Type"; each must match what the service reads for that
            // operation.
            delete.putExtra("type", ttype);
            delete.putExtra("messageId", messageId);
            // Delete takes the account number from the configured country code, while restore
            // takes it from its caller.
            delete.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
            Bundle b = new Bundle();
            b.putSerializable(EXTRA_ITEM_OBJECT, "" + uid);
            delete.putExtras(b);



            // Returns once the intent is queued; the outcome is reported later by broadcast, not
            // by a return value.
            ImapInterfaceService.enqueueImapWork(context, delete);


        } catch (Exception ex) {
            logger.debug("startDeletingMessagesInBackground Exception : " + ex.getMessage());
        }
    }


    /**
     * Starts a message flag update in the background.
     *
     * @param mailBox       Name of the mailbox the message is in
     * @param selectedItems List of message records; the flag of the first one is updated through the background service
     * @param flag          Flag to update
     * @param value         New value of the flag
     * @param uniqueCode    Name of the caller, passed on to the service
     * @param ttype         Type value passed on to the service
     */
    public void startFlagsUpdate(String mailBox, Object selectedItems, FlagType flag, boolean value, String uniqueCode, int ttype) {
        try {
            logger.debug("startFlagsUpdateServiceInNewVoiceMailPlayer");
            ArrayList<MessageRecord> list = (ArrayList<MessageRecord>) selectedItems;
            // Unlike delete and restore, a null or empty list is checked here and the call does
            // nothing.
            if (list != null && list.size() > 0) {
                MessageRecord record = list.get(0);
                int uid = record.getUid();
                String messageId = record.getMessageId();
                // Registered before the work is enqueued, so the completion broadcast cannot
                // arrive before the receiver exists.
                registerFlagUpdateReceiver();

                    // The intent is built on the application context but enqueued with the
                    // controller's context.
                    Intent update = new Intent(VvmApp.getContext(), ImapInterfaceService.class);

                    update.putExtra(EXTRA_UPDATE_CALLER, uniqueCode);
                    update.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_UPDATE_FLAG.ordinal());
                    update.putExtra(EXTRA_MAILBOX_NAME, mailBox);
                    update.putExtra("Type", "" + ttype);
                    update.putExtra("messageId", messageId);
                    update.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
                    Bundle b = new Bundle();
                    b.putSerializable(EXTRA_FLAG, flag);
                    b.putSerializable(EXTRA_ITEM_OBJECT, "" + uid);
                    b.putBoolean(EXTRA_FLAG_VALUE, value);
                    update.putExtras(b);



                    ImapInterfaceService.enqueueImapWork(context, update);


            }

        } catch (Exception ex) {
            logger.debug("startFlagsUpdateService Exception : " + ex.getMessage());
        }
    }

    /**
     * Starts restoring a deleted message in the background.
     *
     * @param mailBox          Name of the mailbox the message is in
     * @param deleteItemObject List of message records; the first one is restored through the background service
     * @param uniqueCode       Name of the caller, passed on to the service
     * @param ttype            Type value passed on to the service
     * @param slsNumber        Number of the account the message belongs to
     */
    public void startRestoringMessages(String mailBox, Object deleteItemObject, String uniqueCode, int ttype, String slsNumber) {
        try {
            ArrayList<MessageRecord> selectedMessages = (ArrayList<MessageRecord>) deleteItemObject;
            MessageRecord record = selectedMessages.get(0);
            int uid = record.getUid();
            String messageId = record.getMessageId();

            Intent delete = new Intent(context, ImapInterfaceService.class);
            delete.putExtra(EXTRA_MAILBOX_NAME, mailBox);
            delete.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_RESTORE_FLAG.ordinal());
            delete.putExtra(EXTRA_UPDATE_CALLER, uniqueCode);
            delete.putExtra("type", ttype);
            delete.putExtra("messageId", messageId);
            delete.putExtra("slsNumber", slsNumber);

            Bundle b = new Bundle();
            b.putSerializable(EXTRA_ITEM_OBJECT, "" + uid);
            delete.putExtras(b);

            // Restore uses the RESTORE ordinal and the caller's slsNumber; otherwise it builds the
            // same extras as delete.
            ImapInterfaceService.enqueueImapWork(context, delete);



        } catch (Exception ex) {
            logger.debug("startReStoringMessagesInBackground Exception : " + ex.getMessage());
        }
    }

    /**
     * Registers flagUpdateReceiver for the flag-update action on the stored context. If an earlier
     * registration is still active, it unregisters that first, so at most one registration exists.
     * It does nothing when the context is null.
     */
    private void registerFlagUpdateReceiver() {
        logger.debug("flagUpdateBroadcastReceiver");
        try {
            android.content.IntentFilter intent = new android.content.IntentFilter();
            intent.addAction("com.sydera.BROADCAST_ACTION_FOR_FLAG_UPDATE");
            if (context != null) {
                if (flagReceiverRegistered) {
                    if (flagUpdateReceiver != null) {
                        context.unregisterReceiver(flagUpdateReceiver);
                        flagReceiverRegistered = false;
                    }
                }

                flagReceiverRegistered = true;
                context.registerReceiver(flagUpdateReceiver, intent);
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }


    /**
     * Runs once per flag update. The dialog dismissal sits in its own try, so a failure there does
     * not stop the flag from being cleared and the receiver from unregistering.
     */
    private BroadcastReceiver flagUpdateReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            logger.debug("flagUpdateBroadcastReceiver");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    logger.debug("flagUpdateBroadcastReceiver: Dismissing spinner");
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Cleared before unregistering, so the flag reads false even if unregisterReceiver
                // throws.
                flagReceiverRegistered = false;
                AttachedMessageController.this.context.unregisterReceiver(flagUpdateReceiver);
            } catch (Exception e) {
                SecureLog.debug("Exception ", e.getMessage());
            }

        }
    };

    /**
     * Reports a greeting activate or deactivate result. It dismisses the dialog and also nulls the
     * static reference, shows request_failed when the status is false, then unregisters.
     */
    private BroadcastReceiver greetingActivateReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            logger.debug("GreetingActivateDeactivateBroadcastReceiver");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The status is read as a boolean here, whereas downloadReceiver reads the same
                // key as a string; a missing key yields false and so shows the failure toast.
                boolean status = intent.getExtras().getBoolean("com.sydera.TRANSACTION_STATUS");

                if (!status) {
                    Toast.makeText(AttachedMessageController.this.context, AppResources.StringRes.request_failed, Toast.LENGTH_SHORT).show();
                }
                AttachedMessageController.this.context.unregisterReceiver(greetingActivateReceiver);
            } catch (Exception e) {
                logger.debug("Exception- callback not registered in the first place - GreetingActivateDeactivateBroadcastReceiver");
            }
        }
    };

    /**
     * Same pattern as greetingActivateReceiver, but the dialog reference is left in place after
     * dismissal.
     */
    private BroadcastReceiver greetingDeleteReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            logger.debug("GreetingDeleteBroadcastReceiver");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }


                boolean status = intent.getExtras().getBoolean("com.sydera.TRANSACTION_STATUS");

                if (!status) {
                    Toast.makeText(AttachedMessageController.this.context, AppResources.StringRes.request_failed, Toast.LENGTH_SHORT).show();
                }
                AttachedMessageController.this.context.unregisterReceiver(greetingDeleteReceiver);
            } catch (Exception e) {
                logger.debug("Exception- callback not registered in the first place - GreetingDeleteBroadcastReceiver");
            }
        }
    };

    /**
     * Same dismiss, report on failure and unregister pattern for the close result.
     */
    private BroadcastReceiver closeNutReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {

            logger.debug("CloseNUTBroadcastReceiver");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }


                boolean status = intent.getExtras().getBoolean("com.sydera.TRANSACTION_STATUS");

                if (!status) {
                    Toast.makeText(AttachedMessageController.this.context, AppResources.StringRes.request_failed, Toast.LENGTH_SHORT).show();
                }
                AttachedMessageController.this.context.unregisterReceiver(closeNutReceiver);


            } catch (Exception e) {
                // Any exception in the block above lands here and is only logged, including the
                // IllegalArgumentException from unregistering a receiver that is not registered.
                logger.debug("Exception- callback not registered in the first place - CloseNUTBroadcastReceiver");
            }


        }
    };

}
