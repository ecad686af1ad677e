/*
 * After each web request, decides from the HTTP status whether the request should be retried. It
 * asks the application helper to fail over to another server when retries run out or the server
 * answers 404 or 503. retryCount and failedOver persist across calls, and a 200 resets both.
 */
package app.dispatch;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.webclientlibrary.ValidationChecks;

import app.log.SecureLog;

public class WebFailoverHandler implements ValidationChecks {

    private static final String TAG = "WebFailHandler";
    private static final int MAX_RETRY = 2;
    private int retryCount = 0;
    private boolean failedOver = false;

    private boolean failover() {
        boolean result;
        // The assignment inside the condition records the helper's result in failedOver while also
        // branching on it.
        if (failedOver = MyIDsApplication.getHelper().failover()) {
            SecureLog.warn(TAG, "failover() - Failed over");
            result = true;
        } else {
            SecureLog.warn(TAG, "failover() - No server to fail over to, or failover throttled.");
            result = false;
        }
        return result;
    }

    /**
     * Returns true to retry, either within the retry limit or after a successful failover. For
     * status -1, counts 0 and 1 allow retries, and the third consecutive -1 resets the count and
     * fails over. Other unlisted statuses return false and change nothing.
     */
    @Override
    public boolean isValidCode(int httpStatus) {
        SecureLog.debug(TAG, "webStatus(" + httpStatus + ")");
        boolean result = false;
        switch (httpStatus) {
            case 200:
                SecureLog.debug(TAG, "webStatus() - Status ok, resetting...");
                retryCount = 0;
                failedOver = false;
                break;
            case 404:
            case 503:
                result = failover();
                break;
            case -1:
                if (retryCount++ < MAX_RETRY) {
                    result = true;
                    SecureLog.warn(TAG, "webStatus() - Retry " + retryCount);
                } else {
                    SecureLog.warn(TAG, "webStatus() - Exceeds RETRY_MAX");
                    retryCount = 0;
                    result = failover();
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Seeds retryCount from rangeTotal before the check, so rangeTotal 2 with status -1 fails over
     * at once.
     */
    @Override
    public boolean isValidRange(int httpStatus, int rangeTotal) {
        retryCount = rangeTotal;
        return isValidCode(httpStatus);
    }

}
