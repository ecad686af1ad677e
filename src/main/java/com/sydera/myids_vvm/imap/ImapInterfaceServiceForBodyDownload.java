/*
 * Queues and runs background downloads of voicemail bodies. enqueueBodyDownload adds the Intent
 * under this class's job id. onHandleWork reads the selection extra and, for the
 * download-all-attachments case, syncs local inbox messages when the folder is the inbox and then
 * broadcasts a finish event with the folder and number. It then syncs the local trash messages.
 */
package com.sydera.myids_vvm.imap;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import androidx.core.app.JobIntentService;
import app.voicemail.VvmLogger;
import com.sydera.myids_vvm.sms.Utils;

public class ImapInterfaceServiceForBodyDownload extends JobIntentService {


    public static final String ACTION_BODY_DOWNLOAD_FINISH = "com.sydera.BROADCAST_ACTION_FOR_BG_BODY_DOWNLOAD_FINISH";
    private static final VvmLogger LOG = VvmLogger.forClass(ImapInterfaceServiceForBodyDownload.class);
    /**
     * Differs from the background service's job id, so the two classes never share one.
     */
    private static final int JOB_ID_BODY_DOWNLOAD = 1008;
    /**
     * Static flag set to true when a download-all job starts; this class never sets it back to
     * false.
     */
    public static Boolean downloadAllAttachments = Boolean.valueOf(false);
    public static final String EXTRA_DOWNLOAD_SERVICE_SELECTION = "com.sydera.BACKGROUND_DOWNLOAD_SERVICE_SELECTION";

    private LocalMailboxSync imapClient = new LocalMailboxSync();
    private int serviceSelection;

    /**
     * Carries the folder name under the same extra key the incoming Intent used, so receivers can
     * tell which mailbox finished.
     */
    private void sendBodyDownloadFinishBroadcast(String folderName, String slsNumber) {
        try {
            Intent intent = new Intent(ACTION_BODY_DOWNLOAD_FINISH);
            intent.putExtra(ImapInterfaceServiceForBackground.EXTRA_SLS_NUMBER, slsNumber);
            intent.putExtra("com.movius.ATTACHED_SELECTED_MAILBOX_NAME", folderName);
            sendBroadcast(intent);
        } catch (Exception e) {
            LOG.info("sendDownloadBodyInBackgroundBroadcast Exception :" + e.getMessage());
        }
    }

    public static void enqueueBodyDownload(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, ImapInterfaceServiceForBodyDownload.class, JOB_ID_BODY_DOWNLOAD, work);
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            LOG.debug("ImapInterfaceServiceForBodyDownload start.");
            this.serviceSelection = intent.getIntExtra(EXTRA_DOWNLOAD_SERVICE_SELECTION, -1);
            Utils.ServiceSelection selection = Utils.ServiceSelection.fromIndex(this.serviceSelection);
            LOG.debug("In onHandleIntent of Service - " + this.serviceSelection + ":" + selection);
            switch (selection) {
                case SERVICE_SELECTION_DOWNLOAD_ALL_ATTACHMENTS:
                    LOG.debug("SERVICE_SELECTION_DOWNLOAD_ALL_ATTACHMENTS started");
                    String folderName = intent.getStringExtra("com.movius.ATTACHED_SELECTED_MAILBOX_NAME");
                    String slsNumber = intent.getStringExtra(ImapInterfaceServiceForBackground.EXTRA_SLS_NUMBER);
                    downloadAllAttachments = true;
                    LOG.debug("FolderName : " + folderName);
                    // Only the inbox folder name triggers the inbox sync and the finish broadcast.
                    // The broadcast goes out whether or not the sync succeeded, and a null or
                    // other name skips both.
                    if (folderName != null && folderName.equals(Utils.getInstance().getMailBoxInbox())) {
                        if (this.imapClient.syncLocalInboxMessages(slsNumber)) {
                            LOG.debug("Downloaded Inbox bodies successfully");
                        }
                        sendBodyDownloadFinishBroadcast(folderName, slsNumber);
                    }
                    // The trash sync runs for every download-all job, whatever the folder name.
                    this.imapClient.syncLocalTrashMessages(slsNumber);
                    break;
                default:
                    LOG.debug("Invalid Code");
                    break;
            }
            LOG.debug("ImapInterfaceServiceForBodyDownload end.");
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }
}
