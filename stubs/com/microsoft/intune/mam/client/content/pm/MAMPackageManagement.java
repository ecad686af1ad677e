/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * Each call goes straight to the PackageManager. */
package com.microsoft.intune.mam.client.content.pm;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class MAMPackageManagement {
    private MAMPackageManagement() {}

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }

    public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return pm.getApplicationInfo(packageName, flags);
    }

    public static List<ResolveInfo> queryBroadcastReceivers(PackageManager pm, Intent intent, int flags) {
        return pm.queryBroadcastReceivers(intent, flags);
    }
}
