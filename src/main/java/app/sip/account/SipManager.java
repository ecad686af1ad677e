/*
 * Drives the pjsua2 SIP stack through a single instance. It loads the native libraries, builds the
 * shared endpoint and its transport, adds the device account, and places, answers, holds, merges
 * and ends calls that it tracks by far number. Startup runs through startStack: setMediaHandler,
 * createEndpoint, setObserver, startLibrary (libCreate, libInit, transport, libStart), then
 * addAccount; destroyAccounts takes this down again. The static endpoint and callListener are
 * shared with SipCall, whose media and state callbacks use them directly. Errors from the stack
 * are logged and absorbed, leaving callers with null, false, 0 or an early return.
 */
package app.sip.account;

import android.text.TextUtils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IntVector;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.SWIGTYPE_p_void;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.log.SecureLog;
import app.sip.SipService;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.service.receivers.SipCallObserver;
import sip.SipEndpoint;
import sip.SipLogWriter;
import sip.media.MediaHandler;
import sip.observer.NullObserver;
import sip.observer.SipCallController;
import sip.observer.SipObserver;

public class SipManager implements SipCallController, SipConstants {
    private static final String TAG = "PjSipLoader";
    /**
     * Shared by SipManager and every SipCall; null before createEndpoint and after
     * destroyEndpoint, so each user checks it first.
     */
    public static SipEndpoint endpoint;
    /**
     * Receives call events from SipCall; setObserver also hands it to the endpoint, and
     * destroyEndpoint swaps in a NullObserver so later events still have a receiver.
     */
    public static SipObserver callListener;
    /**
     * Native transport handle given through setTransport; shutDownTransports needs it, while
     * createTransports only stores the numeric id.
     */
    private SWIGTYPE_p_void transport;
    private int transportId;
    public ArrayList<SipAccount> accounts = new ArrayList<>();
    /**
     * Media settings from setMediaHandler; startLibrary and createTransports read them, so they
     * must be set before the stack starts.
     */
    private MediaHandler config;
    private EpConfig epConfig = new EpConfig();
    private int transportStatusCode;
    private SipLogWriter logWriter;

    static {
        // Runs once when the class is first used; the shared C++ runtime is loaded before pjsua2,
        // which depends on it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("pjsua2");
        System.out.println("Library loaded");
    }

    /**
     * Closes each transport the endpoint lists. Returns true only when an endpoint exists and no
     * close throws; the finally block logs the final result on every path.
     */
    public boolean closeTransports() {
        boolean result;
        result = false;
        try {
            if (endpoint != null) {
                IntVector transportIds = endpoint.transportEnum();
                for (int i = 0; i < transportIds.size(); i++) {
                    int id = transportIds.get(i);
                    endpoint.transportClose(id);
                }
                result = true;
                return true;
            }
            return false;
        } catch (Exception e) {
            SecureLog.error(TAG, "closeTransports exception: " + e.getMessage());
            return result;
        } finally {
            SecureLog.infoRedacted(TAG, "closeTransports() returns " + result);
        }
    }

