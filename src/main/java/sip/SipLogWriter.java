package sip;

import app.log.SecureLog;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class SipLogWriter extends LogWriter {
    private static final String TAG = "SipLogWriter";

    @Override
    public void write(LogEntry entry)
    {
        // Exceptions are caught so that writing a log entry never throws back to the caller.
        try {
            // native SIP log output is printed only when logging is enabled
            if (SecureLog.isLoggingEnabled()) {
                System.out.println(entry.getMsg());
            }
        } catch (Exception e){
            SecureLog.error(TAG, "SipLogWriter write exception: "+e.getMessage());
        }
    }
}
