/*
 * Sends media messages for an identity and re-queues stored ones for upload. sendMessage resets
 * the thread's message status, takes the recipients from the thread when none are given, loads the
 * identity and, unless call mechanism 0 is active with TDM SMS enabled, calls sendPendingMedia.
 * sendPendingMedia decides whether sending is possible and creates a message record when none is
 * passed in. It queues an upload only when connected and the record has a row id. resendMedia
 * queues records that already exist while the network is available.
 */
package com.sydera.myids.messaging.proclet;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.ThreadInfo2;
import com.sydera.myids.service.receivers.ConnectivityReceiver;

import app.log.SecureLog;
import app.contact.Identity;
import app.sip.account.SipManager;

import java.util.ArrayList;

public class MultiMediaSender {
    private final String TAG = "SendMultiMediaMessage";
    private static MultiMediaSender instance;

    public static MultiMediaSender getInstance() {
        if (instance == null) {
            instance = new MultiMediaSender();
        }
        return instance;
    }

    public void sendMessage(long identityId, long threadId,
                            ArrayList<RecipientContact> recipientContact,
                            String text, MessageRecord messageRecord) {
        // The status reset is skipped for a thread id of 0 or below, since there is no thread yet.
        if (threadId > 0) {
            MessageHelper.getInstance().updateMessageStatus(threadId,
                    MyIDsApplication.getActiveIdentityId(), 0L);
        }

        // A null recipient list is filled from the thread; when both are missing, null is passed
        // on.
        if (recipientContact == null && threadId > 0) {
            recipientContact =
                    MessageHelper.getInstance().getRecipientsForThread(threadId);
        }

        Identity identity = new Identity();
        try {
            if (identity.loadById(identityId)) {
                long activeCallTypeValue = identity.getCallMechanismOut();
                SecureLog.info(TAG, "callMechVal..initially to send message through " + activeCallTypeValue);
                // Mechanism 1 and every case other than 0 with TDM SMS enabled take the same path;
                // the branches differ only in which mechanism was logged.
                if (activeCallTypeValue == 1L) {
                    sendPendingMedia(identity, threadId, recipientContact, text, messageRecord);
                } else if (activeCallTypeValue == 0L
                        && MyIDsApplication.getMainConfig().getGlobalSettings().isTdmSmsEnabled()) {
                    // Nothing is sent from here in this mode.
                } else {
                    sendPendingMedia(identity, threadId, recipientContact, text, messageRecord);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "SendMultiMediaMessageexception : " + e.getMessage());
        } finally {
            // The identity is closed even when loading or sending throws.
            identity.close();
        }
    }

    /**
     * A null or empty list, or no network, does nothing. For each item, the thread id and subject
     * are refreshed from its stored MessageRecord, then it is queued with false, whereas a new
     * send queues with true.
     */
    public void resendMedia(ArrayList<ThreadInfo2> mediaObjects) {
        if (mediaObjects != null && mediaObjects.size() > 0) {

            if (ConnectivityReceiver.isNetworkAvailable(MyIDsApplication.getContext())) {
                for (ThreadInfo2 mediaInfo : mediaObjects) {
                    mediaInfo.threadId = mediaInfo.identity.getThreadId();
                    mediaInfo.subject = mediaInfo.identity.getLocalExtras();
                    UpLoadImageJobService.addUploadTask(mediaInfo, false);
                }
            }
        }
    }

    private void sendPendingMedia(Identity identity, long threadId, ArrayList<RecipientContact> recipients, String message, MessageRecord messageDB) {
        boolean isConnected = ConnectivityReceiver.isNetworkAvailable(
                MyIDsApplication.getContext());
        // Only mechanism 1 adds extra checks. Any other mechanism relies on plain network
        // availability.
        long identityCallingValue = identity.getCallMechanismOut();
        if (identityCallingValue == 1L) {
            int type = ConnectivityReceiver.getNetworkType(MyIDsApplication.getContext());
            // A Wi-Fi-only identity sends only over network type 1
            if (!identity.getWifiOnly() || type == 1) {
                if (!isConnected) {
                    SecureLog.info(TAG, "Network is not connected");
                    isConnected = false;
                } else if (isConnected && SipManager.getSipState() == 0) {
                    SecureLog.info(TAG, "Internet connection is available but Astricks are down");
                    isConnected = false;
                }
            } else {
                isConnected = false;
            }
        }

        int pass = 0;
        // pass is 0 when sending can go ahead and 2 otherwise; it is used only when a record is
        // created below.
        if (!isConnected) {
            pass = 2;
        }


        // A record passed in is reused as it is, so pass does not change it.
        if (messageDB == null) {
            messageDB = MessageHelper.getInstance().createMessageForRecipients(
                    identity, pass, threadId, message,
                    recipients);
        }
        // Without a connection or a stored row, no upload is queued and the record stays as it was
        // created.
        if (isConnected && messageDB != null && messageDB.getRowId() > 0) {
            ThreadInfo2 threadInfo = new ThreadInfo2();
            threadInfo.identity = messageDB;
            threadInfo.threadId = messageDB.getThreadId();
            threadInfo.subject = message;
            threadInfo.sender = identity;
            threadInfo.recipients = recipients;
            UpLoadImageJobService.addUploadTask(threadInfo, true);
        }
    }
}
