/*
 * Captures the app's logcat output into files under the app's files directory by running the
 * logcat command in a child process. A capture session is bracketed by startLogging and
 * stopLogging: start stamps startTime, clears the logcat buffer and removes the old debug log, and
 * stop dumps the buffer into a fresh debug log file and ends the session. isLogging reads only the
 * shared startTime, so it reports a session between those two calls. writeLog and
 * writeLogWithOptions dump the buffer on demand into a named file with a header line, independent
 * of any session.
 */
package com.sydera.myids.util.logging;

import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.FlavorUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class LogcatLogger {
    private static final String TAG = "LogcatLogger";

    private static final String DATE_PATTERN = "MM-dd HH:mm:ss.SSS";
    /**
     * Passed to logcat's -r option together with -f, where it sets the output file's rotation size
     * in kilobytes.
     */
    private static final String LOG_BUFFER_SIZE = "2048";

    public static final String TMP_DIR = "MOVIUS" + File.separator + "tmp" + File.separator;
    public static final String DEBUG_LOG_FILE = "movius_debug_log.txt";
    public static final String EXCEPTION_LOG_FILE = "movius_exception_log.txt";
    /** Folder of the log files under the app's files directory. */
    public static final String DIRECTORY_NAME = TMP_DIR;

    /**
     * Shared session state: non-null from startLogging until stopLogging resets it, and isLogging
     * depends only on this.
     */
    private static Date startTime = null;

    public static void sendLogsToPid() {
        // The single-string exec splits on whitespace only, so the argument is passed without
        // quotes.
        String command = "logcat -P " + android.os.Process.myPid();
        try {
            // waitFor blocks the calling thread until the logcat process exits.
            Runtime.getRuntime().exec(command).waitFor();
        } catch (InterruptedException e) {
            SecureLog.error(TAG, "InterruptedException: " + e.getMessage());

            // Restores the interrupt flag cleared by the InterruptedException so callers further
            // up can still see the interrupt.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            SecureLog.error(TAG, "IOException: " + e.getMessage());
        }
    }

    public static void clearLogcat() {
        String[] clearCmd = new String[] {"logcat", "-c"};

        SecureLog.debug(TAG, "Executing Clear Command - " + Arrays.toString(clearCmd));

        try {
            // The process is started but not awaited, so the buffer may not yet be cleared when
            // this method returns.
            Runtime.getRuntime().exec(clearCmd);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the log folder if needed and deletes any previous debug log so a new session starts
     * without that file; every failure is only printed.
     */
    public static void prepareLogFiles() {
        try {
            File filePath = new File(MyIDsApplication.getContext().getFilesDir().getAbsolutePath(), TMP_DIR);
            if (!filePath.exists()) {
                boolean makeDirs = filePath.mkdirs();
                SecureLog.debug(TAG, "Path does not exist -  " + filePath.getAbsolutePath() + " mkdirs = " + makeDirs);
            }
            File appLog = new File(filePath.getAbsolutePath(), DEBUG_LOG_FILE);

            if (appLog.exists()) {
                appLog.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a logcat filterspec in tag:priority form with priority v and the package name as tag,
     * so a package name p gives "p:v"; without a context or package name it falls back to "*:v".
     */
    private static String getLogcatFilter() {
        String filter;

        if (MyIDsApplication.getContext() != null) {
            String pkgName = MyIDsApplication.getContext().getPackageName();
            if (pkgName != null) {
                filter =  pkgName + ":v";
            } else {
                filter = "*:v";
            }
        } else {
            filter = "*:v";
        }
        return filter;
    }

    /**
     * Returns the full path of file inside the log folder, or null when the folder cannot be
     * created.
     */
    public static String getLogPath(String file) {
        File parentPath = new File(MyIDsApplication.getContext().getFilesDir()
                .getAbsolutePath(), TMP_DIR);
        boolean dirExists = parentPath.exists();

        if (dirExists) {
            try {
                // File.delete removes only an empty directory: a folder holding files survives,
                // delete returns false and dirExists stays true; an empty folder is removed and
                // recreated by mkdirs below.
                dirExists = !parentPath.delete();
                SecureLog.info(TAG, "parentPath.deleted");
            } catch (Exception e) {

            }

        }
        if (!dirExists) {
            dirExists = parentPath.mkdirs();
        }
        if (!dirExists) {
            parentPath = null;
        }
        if (parentPath != null)
            return parentPath.getAbsolutePath() + File.separator + file;
        else
            return null;
    }

    public static boolean isLogging() {
        return startTime != null;
    }

    public static void startLogging() {
        startTime = new Date();
        clearLogcat();
        prepareLogFiles();
    }

    /**
     * Returns the path of the dumped debug log, or null when no session is running.
     */
    public static String stopLogging() {
        String path = null;
        if (isLogging()) {
            try {
                prepareLogFiles();

                path = new StringBuilder().
                        append(MyIDsApplication.getContext().getFilesDir().getAbsolutePath()).
                        append(File.separator).
                        append(LogcatLogger.TMP_DIR).append(LogcatLogger.DEBUG_LOG_FILE).toString();

                File logFile = new File(path);

                try {
                    if (logFile.exists()) {
                        logFile.delete();
                        SecureLog.info(TAG, "logFile.deleted");
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, e.getMessage());
                }

                // Leaves an empty file so logcat's -f has a target; created is false when the file
                // already exists.
                boolean created = logFile.createNewFile();

                path = logFile.getAbsolutePath();
                SecureLog.debug(TAG, "Log file - " + path + " createFile = " + created);

                // -d dumps the current buffer and exits, -v time prefixes each line with a
                // timestamp, -f writes to the file, and the last element restricts output by the
                // filterspec.
                String[] logCmd = new String[]{"logcat", "-d", "-v", "time", "-r", LOG_BUFFER_SIZE, "-f", path, getLogcatFilter()};

                SecureLog.debug(TAG, "Executing Command - " + Arrays.toString(logCmd));

                // startTime is reset before the dump runs, so the session counts as ended even if
                // exec or waitFor throws; an exception earlier in the try leaves it set and the
                // session still running.
                startTime = null;
                Runtime.getRuntime().exec(logCmd).waitFor();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // path holds the built path as soon as it is assigned, so it is returned even when a later
        // step fails.
        return path;
    }

    public static void writeLog(String identifier, String logFileName, boolean deleteExisting,
                                boolean deleteOnExit) {
        // Dumps the whole buffer, since -1 means no line limit, and makes the rev copy because 300
        // is not -1; the size value is only ever compared with -1.
        writeLogWithOptions(identifier, logFileName, deleteExisting, deleteOnExit, -1, 300);
    }

    public static void writeLogWithOptions(String identifier, String logFileName, boolean deleteExisting,
                                           boolean deleteOnExit, int numberOfLines, int crashLogMaxSize) {
        BufferedWriter bufWriter = null;
        InputStream reverseInputStream = null;

        try {
            // getLogPath returns null when the folder cannot be made; new File(null) then throws
            // NullPointerException, which the catch below prints.
            String dir = getLogPath(logFileName);
            File logFile = new File(dir);

            if (deleteExisting) {
                if (logFile.exists()) {
                    logFile.delete();
                }
            }

            logFile.createNewFile();
            FlavorUtils.encryptFile(logFile);

            SimpleDateFormat date = new SimpleDateFormat(DATE_PATTERN);
            // The FileWriter opens in append mode, so without deleteExisting the header is added
            // after earlier content.
            bufWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufWriter.write("========= ");
            bufWriter.write(identifier);
            bufWriter.write(" at ");
            bufWriter.write(date.format(new Date()));
            bufWriter.write("\n");
            // Closed before logcat runs so the header reaches the file first; the close in finally
            // then repeats on an already closed writer, which BufferedWriter allows.
            bufWriter.close();

            String filter = getLogcatFilter();

            String[] logCmd = new String[] {"logcat", "-d", "-v", "time", "-r", LOG_BUFFER_SIZE, "-f", logFile.getAbsolutePath(), filter};
            // A numberOfLines other than -1 adds -t, which dumps only the most recent lines, for
            // example 200 gives "-t 200".
            if (numberOfLines != -1) {
                logCmd = new String[] {"logcat", "-d", "-v", "time", "-r", LOG_BUFFER_SIZE, "-f", logFile.getAbsolutePath(), "-t", numberOfLines + "", filter};
            }
            Runtime.getRuntime().exec(logCmd).waitFor();

            if (crashLogMaxSize != -1) {
                // copy the log to a sibling file with "rev" inserted before the extension
                reverseInputStream = FileUtils.openInputStream(new File(logFile.getAbsolutePath()));
                // The last four characters are taken as the extension, so
                // "movius_exception_log.txt" becomes "movius_exception_logrev.txt".
                File newCutFile =
                        new File(logFile.getAbsolutePath()
                                .substring(0, logFile.getAbsolutePath().length() - 4)
                                +"rev"
                                +logFile.getAbsolutePath().substring(logFile.getAbsolutePath().length() - 4));
                FileUtils.copyInputStreamToFile(reverseInputStream, newCutFile);
            }

            if (deleteOnExit) {
                // deleteOnExit removes the file only when the JVM terminates normally.
                logFile.deleteOnExit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException e) {
                    SecureLog.error(TAG, "IOException :" + e.getMessage());
                }
            }
            if (reverseInputStream != null) {
                try {
                    reverseInputStream.close();
                } catch (IOException e) {
                    SecureLog.error(TAG, "IOException :" + e.getMessage());
                }
            }
        }
    }

    // The members below are the names the callers use next to the ones above.

    /** Path of the debug log that stopLogging writes. */
    public static String getDefaultLogFile() {
        return MyIDsApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + TMP_DIR + DEBUG_LOG_FILE;
    }
}
