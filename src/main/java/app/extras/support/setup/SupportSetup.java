package app.extras.support.setup;

import android.content.Context;

import email.core.provider.ContextSupplier;

/**
 * Set once by the application at start: the application context and the supplier that tells the
 * mail support code its context and whether it may run.
 */
public class SupportSetup {

    private static Context appContext;
    private static ContextSupplier supplier;

    public static void configure(Context context, ContextSupplier contextSupplier) {
        appContext = context;
        supplier = contextSupplier;
    }
}
