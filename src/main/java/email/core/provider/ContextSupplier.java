package email.core.provider;

import android.content.Context;

/**
 * Gives the mail support code the application context and whether it may run.
 */
public interface ContextSupplier {

    boolean isEnabled();

    Context getContext();
}
