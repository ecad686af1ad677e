package com.sydera.myids.ui.main;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.ui.fragments.ThreadListFragment;
import com.sydera.myids.provider.ProviderTestSupportAccess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import app.contact.Identity;

/**
 * The state that the onboarding leaves behind: the manifest's providers answering this app, one stored
 * identity made the current one, the app marked configured and the work account signed in.
 */
final class MainUiHost {

    static final String APP_PACKAGE = "com.sydera.multilineforintune";

    private MainUiHost() {
    }

    /** The app's own providers of the manifest; they only answer this app's package. */
    static void openProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            if (!info.name.startsWith("com.sydera.")) {
                continue; // the libraries' initializers keep process-wide state
            }
            ContentProvider provider = Robolectric.buildContentProvider(
                    Class.forName(info.name).asSubclass(ContentProvider.class)).create(info).get();
            Shadows.shadowOf(provider).setCallingPackage(APP_PACKAGE);
        }
    }

    /** Lets the main looper run what the app's background threads hand it, for about ms. */
    static void settle(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static Identity configuredIdentity(String name, String number) throws Exception {
        // what the permission prompts of the onboarding leave granted
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openProviders();
        Identity identity = addIdentity(name, number);
        MyIDsApplication.setCurrentIdentityId(identity.getRowId());
        MyIDsApplication.getMainConfig().getSettings().setConfigured(true);
        ValritorAuthManager.signInInProgress = true;
        return identity;
    }

    /**
     * The providers' open helpers, the sign-in state and the home screen's messages tab (one fragment
     * per process) are process-wide; the next test starts with its own database files, signed out, and
     * builds its own home screen.
     */
    static void forget() throws Exception {
        ProviderTestSupportAccess.forgetHelpers();
        ValritorAuthManager.signInInProgress = false;
        Field messagesTab = ThreadListFragment.class.getDeclaredField("instance");
        messagesTab.setAccessible(true);
        messagesTab.set(null, null);
    }

    static Identity addIdentity(String name, String number) {
        Identity identity = new Identity();
        identity.setName(name);
        identity.setNumber(number);
        identity.setActive(true);
        identity.insert();
        identity.setRowId(identity.getId());
        return identity;
    }
}
