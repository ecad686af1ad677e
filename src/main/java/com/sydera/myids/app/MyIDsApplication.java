/*
 * Builds and holds the process-wide app state. onMAMCreate attaches a lifecycle observer and
 * starts logging, Firebase messaging and TrustKit. It then calls init, which loads the AppConfig,
 * encrypts and migrates the SQLCipher database, and starts SIP, branding, voicemail and EMM
 * pieces. init ends in finalInit, which registers receivers, counters, Exchange alarms and
 * Crashlytics. Static getters and setters share this state, and many of them read getMainConfig()
 * without a null check. Once finalInit registers the instance on EventBus, its subscriber methods
 * turn server responses into settings changes, per-identity background actions and main-thread
 * alerts.
 */
package com.sydera.myids.app;

import app.valritor.ValritorBuildConfig;
import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.microsoft.intune.mam.client.app.MAMApplication;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.sydera.multilineforintune.R;
import com.sydera.myids.messaging.proclet.LastMessagesLoader;
import com.sydera.myids.provider.ExchangeSyncState;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;
import com.sydera.myids.provider.SchemaManager;
import com.sydera.myids.provider.SqlCipherDBMigrator;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.BlockCallerListAction;
import com.sydera.myids.service.actions.ContactDeleteAction;
import com.sydera.myids.service.actions.DbPostUpgradeService;
import com.sydera.myids.service.actions.E911StatusAction;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.service.actions.SetCallForwardingAction;
import com.sydera.myids.service.actions.TdmSmsEnableAction;
import com.sydera.myids.service.receivers.BadgeCounter;
import com.sydera.myids.service.receivers.BatteryChangeReceiver;
import com.sydera.myids.service.receivers.CallCountMonitor;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.ExchangeQueueReceiver;
import com.sydera.myids.service.receivers.ExchangeSyncReceiver;
import com.sydera.myids.service.receivers.MessageCountMonitor;
import com.sydera.myids.service.receivers.MissedNotifications;
import com.sydera.myids.service.receivers.ScreenReceiver;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.new_onboarding.OnboardingInitializer;
import com.sydera.myids.ui.setting.PrivacySettingsActivity;
import com.sydera.myids.ui.setting.RunDiagnosticsActivity;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.AppConfig;
import com.sydera.myids.util.AppConfig2;
import com.sydera.myids.util.BrandingHelper;
import com.sydera.myids.util.CallTransferManager;
import com.sydera.myids.util.ConfigLoader;
import com.sydera.myids.util.DateUtils2;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.GeoRedundancyManager;
import com.sydera.myids.util.LockScreenController;
import com.sydera.myids.util.MyIDsHelper;
import com.sydera.myids.util.NativeContactHelper;
import com.sydera.myids.util.NetworkBinder;
import com.sydera.myids.util.NotificationHelper;
import com.sydera.myids.util.OnboardingManager;
import com.sydera.myids.util.ServiceEndpoints;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TransparentScreenActivity;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.logging.LogcatLogger;
import com.sydera.myids_vvm.receivers.VvmMessageReceiver;

import com.google.firebase.FirebaseApp;
import app.log.SecureLog;
import app.storage.KeyValueStore;
import app.dispatch.CallStarter;
import app.dispatch.TdmCallStarter;
import app.contacts.events.ContactDetails2;
import app.contacts.events.ContentContainerEvent;
import app.contacts.events.ProfileInfo;
import app.contacts.events.ServerConfig;
import app.contacts.events.TokenHolder;
import app.contact.AppState;
import app.contact.BlockedContact;
import app.contact.ContactAvatarHelper;
import app.contact.ExpiryChecker;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.permission.dialog.LocationPermissions;
import app.permission.dialog.RecordAudioPermissions;
import app.sip.account.SipManager;
import app.contacts.provider.ContactsSource;
import app.main.VvmApp;
import app.voicemail.ContextProvider;
import app.extras.support.setup.SupportSetup;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.datatheorem.android.trustkit.TrustKit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import javax.inject.Inject;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide holder for app state. Nearly everything is static, so init must have run before
 * most getters return non-null values. init runs from onMAMCreate, and again from ActivityTracker
 * when the call-app-init flag is set.
 */
public class MyIDsApplication extends MAMApplication {

    private static final String TAG = "MyIDsApplication";
    /**
     * Holds the code set through setContactsUseType. getContactsUseCurrent reads the current
     * identity instead and does not look at this field.
     */
    public static int contactsUseType;
    /**
     * The tracker from the most recent init run. It is null before the first init, in which case
     * hasActiveActivities returns false and hasIdentityAvailable relies on DeviceUtil alone.
     */
    public static ActivityTracker activityTracker;
    /**
     * Set false at the start of every init and true only after finalInit returns. An exception
     * thrown earlier in init leaves it false, because the outer catch skips the assignment.
     */
    public static boolean initialized;
    /**
     * Replaced with an empty set by every init run; this class itself never adds to it.
     */
    public static HashSet<String> knownNumbers;
    /**
     * Set true at the end of the success path of getIdentityResponse.
     */
    public static boolean responseHandled = false;
    private static AppState settingsStore = new AppState();
    private static NativeContactHelper sessionManager = null;
    /**
     * Keyed by identity row id, so the PendingIntent for an identity's ExchangeSyncReceiver alarm
     * is reused on later setups and can be found again by cancelExchangeSync. The request code is
     * the row id cast to int.
     */
    private static HashMap<Long, PendingIntent> syncIntents = new HashMap<>();
    /**
     * Keyed the same way as syncIntents, but for ExchangeQueueReceiver. The two maps can share
     * request codes, because PendingIntents that target different receiver components are distinct
     * to the platform.
     */
    private static HashMap<Long, PendingIntent> queueIntents = new HashMap<>();
    /**
     * Created in the static initializer and handed to the branding config as its session, so it
     * exists before any instance method runs.
     */
    private static MyIDsHelper settingsSource;
    /**
     * Filled by callers through setIdentityList. init resets it to an empty list, so code reading
     * it after a rerun of init sees no entries until it is set again.
     */
    private static ArrayList<ContactAvatarHelper> identityList;
    private static ContactAvatarHelper selectedEntry;
    private static GeoRedundancyManager helper;
    private static CallStarter identityHelper;
    private static TdmCallStarter contactSyncHelper;
    private static CallTransferManager notificationHelper;
    /**
     * Created and registered in finalInit for every configured client. showNotification uses it
     * directly, and setCurrentIdentityId uses it only when it is non-null.
     */
    private static MessageCountMonitor callForwardReceiver;
    /**
     * Created anew in getIdentityResponse whenever the config enables visual voicemail.
     */
    public static VvmMessageReceiver vvmReceiver;
    /**
     * Created in finalInit only for clients that are not SMS-only, so it stays null for SMS-only
     * clients.
     */
    private static CallCountMonitor identityReceiver;
    /**
     * Set by init from getApplicationContext and by setAppContext. Most helpers here that need a
     * context read it through getContext.
     */
    private static Context appContext;
    /**
     * Assigned in init and again at the end of onMAMCreate. The show...Permission helpers start
     * their activities through it.
     */
    private static MyIDsApplication instance;

    private ConnectivityReceiver connectivityReceiver;
    private ScreenReceiver screenReceiver;
    private MissedNotifications missedNotifications;
    private BadgeCounter badgeCounter;
    /**
     * Static, unlike the other receivers, and replaced with a new instance each time finalInit
     * runs for a configured client.
     */
    private static BatteryChangeReceiver batteryReceiver;
    private TdmCallReceiver tdmReceiver;
    /**
     * One shared Identity object created by init. getCurrentIdentity, setCurrentIdentityId and
     * getContactsUseCurrent load rows into it in place and close it, so every holder of this
     * reference sees whichever row was loaded last.
     */
    private static Identity currentIdentity;
    /**
     * Loaded by init through ConfigLoader and null until then; initFcm relies on that null during
     * the first start.
     */
    private static AppConfig mainConfig;
    /**
     * Cached thread pool handed out by getThreadPool, which rebuilds it when it is null or has
     * been shut down.
     */
    private static ExecutorService threadPool;
    /**
     * Built by loadOnboardingConfig on the first getOnboarding call.
     */
    private static OnboardingManager onboarding;
    /** The flow (raw resource) that onboarding was loaded from. */
    private static int onboardingRawRes;

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads. init sets it
     * when an upgrade is pending; clearing it is left to callers of setBusy.
     */
    private static volatile boolean busy = false;
    private static boolean inBackground = false;
    /**
     * Volatile for the same reason as busy; this class only stores and returns it.
     */
    private static volatile boolean syncBusy = false;
    private static boolean suspended = false;
    private static boolean registrationPending = false;

