/*
 * Decides, each time an activity resumes, whether to show the password lock screen, using static
 * state shared across the app: the last-active timestamp, the active flag and the current activity
 * name, plus the application-wide MyIDsApplication.knownNumbers collection. setCurrentActivity
 * records each activity visit and refreshes the timestamp. onActivityResumed then applies several
 * gates in order: no call in progress, no pending photo capture, and a trigger such as the app
 * returning from the background, a pending lock or a lock request. It then compares idle time with
 * TIMEOUT and skips the password-related screens. showPasswordScreen marks the lock as pending and
 * launches PasswordActivity.
 */
package com.sydera.myids.util;

import android.content.Intent;
import android.os.Handler;

import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.PasswordActivity;

/**
 * LockScreenController is responsible for decision making, on screen lock by controlling PasswordActivity
 * Application can also be secured for Individual activities also
 *
 */
public class LockScreenController {

    public static String TAG = "LockScreenController";

    /**
     * Idle time in milliseconds after which application is to be locked.
     */
    public static final long TIMEOUT = 300;

    /**
     * Holds last activity visit time on milliseconds
     */
    private static long lastActiveTime;

    /**
     * When set, the security screen is not shown on resume
     */
    private static boolean active = false;

    /*
     * Hold current activity name
     */
    private static String currentActivity = "";

    /**
     * Identify password is correct or not
     */
    public static boolean isPasswordCorrect(String password) {
        // Compares by exact, case-sensitive String.equals with the stored setting, so a null
        // stored password gives false, while a null argument throws NullPointerException.
        boolean value;
        final String correctPassword = MyIDsApplication.getMainConfig().getSettings().getScreenLockPassword();
        SecureLog.infoStrict(TAG, "Verifying password");
        if (password.equals(correctPassword)) {
            value = true;
        } else {
            value = false;
        }
        return value;
    }

    /**
     * Set current active activity
     */
    public static void setCurrentActivity(String actname, boolean isActive) {
        // The flag is stored before any name check, so it is updated even for the skipped internal
        // activity.
        active = isActive;
        if (!actname.equalsIgnoreCase("GDInternalActivity")) {
            // This checks the previous activity, because currentActivity is overwritten only at
            // the end. After HomeActivity, the next visit neither refreshes lastActiveTime nor
            // adds its name; the visit after that does.
            if (!currentActivity.equalsIgnoreCase("HomeActivity")) {
                lastActiveTime = System.currentTimeMillis();
                MyIDsApplication.knownNumbers.add(actname);
            }
        }
        currentActivity = actname;
    }

