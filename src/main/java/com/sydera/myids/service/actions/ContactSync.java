package com.sydera.myids.service.actions;

import com.sydera.myids.app.MyIDsApplication;

import app.contacts.events.EventPoster;
import app.log.SecureLog;

/**
 * Brings the identities' contact lists up to date after an import, a delete, or when a screen
 * finds the active identity without contacts. runSync runs MasterContactFixUp's sync of every
 * identity off the main thread, one run at a time, and posts a contacts refresh when it changed
 * something. The first contact list shown (init) starts one run; resetImportState and
 * prepareReload let the next init run again.
 */
public class ContactSync {
    private static final String TAG = "ContactSync";

    private static boolean synced = false;
    private static boolean running = false;

    public static synchronized void init() {
        if (!synced && !running) {
            runSync();
        }
    }

    public static synchronized void runSync() {
        if (running) {
            SecureLog.debug(TAG, "runSync() - already running");
            return;
        }
        running = true;
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                boolean updated = false;
                try {
                    updated = MasterContactFixUp.syncContacts();
                } catch (Exception e) {
                    SecureLog.error(TAG, "runSync() - exception: " + e.getMessage());
                } finally {
                    synchronized (ContactSync.class) {
                        running = false;
                        synced = true;
                    }
                }
                if (updated) {
                    EventPoster.postRefresh();
                }
            }
        });
    }

    public static synchronized void resetImportState() {
        synced = false;
    }

    public static synchronized void prepareReload() {
        synced = false;
    }
}
