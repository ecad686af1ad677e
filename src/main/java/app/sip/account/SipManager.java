package app.sip.account;

import android.text.TextUtils;

import java.util.ArrayList;

import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IntVector;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.SWIGTYPE_p_void;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import app.log.SecureLog;
import sip.SipEndpoint;
import sip.SipLogWriter;
import sip.media.MediaHandler;
import sip.observer.NullObserver;
import sip.observer.SipCallController;
import sip.observer.SipObserver;

/**
 * Base for the SIP layer on pjsua2. The endpoint and call listener are static, so every instance
 * and every SipCall shares one native endpoint.
 */
public abstract class SipManager implements SipCallController, SipConstants {
    private static final String TAG = "PjSipLoader";
    public static SipEndpoint endpoint;
    public static SipObserver callListener;
    private SWIGTYPE_p_void transport;
    private int transportId;
    public ArrayList<SipAccount> accounts = new ArrayList<>();
    private MediaHandler config;
    private EpConfig epConfig = new EpConfig();
    private int transportStatusCode;
    private SipLogWriter logWriter;

    static {
        // The shared C++ runtime is loaded before pjsua2 so the native library can resolve its
        // symbols against it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("pjsua2");
        System.out.println("Library loaded");
    }

    /**
     * Closes every transport the endpoint reports. Returns true when the endpoint exists, even if
     * there were zero transports. If one close throws, the transports closed before it stay closed
     * and the result is false.
     */
    public boolean closeTransports2() {
        boolean result;
        result = false;
        try {
            if (endpoint != null) {
                IntVector transportCount = endpoint.transportEnum();
                for (int i = 0; i < transportCount.size(); i++) {
                    int id = transportCount.get(i);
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
            // Runs on every path, after the return value is fixed, so the logged value matches
            // what the caller receives.
            SecureLog.infoRedacted(TAG, "closeTransports() returns " + result);
        }
    }

    /**
     * Returns the stored transportId. If the endpoint is null or creation throws, this is the
     * previous value, not a new one.
     */
    public int createTransports2(String localNameHint) {
        try {
            SecureLog.infoRedacted(TAG, "entering createTransports()");
            SecureLog.infoStrict(TAG, "createTransports(" + localNameHint + ")");
            TransportConfig udp = new TransportConfig();
            // TLS settings are attached whenever a media handler is set. The transport type below
            // still decides whether they are used.
            if (this.config != null) {
                TlsConfig tlsConfig = new TlsConfig();
                tlsConfig.setVerifyClient(true);
                tlsConfig.setVerifyServer(true);
                tlsConfig.setCertFile(this.config.getCertFile());
                udp.setTlsConfig(tlsConfig);
            }

            // A null or empty hint leaves the bound address at the library default.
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

    /**
     * Tears down the shared endpoint. If libDestroy or delete throws, endpoint stays set and
     * callListener is not replaced.
     */
    public void destroyEndpoint() {
        try {
            // Collects unreachable pjsua2 wrapper objects while the native library still exists,
            // before libDestroy.
            Runtime.getRuntime().gc();
            if (endpoint != null && endpoint.libGetState() == 4) {
                endpoint.libDestroy();
            }
            if (endpoint != null) {
                endpoint.delete();
            }
            endpoint = null;
            // Leaves callListener non-null after teardown, so the null checks in SipCall still
            // pass.
            callListener = new NullObserver();
        } catch (Exception e) {
            SecureLog.error(TAG, "exception during deinit of sip :" + e.getMessage());
        }
    }


    /**
     * Only drops the account from the list, matched by equals. An account not in the list is
     * ignored.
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

    /**
     * In this class hasAccount returns true for any id.
     */
    public boolean isEnabled() {
        return hasAccount(null);
    }

    public void setTransport(SWIGTYPE_p_void obj) {
        transport = obj;
    }

    public void setTransportId(int id) {
        transportId = id;
    }

    public void setTransportStatusCode(int code) {
        transportStatusCode = code;
    }

    /**
     * Needs both an endpoint and a handle given to setTransport. Returns true only if
     * transportShutdown did not throw.
     */
    public boolean shutDownTransports2() {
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
     * Returns 0 both when there is no endpoint and when enumeration fails, so 0 does not prove no
     * transports exist.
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

    /**
     * The endpoint must exist before this call. The observer is stored statically and also on the
     * endpoint.
     */
    @Override
    public void setObserver(SipObserver observer) {
        callListener = observer;
        endpoint.observer = callListener;
    }


    /**
     * Creates the shared endpoint only when none exists, so repeated calls keep the same instance.
     */
    @Override
    public void stop() {
        if (endpoint == null) {
            endpoint = new SipEndpoint();
        }
    }


    /**
     * The order libCreate, config, libInit, transport, libStart must hold. Transports are created
     * after init and before start. Each failing step returns early, so later steps are skipped.
     * setMediaHandler must be called first because getConfig() is used without a null check.
     */
    @Override
    public void setEnabled(boolean mainThreadOnly) {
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
                    ua_cfg.setThreadCnt(1);
                    if (this.config != null) {
                        ua_cfg.setStunServer(this.config.getStunServer());
                    }
                    // With zero worker threads, events run only when the main thread polls the
                    // library.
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
                    // The result is stored even when creation failed, in which case it is the
                    // previous id.
                    transportId = createTransports2(null);
                    try {
                        endpoint.libStart();
                    } catch (Exception e) {
                        SecureLog.error(TAG, "endpoint.libStart exception: " + e.getMessage());
                        return;
                    }
                }
            }
        } catch (Exception e2) {
            SecureLog.error(TAG, "SipApp init exception: " + e2.getMessage());
        }

    }


    /**
     * Returns null when construction or create throws, and then nothing is added. An account whose
     * config is null is still added but never created.
     */
    @Override
    public SipAccount createCall(String accountUri, String registrarUri, long expiry, String userName, String password, String proxy, boolean enabled, int mode) {
        SipAccount acc;
        try {
            acc = new SipAccount(accountUri, registrarUri, expiry, userName, password, proxy, enabled, mode);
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


    /**
     * Always returns false here. declineCall below does the same.
     */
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

}
