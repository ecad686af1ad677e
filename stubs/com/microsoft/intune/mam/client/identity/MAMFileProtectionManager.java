/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * On an unmanaged device there is no policy to protect a file for: the file stays as it is. */
package com.microsoft.intune.mam.client.identity;

import java.io.File;
import java.io.IOException;

public final class MAMFileProtectionManager {
    private MAMFileProtectionManager() {}

    public static void protect(File file, String identity) throws IOException {}
}
