/*
 * Supplies the email core with the app's context and its enabled flag, both read from VvmApp on
 * each call.
 */
package app.voicemail;

import android.content.Context;

import app.main.VvmApp;
import email.core.provider.ContextSupplier;

public class ContextProvider implements ContextSupplier {

    @Override
    public boolean isEnabled() {
        return VvmApp.getConfig().isEnabled();
    }

    @Override
    public Context getContext() {
        return VvmApp.getContext();
    }

}