    /**
     * Builds one transport, TLS when the media handler says secure and UDP otherwise. When a media
     * handler is set, TLS settings that verify both sides and name its certificate file go on the
     * config. If creation fails, or there is no endpoint, the id from an earlier call is returned
     * unchanged.
     */
    public int createTransports(String localNameHint) {
        try {
            SecureLog.infoRedacted(TAG, "entering createTransports()");
            SecureLog.infoStrict(TAG, "createTransports(" + localNameHint + ")");
            TransportConfig udp = new TransportConfig();
            if (this.config != null) {
                TlsConfig tlsConfig = new TlsConfig();
                tlsConfig.setVerifyClient(true);
                tlsConfig.setVerifyServer(true);
                tlsConfig.setCertFile(this.config.getCertFile());
                udp.setTlsConfig(tlsConfig);
            }

            // A null or empty hint leaves the bound address at its default.
            if (!TextUtils.isEmpty(localNameHint)) {
                udp.setBoundAddress(localNameHint);
            }
            if (endpoint != null) {
                if (this.config.isSecure()) {
                    this.transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, udp);
                } else {
                    this.transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, udp);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "createTransports exception: " + e.getMessage());
        }
        SecureLog.infoRedacted(TAG, "createTransports() transportId " + this.transportId);
        return this.transportId;
    }

    public void destroyEndpoint() {
        try {
            Runtime.getRuntime().gc();
            // libDestroy runs only when libGetState reports 4, while the Java wrapper is deleted
            // whenever an endpoint exists.
            if (endpoint != null && endpoint.libGetState() == 4) {
                endpoint.libDestroy();
            }
            if (endpoint != null) {
                endpoint.delete();
            }
            endpoint = null;
            callListener = new NullObserver();
        } catch (Exception e) {
            SecureLog.error(TAG, "exception during deinit of sip :" + e.getMessage());
        }
    }


    /**
     * Only drops the account from the list; the pjsua account stays until delete is called on it,
     * as destroyAccounts does.
     */
    public void removeAccount(SipAccount acc) {
        try {
            if (accounts != null) {
                accounts.remove(acc);
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "delAcc exception: " + ex.getMessage());
        }

    }

    public SipEndpoint getEndpoint() {
        return endpoint;
    }

    public MediaHandler getConfig() {
        return this.config;
    }

    public SWIGTYPE_p_void getTransport() {
        return transport;
    }

    public int getTransportId() {
        return transportId;
    }

    public int getTransportStatusCode() {
        return transportStatusCode;
    }

    public boolean isEnabled() {
        // hasAccount returns true for any id, so this is always true and startLibrary's check
        // passes whenever an endpoint exists.
        return hasAccount(null);
    }

    public void setTransport(SWIGTYPE_p_void transportHandle) {
        transport = transportHandle;
    }

    public void setTransportId(int id) {
        transportId = id;
    }

    public void setTransportStatusCode(int code) {
        transportStatusCode = code;
    }

    /**
     * Needs both the endpoint and a handle from setTransport; returns false without either one or
     * when the shutdown throws.
     */
    public boolean shutDownTransports() {
        boolean result = false;
        try {
            SecureLog.info(TAG, "shutDownTransports getTransportStatusCode: " + getTransportStatusCode());
            if (endpoint == null || getTransport() == null) {
                SecureLog.info(TAG, "shutDownTransports getTransport is null ");
            } else {
                endpoint.transportShutdown(getTransport());
                result = true;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "shutDownTransports exception: " + e.getMessage());
        }
        SecureLog.infoRedacted(TAG, "shutDownTransports() returns " + result);
        return result;
    }

    /**
     * Counts the endpoint's live transports; the result is 0 without an endpoint or when
     * enumeration fails.
     */
    public long getTransportCount() {
        long count = 0;
        try {
            if (getEndpoint() == null) {
                SecureLog.error(TAG, "No endpoint!");
            }
            if (getEndpoint() != null) {
                count = getEndpoint().transportEnum().size();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Could not get transports: ", e);
        }
        SecureLog.infoRedacted(TAG, "Sip Transport Count: " + count);
        return count;
    }

    @Override
    public void setObserver(SipObserver observer) {
        callListener = observer;
        endpoint.observer = callListener;
    }


    @Override
    public void createEndpoint() {
        if (endpoint == null) {
            endpoint = new SipEndpoint();
        }
    }


    @Override
    public void startLibrary(boolean mainThreadOnly) {
        try {
            if (endpoint != null && isEnabled()) {
                try {
                    endpoint.libCreate();
                } catch (Exception e) {
                    SecureLog.error(TAG, "endpoint.libCreate exception: " + e.getMessage());
                    return;
                }
                if (epConfig == null) {
                    epConfig = new EpConfig();
                }
                if (epConfig != null) {
                    epConfig.getLogConfig().setLevel(getConfig().getLogLevel());
                    epConfig.getLogConfig().setConsoleLevel(getConfig().getLogLevel());
                    LogConfig log_cfg = epConfig.getLogConfig();
                    logWriter = new SipLogWriter();
                    if (logWriter != null) {
                        log_cfg.setWriter(logWriter);
                    }
                    // strip carriage return and newline from each log line
                    log_cfg.setDecor(log_cfg.getDecor() & (~(pj_log_decoration.PJ_LOG_HAS_CR | pj_log_decoration.PJ_LOG_HAS_NEWLINE)));
                    UaConfig ua_cfg = epConfig.getUaConfig();
                    ua_cfg.setUserAgent(getConfig().getUserAgent());
                    // One worker thread by default; with mainThreadOnly this becomes no worker
                    // threads, and events are handled on the library's main thread.
                    ua_cfg.setThreadCnt(1);
                    if (this.config != null) {
                        ua_cfg.setStunServer(this.config.getStunServer());
                    }
                    if (mainThreadOnly) {
                        ua_cfg.setThreadCnt(0);
                        ua_cfg.setMainThreadOnly(true);
                    }
                    try {
                        endpoint.libInit(epConfig);
                    } catch (Exception e) {
                        SecureLog.error(TAG, "endpoint.libInit exception: " + e.getMessage());
                        return;
                    }
                    // The transport is created after libInit and before libStart; the null hint
                    // leaves the bound address unset.
                    transportId = createTransports(null);
                    try {
                        endpoint.libStart();
                    } catch (Exception e) {
                        SecureLog.error(TAG, "endpoint.libStart exception: " + e.getMessage());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "SipApp init exception: " + e.getMessage());
        }

    }


    @Override
    public SipAccount addAccount(String domain, String uriScheme, long sipPort, String accountId, String password, String username, boolean secureTransport, int timeoutSec) {
        SipAccount acc;
        try {
            acc = new SipAccount(domain, uriScheme, sipPort, accountId, password, username, secureTransport, timeoutSec);
            if (acc.getConfig() != null) {
                SecureLog.infoRedacted(TAG, "addAcc  request created");
                acc.setRequestSent("addAcc()", true);
                acc.create(acc.getConfig());
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "addAcc exception: " + e.getMessage());
            return null;
        }
        if (accounts != null) {
            accounts.add(acc);
        }
        return acc;
    }


    @Override
    public boolean hasAccount(String accountId) {
        return true;
    }


    @Override
    public boolean answerCall(SipAccount acc, String strCallId) {
        return false;
    }

    @Override
    public void setMediaHandler(MediaHandler config) {
        this.config = config;
    }

    @Override
    public boolean declineCall(SipAccount acc, String strCallId) {
        return false;
    }

    /**
     * Hangs up every call of the shared endpoint.
     */
    @Override
    public void hangupAll() {
        try {
            if (endpoint != null) {
                endpoint.hangupAllCalls();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "hangupAll exception: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // The app's SIP line: one instance, one account (the device's SIP login), and the calls
    // keyed by the far number that SipCallObserver keys its call records by.
    // ---------------------------------------------------------------------------------------

    private static SipManager instance;
    /**
     * Calls by far number.
     */
    static final Map<String, SipCall> calls = new HashMap<>();
    /**
     * Instant messages sent and waiting for their delivery status, by message body.
     */
    public static final Map<String, MessageRecord> pendingMessages = new HashMap<>();
    /**
     * Number and SLS of a call held back for the emergency audio permission, read through
     * getPendingDialNumber and getPendingSls; tryVettedCall clears both.
     */
    private static String pendingDialNumber;
    private static String pendingSls;
    /**
     * Running total of the adjustCallVolume deltas, shared by all calls; destroyAccounts does not
     * reset it.
     */
    private static float volumeBoost;
    /**
     * Raised when a call is placed or answered; placeCall's failure path and destroyAccounts lower
     * it, and setInProgress lets other code set it.
     */
    private boolean inProgress;

    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized SipManager getInstance() {
        if (instance == null) {
            instance = new SipManager();
        }
        return instance;
    }

    /**
     * Asks the SIP service to start the stack (or re-register when it runs).
     */
    public void startSip(String tag) {
        SipService.getInstance().startSipStack(tag, false);
    }

    /**
     * Creates the endpoint, starts the library and adds the device account, which registers at
     * the SIP address of the global settings ("host" or "host:port"). The port defaults to 5061
     * for a secure transport and 5060 otherwise.
     */
    public void startStack(String login, String password, int interval) {
        try {
            GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
            boolean secure = settings.isSecureSip();
            String address = settings.getSipAddress();
            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(login)) {
                SecureLog.error(TAG, "startStack: no SIP address or login");
                return;
            }
            // For example, "host:5070" gives port 5070 and address "host", while "host" alone
            // keeps 5061 or 5060. lastIndexOf takes the last colon, and colon > 0 ignores a colon
            // in first place. A non-numeric port throws NumberFormatException, which the outer
            // catch logs, and nothing starts.
            long port = secure ? 5061 : 5060;
            int colon = address.lastIndexOf(':');
            if (colon > 0) {
                port = Long.parseLong(address.substring(colon + 1).trim());
                address = address.substring(0, colon);
            }
            // The media handler is set before startLibrary, which reads its log level, user agent
            // and STUN server.
            setMediaHandler(new MediaHandler(SecureLog.isLoggingEnabled() ? 4 : 0, userAgent(),
                    settings.getStunAddress(), secure, null));
            createEndpoint();
            // setObserver relies on the endpoint made by the line above.
            setObserver(new SipEventObserver(this));
            startLibrary(false);
            // The login serves as both account id and user name, and interval is passed as the
            // account's timeout.
            addAccount(address, secure ? "sips:" : "sip:", port, login, password, login, secure, interval);
        } catch (Exception e) {
            SecureLog.error(TAG, "startStack exception: " + e.getMessage());
        }
    }

    /**
     * Package name and versionName joined by a slash; just the package name when the version
     * cannot be read.
     */
    private static String userAgent() {
        Context context = MyIDsApplication.getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return context.getPackageName() + "/" + info.versionName;
        } catch (Exception e) {
            return context.getPackageName();
        }
    }

    /**
     * The first account in the list is the device account; null before addAccount succeeds or
     * after destroyAccounts.
     */
    private static SipAccount account() {
        SipManager manager = getInstance();
        return manager.accounts.isEmpty() ? null : manager.accounts.get(0);
    }

    /**
     * Re-sends REGISTER for every account.
     */
    public void registerAccounts() {
        // Iterates a copy so the list may change during the loop without
        // ConcurrentModificationException, and one account's failure does not stop the rest.
        for (SipAccount acc : new ArrayList<>(accounts)) {
            try {
                acc.modifyAccount();
            } catch (Exception e) {
                SecureLog.error(TAG, "registerAccounts exception: " + e.getMessage());
            }
        }
    }

    public boolean isCallInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * The registration state of the device account (SipAccount.STATE_*); 0 when there is none.
     */
    public static int getSipState() {
        SipAccount acc = account();
        return acc == null ? SipAccount.STATE_UNREGISTERED : acc.getSipState();
    }

    public static boolean isRegistered() {
        return getSipState() == SipAccount.STATE_REGISTERED;
    }

    /**
     * Down means neither registered nor registering.
     */
    public static boolean isSipDown(int state) {
        // For example, REGISTERED and REGISTERING count as up, while UNREGISTERED, DESTROYED and
        // any other state count as down.
        return state != SipAccount.STATE_REGISTERED && state != SipAccount.STATE_REGISTERING;
    }

    /**
     * True once the stack runs with an account.
     */
    public static boolean isReadyForCalls() {
        // Checks only that an endpoint and an account exist, not that the account is registered.
        return endpoint != null && account() != null;
    }

    public static void deRegisterAll() {
        // Each account is unregistered but kept in the list; a failure for one does not stop the
        // loop.
        for (SipAccount acc : new ArrayList<>(getInstance().accounts)) {
            try {
                acc.setRegistration(false);
            } catch (Exception e) {
                SecureLog.error(TAG, "deRegisterAll exception: " + e.getMessage());
            }
        }
    }

    /**
     * Hangs up all calls, deletes every account and tears the endpoint down.
     */
    public static void destroyAccounts() {
        // Order matters: calls are hung up while the accounts and endpoint still exist, and each
        // account is marked DESTROYED before it is removed and deleted. Then the call map and
        // progress flag are reset, and the endpoint goes last.
        SipManager manager = getInstance();
        manager.hangupAll();
        for (SipAccount acc : new ArrayList<>(manager.accounts)) {
            acc.setSipState(SipAccount.STATE_DESTROYED);
            manager.removeAccount(acc);
            try {
                acc.delete();
            } catch (Exception e) {
                SecureLog.error(TAG, "destroyAccounts exception: " + e.getMessage());
            }
        }
        calls.clear();
        manager.inProgress = false;
        manager.destroyEndpoint();
    }

    /**
     * Has the SIP service stop the stack on its queue.
     */
    public static void scheduleStackDestroy() {
        SipService.getInstance().stopSip();
    }

    /**
     * Moves the SIP line to another server: the accounts go and the stack starts again.
     */
    public static void switchAccounts(String serverName) {
        // serverName is only logged here; SipService is asked to start the stack again with the
        // true flag.
        SecureLog.info(TAG, "switchAccounts to " + serverName);
        destroyAccounts();
        SipService.getInstance().startSipStack(TAG + " switchAccounts", true);
    }

    /**
     * A random type-4 UUID in its 36-character text form.
     */
    public static String newCallUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Looks the number up as given, then with every '+' removed, so "+123" falls back to "123". A
     * null or empty number gives null.
     */
    static SipCall findCall(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        SipCall call = calls.get(number);
        return call != null ? call : calls.get(number.replace("+", ""));
    }

    /**
     * Calls number from the identity number fromNumber. The call carries a new session id
     * (X-CAFE-SESSION-ID) and the identity (X-CAFE-IDENTITY); SipCallObserver records it under
     * number with callType.
     */
    public static void placeCall(String number, String fromNumber, long callType) {
        SipManager manager = getInstance();
        SipAccount acc = account();
        if (acc == null || TextUtils.isEmpty(number)) {
            SecureLog.error(TAG, "placeCall: no account or number");
            return;
        }
        try {
            // Raised before anything can fail, and the catch below lowers it again.
            manager.inProgress = true;
            SipCall call = new SipCall(acc);
            String uuid = newCallUuid();
            // The session id goes into remoteUri, where getCallUuid reads it, and into the session
            // header below, so the app and the server see the same value.
            call.setRemoteUri(uuid);
            call.setRemoteContact(number);
            call.setLocalUri(fromNumber);
            CallOpParam prm = new CallOpParam(true);
            SipHeaderVector headers = new SipHeaderVector();
            headers.add(header(SipAccount.CafeHeaderNames.SESSION_ID, uuid));
            if (!TextUtils.isEmpty(fromNumber)) {
                headers.add(header("X-CAFE-IDENTITY", fromNumber));
            }
            prm.getTxOption().setHeaders(headers);
            // Stored and reported to the observer before makeCall, so callbacks that makeCall
            // triggers can already find the call by number.
            calls.put(number, call);
            SipCallObserver.getInstance().onCalling(fromNumber, number, callType);
            call.makeCall(acc.uri(number), prm);
        } catch (Exception e) {
            SecureLog.error(TAG, "placeCall exception: " + e.getMessage());
            // Any failure removes the map entry, lowers inProgress and reports the call ended,
            // closing the record that onCalling opened.
            calls.remove(number);
            manager.inProgress = false;
            SipCallObserver.getInstance().onCallEnded(null, number, null);
        }
    }

    /**
     * Builds one custom header for a call's or message's TxOption.
     */
    private static SipHeader header(String name, String value) {
        SipHeader header = new SipHeader();
        header.setHName(name);
        header.setHValue(value);
        return header;
    }

    public static String getPendingDialNumber() {
        return pendingDialNumber;
    }

    public static String getPendingSls() {
        return pendingSls;
    }

    /**
     * Places the call that waited for the emergency audio permission and forgets it.
     */
    public static void tryVettedCall(String number, String sls) {
        // Both pending values are cleared even when the number is empty and nothing is dialed; sls
        // becomes the calling identity, and callType is 0.
        pendingDialNumber = null;
        pendingSls = null;
        if (!TextUtils.isEmpty(number)) {
            placeCall(number, sls, 0);
        }
    }

    /**
     * Answers with 200 OK; an unknown number does nothing, and inProgress is raised before answer
     * runs, even if answer then throws.
     */
    public static void answerCall(String number) {
        SipCall call = findCall(number);
        if (call == null) {
            return;
        }
        try {
            getInstance().inProgress = true;
            CallOpParam prm = new CallOpParam(true);
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            call.answer(prm);
        } catch (Exception e) {
            SecureLog.error(TAG, "answerCall exception: " + e.getMessage());
        }
    }

    /**
     * Declines a ringing call (603) or hangs up an answered one.
     */
    public static void dismissCall(String number) {
        SipCall call = findCall(number);
        if (call == null) {
            return;
        }
        try {
            CallOpParam prm = new CallOpParam(true);
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            call.hangup(prm);
        } catch (Exception e) {
            SecureLog.error(TAG, "dismissCall exception: " + e.getMessage());
        }
    }

    /**
     * Ends the calls when the line can no longer carry them.
     */
    public static void endCurrentCall(String tag) {
        // tag only names the caller in the log; every call of the endpoint is hung up.
        SecureLog.info(TAG, "endCurrentCall from " + tag);
        getInstance().hangupAll();
    }

    /**
     * Holds with default options; unHoldCall undoes it with a re-INVITE.
     */
    public static void holdCall(String number) {
        SipCall call = findCall(number);
        if (call == null) {
            return;
        }
        try {
            call.setHold(new CallOpParam(true));
        } catch (Exception e) {
            SecureLog.error(TAG, "holdCall exception: " + e.getMessage());
        }
    }

    public static void unHoldCall(String number) {
        SipCall call = findCall(number);
        if (call == null) {
            return;
        }
        try {
            CallOpParam prm = new CallOpParam(true);
            // The UNHOLD flag on the re-INVITE releases a hold placed by setHold.
            prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD);
            call.reinvite(prm);
        } catch (Exception e) {
            SecureLog.error(TAG, "unHoldCall exception: " + e.getMessage());
        }
    }

    /**
     * Joins two calls in a conference: both come off hold and each call's audio is sent to the
     * other through the conference bridge.
     */
    public static void mergeCalls(String number, String otherNumber) {
        SipCall call = findCall(number);
        SipCall other = findCall(otherNumber);
        if (call == null || other == null) {
            return;
        }
        // Both calls come off hold first; unHoldCall logs its own errors, so they do not stop the
        // merge.
        unHoldCall(number);
        unHoldCall(otherNumber);
        try {
            // -1 selects the call's first audio media.
            AudioMedia media = call.getAudioMedia(-1);
            AudioMedia otherMedia = other.getAudioMedia(-1);
            media.startTransmit(otherMedia);
            otherMedia.startTransmit(media);
        } catch (Exception e) {
            SecureLog.error(TAG, "mergeCalls exception: " + e.getMessage());
        }
    }

    /**
     * Muting stops the microphone feeding the call; unmuting connects it again.
     */
    public static void muteCall(String number, boolean mute) {
        SipCall call = findCall(number);
        // Needs the endpoint for the capture device; an unknown number or no endpoint does
        // nothing.
        if (call == null || endpoint == null) {
            return;
        }
        try {
            AudioMedia media = call.getAudioMedia(-1);
            if (mute) {
                // Only the microphone path is cut, so the far end's audio keeps playing.
                endpoint.audDevManager().getCaptureDevMedia().stopTransmit(media);
            } else {
                endpoint.audDevManager().getCaptureDevMedia().startTransmit(media);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "muteCall exception: " + e.getMessage());
        }
    }

    public static void sendDtmf(String digit, String number) {
        SipCall call = findCall(number);
        if (call == null) {
            return;
        }
        try {
            call.dialDtmf(digit);
        } catch (Exception e) {
            SecureLog.error(TAG, "sendDtmf exception: " + e.getMessage());
        }
    }

    /**
     * Adds delta to the level of the sound each call plays (1.0 is unchanged), so a boost and the
     * same negative delta cancel out.
     */
    public static void adjustCallVolume(float delta) {
        // For example, adjustCallVolume(0.5) twice sets each call's receive level to 2.0, and a
        // later -1.0 returns it to 1.0. Only calls already in the map are adjusted, so a call
        // added later keeps its level until the next call of this method.
        volumeBoost += delta;
        for (SipCall call : calls.values()) {
            try {
                call.getAudioMedia(-1).adjustRxLevel(1.0f + volumeBoost);
            } catch (Exception e) {
                SecureLog.error(TAG, "adjustCallVolume exception: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the message as a SIP MESSAGE from the identity to the SIP server, with the thread
     * (X-CAFE-MESSAGE-THREAD), the transaction id (X-CAFE-TRANSACTION-ID) and the identity
     * (X-CAFE-IDENTITY). Without a registered account nothing is sent: the message is marked
     * failed (status 2), so MessageHelper sends it again with the failed messages.
     */
    public static void sendInstantMessage(Identity identity, RecordTag tag, MessageRecord message) {
        SipAccount acc = account();
        // A null message returns with nothing sent and no status changed.
        if (message == null) {
            return;
        }
        if (acc == null || !isRegistered()) {
            SecureLog.info(TAG, "sendInstantMessage: SIP not registered");
            message.setStatus(2);
            message.updateById(message.getRowId());
            return;
        }
        try {
            BuddyConfig cfg = new BuddyConfig();
            cfg.setUri(acc.uri(null));
            // A new Buddy is created for each message and is not kept here; pjsua2 sends the
            // MESSAGE through it.
            Buddy buddy = new Buddy();
            buddy.create(acc, cfg);
            SendInstantMessageParam prm = new SendInstantMessageParam();
            prm.setContentType("text/plain");
            prm.setContent(message.getBody());
            SipHeaderVector headers = new SipHeaderVector();
            if (tag != null && !TextUtils.isEmpty(tag.getLabel())) {
                headers.add(header(SipAccount.CafeHeaderNames.MESSAGE_THREAD, tag.getLabel()));
            }
            if (!TextUtils.isEmpty(message.getIdentifier())) {
                headers.add(header(SipAccount.CafeHeaderNames.TRANSACTION_ID, message.getIdentifier()));
            }
            if (identity != null && !TextUtils.isEmpty(identity.getNumber())) {
                headers.add(header("X-CAFE-IDENTITY", identity.getNumber()));
            }
            prm.getTxOption().setHeaders(headers);
            // Stored by body before sending, so a status callback during the send can find it. Two
            // pending messages with the same body share one entry, the later one replacing the
            // earlier.
            pendingMessages.put(message.getBody(), message);
            buddy.sendInstantMessage(prm);
        } catch (Exception e) {
            SecureLog.error(TAG, "sendInstantMessage exception: " + e.getMessage());
            message.setStatus(2);
            message.updateById(message.getRowId());
        }
    }

}
