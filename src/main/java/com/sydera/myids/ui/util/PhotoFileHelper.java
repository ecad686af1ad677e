/*
 * Creates an empty timestamped JPEG file in a photos folder under the app's internal files
 * directory and returns it as a FileProvider content URI. getPhotoUri is the entry point: it calls
 * getOrCreatePhotoFile, which names the file with createTimestampName. Logging goes through
 * SecureLog, tagged with the mutable static deviceTag.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.log.SecureLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class PhotoFileHelper {
    public static boolean photoCaptured = false;
    public static final int REQUEST_TAKE_PHOTO = 1003;
    public static final String PHOTO_FOLDER_NAME = "MoviusPhotos";

    public static String deviceTag = "XXX";
    private static final String PHOTOS_SUBDIR = "photos";

    /**
     * Names have one-second resolution in the default time zone, following
     * IMG_yyyyMMdd_HHmmss.jpg, so two calls within the same second produce the same name.
     */
    private static String createTimestampName() {
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "IMG_" + timeStamp + ".jpg";
    }

    private static File buildPhotoFile(File directory) {
        String fileName = createTimestampName();
        return new File(directory.getPath() + File.separator + fileName);
    }

    private static File getOrCreatePhotoFile(Context context) throws IOException {
        final File directory = new File(context.getFilesDir(), PHOTOS_SUBDIR);
        // The mkdir result is only logged; if the folder cannot be made, createNewFile below
        // throws IOException, which getPhotoUri catches.
        if (!directory.exists()) {
            SecureLog.debug(deviceTag, "Creating directory now");
            final boolean mkDir = directory.mkdir();
            SecureLog.debug(deviceTag, String.valueOf(mkDir));
        }

        final String fileName = createTimestampName();
        final File photoFile = new File(directory, fileName);

        // An existing file with the same name (same second) is returned as it is, neither
        // truncated nor replaced.
        if (photoFile.exists()) {
            SecureLog.debug(deviceTag, "file exists: " + photoFile.getAbsolutePath() + ", uri: " + Uri.fromFile(photoFile));
        } else {
            SecureLog.debug(deviceTag, "file doesn't exist ");
            final boolean newFileCreated = photoFile.createNewFile();
            SecureLog.debug(deviceTag, String.valueOf(newFileCreated));
        }

        return photoFile;
    }

    private File getInternalDir(Context context) {
        File filesDir = context.getFilesDir();
        return filesDir;
    }

    /**
     * Returns null when context is null or when any exception is thrown, so callers get null
     * rather than the declared IOException. The authority is the application package name plus a
     * fixed suffix and must match a declared FileProvider.
     */
    public static Uri getPhotoUri(Context context) throws IOException {
        Uri photoURI = null;
        if (context != null) {
            try {
                final File photoFile = getOrCreatePhotoFile(context);
                SecureLog.warn(deviceTag, "failed to create directory in internal storage");
                photoURI = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".my.package.name.provider", photoFile);
            } catch (Exception e) {
                SecureLog.error(deviceTag, "getPhotoFile exception : " + e.getMessage());
            }
        }
        return photoURI;
    }

    /**
     * Returns a fresh random (version 4) UUID in its 36-character hyphenated text form.
     */
    public static String generateUuid() {
        StringBuffer privateRandomUniqueId = new StringBuffer();
        privateRandomUniqueId.append(UUID.randomUUID());

        return privateRandomUniqueId.toString();
    }


    private void listFolder(File photoDir) {
        if (!photoDir.isDirectory()) {
            SecureLog.debug(deviceTag, "Not a folder, exiting");
            return;
        }

        for (File file : photoDir.listFiles()) {
            SecureLog.debug(deviceTag, "file: " + file.getAbsolutePath());
        }
    }
}
