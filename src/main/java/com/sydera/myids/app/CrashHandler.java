package com.sydera.myids.app;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.sydera.myids.ui.main.ExceptionHandlerActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.contact.GlobalSettings;
import app.log.SecureLog;

/**
 * Global handler for uncaught exceptions, installed by the screens once the application is
 * initialized. A crash is saved as the crash report, shown on ExceptionHandlerActivity (the
 * "crash_report" extra), and the process then ends.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static Thread.UncaughtExceptionHandler systemHandler;
    private final Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    /**
     * Keeps the handler that was installed before the app's one, for crashes while reporting.
     */
    public static void initialize() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashHandler)) {
            systemHandler = current;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            String report = trace.toString();
            SecureLog.error(TAG, "uncaughtException: " + report);
            saveCrashReport(report);

            Intent intent = new Intent(context, ExceptionHandlerActivity.class);
            intent.putExtra("crash_report", report);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            SecureLog.error(TAG, "uncaughtException report failed: " + e.getMessage());
            if (systemHandler != null) {
                systemHandler.uncaughtException(thread, ex);
                return;
            }
        }
        closeApp(context);
    }

    private static void saveCrashReport(String report) {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getInitialConfig();
        if (settings != null) {
            settings.setCrashReport(report);
        }
    }

    /**
     * Forgets the saved crash report, so the next start begins clean.
     */
    public static void clearCrashState(Context context) {
        saveCrashReport("");
    }

    /**
     * Ends the app's process.
     */
    public static void closeApp(Context context) {
        SecureLog.info(TAG, "closeApp");
        Process.killProcess(Process.myPid());
    }
}
