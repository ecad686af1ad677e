package com.sydera.myids.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.time.Duration;

/**
 * The host's part of the start: what a real phone holds and does that Robolectric lacks. Nothing
 * here does what the user or the app would do.
 */
public final class StartHost {

    private StartHost() {
    }

    /** The device facts of a managed phone: Google Play Services and the Intune Company Portal installed. */
    public static void deviceFacts(Application app) {
        for (String name : new String[]{"com.google.android.gms", "com.microsoft.windowsintune.companyportal"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
    }

    /**
     * The app's own content providers see the app as their caller, as the system reports a call from
     * the same process (Robolectric leaves the calling package null).
     */
    public static void providerCallers(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (own.providers == null) {
            return;
        }
        for (ProviderInfo info : own.providers) {
            if (!info.name.startsWith("com.sydera.")) {
                continue; // the libraries' providers (WorkManager's start) ask nothing of their caller
            }
            String authority = info.authority.split(";")[0];
            ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority);
            if (client == null) {
                continue;
            }
            ContentProvider provider = client.getLocalContentProvider();
            if (provider != null) {
                shadowOf(provider).setCallingPackage(app.getPackageName());
            }
            client.close();
        }
    }

    /**
     * Lets the main looper run through the given time (its clock advanced in steps), waiting at each
     * step, in real time, for the services' background work to finish (at most 20 s in all).
     */
    public static void settle(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        for (long done = 0; done < time.toMillis(); done += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            while (ShadowJobIntentService.pendingWork() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
