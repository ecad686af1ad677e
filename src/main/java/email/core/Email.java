/*
 * Holds app-wide logging flags and limits, plus a temporary directory location that must be set
 * from a Context before it is read.
 */
package email.core;

import android.content.Context;

import java.io.File;

/**
 * Globals
 */
public class Email {
    public static final String NAME = "Email";

    /**
     * Mutable at runtime, unlike the final limits below.
     */
    public static boolean loggingEnabled = true;

    public static boolean verboseLogging = false;

    public static final boolean FILE_LOGGING_ENABLED = true;

    public static final int MAX_LOG_LINES = 25;

    public static final int MAX_LOG_FILES = 25;

    private static File tempDirectory;

    /**
     * @return The global temporary directory location, the application's cache directory.
     */
    public static File getTempDirectory() {
        // Fails fast instead of returning null when setTempDirectory has not been called first.
        if (tempDirectory == null) {
            throw new RuntimeException("TempDirectory not set.  If in a unit test, call "
                    + "Email.setTempDirectory(context) in setUp().");
        }
        return tempDirectory;
    }

    public static void setTempDirectory(Context context) {
        tempDirectory = context.getCacheDir();
    }

}
