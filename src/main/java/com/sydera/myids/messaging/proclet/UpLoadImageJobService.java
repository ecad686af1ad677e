/*
 * Uploads picture files for outgoing messages one at a time from a static queue of ThreadInfo2
 * items. In each item, subject holds the local file path, identity the MessageRecord, and snippet
 * receives the server id. addUploadTask queues an item, at the front if asked, and schedules a
 * WorkManager job when the queue holds exactly one item while online; startWork then calls
 * startUpload and reports success at once. startUpload removes the head before its UploadTask
 * runs. onPostExecute stores the status on the record, passes successful uploads to the sync
 * processor, and starts the next item.
 */
package com.sydera.myids.messaging.proclet;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.ThreadInfo2;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.ui.callbacks.SyncCallback;

import java.io.File;
import java.util.ArrayList;

public class UpLoadImageJobService extends ListenableWorker {
    private static ArrayList<ThreadInfo2> pendingQueue;
    private static final String TAG = "UpLoadImageJobService";

    public UpLoadImageJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // Failure is reported only if startUpload throws while starting a task. The upload runs
        // later, so its outcome never changes this result.
        SettableFuture<Result> future = SettableFuture.create();
        try {
            startUpload();
            future.set(Result.success());
        } catch (Exception e) {
            future.set(Result.failure());
        }
        return future;
    }

    /**
     * Returns the text between the last "/" and the last ".", so "/data/pics/abc123.jpg" gives
     * "abc123", which is sent as mms_id. With no dot, or a dot only before the last slash (for
     * "/a.b/c" the begin is 5 and the end is 2), substring throws and null is returned.
     */
    private static String extractFileName(String strFile) {
        String fileNameExtracted = null;
        try {
            if (strFile != null)
                fileNameExtracted = strFile.substring(strFile.lastIndexOf("/") + 1, strFile.lastIndexOf("."));
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception : " + e.getMessage());
        }

        return fileNameExtracted;
    }

    /**
     * The head is removed before the task starts, so while it uploads the item is no longer in the
     * queue, and addUploadTask's duplicate check cannot see it.
     */
    private static void startUpload() {
        SecureLog.info(TAG, "startUpLoad");
        if (pendingQueue != null && pendingQueue.size() > 0) {
            ThreadInfo2 upLoadItem = pendingQueue.get(0);
            pendingQueue.remove(0);
            if (upLoadItem != null) {
                try {
                    new UpLoadImageJobService.UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, upLoadItem);
                } catch (Exception e) {
                    SecureLog.error(TAG, "executeOnExecutor : " + e.getMessage());
                }
            } else {
                SecureLog.info(TAG, "startUpLoad else" + pendingQueue.size());
            }
        }
    }

    private static void onUploadFinished() {
        SecureLog.error(TAG, "onPostExecute jobFinished");
    }

    private static class UploadTask extends AsyncTask<ThreadInfo2, Void, ThreadInfo2> {

        @Override
        protected ThreadInfo2 doInBackground(ThreadInfo2... infos) {
            try {
                ThreadInfo2 info;
                String sent_by;
                String sent_to;
                String file;

                info = infos[0];
                // A null item comes back as null; onPostExecute then skips it and goes on to the
                // next upload.
                if (info == null) {
                    return null;
                }
                String no = MyIDsApplication.getCurrentIdentity().getNumber();
                String password = MyIDsApplication.getCurrentIdentity().getSipPassword();
                String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();

                // With no path, the item returns with nothing sent, so onPostExecute handles it as
                // an upload that brought back no id.
                if (TextUtils.isEmpty(info.subject)) {
                    return info;
                } else {
                    File uploadFile = new File(info.subject);
                    // The sender is the raw own number. The recipients are joined as digit strings
                    // separated by "|".
                    if (uploadFile.exists()) {
                        SecureLog.info(TAG, "file exists");
                        sent_by = no;
                        sent_to = joinRecipients(info.recipients);
                        file = extractFileName(info.subject);
                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("device_number", deviceNumber);
                        dataBundle.putString("sip_password", password);
                        dataBundle.putString("sent_by", sent_by);
                        dataBundle.putString("sent_to", sent_to);
                        dataBundle.putString("mms_id", file);

                        Bundle UploadBundle = BackProcessorService.getRequestHelper().uploadImage(dataBundle, info.subject);
                        if (UploadBundle != null) {
                            SecureLog.debug(TAG, "UploadPic result : " + UploadBundle.toString());
                            String resultId = UploadBundle.getString("id[1]");
                            SecureLog.debug(TAG, "UploadPic result id : " + resultId);
                            // Only a non-empty server id is stored in snippet. onPostExecute uses
                            // that as the sign of success.
                            if (!TextUtils.isEmpty(resultId)) {
                                info.snippet = resultId;
                            }
                        }
                    } else {
                        SecureLog.info(TAG, "file not exists");
                        // This marks the record only in memory. onPostExecute turns purge period 1
                        // into status 1 and saves it.
                        info.identity.setPurgePeriod(1);
                    }
                }

                return info;
            } catch (Exception e) {
                SecureLog.error(TAG, "UpLoadImageAsyncTask doInBackground exception : " + e.getMessage());
                return infos[0];
            }
        }

        @Override
        protected void onPostExecute(ThreadInfo2 info) {
            super.onPostExecute(info);
            try {
                if (info != null) {
                    // Only records that already have a stored row are updated. Unsaved records are
                    // skipped.
                    if (info.identity.getRowId() > 0) {
                        MessageRecord mr = info.identity;
                        // On success the server id goes into server extras, status is set to 2 and
                        // saved, and the processor registered under 1L gets the record with its
                        // thread tag. Otherwise status is 1 when purge period is 1, else 2, and a
                        // message event is posted.
                        if (!TextUtils.isEmpty(info.snippet)) {
                            mr.setServerExtras(info.snippet);
                            mr.setStatus(2);
                            mr.updateById(mr.getRowId());
                            SyncCallback processor = BaseServiceAction.LOCAL_PROCESSORS.get(1L);
                            RecordTag recordTag = MessageHelper.buildRecordTag(mr.getThreadId(), mr);
                            if (processor != null && mr.getRowId() > 0) {
                                processor.onSyncRequested(info.sender, recordTag, mr);
                            }

                        } else {
                            if (mr.getPurgePeriod() == 1)
                                mr.setStatus(1);
                            else
                                mr.setStatus(2);
                            mr.updateById(mr.getRowId());
                            MessageHelper.getInstance().postMessageEvent(mr);
                        }
                    }
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "onPostExecute of upload pic" + e.getMessage());
            } finally {
                // This runs in finally, so an exception while updating one record still goes on to
                // the next upload.
                if (pendingQueue != null && pendingQueue.size() > 0) {
                    startUpload();
                }
            }
        }
    }

    /**
     * The item needs a record, whose id is copied into threadId before the duplicate check.
     * upLoadFirst puts the item at index 0 only when the queue is not empty, which makes it the
     * next to run. The method returns false for a null item or record, or on any exception.
     */
    public static boolean addUploadTask(ThreadInfo2 upLoadItem, boolean upLoadFirst) {
        SecureLog.info(TAG, "addUpLoadTask");
        if (upLoadItem != null && upLoadItem.identity != null) {
            upLoadItem.threadId = upLoadItem.identity.getId();
            try {
                if (pendingQueue == null) {
                    pendingQueue = new ArrayList<>();
                }
                if (!pendingQueue.contains(upLoadItem)) {
                    if (upLoadFirst && pendingQueue.size() > 0)
                        pendingQueue.add(0, upLoadItem);
                    else
                        pendingQueue.add(upLoadItem);
                }
                // The job is scheduled only when this item is the only one in the queue. Otherwise
                // a running chain reaches it through onPostExecute.
                if (pendingQueue.size() == 1 && ConnectivityReceiver.isOnline(MyIDsApplication.getContext())) {
                    JobScheduler.scheduleUploadJob(MyIDsApplication.getContext());
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Joins the digit forms of the recipients with "|", so "5550100" and "5550199" give
     * "5550100|5550199". An empty list returns null. While the result is still empty, the next
     * number replaces it instead of being added.
     */
    private static String joinRecipients(ArrayList<RecipientContact> recipients) {
        String final_result = null;
        for (RecipientContact rec : recipients) {
            String no = PhoneUtil.digitsOnly(rec.getPhoneNumber());
            if (TextUtils.isEmpty(final_result)) {
                final_result = no;
            } else {
                String previous;
                previous = no;
                final_result = final_result + "|" + previous;
            }
        }
        return final_result;
    }
}
