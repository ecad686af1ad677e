package com.sydera.myids.start;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of JobIntentService: Robolectric keeps JobScheduler jobs but never runs them, so
 * enqueued work would be dropped. Here the work is delivered as the system does it: the service is
 * created (once, on the main thread: work enqueued off it before then waits for the main looper) and each intent is handed to onHandleWork on the service's own
 * background thread, one at a time, in the order enqueued.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService {

    private static final Map<String, JobIntentService> services = new HashMap<>();
    private static final Map<String, ExecutorService> workers = new HashMap<>();
    private static final AtomicInteger pending = new AtomicInteger();
    private static Application application;

    @Implementation
    protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        enqueueWork(context, new ComponentName(context, cls), jobId, work);
    }

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        synchronized (ShadowJobIntentService.class) {
            if (application != RuntimeEnvironment.getApplication()) {
                reset();
                application = RuntimeEnvironment.getApplication();
            }
            pending.incrementAndGet();
        }
        Runnable deliver = () -> deliver(component, work);
        // a service that runs already takes the work from any thread; only its creation is the main thread's
        if (Looper.myLooper() == Looper.getMainLooper() || isCreated(component)) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    private static synchronized boolean isCreated(ComponentName component) {
        return services.containsKey(component.getClassName());
    }

    private static synchronized void deliver(ComponentName component, Intent work) {
        String name = component.getClassName();
        JobIntentService service = services.get(name);
        if (service == null) {
            try {
                service = (JobIntentService) Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                pending.decrementAndGet();
                throw new IllegalStateException(e);
            }
            services.put(name, service);
            workers.put(name, Executors.newSingleThreadExecutor(r -> new Thread(r, "JobIntentService " + name)));
        }
        JobIntentService target = service;
        workers.get(name).execute(() -> {
            try {
                Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(target, work);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("JobIntentService work failed in " + name + ": " + cause);
                cause.printStackTrace(System.out);
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Work enqueued and not yet finished. */
    public static int pendingWork() {
        return pending.get();
    }

    /**
     * At each test's end: the work still running is let finish (up to 5 s) so that none runs into the
     * next test's application; then the services are forgotten.
     */
    @Resetter
    public static synchronized void reset() {
        for (ExecutorService worker : workers.values()) {
            worker.shutdown();
        }
        for (ExecutorService worker : workers.values()) {
            try {
                worker.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker.shutdownNow();
        }
        workers.clear();
        services.clear();
        pending.set(0);
        application = null;
    }
}
