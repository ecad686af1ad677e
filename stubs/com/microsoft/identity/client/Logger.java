/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. There is no account on this device and no sign-in page: an interactive request ends as a
 * user cancelling it, a silent one with MsalUiRequiredException. It never hands out a token.
 * Keeps the settings; this stand-in has nothing of its own to log. */
package com.microsoft.identity.client;

public final class Logger {
    public enum LogLevel { ERROR, WARNING, INFO, VERBOSE }

    private static final Logger INSTANCE = new Logger();

    private ILoggerCallback externalLogger;
    private boolean enablePII;
    private LogLevel logLevel = LogLevel.WARNING;

    private Logger() {}

    public static Logger getInstance() { return INSTANCE; }

    public void setExternalLogger(ILoggerCallback callback) { externalLogger = callback; }

    public void setEnablePII(boolean enablePII) { this.enablePII = enablePII; }

    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }
}
