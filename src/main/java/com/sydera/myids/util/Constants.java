/*
 * Collects shared string keys, status values, timeouts, ports and nested groups of mode codes used
 * across the app. Most members are compile-time constants. A few static fields are not final and
 * act as process-wide mutable state that any class can change.
 */
package com.sydera.myids.util;

/**
 * Constants for handling data
 */
public class Constants {

    public static final String SSL_EXCEPTION = "SSLException";
    public static final String SSL_PROTOCOL_EXCEPTION = "SSLProtocolException";
    public static final String SSL_HANDSHAKE_EXCEPTION = "SSLHandshakeException";

    public static final String CALL_TYPE = "call";
    public static final String SMS_TYPE = "SMS";
    public static final String VALID_STATUS = "valid";
    public static final String INVALID_STATUS = "invalid";
    public static final String REDEEMED_STATUS = "redeemed";
    public static final String CONTACT_TYPE = "contact";
    public static final String OUT_QUEUED_STATUS = "out_queued";
    /**
     * A string, not a number; compare it with equals, as with ONE and ZERO below.
     */
    public static final String ONE_TEXT="1";

    public static final String CM_NUMBER_KEY = "CM_NUMBER";
    public static final String CM_IDENTITY_KEY = "CM_IDENTITY";
    /**
     * Three '@' characters used as a field separator inside composed strings.
     */
    public static final String TRIPLE_AT_DELIMITER = "@@@";
    public static final String SEPARATOR = ", ";
    public static final String PREFIX_KEY = "prefix";
    public static final String EVENT_TIME_KEY = "EVENT_TIME";

    // Network types
    public static final String WIFI_TYPE = "wifi";
    public static final String CELLULAR_TYPE = "cellular";

    public static final String APP_PACKAGE="com.sydera.multilineforintune";
    public static final String GMS_PACKAGE="com.google.android.gms";

    public static final String PRIVATE_TYPE = "private";
    public static final String FULL_TYPE = "full";
    public static final String GENERAL_TYPE = "general";

    public static final String ID_COLUMN = "_id";
    /**
     * Port number as an int.
     */
    public static final int FIXED_PORT=3333;
    public static final String ANDROID_PLATFORM="android";
    /**
     * A double equal to 2,000,000.
     */
    public static final double maxSizeLimit = 2E06;
    /**
     * Not final: -1 is the starting value, and code elsewhere can overwrite it, so it is shared
     * mutable state.
     */
    public static long lastEventId = -1L;

    /**
     * Negative values, so they do not overlap with non-negative results or counts.
     */
    public static final int ERROR_CODE_1001 = -1001;
    public static final int ERROR_CODE_1002 = -1002;

    /**
     * All timeout values are in milliseconds, for example 30000 is 30 seconds.
     */
    public static final int MEDIUM_TIMEOUT_MS = 3000;
    public static final int SHORT_TIMEOUT_MS = 4000;
    public static final int CONNECT_TIMEOUT_MS = 8000;
    public static final int LONG_TIMEOUT_MS = 30000;

    public static final boolean ENABLED_FLAG=true;
    public static final boolean DISABLED_FLAG=false;
    public static final String CONNECTION_TIMED_OUT_MESSAGE="Connection timed out";

    public static final String ONE = "1";
    public static final String ZERO = "0";

	public static final String SMS_REPORT_EVENT="SMSREPORT";
    public static final String PARALLEL_MODE="parallel";

    /**
     * Starts with a dot so it can be appended directly to a host label.
     */
    public static final String DOMAIN_SUFFIX = ".provider.example";


    public static final String SILENT_MODE="Silent";

    /**
     * Runtime switches, not constants; they start false and any class can change them.
     */
    public static boolean debugLoggingEnabled=false;
    public static boolean secureModeEnabled=false;
    public static boolean fallbackEnabled=false;

    /**
     * Members of a nested interface are implicitly public static final, so these read as
     * Constants.RouteMode.ROUTE_ENABLED. The defined values are 0, 1 and 3.
     */
    public interface RouteMode {
        long ROUTE_DISABLED = 0L;
        long ROUTE_ENABLED = 1L;
        long ROUTE_FALLBACK = 3L;
    }

    public interface  RetryMode {
        long RETRY_NONE = 0L;
        long RETRY_ONCE = 1L;
        long RETRY_TWICE = 2L;
    }

    /**
     * Each scheme is paired with its port: http with 8020 and https with 8021.
     */
    public interface ProxyEndpoints {
        String  HTTP_SCHEME = "http";
        int     HTTP_PORT = 8020;
        String  HTTPS_SCHEME = "https";
        int     HTTPS_PORT = 8021;
    }

    public interface  ToggleState {
        long STATE_OFF = 0L;
        long STATE_ON = 1L;
    }

    public interface TransportProtocol {
        String TLS = "tls";
        String UDP = "udp";
    }

    /**
     * Hyphenated string values, compared as exact text.
     */
    public interface  DataChannelMode {
        String DATA_CHANNEL = "data-channel";
        String DEFAULT_MODE = "default";
        String DATA_CHANNEL_WITH_FALLBACK = "data-channel-with-fallback";
    }
}