    /**
     * Method to decide display security screen
     */
    public static void onActivityResumed(String actname) {
        SecureLog.info(TAG, "onActivityResumed method called");
        // While the SIP call observer counts one or more calls, no lock decision is made.
        if (com.sydera.myids.service.receivers.SipCallObserver.getCallCount() <= 0l) {
            SecureLog.debug(TAG, "Call is not in progress...!!");
            // photoCaptured is a one-shot skip: the else branch clears it, so only the first
            // resume after a capture is exempt.
            if (!com.sydera.myids.ui.util.PhotoFileHelper.photoCaptured) {
                SecureLog.info(TAG, "Application is not calling Camera not either Gallery");
                SecureLog.info(TAG, "Application background status: " + !MyIDsApplication.hasActiveActivities());
                SecureLog.info(TAG, "Number of times attempted password: " + MyIDsApplication.getMainConfig().getSettings().isLockPending());
                // A lock is considered only when no activities are active, a lock is pending in
                // settings, or DeviceUtil has requested one.
                if (!MyIDsApplication.hasActiveActivities() || MyIDsApplication.getMainConfig().getSettings().isLockPending() || DeviceUtil.lockRequested) {

                    // The pending flag is cleared before deciding, so it triggers at most one
                    // check; showPasswordScreen sets it again if the lock is still enabled.
                    MyIDsApplication.getMainConfig().getSettings().setLockPending(false);

                    SecureLog.debug(TAG, "Application is not in foreground");

                    long delta = getIdleTime();

                    // When the initial configuration has a pending lock or has used up its
                    // password attempts, Start and Home register the names needed by the check
                    // below. They also force delta to a fixed value far above TIMEOUT, so the idle
                    // check passes.
                    if ((MyIDsApplication.getMainConfig().getInitialConfig().isLockPending() ||
                            MyIDsApplication.getMainConfig().getInitialConfig().isPasswordFiveAttemptsOver()) && (actname.equalsIgnoreCase("StartActivity") || actname.equalsIgnoreCase("HomeActivity"))) {
                        if (actname.equalsIgnoreCase("StartActivity")) {
                            MyIDsApplication.knownNumbers.add("StartActivity");
                        } else {
                            MyIDsApplication.knownNumbers.add("HomeActivity");
                            MyIDsApplication.knownNumbers.add("MessageDetailsActivity");
                        }
                        delta = 1234567890;
                    }

                    // The lock request is consumed here, so it forces the lock on this resume
                    // only.
                    if (DeviceUtil.lockRequested) {
                        DeviceUtil.lockRequested = false;
                        delta = 1234567890;
                    }

                    // Only activities recorded in knownNumbers, which setCurrentActivity fills
                    // from visits, or the two named screens can lock.
                    if (MyIDsApplication.knownNumbers.contains(actname) || actname.equalsIgnoreCase("HomeActivity") || actname.equalsIgnoreCase("MessageDetailsActivity")) {
                        SecureLog.debug(TAG, "Lock activity has this activity: " + actname);
                        SecureLog.info(TAG, "Application last active timestamp: " + getIdleTime());

                        // Delta is in milliseconds. For example, a resume 500 ms after the last
                        // activity gives 500 > 300, so the lock proceeds, while a resume after 200
                        // ms does not.
                        if ((delta) > TIMEOUT) {
                            if (!active) {
                                SecureLog.debug(TAG, "Application is not active");
                                SecureLog.info(TAG, "getPasswordScreenLock is " + MyIDsApplication.getMainConfig().getSettings().isPasswordScreenLock());
                                if (MyIDsApplication.getMainConfig().getSettings().isPasswordScreenLock()) {
                                    SecureLog.debug(TAG, "Password is on in Settings.");
                                    // The no-argument Handler posts to the calling thread's
                                    // Looper, so showPasswordScreen runs there 100 ms later rather
                                    // than during this resume.
                                    if (actname.equals("AncillaryActivity")) {
                                        // delay showing the security screen
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                SecureLog.debug(TAG, "Inside Handler to call showPasswordScreen");
                                                showPasswordScreen();
                                            }
                                        }, 100);

                                    } else if (actname.equals("PasswordActivity")) {
                                        SecureLog.info(TAG, "This is PasswordActivity so No need to show security screen");
                                    } else if (actname.equals("AppProtectionActivity")) {
                                        SecureLog.info(TAG, "This is AppProtectionActivity so No need to show security screen");
                                    } else if (actname.equals("SecuritySettingsActivity")) {
                                        SecureLog.info(TAG, "This is SecuritySettingsActivity so No need to show security screen");
                                    } else if (actname.equals("PasswordResetActivity")) {
                                        SecureLog.info(TAG, "This is PasswordResetActivity so No need to show security screen");
                                    } else if (actname.equals("PasswordHintActivity")) {
                                        SecureLog.info(TAG, "This is PasswordHintActivity so No need to show security screen");
                                    } else {
                                        SecureLog.info(TAG, "LockScreen onResume else condition");
                                        // The background flag suppresses one lock and is then
                                        // cleared.
                                        if (MyIDsApplication.isInBackground()) {
                                            SecureLog.info(TAG, "No need to show Security screen");
                                            MyIDsApplication.setInBackground(false);
                                        } else {
                                            SecureLog.info(TAG, "ClassName is not  equal to AncillaaryActivity - calling showPasswordScreen");
                                            showPasswordScreen();
                                        }
                                    }
                                } else {
                                    SecureLog.debug(TAG, "Application has not set security password");
                                }
                            } else {
                                SecureLog.debug(TAG, "Currently application is active mode");
                            }
                        } else {
                            SecureLog.debug(TAG, "Application duration time not exceeded for this activity: " + actname);
                        }

                    } else {
                        SecureLog.debug(TAG, "Lock activity has not this activity: " + actname);
                    }

                } else {
                    SecureLog.debug(TAG, "Application is in foreground");
                }

            } else {
                com.sydera.myids.ui.util.PhotoFileHelper.photoCaptured = false;
                SecureLog.info(TAG, "Application is calling Camera or Gallery");
            }
        } else {
            SecureLog.debug(TAG, "Call is in progress..!!");
        }
        // The flag is cleared on every path, so it affects only the resume during which it was
        // seen.
        if (MyIDsApplication.isInBackground()) {
            SecureLog.info(TAG, "Dont show security screen after this functionality");
            MyIDsApplication.setInBackground(false);
        }
    }

    /**
     * Move the last active time forward by the timeout
     */
    public static void extendLockTimeout() {
        // This places lastActiveTime in the future, so getIdleTime is negative at first. It
        // reaches 0 after 300 ms and exceeds TIMEOUT only after about 600 ms.
        lastActiveTime = System.currentTimeMillis() + TIMEOUT;
    }

    /**
     * Return password Hint
     */
    public static String getPasswordHint() {
        String strPwdHint = MyIDsApplication.getMainConfig().getSettings().getPasswordHint();
        // The hint is returned as stored, including null if the setting holds none.
        SecureLog.infoStrict(TAG, " Password Hint : " + strPwdHint);
        return strPwdHint;
    }

    /**
     * Show Password Screen
     */
    public static void showPasswordScreen() {
        SecureLog.info(TAG, "showPasswordScreen ");
        SecureLog.info(TAG, "App is Alive " + MyIDsApplication.isInForegroundState());
        SecureLog.info(TAG, "App is in foreground " + DeviceUtil.isAppInForeground());
        // The pending flag is persisted even if the launch below is skipped, so the next resume
        // retries the lock through the check in onActivityResumed.
        if (MyIDsApplication.getMainConfig().getSettings().isPasswordScreenLock()) {
            MyIDsApplication.getMainConfig().getSettings().setLockPending(true);
            MyIDsApplication.getMainConfig().getSettings().saveSettings();
        }
        if (MyIDsApplication.isInForegroundState() && DeviceUtil.isAppInForeground() && MyIDsApplication.getMainConfig().getSettings().isPasswordScreenLock()) {
            Intent securityScreenIntent = new Intent(MyIDsApplication.getContext(), PasswordActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            securityScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyIDsApplication.getContext().startActivity(securityScreenIntent);
        }
    }

    public static long getIdleTime() {
        // lastActiveTime starts at 0, so before the first recorded visit this returns the full
        // epoch time and always exceeds TIMEOUT.
        return (System.currentTimeMillis() - lastActiveTime);
    }
}
