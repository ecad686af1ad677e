/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. No sign-in page: an interactive request signs in the account that it names, else the one that
 * the system property msal.account names (PublicClientApplication tells how).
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