    private static final boolean DEBUG = false;
    /**
     * Starts as the no-action-bar style. finalInit replaces it with the theme from ThemeUtils and
     * applies that theme to the app context.
     */
    protected int themeId = R.style.Theme_NoActionBarTheme;
    private static boolean adminWarningShown = false;
    private static boolean overlayShown = false;
    private static boolean configurationLoaded = false;
    /**
     * Set true by the tracker's start, resume, pause and stop callbacks, and false when any
     * non-null activity is destroyed. It reflects the last lifecycle event rather than a count.
     */
    private static boolean inForeground;
    /**
     * Implemented in the native library loaded by the static initializer, so calling it before
     * that library loads fails with a link error.
     */
    private static native String getThatOnDemand();

    static {
        // Runs once at class load, before any instance exists; a missing library makes class
        // initialization fail.
        System.loadLibrary("native-lib");
        SecureLog.debug(TAG, "MyIDHelper Initialization");
        settingsSource = new MyIDsHelper();
        // The database name passed here is the same one init encrypts and migrates, so the two
        // must stay in step.
        app.branding.AppConfig.setBrandInfo("multiIdentities", 72, SchemaManager.getKey());
        // Branding receives the same MyIDsHelper that getSettingsSource returns, while init gives
        // VvmApp a separate new MyIDsHelper.
        app.branding.AppConfig.setSession(settingsSource);
    }

    @Inject
    protected HttpLoggingInterceptor.Level injectedFactory;

    @Inject
    protected String injectedString;

    @Inject
    protected OkHttpClient injectedClient;

    /**
     * Null until init or setAppContext has run.
     */
    public static Context getContext() {
        return appContext;
    }

    public static void setContactsUseType(int status) {
        contactsUseType = status;
    }

    /**
     * Returns -1 when there is no config. A stored id of exactly -1 triggers
     * loadDefaultIdentityId, which picks the first sorted identity and writes it back. Any other
     * stored value, including 0, is returned as it is.
     */
    public static long getActiveIdentityId() {
        long identityId = -1;
        AppConfig mainConfig = getMainConfig();
        if (mainConfig == null) return identityId;
        GlobalSettings config = mainConfig.getInitialConfig();
        if (config == null) return identityId;
        identityId = config.getCurrentIdentity();
        if (identityId == -1) {
            identityId = loadDefaultIdentityId();
        }
        return identityId;
    }

    /**
     * Needs currentIdentity created by init first. If the stored id no longer loads, the first
     * row from get() becomes current and its row id is written back to the settings. With no
     * config it returns the object as it stands, without reloading.
     */
    public static Identity getCurrentIdentity() {
        AppConfig mainConfig = getMainConfig();
        if (mainConfig == null) return currentIdentity;
        GlobalSettings config = mainConfig.getInitialConfig();
        if (config == null) return currentIdentity;
        final long dbId = config.getCurrentIdentity();
        // Only positive ids are tried by id. A stored 0 or -1 makes the first row from get()
        // current without writing its id back to the settings.
        if (dbId > 0) {
            if (!currentIdentity.loadById(dbId)) {
                currentIdentity.get();
                currentIdentity.close();
                // The fallback row's id replaces the stale one, so the next call loads it
                // directly. Example: the stored id is 12 for a deleted row and the first row is 5,
                // so the setting becomes 5.
                config.setCurrentIdentity(currentIdentity.getRowId());
            }
        } else {
            currentIdentity.get();
            currentIdentity.close();
        }
        return currentIdentity;
    }

    public static void setBusy(boolean bz) {
        busy = bz;
    }

    public static boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    public static void setSuspended(boolean sp) {
        suspended = sp;
    }

    /**
     * Returns the static field declared further down; it stays null until setDiagnosticsActivity
     * stores an activity.
     */
    public static RunDiagnosticsActivity getDiagnosticsActivity() {
        return diagnosticsActivity;
    }

    public static void setSyncBusy(boolean btz) {
        syncBusy = btz;
    }

    public static boolean isOverlayShown() {
        return overlayShown;
    }

    public static void setIdentityList(ArrayList<ContactAvatarHelper> lst) {
        identityList = lst;
    }

    public static int getContactsUseType() {
        return contactsUseType;
    }

    public static void setSelectedEntry(ContactAvatarHelper selectedEntr) {
        selectedEntry = selectedEntr;
    }

    /**
     * Created on the first call and kept for the life of the process.
     */
    public static GeoRedundancyManager getHelper() {
        if (helper == null) {
            helper = new GeoRedundancyManager();
        }
        return helper;
    }

    public static void setInBackground(boolean bgnd) {
        inBackground = bgnd;
    }

    /**
     * A null selection and null arguments count every identity row.
     */
    public static int countIdentities() {
        Identity entity = new Identity();
        int count = entity.countWhere(null, null);
        return count;
    }

