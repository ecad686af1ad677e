/*
 * Loads an identity by id on the application thread pool and passes it to
 * NativeContactSync.updateContactName. startRenameNativeContact queues an Intent with the id on
 * BackProcessorService and registers the handler the first time. runAction reads the id back and
 * calls renameContactInBackground.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.NativeContactSync;
import app.contact.Identity;
import app.log.SecureLog;

public class RenameNativeContactAction extends BaseServiceAction {

    private static final String TAG = "RenameNativeContact";
    private static final String ACTION = "com.sydera.myids.service.action.renameNativeContact";

    /**
     * Failures while loading or syncing are only logged, so the caller gets no result; the finally
     * block closes the identity on both paths.
     */
    private void renameContactInBackground(final long identityId) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                Identity identity = new Identity();
                try {
                    identity.loadById(identityId);
                    NativeContactSync.updateContactName(identity);
                } catch (Exception ex) {
                    SecureLog.error(TAG, "RenameNativeContactexception : " + ex.getMessage());
                } finally {
                    identity.close();
                }
            }
        });
    }

    public static void startRenameNativeContact(Context context, long identityId) {
        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY", identityId);
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new RenameNativeContactAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        // Null extras do nothing; a missing id falls back to 0, which is still loaded and passed
        // on.
        if (extras != null) {
            final long identityId = extras.getLong("com.sydera.myids.service.extra.IDENTITY", 0);
            renameContactInBackground(identityId);
        }
    }
}
