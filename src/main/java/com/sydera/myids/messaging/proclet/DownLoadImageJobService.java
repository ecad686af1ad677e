/*
 * Downloads picture attachments one at a time from a static queue shared across the process, saves
 * each as a local file and records the outcome on its message. addDownloadTask queues an item and
 * schedules a WorkManager job when the queue goes from empty to one item while online. startWork
 * calls startDownload and reports success at once, without waiting for the download. Each
 * DownloadTask works on the queue head in the background; onPostExecute then removes that head,
 * posts a message event and starts the next item.
 */
package com.sydera.myids.messaging.proclet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.attachment.MessageItem;
import com.sydera.myids.messaging.attachment.PictureHandler;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownLoadImageJobService extends ListenableWorker {
    /**
     * Created lazily by addDownloadTask and null until then. Its head is the item being
     * downloaded, and it is removed only in onPostExecute.
     */
    private static ArrayList<MessageItem> pendingQueue;
    private static final String TAG = "DownLoadImageJobService";

    public DownLoadImageJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        SecureLog.info(TAG, "workerManager");
        startDownload();

        SettableFuture<Result> future = SettableFuture.create();
        future.set(Result.success());
        return future;
    }

    /**
     * This reads the head without removing it, so the item stays in the queue while it downloads.
     * A null head is only logged.
     */
    private static void startDownload() {
        SecureLog.info(TAG, "startDownload");
        if (pendingQueue != null && pendingQueue.size() > 0) {
            MessageItem downLoadItem = pendingQueue.get(0);
            if (downLoadItem != null) {
                try {
                    new DownLoadImageJobService.DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downLoadItem);
                } catch (Exception e) {
                    SecureLog.error(TAG, "executeOnExecutor : " + e.getMessage());
                }
            } else {
                SecureLog.info(TAG, "startDownload else" + pendingQueue.size());
            }
        }
    }

    private static void onJobFinished() {
        SecureLog.error(TAG, "onPostExecute jobFinished");
    }

    private static class DownloadTask extends AsyncTask<MessageItem, Void, MessageItem> {

        @Override
        protected MessageItem doInBackground(MessageItem... downloadItems) {
            SecureLog.info(TAG, "doInBackground");
            MessageItem downLoadItem = downloadItems[0];
            String sent_by;
            String sent_to;
            String no = MyIDsApplication.getCurrentIdentity().getNumber();

            String sip_password = MyIDsApplication.getCurrentIdentity().getSipPassword();
            String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
            Bundle dataBundle = new Bundle();
            dataBundle.putString("sip_password", sip_password);
            dataBundle.putString("device_number", deviceNumber);

            // For an outgoing item the own number is the sender; for an incoming one the remote
            // number is. Both are reduced to digits.
            if (downLoadItem.isOutgoing) {
                sent_by = PhoneUtil.digitsOnly(no);
                sent_to = PhoneUtil.digitsOnly(downLoadItem.remoteNumber);
            } else {
                sent_to = PhoneUtil.digitsOnly(no);
                sent_by = PhoneUtil.digitsOnly(downLoadItem.remoteNumber);
            }
            dataBundle.putString("sent_by", sent_by);
            // Only the recipient has a fallback: if digitsOnly gives null, the raw own number is
            // sent.
            dataBundle.putString("sent_to", sent_to != null ? sent_to : no);
            dataBundle.putString("mms_id", downLoadItem.mmsId);

            // The reply uses keys with a "[1]" suffix. A null reply leaves filePath unset, which
            // sends the item down the no-file branch below.
            Bundle result = BackProcessorService.getRequestHelper().downloadImage(dataBundle);
            if (result != null) {
                String dataString = result.getString("data[1]");
                downLoadItem.returnCode = result.getString("return[1]");
                String contentType = result.getString("content_type[1]");
                if (dataString != null && dataString.length() > 0) {
                    // GIF data is saved as raw bytes (last argument true), so all frames are kept.
                    // Any other type is decoded to a Bitmap and saved again with false.
                    if (contentType != null && !TextUtils.isEmpty(contentType) && contentType.equalsIgnoreCase("image/gif")) {
                        byte[] decodedByte = Base64.decode(dataString, 0);
                        File f_out_file;
                        try {
                            f_out_file = PictureHandler.getInstance().saveBytes(MyIDsApplication.getContext(), decodedByte, downLoadItem.mmsId, true);
                            if (f_out_file != null) {
                                if (f_out_file.exists()) {
                                    SecureLog.debug(TAG, "contentType...." + f_out_file);
                                    downLoadItem.filePath = f_out_file.toString();
                                }
                            }
                        } catch (IOException ex) {
                            SecureLog.error(TAG, "Exception :" + ex.getMessage());
                        }

                    } else {
                        byte[] decodedByte = Base64.decode(dataString, 0);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                        File f_out_file = PictureHandler.getInstance().saveBitmap(MyIDsApplication.getContext(), bitmap, downLoadItem.mmsId, false);
                        if (f_out_file != null) {
                            if (f_out_file.exists()) {
                                SecureLog.debug(TAG, "contentType...." + f_out_file);
                                downLoadItem.filePath = f_out_file.toString();
                            }
                        }
                    }
                }
            }
            // The outcome is stored only for items with a positive messageId. If a file was saved,
            // its path, data type and error code go out in a single update. If not, only the
            // return code is recorded.
            try {
                if (downLoadItem.messageId > 0) {
                    if (!TextUtils.isEmpty(downLoadItem.filePath)) {
                        MessageRecord record = new MessageRecord();
                        try {
                            if (record.loadById(downLoadItem.messageId)) {
                                int data_type = PictureHandler.getDataTypeFromFile(downLoadItem.filePath);
                                record.setDataType(data_type);
                                record.setLocalExtras(downLoadItem.filePath);
                                // parseInt throws on a missing or non-numeric return code. The
                                // error code is then left unset, but the path and data type set
                                // above are still saved.
                                try {
                                    String extraString = MessageHelper.getInstance().buildExtrasJson(Integer.parseInt(downLoadItem.returnCode));
                                    if (!TextUtils.isEmpty(extraString))
                                        record.setErrorCode(extraString);
                                } catch (NumberFormatException ex) {
                                    SecureLog.error(TAG, "Exception : " + ex.getMessage());
                                }
                                record.updateById(record.getRowId());
                            }
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "Exception : " + ex.getMessage());
                        } finally {
                            record.close();
                        }
                    } else {
                        MessageRecord record = new MessageRecord();
                        try {
                            if (record.loadById(downLoadItem.messageId)) {
                                // The return code "15021" sets purge period 1 and is saved
                                // straight away. That update stays even if the code cannot be
                                // parsed below. A null code skips this step, and then parseInt
                                // throws, which the catch below logs.
                                if (!TextUtils.isEmpty(downLoadItem.returnCode) && downLoadItem.returnCode.equals("15021")) {
                                    record.setPurgePeriod(1);
                                    record.updateById(record.getRowId());
                                }
                                String extraString = MessageHelper.getInstance().buildExtrasJson(Integer.parseInt(downLoadItem.returnCode));
                                if (!TextUtils.isEmpty(extraString)) {
                                    record.setErrorCode(extraString);
                                    record.updateById(record.getRowId());
                                }
                            }
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "Exception : " + ex.getMessage());
                        } finally {
                            record.close();
                        }
                    }
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception : " + e.getMessage());
            }

            // The same item comes back whether the download worked or not. onPostExecute reloads
            // the record, so the item's fields don't need to show the result.
            return downLoadItem;
        }

        @Override
        protected void onPostExecute(MessageItem downLoadItem) {
            super.onPostExecute(downLoadItem);
            // The head is removed here on the main thread, after the work is done, to match the
            // peek in startDownload.
            if (pendingQueue != null && pendingQueue.size() > 0)
                pendingQueue.remove(0);
            SecureLog.info(TAG, "onPostExecute");
            // The record is reloaded so the posted event carries the values just stored in the
            // background.
            MessageRecord record = new MessageRecord();
            try {
                if (record.loadById(downLoadItem.messageId)) {
                    MessageHelper.getInstance().postMessageEvent(record);
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception : " + e.getMessage());
            } finally {
                record.close();
                // This sits in finally, so a failed event post still moves on to the next item.
                // When the queue is empty, onJobFinished only logs.
                if (pendingQueue != null && pendingQueue.size() > 0) {
                    startDownload();
                } else {
                    onJobFinished();
                }
            }
        }
    }

    /**
     * An item already in the queue, by equals, is not added again. The job is scheduled only when
     * the queue holds exactly one item, because a running chain will reach any later item itself.
     * Offline, the item is queued without scheduling. The method returns false only when something
     * throws.
     */
    public static boolean addDownloadTask(MessageItem dlItem) {
        SecureLog.info(TAG, "addDownloadTask");
        try {
            if (pendingQueue == null) {
                pendingQueue = new ArrayList<>();
            }
            if (!pendingQueue.contains(dlItem)) {
                pendingQueue.add(dlItem);
            }
            if (pendingQueue.size() == 1 && ConnectivityReceiver.isOnline(MyIDsApplication.getContext())) {
                JobScheduler.scheduleDownloadJob(MyIDsApplication.getContext());
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * The count includes the item currently downloading, since it leaves the queue only after
     * onPostExecute.
     */
    public static int getPendingCount() {
        if (pendingQueue != null)
            return pendingQueue.size();
        return 0;
    }

    /**
     * This returns the live list, not a copy, so changes by the caller change the queue.
     */
    public static ArrayList<MessageItem> getPendingQueue() {
        return pendingQueue;
    }
}
