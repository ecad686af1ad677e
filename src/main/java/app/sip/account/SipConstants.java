/*
 * Groups the integer codes that the SIP layer uses as nested constant interfaces. They cover media
 * types, call feature flags, registration, connection, call and account states, log levels, audio
 * routes, player modes and SIP response codes. SipManager implements the interface so it can use
 * the names unqualified, and SipCall compares live response codes with SipStatusCode.
 */
package app.sip.account;

public interface SipConstants {

    /**
     * Plain selectors rather than bits: NONE, AUDIO and VIDEO are distinct values, and no name
     * stands for audio with video.
     */
    interface MediaType {
        int NONE = 0;
        int AUDIO = 1;
        int VIDEO = 2;
    }


    /**
     * Each flag is a distinct power of two, so features combine with bitwise OR and are tested
     * with AND; for example ENABLE_AUDIO | ENABLE_DTMF is 9, and 9 & ENABLE_HOLD is 0, so hold is
     * off.
     */
    interface CallFlags {
        int ENABLE_AUDIO = 1;
        int ENABLE_VIDEO = 2;
        int ENABLE_TEXT = 4;
        int ENABLE_DTMF = 8;
        int ENABLE_HOLD = 16;
        int ENABLE_TRANSFER = 32;
        int ENABLE_RECORD = 64;
    }

    interface RegistrationState {
        int UNREGISTERED = 0;
        int REGISTERED = 1;
        int FAILED = 2;
        int PENDING = 3;
    }

    interface ConnectionState {
        int IDLE = 0;
        int DIALING = 1;
        int RINGING = 2;
        int CONNECTED = 3;
        int HELD = 4;
        int TRANSFERRING = 5;
        int ENDED = 6;
    }

    interface PresenceState {
        int IDLE = 0;
        int ACTIVE = 1;
        int ENDED = 2;
    }

    interface CallState {
        int NULL = 0;
        int CALLING = 1;
        int INCOMING = 2;
        int EARLY = 3;
        int CONNECTING = 4;
    }


    /**
     * INPUT and OUTPUT share the values of DEFAULT_INPUT and DEFAULT_OUTPUT (0 and 1), so a stored
     * value cannot tell the two names apart.
     */
    interface AudioRoute {
        int DEFAULT_INPUT = 0;
        int DEFAULT_OUTPUT = 1;
        int INPUT = 0;
        int OUTPUT = 1;
    }

    interface AccountState {
        int OFFLINE = 0;
        int ONLINE = 1;
        int REGISTERING = 2;
        int FAILED = 3;
        int UNREGISTERING = 4;
    }

    /**
     * Levels rise with verbosity, so a test such as level >= INFO admits INFO and DEBUG.
     */
    interface LogLevel {
        int ERROR = 0;
        int WARN = 1;
        int INFO = 2;
        int DEBUG = 3;

    }

    /**
     * DEFAULT and NORMAL are both 0, so the default mode is the normal one.
     */
    interface PlayerMode {
        int DEFAULT = 0;
        int NORMAL = 0;
        int SPECIAL = 1;
    }

    /**
     * Numeric SIP response codes in no particular order: 1xx provisional, 2xx success, 3xx
     * redirect, 4xx to 6xx failures. Two pairs share values (TIMEOUT_ALT and REQUEST_TIMEOUT are
     * 408, SERVICE_UNAVAILABLE_ALT and SERVICE_UNAVAILABLE are 503), so one switch cannot use both
     * names of a pair as case labels.
     */
    interface SipStatusCode {
        int PRECONDITION_FAILURE = 580;
        int NONE = 0;
        int UNSUPPORTED_URI_SCHEME = 416;
        int BAD_EXTENSION = 420;
        int EXTENSION_REQUIRED = 421;
        int SESSION_TIMER_TOO_SMALL = 422;
        int INTERVAL_TOO_BRIEF = 423;
        int TEMPORARILY_UNAVAILABLE = 480;
        int CALL_DOES_NOT_EXIST = 481;
        int LOOP_DETECTED = 482;
        int TOO_MANY_HOPS = 483;
        int ADDRESS_INCOMPLETE = 484;
        int AMBIGUOUS = 485;
        int BUSY_HERE = 486;
        int REQUEST_TERMINATED = 487;
        int NOT_ACCEPTABLE_HERE = 488;
        int BAD_EVENT = 489;
        int REQUEST_UPDATED = 490;
        int REQUEST_PENDING = 491;
        int SECURITY_AGREEMENT_REQUIRED = 494;
        int INTERNAL_SERVER_ERROR = 500;
        int NOT_IMPLEMENTED = 501;
        int BAD_GATEWAY = 502;
        int SERVICE_UNAVAILABLE = 503;
        int SERVER_TIMEOUT = 504;
        int VERSION_NOT_SUPPORTED = 505;
        int MESSAGE_TOO_LARGE = 513;
        int BUSY_EVERYWHERE = 600;
        int TRYING = 100;
        int DECLINE = 603;
        int RINGING = 180;
        int NOT_EXIST_ANYWHERE = 604;
        int CALL_BEING_FORWARDED = 181;
        /**
         * NOT_ACCEPTABLE is the 606 global failure; the 406 client error is NOT_ACCEPTABLE2.
         */
        int NOT_ACCEPTABLE = 606;
        int QUEUED = 182;
        int TIMEOUT_ALT = 408;
        /**
         * SipCall.onCallMediaState compares the last status with this code to flag an early dialog
         * with session progress.
         */
        int SESSION_PROGRESS = 183;
        int SERVICE_UNAVAILABLE_ALT = 503;
        int OK = 200;
        /**
         * Not a response code: Integer.MAX_VALUE, larger than any real status.
         */
        int INFINITE = Integer.MAX_VALUE;
        int ACCEPTED = 202;
        int MULTIPLE_CHOICES = 300;
        int MOVED_PERMANENTLY = 301;
        int MOVED_TEMPORARILY = 302;
        int USE_PROXY = 305;
        int ALTERNATIVE_SERVICE = 380;
        int BAD_REQUEST = 400;
        int UNAUTHORIZED = 401;
        int PAYMENT_REQUIRED = 402;
        int FORBIDDEN = 403;
        int NOT_FOUND = 404;
        int METHOD_NOT_ALLOWED = 405;
        int NOT_ACCEPTABLE2 = 406;
        int PROXY_AUTHENTICATION_REQUIRED = 407;
        int REQUEST_TIMEOUT = 408;
        int GONE = 410;
        int REQUEST_ENTITY_TOO_LARGE = 413;
        int REQUEST_URI_TOO_LONG = 414;
        int UNSUPPORTED_MEDIA_TYPE = 415;
    }
}
