/*
 * Enqueues one-time WorkManager jobs that start the image download worker or the image upload
 * worker after a one-second delay. Both methods build the same constraints, which set the required
 * network type to NOT_REQUIRED, and differ only in the worker class they schedule.
 */
package com.sydera.myids.messaging.proclet;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class JobScheduler {
    /**
     * Initial delay, in seconds, given to every request built in this class.
     */
    public static final long DELAY_SECONDS = 1L;

    public static void scheduleDownloadJob(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownLoadImageJobService.class).setInitialDelay(DELAY_SECONDS, TimeUnit.SECONDS).setConstraints(constraints).build();
        // Each call enqueues a new, separate request, so calling it twice schedules the worker
        // twice.
        WorkManager.getInstance().enqueue(request);
    }

    public static void scheduleUploadJob(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpLoadImageJobService.class).setInitialDelay(DELAY_SECONDS, TimeUnit.SECONDS).setConstraints(constraints).build();
        WorkManager.getInstance().enqueue(request);
    }
}
