package app.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.imap.LocalMailboxSync;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.ui.VoiceMailGreetings;

import app.constants.GreetingUtils;
import app.model.Preferences;

/**
 * Global application class singleton
 */
public class VvmApp {
    /**
     * Set only by init; null until then.
     */
    private static Context context;
    private static VvmApp instance = new VvmApp();
    private static Preferences config;
    public static LocalMailboxSync imapHelper = new LocalMailboxSync();

    private VvmApp() {}

    /**
     * Get the application context
     * @return app Context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Get the application account id
     * @return long id, or -1 when no config is set
     */
    public static long getIdentityId() {
        // Until init has run, callers get -1 instead of a failure.
        if (config != null){
           return config.getLastUpdateTime();
        }
        return  -1 ;
    }

    /**
     * Get the application default Drawable
     * @return Drawable
     */
    public static Drawable getDrawable() {
        // Requires init to have run with a non-null config.
        return config.getDefaultAvatar();
    }

    /**
     * Get the application instance
     * @return VvmApp
     */
    public static VvmApp getInstance(){
        return instance;
    }

    /**
     * Get the application saved config parameters
     * @return Preferences
     */
    public static Preferences getConfig(){
        return config;
    }

    /**
     * Init global class members
     * @param application Our application context
     * @param conf Saved configuration preferences for our app
     */
    public static void init(Context application, Preferences conf){
        // Must run before any getter, startInboxSync or the settings classes are used; a later
        // call replaces both values.
        context = application;
        config = conf;
    }

    /**
     * Requires init to have run, since the config supplies an extra. Notifications are turned on
     * once the work is queued, not once the sync finishes.
     */
    public static void startInboxSync(Context context){
        Intent imapIntent = new Intent(context, ImapInterfaceService.class);
        imapIntent.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
        imapIntent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_INBOX_SYNC.ordinal());
        ImapInterfaceService.enqueueImapWork(context, imapIntent);
        getConfig().setNotificationsEnabled(context, true);
    }

    public void openGreetings(String identityAddress, String slsNumber, boolean spoken, boolean custom) {
        // Does nothing when init has not run.
        if (context != null) {
            Intent greetingIntent = new Intent(context, VoiceMailGreetings.class);
            // NEW_TASK is needed because the stored context may be an application context rather
            // than an activity.
            greetingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A null or empty address maps to -1; any other value must parse as a long or
            // NumberFormatException propagates.
            greetingIntent.putExtra(GreetingUtils.IDENTITY_ID_KEY, TextUtils.isEmpty(identityAddress) ? -1l : Long.parseLong(identityAddress));
            greetingIntent.putExtra(GreetingUtils.SLS_NUMBER_KEY, slsNumber);
            greetingIntent.putExtra(GreetingUtils.ALLOW_SPOKEN_KEY, spoken);
            greetingIntent.putExtra(GreetingUtils.ALLOW_CUSTOM_KEY, custom);
            context.startActivity(greetingIntent);
        }
    }
}
