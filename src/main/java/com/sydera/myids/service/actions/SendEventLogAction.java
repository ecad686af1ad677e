/*
 * Reads the current event log, or the crash log for a crash dump, into an AppEvent and delivers it
 * in one of two ways. startSendEventLog registers the handler on first use and enqueues the type
 * and optional crash text; runAction passes them to sendLog. A "crashdump" type with crash text
 * opens an email chooser on the main thread with the log file attached. A "log" type posts the
 * AppEvent on the default EventBus. Any other type, or "crashdump" without crash text, builds the
 * event but sends nothing.
 */
package com.sydera.myids.service.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.contact.GlobalSettings;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.FileManager;
import com.sydera.myids.util.logging.LogcatLogger;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;

/**
 * Collects the event log or crash dump and either posts it or sends it by e-mail.
 */
public class SendEventLogAction extends BaseServiceAction {

    private static final String TAG = "SendEventLog";
    private static final String ACTION_SEND_EVENT_LOG =
            "com.sydera.myids.service.action.sendEventLog";
    private static String EXTRA_TYPE2 = "com.sydera.myids.service.extra.type";
    private static String EXTRA_CRASH = "com.sydera.myids.service.extra.crash";

    /**
     * Queues the send-event-log action on {@link BackProcessorService}.
     */

    public static void startSendEventLog(String type, String crash) {

        SecureLog.infoRedacted(TAG, "startSendEventLog(" + type + ", " + crash + ") ");

        Context ctx = MyIDsApplication.getContext();
        Intent intent = new Intent(ctx, BackProcessorService.class);

        intent.setAction(ACTION_SEND_EVENT_LOG);
        if (!BackProcessorService.hasHandler(ACTION_SEND_EVENT_LOG))
            BackProcessorService.registerHandler(ACTION_SEND_EVENT_LOG, new SendEventLogAction());

        intent.putExtra(EXTRA_TYPE2, type);
        // Added only when non-null; runAction reads it back with a null default, so a missing
        // extra and a null crash behave the same.
        if (null != crash) {
            intent.putExtra(EXTRA_CRASH, crash);
        }
        BackProcessorService.enqueueAction(ctx, intent);
    }

    @Override
    public void runAction(Bundle options) {

        String type = options.getString(EXTRA_TYPE2);
        String crash = options.getString(EXTRA_CRASH, null);
        sendLog(type, crash);
    }

    public void sendLog(String type, String crash) {
        try {
            SecureLog.infoRedacted(TAG, "run" + " type:" + type);
            app.contact.AppEvent entity = new app.contact.AppEvent();

            // Get our settings.
            GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

            // send all crashes as emails.
            FileInputStream body = null;
            String file = null;

            if (("crashdump").equals(type) && null != crash) {
                // For a crash dump the crash text is set as the body first, and the crash log file
                // is then opened and given to readBody.
                entity.setBody(crash);
                file = LogcatLogger.getLogPath("movius_exception_log.txt");
            } else {
                file = LogcatLogger.getDefaultLogFile();
            }

            // When no file path is returned, no stream is opened and the body is whatever was set
            // above, possibly nothing.
            if (null != file) {
                body = FileManager.openFileInputStream(file);
            }

            if (null != body) {
                entity.readBody(body);
            }

            // Environment, type and file are attached, and the stored crash report is cleared,
            // only when some body text was gathered; an empty body leaves the saved crash report
            // in place.
            if (!TextUtils.isEmpty(entity.getBody())) {
                entity.fillEnvironment();
                entity.setEventType(type);
                entity.setFile(file);
                settings.setCrashReport("");
            }


            // Same condition as the file choice above, so crash text supplied with any other type
            // is never emailed.
            if (("crashdump").equals(type) && null != crash) {
                SecureLog.infoRedacted(TAG, "send Email for all crashes");
                sendEmail(file, entity.getBody());
            } else if (("log").equals(type)) {
                EventBus.getDefault().post(entity);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }
    }

    private  void sendEmail(final String filePath, final String body) {

        // Posted to the main looper, so sendLog returns before the chooser appears and its catch
        // never sees errors from this runnable; those are logged by the catches below.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {

                try {
                    Context ctx = MyIDsApplication.getContext();
                    String[] techSupporter = {ctx.getString(com.sydera.emmsdk.R.string.techsupport_email_one), "androiddevelopers@support.example"};
                    if (ctx != null) {
                        File fileName = new File(filePath);
                        // Shares the file as a content URI from FileProvider; the authority,
                        // package name plus a fixed suffix, must match the provider declared for
                        // the app, or getUriForFile throws.
                        Uri path = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".my.package.name.provider", fileName);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // set the type to 'email'
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, techSupporter);
                        // the mail subject
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(com.sydera.multilineforintune.R.string.techsupport_email_comments_header));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                        // the attachment
                        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                        Intent chooserIntent = Intent.createChooser(emailIntent, ctx.getResources().getString(com.sydera.multilineforintune.R.string.send_email_app_chooser));
                        // NEW_TASK is required because the chooser is started from an application
                        // context rather than an Activity; the read grant lets the chosen mail app
                        // open the attached URI.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // grant permission to read everything pointed to by emailIntent
                        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ctx.startActivity(chooserIntent);
                        SecureLog.infoRedacted(TAG, "mail sent");
                    }

                } catch (ActivityNotFoundException e) {
                    SecureLog.error(TAG, "no email provider");
                } catch (Exception e) {
                    SecureLog.error(TAG, "unexpected error", e);
                }
            }
        });
    }

}
