/*
 * Writes greeting records into the local greeting database and reports each outcome to an optional
 * ResultCallback. saveGreeting inserts a greeting. Once a sender has ten or more type-2 greetings,
 * it first deletes the oldest row and its file. updateGreeting updates an existing record. Both
 * methods return their result and pass the same value to the callback from a finally block, so the
 * callback fires once per call, even on failure.
 */
package com.sydera.myids_vvm.imap;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.log.SecureLog;
import app.main.VvmApp;
import app.voicemail.GreetingDatabase;
import app.voicemail.VvmLogger;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.branding.provider.VoicemailMessage;
import com.sydera.myids_vvm.sms.Utils;

import java.io.File;

public class LocalDbCreator {
    private static final VvmLogger LOG = VvmLogger.forClass(LocalDbCreator.class);
    private static final String TAG = "LocalDbCreator";
    /**
     * Set when a FragmentActivity is supplied or the callback is itself one; otherwise it stays
     * null.
     */
    private FragmentActivity activity;
    private ResultCallback callback;

    public interface ResultCallback {
        void onResult(Boolean bool);
    }

    public LocalDbCreator(FragmentActivity activity, ResultCallback cb) {
        this.callback = cb;
        this.activity = activity;
    }

    /**
     * A callback that is a FragmentActivity also becomes the activity. A null callback or any
     * other type only logs a debug message and leaves activity null.
     */
    public LocalDbCreator(ResultCallback cb) {
        String errorMsg;
        this.callback = cb;
        if (cb != null) {
            if (cb instanceof FragmentActivity) {
                this.activity = (FragmentActivity) cb;
                return;
            }
            errorMsg = "LocalDbCreatorunable to set activity.";
        } else {
            errorMsg = "LocalDbCreatorcaller is null";
        }
        SecureLog.debug(TAG, errorMsg);
    }

    private void notifyCallback(boolean success) {
        ResultCallback callback = this.callback;
        if (callback != null) {
            callback.onResult(Boolean.valueOf(success));
        }
    }

    /**
     * Type 1 greetings are always inserted, and type 2 greetings are limited by the per-sender
     * count. Any other type inserts nothing but still reports success.
     */
    public boolean saveGreeting(VoicemailMessage vMessage) {
        LOG.debug("The amr path is : " + vMessage.getAttachment());
        boolean success = false;
        try {
            try {
                GreetingDatabase gdb = new GreetingDatabase(VvmApp.getContext());
                // Counts the sender's type-2 greetings before the branch; only the type-2 path
                // uses the count.
                int gCount = gdb.countGreetings(2, vMessage.getSenderId());
                if (vMessage.getType() == 1) {
                    gdb.insertGreeting(vMessage);
                } else if (vMessage.getType() == 2) {
                    if (gCount < 10) {
                        gdb.insertGreeting(vMessage);
                    } else {
                        // at the limit: remove the oldest greeting before inserting the new one
                        long greetingId = gdb.findOldGreetingId(2, vMessage.getSenderId());
                        // The old attachment path is read before the row is deleted so that its
                        // file can be removed as well.
                        String toBeDeleted = gdb.getOldGreetingAttachment(vMessage.getSenderId(), greetingId);
                        Utils.deleteFile(toBeDeleted);
                        ContentResolver resolver = VvmApp.getContext().getContentResolver();
                        Uri uri = VVMContentProvider.UriContract.GREETING_URI;
                        String[] strArr = {String.valueOf(vMessage.getSenderId()), String.valueOf(greetingId)};
                        // The new greeting is inserted whether or not the delete removed a row;
                        // only the log message differs.
                        if (MAMContentResolverManagement.delete(resolver, uri, "identity=? AND _id=?", strArr) != 0) {
                            gdb.insertGreeting(vMessage);
                            SecureLog.info(TAG, "Actived greeting id added in database");
                        } else {
                            gdb.insertGreeting(vMessage);
                            SecureLog.info(TAG, "Actived greeting is not addedin database list");
                        }
                    }
                }
                success = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            // Runs after the return value is fixed, so the callback sees true only when the try
            // block completed.
            notifyCallback(success);
        }
    }

    public boolean updateGreeting(VoicemailMessage vMessage) {
        LOG.debug("The amr path to be updated is : " + vMessage.getAttachment());
        boolean success = false;
        try {
            // Creates a new database helper on each call; any exception makes both the return
            // value and the callback false.
            new GreetingDatabase(VvmApp.getContext()).updateGreeting(vMessage);
            success = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            notifyCallback(success);
        }
    }
}