    public static void setIdentityHelper(CallStarter starter) {
        identityHelper = starter;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setContactSyncHelper(TdmCallStarter starter) {
        contactSyncHelper = starter;
    }

    /**
     * Calls the native method on every use; nothing is cached.
     */
    public static String getOnDemandValue() {
        return getThatOnDemand();
    }

    /**
     * Schedules a single wakeup alarm two seconds from now on the elapsed-realtime clock, and only
     * for identities whose contacts come from Exchange. Other identities are skipped silently.
     * Example: identity row 7 gets request code 7 and fires at elapsedRealtime() + 2000.
     */
    private void scheduleQueueSync(Context context, Identity identity) {
        // kick off the sync process
        if (identity == null) {
            return;
        }
        AlarmManager alarmService = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (identity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
            Intent intentToFire = new Intent(context, ExchangeQueueReceiver.class);
            intentToFire.putExtra("_id", identity.getRowId());
            // Reusing the cached PendingIntent keeps one alarm target per identity.
            // FLAG_UPDATE_CURRENT refreshes the extras when a matching PendingIntent already
            // exists.
            PendingIntent pendingIntent =  queueIntents.get(identity.getRowId());
            if (pendingIntent == null) {
                pendingIntent = MAMPendingIntent.getBroadcast(context, (int) identity.getRowId(), intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
                queueIntents.put(identity.getRowId(), pendingIntent);
            }
            long startTime = SystemClock.elapsedRealtime() + 2000;
            DeviceUtil.scheduleAlarm(alarmService, AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, pendingIntent);
        }
    }

    public static MyIDsHelper getSettingsSource() {
        return settingsSource;
    }

    /**
     * Walks every identity row and sets or cancels the repeating Exchange sync alarm for each one
     * whose contacts come from Exchange. An exception stops the walk for the remaining rows and is
     * only logged; the cursor is closed in all cases.
     */
    public static void setupExchangeSync(Context context) {
        SecureLog.info(TAG, "setupExchangeSync");
        Identity entity = new Identity();
        try {
            if (entity.get()) {
                AlarmManager alarmService = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                do {
                    if (entity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                        Intent intentToFire = new Intent(context, ExchangeSyncReceiver.class);
                        intentToFire.putExtra("_id", entity.getRowId());
                        PendingIntent pendingIntent = syncIntents.get(entity.getRowId());
                        if (pendingIntent == null) {
                            pendingIntent = MAMPendingIntent.getBroadcast(context, (int) entity.getRowId(), intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
                            syncIntents.put(entity.getRowId(), pendingIntent);
                        }
                        // A nonzero interval records the next sync time through scheduleNextSync
                        // and starts an inexact repeating alarm 15 seconds from now, repeating
                        // every intervalMs. Example: 3600000 gives a first alarm at
                        // elapsedRealtime() + 15000, then roughly hourly alarms.
                        long intervalMs = entity.getExchangeSyncInterval();
                        SecureLog.info(TAG, "setupExchangeSync - syncinterval : " + intervalMs);
                        if (intervalMs != 0) {
                            scheduleNextSync(context, entity);
                            alarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + 15000, intervalMs, pendingIntent);
                        } else {
                            // With a zero interval, a pending contact delete is consumed once. The
                            // flag is cleared before anything else, so a later setup does not
                            // repeat the delete.
                            if (ExchangeSyncState.pendingContactDelete) {
                                ExchangeSyncState.pendingContactDelete = false;
                                // && binds tighter than ||, so the delete runs when there is no
                                // config or when neither EMM flag is set. Example: with the config
                                // loaded and emmSdkEnabled true, the delete is skipped but the
                                // alarm is still set.
                                if (getMainConfig() == null || !AppConfig2.emmSdkEnabled
                                        && !AppConfig2.enabled) {
                                    SecureLog.info(TAG, "setupExchangeSync - calling ContactDeleter");
                                    ContactDeleteAction.startDeleteIdentity(appContext, String.valueOf(entity.getRowId()));
                                }
                                alarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, intervalMs, pendingIntent);
                            } else {
                                SecureLog.info(TAG, "setupExchangeSync - calling cancelExchangeSync");
                                // A zero interval with no pending delete stops any alarm this
                                // process had scheduled for the identity.
                                cancelExchangeSync(context, entity.getRowId());
                            }
                        }
                    }
                } while (entity.next());
            }
        } catch (Exception exc) {
            SecureLog.error(TAG, "MyIDsApplicationexception : " + exc.getMessage());
        } finally {
            entity.close();
        }
    }

    public static MessageCountMonitor getCallForwardReceiver() {
        return callForwardReceiver;
    }

    /**
     * Does nothing when the active identity is a favorite in the settings store. SMS-only clients
     * have no CallCountMonitor, so only the message counter is updated for them. Any exception,
     * including null receivers before finalInit, is logged and dropped.
     */
    public static void showNotification() {
        try {
            long identity_id = getActiveIdentityId();
            if (getSettingsStore().isFavorite(identity_id))
                return;
            if (!getMainConfig().getInitialConfig().isSmsOnlyClient())
                getIdentityReceiver().refreshCounts(identity_id);
            getCallForwardReceiver().scheduleCountUpdate(identity_id);
        } catch (Exception e) {
            SecureLog.error(TAG, "showNotification exception: "+e.getMessage());
        }
    }

    public static NativeContactHelper getSessionManager() {
        return sessionManager;
    }

    private void unregisterConnectivityReceiver() {
        try {
            unregisterReceiver(getConnectivityReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns 0 and leaves the store untouched when the interval is 0, and needs mainConfig to be
     * loaded. The stored value lives under "nextSyncTime" plus the row id, in elapsed-realtime
     * milliseconds.
     */
    public static long scheduleNextSync(Context context, Identity entity) {
        long intervalMs = entity.getExchangeSyncInterval();
        long nextSyncTime = 0;
        if (intervalMs != 0) {
            long syncTime = SystemClock.elapsedRealtime() + intervalMs;
            SecureLog.debug(TAG, "Setting next sync time: " + syncTime);
            AppConfig mainConfig = getMainConfig();
            GlobalSettings config = mainConfig.getInitialConfig();
            KeyValueStore store = config.getPrefStore();
            String key = "nextSyncTime" + entity.getRowId();
            // An earlier stored time wins over now plus the interval, but a stored time already in
            // the past is moved to now. A missing, zero or later stored time is replaced by now
            // plus the interval. Example with now 100000 and interval 3600000: stored 50000
            // becomes 100000, stored 200000 stays, and stored 5000000 becomes 3700000.
            if (store.contains(key) && (nextSyncTime = store.getLong(key, 0)) != 0L && nextSyncTime < syncTime) {
                if (nextSyncTime < SystemClock.elapsedRealtime()) {
                    nextSyncTime = SystemClock.elapsedRealtime();
                }
            } else {
                nextSyncTime = syncTime;
            }
            store.putLong(key, nextSyncTime);
        }
        return nextSyncTime;
    }

    /**
     * Starts one TdmSmsEnableAction per identity, each with the same primary phone and the
     * config's TDM SMS flag. getIdentityResponse calls it with the server's list unless a home
     * refresh is pending.
     */
    private void syncNumbers(ArrayList<Identity> items) {
        String scimId = getSettingsStore().resolvePrimaryPhone();
        boolean enabled = getMainConfig().getInitialConfig().isTdmSmsEnabled();
        for (int i = 0; i < items.size(); i++) {
            Identity identity = items.get(i);
            // Start a service to register the numbers
            TdmSmsEnableAction.start(scimId, identity.getSipPassword(), identity.getNumber(), enabled);
        }
    }

    /**
     * Loads lazily, and again once the settings store names another flow (an EMM's app
     * configuration sets its own). If the load fails, the manager is still returned, and the
     * failure is only logged.
     */
    public static OnboardingManager getOnboarding() {
        if (onboarding == null || onboardingRawRes != getSettingsStore().getOnboardingRawRes()) {
            loadOnboardingConfig();
        }
        return onboarding;
    }

    /**
     * Reads the count snapshot taken at the last stop, not the live count. It reports whether
     * activities were still resumed when the most recent non-password activity stopped.
     */
    public static boolean hasActiveActivities() {
        return activityTracker != null && activityTracker.lastActiveCount > 0;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static ArrayList<ContactAvatarHelper> getIdentityList() {
        return identityList;
    }

    /**
     * A pool found shut down or missing is replaced before being returned.
     */
    public static ExecutorService getThreadPool() {
        if (threadPool != null) {
            if (threadPool.isShutdown()) {
                SecureLog.warn(TAG, "getPool() - POOL SHUTDOWN! Re-creating...");
                createThreadPool();
            }
        } else {
            createThreadPool();
        }
        return threadPool;
    }

    private ScreenReceiver getScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
        }
        return screenReceiver;
    }

    public static ContactAvatarHelper getSelectedEntry() {
        return selectedEntry;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    public static CallStarter getIdentityHelper() {
        return identityHelper;
    }

    public static TdmCallStarter getContactSyncHelper() {
        return contactSyncHelper;
    }

    private TdmCallReceiver getTdmCallReceiver() {
        if (tdmReceiver == null) {
            tdmReceiver = new TdmCallReceiver();
        }
        return tdmReceiver;
    }

    public static VvmMessageReceiver getVvmReceiver() {
        return vvmReceiver;
    }

    /**
     * Records whether visual voicemail is active, in the voicemail settings.
     */
    public static void setVvmActive(boolean active) {
        com.sydera.myids_vvm.sms.Utils.getInstance().setVvmActive(active);
    }

    /**
     * Messaging is set up when the config or EMM config is missing, when neither EMM SDK flag is
     * set, or when the SDK is ready and active. On first start mainConfig is still null here,
     * because init runs later in onMAMCreate.
     */
    private void initFcm() {
        SecureLog.debug(TAG, "Intializing FCM");
        try {
            // Messaging starts when any of these holds: no config, no initial config, neither EMM
            // flag set, or the SDK ready and active. && binds tighter than ||, so each of the last
            // two pairs is grouped.
            if (getMainConfig() == null || getMainConfig().getInitialConfig() == null
                    || !AppConfig2.emmSdkEnabled && !AppConfig2.enabled
                    || AppConfig2.sdkReady && AppConfig2.isSdkActive()) {
                initFirebaseMessaging();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "initGcm exeption" + e.getMessage());
        }
    }

    /**
     * Uses the identity's number as the Crashlytics user id and the EAP username as a custom key,
     * then turns collection on. It dereferences both the identity and mainConfig.
     */
    void configureCrashlytics(Identity current) {
        FirebaseCrashlytics.getInstance().setUserId(current.getNumber());
        FirebaseCrashlytics.getInstance().setCustomKey("User Name", getMainConfig().getInitialConfig().getEapUsername());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public static boolean isInForegroundState() {
        return inForeground;
    }

    public static boolean isAdminWarningShown() {
        return adminWarningShown;
    }

    /**
     * True when DeviceUtil reports the app in the foreground, or otherwise when the tracker has
     * counted more resumes than pauses. && binds tighter than ||.
     */
    public static boolean hasIdentityAvailable() {
        return DeviceUtil.isAppInForeground() || activityTracker != null && activityTracker.activeCounter > 0;
    }

    public static boolean isSyncRunning() {
        return syncBusy;
    }

    /**
     * Acts only when the scale is above 1.15. It clamps the scale, recomputes scaledDensity as
     * fontScale times density, and pushes the configuration to the resources. Example: a scale of
     * 1.3 on density 2.0 becomes 1.15 with scaledDensity 2.3; a scale of 1.0 changes nothing here.
     */
    private void applyFontScale(Configuration configuration) {
        // Lower size if > 1.15 (large size)
        if (configuration.fontScale > 1.15) {
            configuration.fontScale = (float) 1.15;
            if (getContext() != null) {
                DisplayMetrics m = getContext().getResources().getDisplayMetrics();
                WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display d = w.getDefaultDisplay();
                d.getMetrics(m);
                m.scaledDensity = configuration.fontScale * m.density;
                getContext().getResources().updateConfiguration(configuration, m);
            }
        }
    }

    /**
     * A fresh NativeContactHelper is built on each init run and replaces the previous one.
     */
    private static void createSessionManager() {
        // Create manager
        sessionManager = new NativeContactHelper(appContext);
    }

    /**
     * Does nothing when no PendingIntent was cached for that id in this process. Otherwise it
     * cancels the alarm and drops the cache entry, so the next setup builds a new PendingIntent.
     */
    public static void cancelExchangeSync(Context context, long identityId) {
        AlarmManager alarmService = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = syncIntents.get(identityId);
        if (pendingIntent != null) {
            alarmService.cancel(pendingIntent);
            syncIntents.remove(identityId);
        }
    }

    /**
     * The resource id is recorded before loading, so getOnboarding stops reloading for that id
     * even when the load reports failure.
     */
    private static void loadOnboardingConfig() {
        onboardingRawRes = getSettingsStore().getOnboardingRawRes();
        onboarding = new OnboardingManager();
        boolean success = onboarding.load(appContext);
        SecureLog.verbose(TAG, "loadOnboarding() - Onboarding configuration has " + (!success ? "NOT " : "") + "been loaded.");
    }

    /**
     * True only for clients that are not SMS-only and only when both the phone-state and the
     * microphone permission are denied; granting either one makes it false. Needs mainConfig to be
     * loaded.
     */
    public static boolean isPhoneAndMicDenied() {
        return !getMainConfig().getInitialConfig().isSmsOnlyClient()
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Listens for connectivity changes and Wi-Fi state changes through one lazily created
     * receiver. A registration failure is logged and not retried.
     */
    private void registerConnectivityReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(getConnectivityReceiver(), filter);
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        }
    }

    /**
     * True only for clients that are not SMS-only, have E911 support, and have the coarse location
     * permission denied.
     */
    public static boolean isLocationDenied() {
        return !getMainConfig().getInitialConfig().isSmsOnlyClient() && getMainConfig().getInitialConfig().isE911Support() && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED);
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, which is why this
     * receiver is registered in code.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(getScreenReceiver(), filter);
    }

    private static void createThreadPool() {
        threadPool = Executors.newCachedThreadPool();
    }

    /**
     * Registers for phone state broadcasts. On Android 6.0 and above it returns without
     * registering when READ_PHONE_STATE is not granted. It is called from finalInit, so a
     * permission granted later takes effect when finalInit runs again. Both branches build the
     * same filter.
     */
    private void registerTdmCallReceiver() {
        try {
            IntentFilter callFilter;
            TdmCallReceiver tdmCallReceiver;
            // SDK Marshmallow or above
            // Whenever Execution control flow comes to this registerReceiver() method
            // which means Marshmallow or above if TDM call module comes into the picture
            // is going to be executed.
            // checkPermission: During call operation TDM module needs the below permission
            // READ_PHONE_STATE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SecureLog.info(TAG, "Application is running in Marshmallow and Above device");
                // check if phone permission is granted
                int checkPermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE);
                SecureLog.info(TAG, "Phone Permission status: " + checkPermission);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                SecureLog.info(TAG, "registerTDMCallReceiver");
                // register the call receiver
                callFilter = new IntentFilter("android.intent.action.PHONE_STATE");
                tdmCallReceiver = getTdmCallReceiver();
            } else { // SDK Marshmallow below
                SecureLog.info(TAG, "Application is running in Marshmallow below devices");
                SecureLog.info(TAG, "registerTDMCallReceiver");
                // register the call receiver
                callFilter = new IntentFilter("android.intent.action.PHONE_STATE");
                tdmCallReceiver = getTdmCallReceiver();
            }
            registerReceiver(tdmCallReceiver, callFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Starts VVM registration only when the identity has VVM enabled, voicemail allowed, and the
     * client is not SMS-only; every other case only logs.
     */
    private static void registerVvm(Identity current) {
        if (current.getVvmEnabled() && current.getVoicemailAllowed()) {
            String scimId = getSettingsStore().resolvePrimaryPhone();
            // Don't call RegisterVVM when sms only client is enabled.
            if (!getMainConfig().getInitialConfig().isSmsOnlyClient()) {
                RegisterVvmAction.startRegisterVvm(getContext(), scimId, current.getSipPassword(), current.getNumber());
            } else {
                SecureLog.info(TAG, "registerVVM() - Don't call RegisterVVM adk for SMS only client");
            }
        } else {
            SecureLog.info(TAG, "registerVVM() - Identity doesn't allow VVM");
        }
    }

    /**
     * Does nothing unless the config enables VVM. Otherwise it offers every identity, in sorted
     * order, to registerVvm, which applies its own per-identity checks. An exception stops the
     * walk, and the cursor is closed in finally.
     */
    public static void forceVvmRegistration() {
        if (!getMainConfig().getInitialConfig().isEnableVvm()) {
            return;
        }
        getSettingsStore().resolvePrimaryPhone();
        Identity entity = new Identity();
        try {
            if (entity.searchSorted(null, null, null)) {
                do {
                    registerVvm(entity);
                } while (entity.next());
            }
        } catch (Exception exc) {
            SecureLog.error(TAG, "forceVVMRegistraction() - Exception : " + exc.getMessage());
        } finally {
            entity.close();
        }
    }

    /**
     * Adds the location permissions when E911 is supported, the client is not SMS-only and coarse
     * location is denied. Adds the microphone permissions when the client is not SMS-only and
     * RECORD_AUDIO is denied. With neither, it returns without starting anything. The label is
     * "AudioLocation" whichever lists were added, or "AudioFallback" when showFallback is set.
     */
    public static void showPermissionScreen(boolean showFallback) {
        List<String> permArray = new ArrayList<>();
        String permission = "AudioLocation";
        boolean isPermLoc = false;
        boolean isPermPhone = false;
        Context context = getContext();

        if(getMainConfig().getInitialConfig().isE911Support() && !getMainConfig().getInitialConfig().isSmsOnlyClient() && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)){
            isPermLoc = true;
        }

        if (!getMainConfig().getInitialConfig().isSmsOnlyClient() && (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)) {
            isPermPhone = true;
        }

        if (!isPermLoc && !isPermPhone){
            return;
        }

        if (isPermLoc) {
            permArray.addAll(Arrays.asList(LocationPermissions.permissions));
        }

        if (isPermPhone) {
            permArray.addAll(Arrays.asList(RecordAudioPermissions.permissions));
        }

        if (showFallback) {
            permission = "AudioFallback";
        }
        Intent intent = new Intent();
        intent.setClass(MyIDsApplication.getInstanceForUi().getApplicationContext(), TransparentScreenActivity.class);
        // The activity is started from the application object rather than from an activity, which
        // the platform requires FLAG_ACTIVITY_NEW_TASK for.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Permission", permission);
        intent.putExtra("PermList", permArray.toArray(new String[0]));
        MyIDsApplication.getInstanceForUi().startActivity(intent);
    }

    /**
     * Reads the platform's ActivityThread activity records by reflection and returns the first
     * activity whose record is not paused. It returns null when none is unpaused or any reflective
     * step throws. Callers here invoke it several times per alert, and each call repeats the
     * search.
     */
    public static Activity getCurrentActivity() {
        Activity currentActivity = null;

        try {

            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            if (activities == null) return null;
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    return currentActivity;
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void showAudioPhonePermission() {
        Intent intent = new Intent();
        intent.setClass(MyIDsApplication.getInstanceForUi().getApplicationContext(), TransparentScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Permission", "AudioPhone");
        MyIDsApplication.getInstanceForUi().startActivity(intent);
    }

    /**
     * Queries the identities provider through the MAM content resolver and builds Identity objects
     * that hold only the row id, number and SIP password. A null cursor yields an empty list.
     * getIdentityResponse uses the result to find local numbers missing from the server list.
     */
    public static ArrayList<Identity> loadIdentities(Context context) {
        ArrayList<Identity> arrayList = new ArrayList<>();
        Uri uri = IdentitiesContentProvider.IdentitiesContract.identitiesUri;
        String projection[] = {
                "_id",
                "icon",
                "name",
                "number",
                "name",
                "active",
                "sip_password",
        };
        Cursor cursor = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int identityId = cursor.getInt(cursor.getColumnIndex("_id"));
                String identityName = cursor.getString(cursor.getColumnIndex("number"));
                String sipPsw = cursor.getString(cursor.getColumnIndex("sip_password"));
                Identity identity = new Identity();
                identity.setRowId(identityId);
                identity.setNumber(identityName);
                identity.setSipPassword(sipPsw);
                arrayList.add(identity);
                identity.close();
            }
            cursor.close();
        }

        return arrayList;
    }

    /**
     * The permission label is "AudioE911" for the E911 case and the plain RECORD_AUDIO permission
     * string otherwise.
     */
    public static void showAudioE911Permission(boolean forE911) {
        String permission = forE911? "AudioE911" : Manifest.permission.RECORD_AUDIO;
        Intent intent = new Intent();
        intent.setClass(MyIDsApplication.getInstanceForUi().getApplicationContext(), TransparentScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Permission", permission);
        MyIDsApplication.getInstanceForUi().startActivity(intent);
    }

    /**
     * Null before init; both init and onMAMCreate set it.
     */
    public static MyIDsApplication getInstance() {
        return instance;
    }

    /**
     * Starts the overlay prompt only when the onboarding flow asks for it, loading onboarding
     * first if needed.
     */
    public static void showTdmOverlayPermission() {
        if (getOnboarding().shouldShowTdmOverlay()) {
            Intent intent = new Intent();
            intent.setClass(MyIDsApplication.getInstanceForUi().getApplicationContext(), TransparentScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Permission", "TDMOverlay");
            MyIDsApplication.getInstanceForUi().startActivity(intent);
        }
    }

    /**
     * Returns the same object as getInstance.
     */
    public static MyIDsApplication getInstanceForUi() {
        return instance;
    }

    public static void showTdmPhonePermission() {
        Intent intent = new Intent();
        intent.setClass(MyIDsApplication.getInstanceForUi().getApplicationContext(), TransparentScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Permission", "TDMPhone");
        MyIDsApplication.getInstanceForUi().startActivity(intent);
    }

    /**
     * The AppState created at class load. This class never replaces it, so callers may keep the
     * reference.
     */
    public static AppState getSettingsStore() {
        return settingsStore;
    }

    public static void setAdminWarningShown(boolean adminNagShown) {
        adminWarningShown = adminNagShown;
    }

    public static boolean isRegistrationPending() {
        return registrationPending;
    }

    public static void setRegistrationPending(boolean regPending) {
        registrationPending = regPending;
    }

    public static CallCountMonitor getIdentityReceiver() {
        return identityReceiver;
    }

    public static void setAppContext(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * Created lazily, but finalInit replaces it with a new instance.
     */
    public static CallTransferManager getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new CallTransferManager(appContext);
        }
        return notificationHelper;
    }

    /**
     * Writes the id to the settings before anything else, including ids of 0 or below, which are
     * stored but not loaded. A positive id that loads is announced with a ContentContainerEvent
     * marked changed and refreshes whichever count monitors exist. A failed load only leaves the
     * setting changed.
     */
    public static void setCurrentIdentityId(long identityId) {
        AppConfig mainConfig = getMainConfig();
        if (mainConfig == null) {
            return;
        }
        GlobalSettings config = mainConfig.getInitialConfig();
        if (config == null) return;
        config.setCurrentIdentity(identityId);
        try {
            if (identityId > 0) {
                boolean success = currentIdentity.loadById(identityId);
                if (success) {
                    ContentContainerEvent cce = new ContentContainerEvent();
                    cce.changed = true;
                    cce.identity = currentIdentity;
                    EventBus.getDefault().post(cce);
                    if (identityReceiver != null)
                        identityReceiver.refreshCounts(identityId);
                    if (callForwardReceiver != null)
                        callForwardReceiver.scheduleCountUpdate(identityId);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "setCurrentIdentity() - Exception : " + e.getMessage());
        } finally {
            if (currentIdentity != null)
                currentIdentity.close();
        }
    }

    public static AppConfig getMainConfig() {
        return mainConfig;
    }

    /**
     * Takes the first row of an unfiltered sorted search, or -1 when there is none, and stores it
     * through setCurrentIdentityId. Example: with no identities, -1 is stored and nothing is
     * loaded.
     */
    public static long loadDefaultIdentityId() {
        long identityId = -1;
        Identity entity = new Identity();
        if (entity.searchSorted(null, null, null)) {
            identityId = entity.getRowId();
            entity.close();
        }
        setCurrentIdentityId(identityId);
        return identityId;
    }

    private ConnectivityReceiver getConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        return connectivityReceiver;
    }

    public static void setConfigurationLoaded(boolean loaded) {
        configurationLoaded = loaded;
    }

    /**
     * Returns -1 when no identity is available or reading fails. It goes through
     * getCurrentIdentity, so it may first load a fallback identity and write its id back.
     */
    public static int getContactsUseCurrent() {
        int useNative = -1;
        Identity entity = null;
        try {
            entity = getCurrentIdentity();
            if (entity != null) {
                useNative = entity.getContactsUseNative();
            }
        } catch (Exception exc) {
            SecureLog.error(TAG, "getContactsUse(): Exception : " + exc.getMessage());
        } finally {
            if (entity != null)
                entity.close();
        }
        return useNative;
    }

    static RunDiagnosticsActivity diagnosticsActivity;

    public static void setDiagnosticsActivity(RunDiagnosticsActivity activity) {
        diagnosticsActivity = activity;
    }

    /**
     * Loads the given row into a temporary Identity; returns -1 when the row does not load or an
     * exception occurs.
     */
    public static int getContactsUseFor(long id) {
        int useNative = -1;
        Identity entity = new Identity();
        try {
            if (entity.loadById(id)) {
                useNative = entity.getContactsUseNative();
            }
        } catch (Exception exc) {
            SecureLog.error(TAG, "getContactsUse(): Exception : " + exc.getMessage());
        } finally {
            entity.close();
        }
        return useNative;
    }

    public static void setOverlayShown(boolean shown) {
        overlayShown = shown;
    }

    /**
     * Not static, so onActivityStarted can call init on the application that created it.
     * activeCounter goes up on every resume and down on every pause, so it counts activities that
     * are resumed but not yet paused.
     */
    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        public int activeCounter = 0;
        public int lastActiveCount = 0;

        ActivityTracker() {}

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            SecureLog.info(TAG, " onActivityCreated: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            inForeground = true;
            SecureLog.infoRedacted(TAG, "onActivityStarted() -  Last active counter: " + lastActiveCount);
            // The call-app-init flag requests a full rerun of init on the next activity start. The
            // flag is cleared only after init returns, and init catches its own exceptions, so it
            // is cleared even when that rerun fails.
            if (getMainConfig().getInitialConfig().isCallAppInit()) {
                MyIDsApplication.this.init();
                getMainConfig().getInitialConfig().saveCallAppInit(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            inForeground = true;
            ++activeCounter;
            if (activity != null) {
                LockScreenController.onActivityResumed(activity.getClass().getSimpleName());
                SecureLog.infoRedacted(TAG, "onActivityResumed() - " + activity.getComponentName().getClassName() + " count: " + activeCounter);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            inForeground = true;
            // onPause is true when more than one activity is still counted after the decrement.
            // Example: 3 becomes 2, giving true; 2 becomes 1, giving false.
            boolean onPause = --activeCounter > 1;
            if (activity != null) {
                LockScreenController.setCurrentActivity(activity.getClass().getSimpleName(), onPause);
                SecureLog.infoRedacted(TAG, "onActivityPaused() -  Active counter: " + activeCounter);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            inForeground = true;
            if (activity != null) {
                String activityName = activity.getClass().getSimpleName();
                if (!TextUtils.isEmpty(activityName)) {
                    // Stops of activities whose names contain PasswordActivity leave the snapshot
                    // alone, so closing a password screen does not change what hasActiveActivities
                    // reports.
                    if(!activityName.contains("PasswordActivity")) {
                        lastActiveCount = activeCounter;
                    }
                    SecureLog.infoRedacted(TAG, "onActivityStopped() - Last active: " + lastActiveCount);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            SecureLog.info(TAG, " onActivitySaveInstanceState()");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if(activity != null) {
                SecureLog.info(TAG, " onActivityDestroyed() - " + activity.getClass().getSimpleName());
                if(activity.getClass().getSimpleName().equalsIgnoreCase("GDInternalActivity")){
                    SecureLog.info(TAG, "onActivityDestroyed() - GDInternalActivity is destroyed, check app is configured or not");
                }
                // Any destroyed activity clears the flag, even if others remain open; the next
                // start, resume, pause or stop sets it again.
                inForeground = false;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run after the base context is attached and before classes from
        // secondary dex files are loaded.
        MultiDex.install(this);
    }

    /**
     * Initializes the default Firebase app and turns on messaging auto-init, so a registration
     * token is generated without an explicit request.
     */
    void initFirebaseMessaging(){
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * Loads the main config and builds all shared state. Any exception stops the rest of init,
     * including finalInit, and is only logged.
     */
    public void init() {
        try {
            SecureLog.debug(TAG, "appInstance init()");
            // appContext and instance are set first because the later steps read them through
            // getContext and getInstance.
            appContext = getApplicationContext();
            instance = this;
            mainConfig = ConfigLoader.loadAppConfig(appContext);
            SecureLog.info(TAG, "init() - Main configuration has " + (mainConfig.getDefaultId().getName().length() == 0 ? "NOT " : "") + "been loaded.");
            GlobalSettings config = mainConfig.getInitialConfig();
            if (config.isNeedsUpgrade()) {
                // Marks the app busy before settings load when a database upgrade is pending.
                // finalInit later clears the upgrade flag.
                setBusy(true);
            }
            config.loadSettings();

            knownNumbers = new HashSet<>();

            // Reset so any check made during a rerun sees init as unfinished until finalInit
            // returns.
            initialized = false;
            LogcatLogger.sendLogsToPid();

            // A new tracker is registered on every init call. The static field points only to the
            // latest one.
            activityTracker = new ActivityTracker();
            registerActivityLifecycleCallbacks(activityTracker);

            // A fresh shared identity replaces the old one on every run, so references taken
            // before a rerun of init point at an object this class no longer updates.
            currentIdentity = new Identity();

            identityList = new ArrayList<>();

            createSessionManager();
            // SQLCipher's native libraries must be loaded before encryptDatabase and the migrator
            // open the database. Encryption and migration failures are only logged, and init
            // carries on with the database as it is.
            SQLiteDatabase.loadLibs(getContext());
            try {
                SecureLog.info(TAG, "Sqlcipher encrypt");
                SchemaManager.encryptDatabase(MyIDsApplication.this, "multiIdentities", SchemaManager.getKey());
                SqlCipherDBMigrator.checkAndMigrateDatabase(getContext(), "multiIdentities", SchemaManager.getKey());
            } catch (IOException e) {
                SecureLog.error(TAG, "Sqlcipher encrypt/migrate IOException : " + e);
            } catch (Exception e) {
                SecureLog.error(TAG, "Sqlcipher encrypt/migrate exception : " + e);
            }

            // For configured clients, duplicate identities are reduced and SIP is started. The
            // count logged first is diagnostic only.
            if (config.isConfigured()) {
                try {
                    Identity current = currentIdentity;
                    if (current != null) {
                        SecureLog.info(TAG, "init() - ALL IDENTITY COUNT " + current.countWithoutPhoneNumber());
                    }
                } catch (Exception e) {
                    SecureLog.info(TAG, "init() - ALL IDENTITY COUNT " + e.getCause());
                }
              IdentitiesDbHelper.getInstance(MyIDsApplication.this).keepDistinctIdentity();

              SipManager.getInstance().startSip(TAG);
            } else {
                SecureLog.info(TAG, "Application not configured");
            }

            // Fresco must be initialized before any of its image views or pipelines are used.
            Fresco.initialize(getContext());

            app.branding.AppConfig.getInstance().init(appContext, new BrandingHelper());

            // Flavor-specific authentication starts only for the matching build flavor and only
            // when the config has loaded.
            if (getMainConfig()!= null && getMainConfig().getInitialConfig() != null && "valritor".equals(ValritorBuildConfig.FLAVOR)){
                SecureLog.info(TAG, "Valritor lib got initialized.");
                FlavorUtils.initValritorAuth(appContext);
            }

            VvmApp.init(appContext, new MyIDsHelper());
            SupportSetup.configure(appContext, new ContextProvider());

            // A failure here is logged and does not stop init, unlike failures in steps outside an
            // inner try.
            try {
                BackProcessorService.initWebRequest();
            } catch (Exception e) {
                SecureLog.error(TAG, "init() - Exception: " + e.getMessage());
            }
            ServiceEndpoints.registerEndpoints();

            try {
                // The EMM SDK is set up, attached and asked for a policy refresh only when one of
                // its two flags is set. Its failures are logged and init continues.
                if (getMainConfig() != null && getMainConfig().getInitialConfig() != null && (AppConfig2.emmSdkEnabled || AppConfig2.enabled)) {
                    AppConfig2.getInstance().initialize();
                    AppConfig2.getInstance().attach(this);
                    AppConfig2.getInstance().refreshPolicy();
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "init() - GoodEmmSdkProxy exception: " + e.getMessage());
            }

            // Replaces any pool from an earlier init run.
            createThreadPool();

            OnboardingInitializer completionHandler = new OnboardingInitializer(MyIDsApplication.this);
            completionHandler.start();

            try {
                String packageName = getPackageName();
                PackageManager pm = appContext.getPackageManager();
                PackageInfo info = com.microsoft.intune.mam.client.content.pm.MAMPackageManagement.getPackageInfo(pm, packageName, 0);
                // When the installed versionCode is higher than the stored one, the config upgrade
                // runs, and the new code is saved only if the upgrade reports success. A failed
                // upgrade is therefore tried again on the next init. Example: stored 40, installed
                // 42, upgrade returns false, so the stored value stays 40.
                int installedVersion = info.versionCode;
                if (installedVersion > config.getVersionCode()) {
                    boolean doUpgrade = ConfigLoader.applyConfigUpgrade(appContext, config);
                    if (doUpgrade) {
                        config.setVersionCodeLocal(installedVersion);
                        config.saveSettings();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // finalInit runs last, so the receivers and counters it creates see the loaded
            // settings, the migrated database and the new thread pool.
            finalInit();
            initialized = true;
        } catch (Exception exc) {
            SecureLog.error(TAG, "Init exception : " + exc.getMessage());
        }
    }

    /**
     * Does nothing for clients that are not configured. Its exceptions are caught and logged, so
     * init still sets initialized afterwards, but every step after a failing one is skipped.
     */
    public void finalInit() {
        try {
            final GlobalSettings config = mainConfig.getInitialConfig();
            if (getMainConfig().getInitialConfig().isConfigured()) {
                SecureLog.debug(TAG, "finalInit()");

                if (config.isNeedsUpgrade()) {
                    // The upgrade service gets the current schema version and 31. The flag is
                    // cleared right after the call, so a later init does not repeat it.
                    DbPostUpgradeService.start(SchemaManager.getCurrentVersion(), 31);
                    config.setNeedsUpgrade(false);
                }

                // Runs on every configured start, whether or not an upgrade was flagged.
                DbPostUpgradeService.upgradeDatabase();

                registerTdmCallReceiver();
                DbPostUpgradeService.encryptVoiceMails(SchemaManager.getCurrentVersion());

                missedNotifications = new MissedNotifications();
                badgeCounter = new BadgeCounter();
                // The count monitors are registered for the active identity. getActiveIdentityId
                // may first write a default identity id to the settings if none is stored.
                if (!getMainConfig().getInitialConfig().isSmsOnlyClient())
                    (identityReceiver = new CallCountMonitor()).register(this, getActiveIdentityId());
                (callForwardReceiver = new MessageCountMonitor()).register(this, getActiveIdentityId());
                //  Load client messages
                LastMessagesLoader.restartFor(getActiveIdentityId()).execute(new Void[0]);
                // Runs after both monitors exist, so showNotification finds its receivers.
                showNotification();
                // The check avoids a second registration when init reruns, since EventBus throws
                // for a subscriber that is already registered.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                // Replaces any helper created earlier by getNotificationHelper.
                notificationHelper = new CallTransferManager(appContext);

                Configuration configuration = getContext().getResources().getConfiguration();
                if (configuration != null) {
                    // On small screens the scale on the resources' configuration object is set to
                    // 1.0 before applyFontScale runs.
                    boolean isSmallLayout = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                            == Configuration.SCREENLAYOUT_SIZE_SMALL;
                    if (isSmallLayout) {
                        configuration.fontScale = (float) 1.0;
                    }
                    applyFontScale(configuration);
                }

                // Cancels notifications through NotificationHelper on each configured start.
                NotificationHelper.getInstance().cancelAll();
                if (config.isBranded()) {
                    // Branded configs bind networking to the cellular network.
                    NetworkBinder.bindToCellular(this);
                }

                // The check looks only at the current identity, but setupExchangeSync then walks
                // every identity.
                if (getContactsUseCurrent() == ContactsSource.Exchange.getCode()) {
                    setupExchangeSync(getContext());
                }
                batteryReceiver = new BatteryChangeReceiver();
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // The battery action and the RESTRICT_BACKGROUND_CHANGED action share one
                // receiver. ACTION_BATTERY_CHANGED is sticky, so the receiver gets the last
                // battery state as soon as it registers.
                final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction("android.net.conn.RESTRICT_BACKGROUND_CHANGED");

                getMainConfig().getInitialConfig().setDataSaverModeChangedLocal(true);
                registerReceiver(batteryReceiver, filter);
                themeId = ThemeUtils.getNoActionBarTheme();
                appContext.setTheme(themeId);
                if (getMainConfig() != null && getMainConfig().getInitialConfig() != null && (AppConfig2.emmSdkEnabled || AppConfig2.enabled)) {
                    // queue sync is not scheduled for EMM SDK builds
                } else {
                    // Every Exchange identity gets a one-shot queue sync two seconds out; the
                    // cursor is closed even when iteration throws.
                    Identity entity = new Identity();
                    try {
                        if (entity.get()) {
                            do {
                                if (entity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                                    scheduleQueueSync(getContext(), entity);
                                }
                            } while (entity.next());
                        }
                    } catch (Exception exc) {
                        SecureLog.error(TAG, "MyIDsApplicationexception : " + exc.getMessage());
                    } finally {
                        entity.close();
                    }
                }

                // Crashlytics is configured when no EMM flag is set, or when the SDK is ready and
                // active. With an EMM flag set and the SDK not ready, collection is not turned on
                // here.
                final Identity current = getCurrentIdentity();
                if (getMainConfig() != null && getMainConfig().getInitialConfig() != null && (AppConfig2.emmSdkEnabled || AppConfig2.enabled)) {
                    if (AppConfig2.sdkReady) {
                        if (AppConfig2.isSdkActive()) {
                            configureCrashlytics(current);
                        }
                    }
                } else {
                    configureCrashlytics(current);
                }
            }
        } catch (Exception exc) {
            SecureLog.error(TAG, "final InIt Exception : " + exc.getMessage());
        }
    }

    /**
     * Order matters. Firebase runs before init, so mainConfig is still null for initFcm. The
     * connectivity and screen receivers are registered only after init has built the shared
     * state.
     */
    @Override
    public void onMAMCreate() {
        super.onMAMCreate();
        // The process lifecycle observer is attached before init, so it is in place from the first
        // start.
        AppLifecycleObserver observer = new AppLifecycleObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);
        // Logging is set up before initFcm and init write their logs.
        SecureLog.init();
        initFcm();
        // Certificate pinning is configured from the network security config resource before init
        // runs.
        TrustKit.initializeWithNetworkSecurityConfiguration(this, R.xml.netwrok_security_config);
        init();
        registerConnectivityReceiver();
        registerScreenReceiver();
        // Set again here so it holds even if init failed before its own assignment.
        instance = this;
    }

    /**
     * Uses the default EventBus thread mode, so it runs on the posting thread, and its alerts are
     * posted to a main-looper Handler. Branches are tried in order: 24001; 21002 or 25004 for
     * configured clients; 25001; an unsupported minimum version; a suspended account; an app id
     * missing from the allowed list; then the success path. A negative code skips every branch and
     * only resets HomeActivity.refreshPending.
     */
    @Subscribe
    public void getIdentityResponse(ContactDetails2 statusResponse) {
        long responseCode = TypeUtils.parseLong(statusResponse.name);
        String minVersion = mainConfig.getInitialConfig().getMinimumClientVersion();
        String[] allowedApps = DeviceUtil.splitList(getMainConfig().getInitialConfig().getAllowedApplicationNames());
        if (responseCode >= 0) {
            if (responseCode == 24001) {
                SecureLog.info(TAG, "Get Identities response code: " + responseCode);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentActivity() != null) {
                            AlertUtil.showOkAlert(getCurrentActivity().getResources().getString(R.string.connection_failed), getCurrentActivity());
                        }
                    }
                };
                mainHandler.post(runnableCode);
                // This return and the others in the following branches leave
                // HomeActivity.refreshPending as it was; only the paths that reach the end reset
                // it.
                return;
            } else if ((responseCode == 21002 || responseCode == 25004) && getMainConfig().getInitialConfig().isConfigured()) {
                SecureLog.info(TAG, "Get Identities response code: " + responseCode);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        SecureLog.info(TAG, "Identity is not active");
                        // The flag is set on the main thread when the posted task runs, not while
                        // the event itself is handled.
                        getMainConfig().getInitialConfig().setAccountNotActiveLocal(true);
                        if (getCurrentActivity() != null) {
                            if("byod".equals(ValritorBuildConfig.FLAVOR)) {
                                AlertUtil.showAccountNotActiveDialog(getCurrentActivity(), TAG);
                            } else {
                                AlertUtil.showAlert(getCurrentActivity(), getCurrentActivity().getResources().getString(R.string.call_declined));
                            }
                        }
                        // SIP teardown is scheduled whether or not an activity was found for the
                        // alert.
                        SipManager.scheduleStackDestroy();
                    }
                };
                mainHandler.post(runnableCode);
                return;
            } else if (responseCode == 25001) {
                if (getCurrentActivity() != null) {
                    SecureLog.info(TAG, "Getidentities : got 25001" + "-" + getCurrentActivity().getResources().getString(R.string.getpwd_org_notfound));
                }
                return;
            } else if (!TextUtils.isEmpty(minVersion) && !DeviceUtil.isVersionSupported(minVersion)) {
                SecureLog.info(TAG, "Get Identities response code: " + responseCode + " Check version");
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        SecureLog.info(TAG, "This is an older build version . need to upgrade to latest");
                        // With the password screen lock on, no alert is shown here, but the
                        // not-supported flag is still set.
                        if (getMainConfig().getInitialConfig().isPasswordScreenLock()) {
                            SecureLog.info(TAG, "Display alert dialog at Home screen");
                        } else {
                            if (getCurrentActivity() != null) {
                                AlertUtil.showAlert(getCurrentActivity(), getCurrentActivity().getResources().getString(R.string.minimum_client_version_error));
                            }
                        }
                        getMainConfig().getInitialConfig().setVersionOrAppNotSupportedLocal(true);
                    }
                };
                mainHandler.post(runnableCode);
                return;
            } else if (getMainConfig().getInitialConfig().isAccountSuspended()){
                SecureLog.info(TAG, "Account is suspended");
                // The alert is posted only if an activity exists when the event is handled, and
                // the task checks again when it runs. SIP teardown is scheduled either way, and
                // this branch falls through to the refreshPending reset.
                if (getCurrentActivity() != null) {
                    SecureLog.info(TAG, "getActivity is not null");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getCurrentActivity() != null) {
                                AlertUtil.showAlert(getCurrentActivity(), getCurrentActivity().getResources().getString(R.string.orbic_suspended));
                            }
                        }
                    });
                }
                SipManager.scheduleStackDestroy();
            } else if (!TextUtils.isEmpty(getMainConfig().getInitialConfig().getAllowedApplicationNames()) && allowedApps != null && !Arrays.asList(allowedApps).contains(DeviceUtil.getStrippedApplicationId().toLowerCase())) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        SecureLog.info(TAG, "This App is not supporting");
                        if (getCurrentActivity() != null) {
                            AlertUtil.showAlert(getCurrentActivity(), getCurrentActivity().getResources().getString(R.string.allowed_application_name_error));
                        }
                        getMainConfig().getInitialConfig().setVersionOrAppNotSupportedLocal(true);
                    }
                };
                mainHandler.post(runnableCode);
            } else if (!getMainConfig().getInitialConfig().isAccountSuspended()) {
                final GlobalSettings config = MyIDsApplication.getMainConfig().getInitialConfig();
                // Gdpr Flow Start
                if (config.getAllowGdpr()) {
                    if (config.getGdprSuspended().equals("true")) {
                        SecureLog.info(TAG, "GDPR suspended state is true, user has rejected GDPR");
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable runnableCode = new Runnable() {
                            @Override
                            public void run() {
                                SecureLog.info(TAG, DeviceUtil.isAppInForeground() ? "GDPR ALERT SHOWN 3" : "Application is not in foreground, don't display gdpr dialog 3");
                            }
                        };
                        mainHandler.post(runnableCode);
                    } else if (config.getGdprSuspended().equals("")) {
                        SecureLog.info(TAG, "GDPR suspended state is empty, admin has enabled GDPR for first time");
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable runnableCode = new Runnable() {
                            @Override
                            public void run() {
                                SecureLog.info(TAG, DeviceUtil.isAppInForeground() ? "GDPR ALERT SHOWN 1" : "Application is not in foreground, don't display gdpr dialog 1");
                            }
                        };
                        mainHandler.post(runnableCode);
                    } else if (config.getGdprSuspended().equals("false")) {
                        // GDPR is accepted by the user
                        SecureLog.debug(TAG, "GDPR is not suspended, GDPR is accepted by the user.");
                        AlertUtil.dismissGdprAlertFromResponse();
                    }
                }
                // Gdpr flow ends
                SecureLog.info(TAG, "Previous value of SSL certification: " + MyIDsApplication.getMainConfig().getInitialConfig().isCertificateNotValid());
                // A successful response clears both the certificate-invalid flag and the
                // account-not-active flag.
                getMainConfig().getInitialConfig().setCertificateNotValidLocal(false);
                getMainConfig().getInitialConfig().setAccountNotActiveLocal(false);
                String scimId = getSettingsStore().resolvePrimaryPhone();
                if (getMainConfig().getInitialConfig().isEnableVvm()) {
                    // Each server identity is marked active and written back by row id. VVM
                    // registration is skipped while a home refresh is pending.
                    for (int i = 0; i < statusResponse.items.size(); i++) {
                        Identity identity = statusResponse.items.get(i);
                        try {
                            identity.setActive(true);
                            identity.updateById(identity.getRowId());
                            if (!HomeActivity.refreshPending) {
                                registerVvm(identity);
                            }
                        } catch (Exception exc) {
                            SecureLog.error(TAG, "MyIDsApplicationexception : " + exc.getMessage());
                        } finally {
                            if (identity != null)
                                identity.close();
                        }
                    }
                    // Remove the identities which are not there in the list from server
                    int local = countIdentities();
                    ArrayList<Identity> localIdentities = loadIdentities(appContext);
                    Set<String> tempIdentities = new HashSet<String>();
                    for (int i = 0; i < statusResponse.items.size(); i++) {
                        tempIdentities.add(statusResponse.items.get(i).getNumber());
                    }
                    // Local identities whose numbers are missing from the server list are deleted
                    // together with their blocked contacts, but only when there are more local
                    // rows than server items. Example: local A, B, C against server A, C deletes
                    // B; local A, B against server A, C deletes nothing because the counts are
                    // equal.
                    if (local > statusResponse.items.size()) {
                        SecureLog.verbose(TAG, "local:" + local + " server:" + statusResponse.items.size());
                        for (int i = 0; i < localIdentities.size(); i++) {
                            SecureLog.verbose(TAG, "local num:" + localIdentities.get(i).getNumber());

                            if (!tempIdentities.contains(localIdentities.get(i).getNumber())) {
                                SecureLog.verbose(TAG, "deleting local id number:" + localIdentities.get(i).getNumber());
                                SecureLog.verbose(TAG, "deleting local id:" + localIdentities.get(i).getRowId());
                                localIdentities.get(i).deleteById(localIdentities.get(i).getRowId());
                                new BlockedContact().deleteByIdentity(localIdentities.get(i).getRowId());
                            }
                        }
                    }
                    vvmReceiver = new VvmMessageReceiver();
                }

                boolean isCallBlockingEnabled = statusResponse.enabled;
                // When the response enables call blocking, a block-list action is started for
                // every server identity.
                if (isCallBlockingEnabled) {
                    for (int i = 0; i < statusResponse.items.size(); i++) {
                        Identity identity = statusResponse.items.get(i);
                        try {
                            SecureLog.info(TAG, "Call blocked number ADK here, this is first time on boarding ");
                            BlockCallerListAction.start(identity.getRowId(), identity.getNumber(), identity.getSipPassword(), getSettingsStore().resolvePrimaryPhone());
                        } catch (Exception e) {
                            SecureLog.error(TAG, "MyIDsApplicationexception : " + e.getMessage());
                        } finally {
                            if (identity != null)
                                identity.close();
                        }
                    }
                }
                if (getMainConfig().getInitialConfig().isSmsOnlyClient()) {
                    for (int i = 0; i < statusResponse.items.size(); i++) {
                        Identity identity = statusResponse.items.get(i);
                        try {
                            SecureLog.info(TAG, "Identity value for calling getSLSCF " + identity.getRowId());
                            // The saved forwarding value is cleared and saved after the first
                            // identity that uses it, so later identities in the same loop take the
                            // else branch. Example: with two identities and a saved value,
                            // forwarding starts only for the first.
                            String domainName = getMainConfig().getInitialConfig().getSaveLocalCfNumberForSmsOnly();
                            if (domainName != null && !domainName.isEmpty()) {
                                SetCallForwardingAction.start(getContext(), getSettingsStore().resolvePrimaryPhone(), identity.getSipPassword(), identity.getNumber(), domainName != null ? domainName : "");
                                getMainConfig().getInitialConfig().setSaveLocalCfNumberForSmsOnlyLocal("");
                                getMainConfig().getInitialConfig().saveSettings();
                            } else {
                                SecureLog.info(TAG, "Locally saved number is alredy set for CF ");
                            }
                        } catch (Exception e) {
                            SecureLog.error(TAG, "MyIDsApplicationexception : " + e.getMessage());
                        } finally {
                            if (identity != null)
                                identity.close();
                        }
                    }
                }
                if (getMainConfig().getInitialConfig().isE911Support()) {
                    for (int i = 0; i < statusResponse.items.size(); i++) {
                        Identity identity = statusResponse.items.get(i);
                        try {
                            SecureLog.info(TAG, "Idntity value is with id: " + identity.getRowId());
                            // E911 status is requested for each identity unless the client is
                            // SMS-only or a home refresh is pending.
                            if (getMainConfig().getInitialConfig().isSmsOnlyClient()) {
                                SecureLog.info(TAG, "Don't call GetE911Status adk for SMS only client");
                            } else if (!HomeActivity.refreshPending) {
                                E911StatusAction.startE911Status(identity.getRowId(), identity.getSipPassword(), scimId);
                            }
                        } catch (Exception e) {
                            SecureLog.error(TAG, "MyIDsApplicationexception : " + e.getMessage());
                        } finally {
                            if (identity != null)
                                identity.close();
                        }
                    }
                }
                for (int i = 0; i < statusResponse.items.size(); i++) {
                    Identity identity = statusResponse.items.get(i);
                    try {
                        SecureLog.info(TAG, "getIdentityResponse() - Identity getBCCallingStatus: " + identity.getRowId());
                        SecureLog.info(TAG, "getIdentityResponse() - Identity BroadcastExtension: " + identity.getAllowBroadcastCalling());
                        if (identity.getAllowBroadcastCalling() && getMainConfig().getInitialConfig().isSmsOnlyClient()) {
                            SecureLog.info(TAG, "getIdentityResponse() - Don't call Listnativeuserdevice && read (Call Handling) adk for SMS only client");
                        }

                        // Balance is requested for each identity. A suspended identity posts a
                        // main-thread task that sets the account-suspended flag and shows an
                        // alert.
                        AdkServices.balanceDataAndMinutes(identity);
                        if (identity.getSuspended()) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SecureLog.info(TAG, "Orbic account got suspended");
                                    getMainConfig().getInitialConfig().setAccountSuspendedLocal(true);
                                    if (getCurrentActivity() != null) {
                                        AlertUtil.showAlert(getCurrentActivity(), getCurrentActivity().getResources().getString(R.string.orbic_suspended));
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        SecureLog.error(TAG, "getIdentityResponse() - Exception : " + e.getMessage());
                    } finally {
                        if (identity != null)
                            identity.close();
                    }
                }
                if (!HomeActivity.refreshPending) {
                    // Number registration is skipped while a home refresh is pending, like the VVM
                    // and E911 steps above.
                    syncNumbers(statusResponse.items);
                }
                responseHandled = true;
                if (getCurrentActivity() instanceof HomeActivity) {
                    if (ctaHelper == null) {
                        ctaHelper = new ExpiryChecker();
                    }
                    if (getMainConfig() != null && getMainConfig().getInitialConfig() != null && (AppConfig2.emmSdkEnabled || AppConfig2.enabled)) {
                        boolean sdkReady = AppConfig2.sdkReady;
                    }
                }
            } else {

                responseHandled = false;
                String message = statusResponse.email;
                if (message != null && DeviceUtil.isSslHandshakeError(message)) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable runnableCode = new Runnable() {
                        @Override
                        public void run() {
                            SecureLog.info(TAG, "getIdentityResponse() - We got SSL Handshake certificate exception...displaying the alert message");
                            SecureLog.info(TAG, "getIdentityResponse() - Previous value of SSL certification: " + MyIDsApplication.getMainConfig().getInitialConfig().isCertificateNotValid());
                            if (appContext != null) {
                                AlertUtil.showAlert(appContext, appContext.getResources().getString(R.string.ssl_handshake_exception));
                            }
                            getMainConfig().getInitialConfig().setCertificateNotValidLocal(true);
                        }
                    };
                    mainHandler.post(runnableCode);
                }
            }
        }
        // Reset here for negative codes, for the success path, and for the branches that fall
        // through without returning.
        HomeActivity.refreshPending = false;
    }

    /**
     * Runs on the main thread. Name "0" with active false means success, and verified then picks
     * the suspended state. The privacy switch is set back on, on every path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gdprStatusResponse(ProfileInfo statusResponse) {
        SecureLog.debug(TAG, "gdprStatusResponse() - GDPR Status response " + statusResponse.name);
        // The GDPR-handled flag is cleared first, on every response.
        AlertUtil.setGdprHandled(false);

        // Any combination other than name "0" with active false is treated as a failure in the
        // else branch.
        if (statusResponse != null && TextUtils.equals(statusResponse.name, "0") && !statusResponse.active) {
            AlertUtil.dismissGdprAlert();
            // Verified on success means the user opted out. All activities in the affinity are
            // finished, and the app exits.
            if (statusResponse.verified) {
                getMainConfig().getInitialConfig().setGdprSuspended("true");
                SecureLog.debug(TAG, "gdprStatusResponse() - Setting GDPR suspended state  to true");
                if (getCurrentActivity() != null) {
                    getCurrentActivity().finishAffinity();
                }
                HomeActivity.exitApp();
            } else {
                getMainConfig().getInitialConfig().setGdprSuspended("false");
                SecureLog.debug(TAG, "gdprStatusResponse() - Setting GDPR suspended state  to false");
            }
        } else {
            // A null name or "-1" counts as a failed request. A failed opt-out (verified set)
            // dismisses the alert and resets the switch, a failed opt-in only logs, and both show
            // the network-unreachable toast. Any other name shows the block_unblock_number_fail
            // string instead.
            if (statusResponse.name == null || TextUtils.equals(statusResponse.name, "-1")) {
                SecureLog.debug(TAG, "gdprStatusResponse() - Going to else of GDPR status response, adk response failed.");
                if (statusResponse.verified) {
                    SecureLog.debug(TAG, "gdprStatusResponse() - User trying to opt out GDPR, failed.");
                    AlertUtil.dismissGdprAlert();
                    PrivacySettingsActivity.setGdprSwitchChecked();
                } else {
                    SecureLog.debug(TAG, "gdprStatusResponse() - User trying to opt in GDPR, failed.");
                }
                Toast.makeText(getContext(), getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.block_unblock_number_fail), Toast.LENGTH_SHORT).show();
            }
        }
        PrivacySettingsActivity.setGdprSwitchChecked();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void popupStatusResponse(TokenHolder statusResponse) {

        // A token of "0" stores the acknowledgement time from DateUtils2's date plus offset. A
        // null response or any other token sets the network-unreachable flag and shows a toast.
        if (statusResponse != null && TextUtils.equals(statusResponse.token, "0")) {
            // SUCCESS
          getMainConfig().getInitialConfig().savePopupAckTime(DateUtils2.getDatePlusOffset());
        } else {
            AlertUtil.networkUnreachable = true;
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show();
        }
    }

    ExpiryChecker ctaHelper;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedCall(ServerConfig ctaResponse) {
        // Shows nothing when no unpaused activity is found. The title is the response's user
        // value, or the usage-threshold string when that value is empty, and the token is passed
        // as the second value.
        if (getCurrentActivity() != null) {
            AlertUtil.showTitledAlert(getCurrentActivity(),
                TextUtils.isEmpty(ctaResponse.user) ?
               getString(R.string.settings_identity_usage_threshold) : ctaResponse.user,
                ctaResponse.token
            );
        }
    }

}
