/*
 * Wraps a pjsua2 account that registers one user with a SIP server and routes its callbacks to the
 * shared listener held in SipManager.callListener. The constructor stores server, transport and
 * credentials and builds an AccountConfig. modifyAccount rebuilds the headers and timers and
 * pushes the config to pjsua2, and onRegState clears the in-flight flag modifyAccount set before
 * passing each registration reply to handleRegistrationResult. That method moves sipState through
 * setSipState, which notifies the listener, and on failure asks for failover or schedules delayed
 * retries that call modifyAccount again. Incoming calls and instant messages go to the same
 * listener, and static helpers pull X-CAFE header values out of raw SIP message text.
 */
package app.sip.account;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

import app.log.SecureLog;
import app.sip.account.SipConstants.SipStatusCode;
import sip.observer.CallListener;
import sip.observer.MessageListener;
import sip.observer.SipStateListener;
import sip.observer.TransportListener;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountIpChangeConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StringVector;

/**
 * Subclass of the pjsua2 Account so the stack calls back into onRegState, onIncomingCall,
 * onInstantMessage and onInstantMessageStatus; instance state is touched both by those callbacks
 * and by the delayed retry Runnable.
 */
public class SipAccount extends Account {


    public static final String TAG = "SipAccount";
    /**
     * Shared by every instance: once scheduleRetry reaches the retry limit this becomes true, and
     * later scheduleRetry calls return before posting any retry.
     */
    public static boolean retryExhausted = false;
    /**
     * Static, so it holds the last handled status of whichever account replied most recently; only
     * OK, FORBIDDEN, NOT_FOUND, REQUEST_TIMEOUT, INTERNAL_SERVER_ERROR and SERVICE_UNAVAILABLE
     * replies change it.
     */
    public static int lastStatusCode;
    /**
     * Number of delayed retries scheduleRetry posts before giving up; with RETRY_INTERVAL_SECONDS
     * the waits grow linearly: 6, 12, 18, 24 and 30 seconds.
     */
    private static final int MAX_RETRY_COUNT = 5;
    public static final int RETRY_INTERVAL_SECONDS = 6;
    /**
     * Two groups of state values share numbers: STATE_ERROR, STATE_RETRYING and STATE_FAILED
     * overlap STATE_UNREGISTERED, STATE_REGISTERING and the value 2; sipState is printed through
     * STATE_NAMES, so 2 shows as SIP_RE_REGISTERING.
     */
    public static final int STATE_ERROR = 0;
    public static final int STATE_RETRYING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_REGISTERED = 3;
    public static final int STATE_UNREGISTERED = 0;
    public static final int STATE_REGISTERING = 1;
    public static final int STATE_DESTROYED = 4;
    /**
     * A registration reply granting exactly this expiration counts as a short cycle; every
     * SHORT_CYCLE_INTERVAL-th such reply triggers modifyAccount.
     */
    public static final int SHORT_CYCLE_EXPIRATION_SEC = 60;
    private static final int SHORT_CYCLE_INTERVAL = 4;
    /**
     * Indexed by sipState values 0 through 4; stateName throws for any other index.
     */
    private static String[] STATE_NAMES = {"SIP_UNREGISTERED", "SIP_REGISTERING", "SIP_RE_REGISTERING", "SIP_REGISTERED", "SIP_DESTROYED"};
    public String accountId;
    public int timeoutSec;
    public ArrayList<CallState> calls;
    public String domain;
    /**
     * Changed through setSipState, which also notifies the listener; the retry Runnable reads it
     * to skip destroyed accounts.
     */
    public int sipState;
    /**
     * Grows by one on each short-cycle reply; with an interval of 4, the replies seen while it is
     * 4, 8, 12 and so on trigger a refresh.
     */
    private int shortCycleCounter;
    /**
     * Set to 1 by modifyAccount; on a 200 reply with value 1 the listener is asked to re-invite
     * this account's calls, and it goes back to 0 only in the short-cycle branch.
     */
    private int cycleReason;
    private AccountConfig accountConfig;
    private long sipPort;
    private boolean secureTransport;
    private String uriScheme;
    private String username;
    private String password;
    private int retryCount;
    /**
     * Timeout used by the previous computeTimeoutJitter call; 0 until the first call, so the first
     * computed timeout is the base value.
     */
    private int lastTimeoutSec;
    /**
     * Wall-clock milliseconds of the last successful registration, set after all other 200
     * handling; 0 until then.
     */
    private long lastRegisterTimeMillis;
    /**
     * Guards modifyAccount against overlapping modify calls: set before modify and cleared in
     * onRegState when pjsua2 reports the result.
     */
    private boolean requestSent;
    static final String PENDING_HEADER_NAME = "X-CAFE-PENDING";
    /**
     * Assigns every field first, then builds the AccountConfig; configureAccount has to run last
     * because the URIs, credentials and timers it builds read domain, uriScheme, sipPort,
     * username, password, secureTransport and timeoutSec.
     */
    public SipAccount(String mediaServer, String protocol, long sipPortLocal, String accountId,
                      String pass, String user, boolean secureTransport, int timeout) {
        // Starting at 1 means the first short-cycle reply does not trigger a refresh; the fourth
        // one does.
        this.shortCycleCounter = 1;
        this.cycleReason = 0;
        this.sipState = STATE_UNREGISTERED;
        this.uriScheme = null;
        this.domain = null;
        this.username = null;
        this.password = null;
        this.calls = new ArrayList<CallState>();
        this.retryCount = 0;
        SecureLog.info(TAG, "------SipAccount Constructor------");
        this.domain = mediaServer;
        this.uriScheme = protocol;
        this.sipPort = sipPortLocal;
        this.accountId = accountId;
        this.password = pass;
        this.username = user;
        this.secureTransport = secureTransport;
        this.timeoutSec = timeout;
        this.configureAccount();
    }

    /**
     * True when any line of the raw message begins exactly with "X-CAFE-SYSTEMGEN: Yes"; other
     * spacing or case does not match, and a null message is caught and gives false.
     */
    public static boolean isSystemGenerated(String fullMessage) {
        try {
            String[] headerLines = fullMessage.split("\n");
            for (String headerLine : headerLines) {
                if (headerLine.startsWith("X-CAFE-SYSTEMGEN: Yes")) {
                    return true;
                }
            }
        } catch (Exception exception) {
            SecureLog.error(TAG, "isSystemGen exception" + exception.getMessage());
        }
        return false;
    }

    /**
     * Acts on a registration reply after onRegState has already notified the listener. A 200 with
     * a positive expiration marks the account registered, while a 200 with expiration 0, the
     * answer to an unregister, marks it unregistered. Other codes are examined only when the
     * expiration is positive; with zero or less the account simply goes to unregistered.
     */
    private void handleRegistrationResult(OnRegStateParam  stateParameter) {
        SecureLog.info(TAG , "------lifeCycle()  getting called------");
        try {
            int registrationCode = stateParameter.getCode();
            String reason = stateParameter.getReason();
            long expirationTime = stateParameter.getExpiration();
            if (registrationCode == SipStatusCode.OK) {
                SipAccount.lastStatusCode = SipStatusCode.OK;
                if (expirationTime > 0L) {
                    // Success ends any retry series, so the next failure starts again at a
                    // 6-second delay.
                    this.retryCount = 0;
                    String fullResponse = stateParameter.getRdata().getWholeMsg();
                    SecureLog.infoStrict(TAG , "Sip Reg Success 200 OK = " + fullResponse);
                    // Pending events named in the reply reach the listener before the registered
                    // state is published.
                    if (fullResponse.contains(SipAccount.PENDING_HEADER_NAME)) {
                        this.onPendingEvents(fullResponse);
                    }
                    this.setSipState(STATE_REGISTERED);
                    // Starts MessageHelper's offline send after each successful registration, not
                    // only the first.
                    com.sydera.myids.messaging.codes.MessageHelper.getInstance().startOfflineSend();
                    SecureLog.infoStrict(TAG , "lifeCycle completed -  mCycleReason: " + this.cycleReason + " expiration: " + expirationTime);
                    // cycleReason 1 means this reply answers a modifyAccount call, so the listener
                    // re-invites the calls of this account.
                    if (this.cycleReason == 1) {
                        SecureLog.infoStrict(TAG , "reregister Reinvite AccountIdFromInfo : " + this.getId());
                        final CallListener callListener = SipManager.callListener;
                        if (callListener != null) {
                            callListener.reInviteCalls(this.getId());
                        }
                    }
                    // Example: with shortCycleCounter at 4, 4 % 4 == 0, so modifyAccount runs and
                    // the counter becomes 5; replies seen at 5 to 7 only increment it. A failing
                    // modify is printed and does not stop the counter update.
                    if (expirationTime == SHORT_CYCLE_EXPIRATION_SEC) {
                        SecureLog.infoStrict(TAG , "lifeCycle short_cycle: " + this.shortCycleCounter);
                        if (this.shortCycleCounter % SHORT_CYCLE_INTERVAL == 0) {
                            try {
                                this.modifyAccount();
                            }
               catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        ++this.shortCycleCounter;
                        this.cycleReason = 0;
                    }
                    this.lastRegisterTimeMillis = System.currentTimeMillis();
                } else {
                    this.setSipState(STATE_UNREGISTERED);
                }
            }
            else if (expirationTime > 0L) {
                if (registrationCode == SipStatusCode.FORBIDDEN) {
                    SipAccount.lastStatusCode = SipStatusCode.FORBIDDEN;
                    SecureLog.infoStrict(TAG , "The SIP Server had an error: " + registrationCode + " reason: " + reason);
                    final TransportListener sipObserver = SipManager.callListener;
                    // Without a listener the method returns before changing sipState, so the
                    // account keeps its previous state.
                    if (sipObserver == null) {
                        return;
                    }
                    this.setSipState(STATE_UNREGISTERED);
                    sipObserver.tryFailover(this.getAccountId());
                }
                else if (registrationCode == SipStatusCode.NOT_FOUND) {
                    SipAccount.lastStatusCode = SipStatusCode.NOT_FOUND;
                    SecureLog.infoStrict(TAG, "The SIP Server had an error: " + registrationCode + " reason: " + reason);
                    final TransportListener sipObserver = SipManager.callListener;
                    if (sipObserver == null) {
                        return;
                    }
                    // 2 is the value of STATE_FAILED; scheduleRetry then immediately sets
                    // STATE_UNREGISTERED, so the listener receives two state notifications in a
                    // row.
                    this.setSipState(2);
                    // getAccountIdOf(this) yields the same string as getAccountId().
                    sipObserver.tryFailover(this.getAccountIdOf(this));
                    this.scheduleRetry();
                }
                else if (registrationCode != SipStatusCode.REQUEST_TIMEOUT) {
                    if (registrationCode != SipStatusCode.INTERNAL_SERVER_ERROR) {
                        if (registrationCode == SipStatusCode.SERVICE_UNAVAILABLE) {
                            SipAccount.lastStatusCode = SipStatusCode.SERVICE_UNAVAILABLE;
                            SecureLog.infoStrict(TAG , "The SIP Server had an error: " + registrationCode + " reason: " + reason);
                            final TransportListener sipObserver = SipManager.callListener;
                            if (sipObserver == null) {
                                return;
                            }
                            this.setSipState(STATE_UNREGISTERED);
                            sipObserver.tryFailover(this.getAccountId());
                        }
                    } else {
                        SipAccount.lastStatusCode = SipStatusCode.INTERNAL_SERVER_ERROR;
                        SecureLog.infoStrict(TAG, "The SIP Server had an error: " + registrationCode + " reason: " + reason);
                        // Retries without failover; as with NOT_FOUND, the listener is told of
                        // state 2 and then of STATE_UNREGISTERED by scheduleRetry.
                        this.setSipState(2);
                        this.scheduleRetry();
                    }
                } else {
                    SipAccount.lastStatusCode = SipStatusCode.REQUEST_TIMEOUT;
                    SecureLog.infoStrict(TAG, "The SIP Server had an error: " + registrationCode + " reason: " + reason);
                    final TransportListener sipObserver = SipManager.callListener;
                    if (sipObserver == null) {
                        return;
                    }
                    this.setSipState(STATE_UNREGISTERED);
                    sipObserver.tryFailover(this.getAccountId());
                }
            } else {
                // Any non-200 reply with zero or negative expiration lands here, whatever its
                // code.
                SecureLog.infoStrict(TAG, "The SIP Server had a de-registration error: " + registrationCode);
                this.setSipState(STATE_UNREGISTERED);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "lifeCycle - Exception: " + e.getMessage());
        }
    }

    /**
     * Static so it needs no account instance; the whole message is logged, then handed to the
     * listener, and any exception from the listener is logged rather than propagated back to
     * pjsua2.
     */
    public static void notifyInstantMessage(OnInstantMessageParam incomingParam) {
        SecureLog.info(TAG, "======== notifyInstantMessage  ======== ");
        if (incomingParam != null) {
            try {
                SecureLog.infoStrict(TAG, "----onInstantMessage message: " + incomingParam.getRdata().getWholeMsg());
                MessageListener messageListener = SipManager.callListener;
                if (messageListener != null) {
                    messageListener.onMessage(incomingParam);
                }
            } catch (Exception ex) {
                SecureLog.error(TAG, "----onInstantMessage Error: ", ex);
            }
        }
    }

    /**
     * Posts a delayed modifyAccount while under MAX_RETRY_COUNT and the listener reports a
     * connection. The delay is retryCount times 6 seconds after the increment, so the first to
     * fifth retries wait 6, 12, 18, 24 and 30 seconds. The call after the fifth finds the limit,
     * resets retryCount to 0 and sets the shared retryExhausted flag.
     */
    private void scheduleRetry() {
        try {
            this.setSipState(STATE_UNREGISTERED);
            if (this.retryCount < MAX_RETRY_COUNT) {
                final SipStateListener sipObserver = SipManager.callListener;
                // With no listener or no connection nothing is scheduled and retryCount is not
                // increased.
                if (sipObserver != null && sipObserver.isConnected()) {
                    ++this.retryCount;
                    SecureLog.infoStrict(TAG, "retryFailedRegistration() - Scheduling Registration Retry in " + this.retryCount * RETRY_INTERVAL_SECONDS + " seconds.");
                    // retryCount is already incremented at this point, so once retryExhausted is
                    // set each later call still counts up without posting.
                    if (SipAccount.retryExhausted) {
                        return;
                    }
                    // new Handler() binds to the Looper of the thread that calls scheduleRetry;
                    // the Runnable runs there after the delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String message;
                            // Destroyed or invalid accounts are not re-registered; that case and a
                            // failing modify both set retryCount to the limit, so the next
                            // scheduleRetry ends the series.
                            if (sipState != STATE_DESTROYED && isValid()) {
                                try {
                                    SecureLog.infoStrict(TAG, "retryFailedRegistration() - firing retry");
                                    modifyAccount();
                                    return;
                                } catch (Exception ex) {
                                    message = "retryFailedRegistration() - Error re-registering on failure: " + ex.toString();
                                }
                            } else {
                                message = "retryFailedRegistration() - Account is invalid: aborting retry";
                            }
                            SecureLog.infoStrict(TAG, message);
                            retryCount = MAX_RETRY_COUNT;
                        }
                    }, this.retryCount * RETRY_INTERVAL_SECONDS * 1000);
                }
            } else {
                SecureLog.infoStrict(TAG, "retryFailedRegistration() - Retry limit exceeded. Quit.");
                this.retryCount = 0;
                SipAccount.retryExhausted = true;
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "retryFailedRegistration - Exception: " + ex.getMessage());
        }
    }

    private void configureAccount() {
        SecureLog.info(TAG , "------setAccountConfig------");
        try {
            this.accountConfig = new AccountConfig();
            if (this.accountConfig != null) {
                final String accountIdUri = "\"" + this.username + "\"" + " <" + this.uriScheme + this.username + "@" + this.domain + this.getSipPortSuffix() + ">";
                SecureLog.infoStrict(TAG , "setAccountConfig: sipUri=" + accountIdUri);
                this.accountConfig.setIdUri(accountIdUri);

                //Nat Context
                this.accountConfig.getNatConfig().setSipStunUse(0);
                this.accountConfig.getNatConfig().setIceEnabled(false);
                this.accountConfig.getNatConfig().setIceAggressiveNomination(true);

                // NAT rewriting is set here and again in modifyAccount, so each rebuilt config
                // keeps it.
                this.updateContactHeader();

                final AuthCredInfo credInfo = new AuthCredInfo();
                credInfo.setScheme("digest");
                // A realm of "*" lets the same credential answer a challenge from any realm.
                credInfo.setRealm("*");
                credInfo.setUsername(this.username);
                // With a null password the credential carries only scheme, realm and username.
                if (this.password != null) {
                    credInfo.setDataType(0);
                    credInfo.setData(this.password);
                }
                final AuthCredInfoVector creds = new AuthCredInfoVector();
                creds.add(credInfo);
                this.accountConfig.getSipConfig().setAuthCreds(creds);
                // Adds registrar, proxy and timers; the custom registration headers are set only
                // if a listener is available at this point.
                this.updateHeaders();

                //Proxies
                this.accountConfig.getRegConfig().setProxyUse(3);

                // SRTP settings are applied only with secure transport, the same condition that
                // adds ;transport=tls to the URIs.
                if (this.secureTransport) {
                    this.accountConfig.getMediaConfig().setSrtpUse(2);
                    this.accountConfig.getMediaConfig().setSrtpSecureSignaling(1);
                }
            } else {
                SecureLog.error(TAG, "setAccountConfig - Accountconfig is NULL");
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG, "setAccountConfig - exception: " + e.getMessage());
        }
    }

    /**
     * Refresh delay is half the timeout plus 15 seconds: 600 gives 315 and 610 gives 320.
     */
    private long computeRefreshTime(long interval) {
        SecureLog.info(TAG , "------standardRefreshTime------");
        return interval / 2L + 15L;
    }

    /**
     * Wraps computeTimeoutJitter with logging; each call advances the alternation, so calling it
     * outside updateHeaders would shift the next timeout.
     */
    private long computeTimeout() {
        SecureLog.info(TAG , "------standardTimeoutTime------");
        long timeoutJitter = this.computeTimeoutJitter();
        SecureLog.infoRedacted(TAG , "SIP Register time: " + timeoutJitter);
        return timeoutJitter;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for values outside 0..4.
     */
    public static String stateName(int stateIndex) {
        return SipAccount.STATE_NAMES[stateIndex];
    }

    /**
     * Timeouts of 120 seconds or less are replaced by 600 in timeoutSec itself. Traced with
     * timeoutSec 600: lastTimeoutSec 0 gives 600, the next call 610, then 600 again, so successive
     * modifyAccount calls send alternating registration timeouts.
     */
    private long computeTimeoutJitter() {
        try {
            if (this.timeoutSec <= 120) {
                SecureLog.warn(TAG , "timeout values seems abnormally low: " + this.timeoutSec + ".  Setting to 600");
                this.timeoutSec = 600;
            }
            // Alternate between the base timeout and a slightly longer one on repeated calls
            if (this.lastTimeoutSec == this.timeoutSec) {
                this.lastTimeoutSec += 10;
            }
            else {
                this.lastTimeoutSec = this.timeoutSec;
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG , "timeoutJitter - exception: " + e.getMessage());
        }
        return this.lastTimeoutSec;
    }

    /**
     * Turns on Via, Contact and SDP rewriting in the NAT config; does nothing while accountConfig
     * is null.
     */
    private void updateContactHeader() {
        SecureLog.info(TAG , "------SupdateContactHeader------");
        if (this.accountConfig != null) {
            this.accountConfig.getNatConfig().setViaRewriteUse(1);
            this.accountConfig.getNatConfig().setContactRewriteUse(1);
            this.accountConfig.getNatConfig().setContactRewriteMethod(2);
            this.accountConfig.getNatConfig().setSdpNatRewriteUse(1);
        }
    }

    /**
     * Computes the timeout first, since the refresh delay is derived from it, then writes both
     * along with proxy and registrar; exceptions are logged, not thrown.
     */
    private void updateHeaders() {
        SecureLog.info(TAG , "------updateHeaders ONE------");
        try {
            final long timeout = this.computeTimeout();
            final long refreshDelay = this.computeRefreshTime(timeout);
            this.applyRegistrationTimers(refreshDelay, timeout);
        }
        catch (Exception e) {
            SecureLog.error(TAG , "updateHeaders - exception: " + e.getMessage());
        }
    }

    private void applyRegistrationTimers(long refreshTime, long timeout) {
        SecureLog.info(TAG , "------updateHeaders TWO------");
        try {
            if (this.accountConfig != null) {
                this.updateXMCPHeaders();

                //Proxies
                final StringVector proxy = new StringVector();
                final String proxyUri = this.uriScheme + this.username + "@" + this.domain + this.getSipPortSuffix();
                proxy.add(proxyUri);
                SecureLog.infoStrict(TAG , "X-MCP proxy uri : " + proxyUri);
                this.accountConfig.getSipConfig().setProxies(proxy);

                //Registrar Uri
                final String registrarUri = this.uriScheme + this.domain + this.getSipPortSuffix();
                this.accountConfig.getRegConfig().setRegistrarUri(registrarUri);
                SecureLog.infoStrict(TAG , "X-MCP Registrar uri : " + registrarUri);

                SecureLog.infoStrict(TAG , "X-MCP setTimeoutSec(" + timeout + ")");
                this.accountConfig.getRegConfig().setTimeoutSec(timeout);
                SecureLog.infoStrict(TAG , "X-MCP setDelayBeforeRefreshSec(" + refreshTime + ")");
                this.accountConfig.getRegConfig().setDelayBeforeRefreshSec(refreshTime);
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG , "updateHeaders - exception: " + e.getMessage());
        }
    }

    /**
     * Collects the X-MCP headers for REGISTER: the data-link type, then whatever the listener's
     * setPaniHeader and setLastUpdatedTime add, then X-MCP-SECURECALL: YES for secure transport.
     * The previous header vector is deleted natively before the new one is set; with no listener
     * the config's headers are left as they were.
     */
    private SipHeaderVector updateXMCPHeaders() {
        SecureLog.info(TAG , "------updateXMCPHeaders------");
        final SipHeaderVector sipHeaderVector = new SipHeaderVector();
        try {
            addDataLinkHeader(sipHeaderVector);
            // Falls back to the endpoint's observer so headers can be built before
            // SipManager.callListener is assigned.
            if (SipManager.callListener == null && SipManager.endpoint != null) {
                SecureLog.info(TAG , "SipApp.observer is null so setting SipApp.endpoint.observer");
                SipManager.callListener = SipManager.endpoint.observer;
            }
            if (SipManager.callListener != null) {
                SipManager.callListener.setPaniHeader(sipHeaderVector);
                SipManager.callListener.setLastUpdatedTime(sipHeaderVector);
                if (this.secureTransport) {
                    final SipHeader secureCallHeader = new SipHeader();
                    secureCallHeader.setHName("X-MCP-SECURECALL");
                    secureCallHeader.setHValue("YES");
                    sipHeaderVector.add(secureCallHeader);
                }
                if (this.accountConfig != null) {
                    if (this.accountConfig.getRegConfig().getHeaders() != null) {
                        this.accountConfig.getRegConfig().getHeaders().delete();
                    }
                    this.accountConfig.getRegConfig().setHeaders(sipHeaderVector);
                }
            }
            else {
                SecureLog.info(TAG , "SipApp.observer is null for setting updateXMCPHeaders");
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG , "updateXMCPHeaders - exception: " + e.getMessage());
        }
        return sipHeaderVector;
    }

    /**
     * Appends X-MCP-DATALINKTYPE with the listener's data-link value; with no listener or a null
     * vector nothing is added.
     */
    private static void addDataLinkHeader(SipHeaderVector sipHeaderVector) {
        SecureLog.info(TAG , "------addDataLinkHeader------");
        try {
            if (SipManager.callListener == null && SipManager.endpoint != null) {
                SecureLog.info(TAG , "SipApp.observer is null so setting SipApp.endpoint.observer");
                SipManager.callListener = SipManager.endpoint.observer;
            }
            if (sipHeaderVector != null && SipManager.callListener != null) {
                final SipHeader dataLinkHeader = new SipHeader();
                dataLinkHeader.setHName("X-MCP-DATALINKTYPE");
                dataLinkHeader.setHValue(SipManager.callListener.getDataLink());
                sipHeaderVector.add(dataLinkHeader);
            }
            else {
                SecureLog.info(TAG , "SipApp.observer is null for setting addDataLinkHeader");
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG , "addDataLinkHeader - exception: " + e.getMessage());
        }
    }

    /**
     * Digits of the first line starting with X-CAFE-DN. Example: "X-CAFE-DN: +1 (555) 010-0000\r"
     * splits into two parts and yields 15550100000. A value containing another colon splits into
     * more parts and gives ""; the search stops at the first matching line either way.
     */
    public static String getActualFromNumber(String fullMessage) {
        String fromNumber = "";
        try {
            final String[] headerLines = fullMessage.split("\n");
            String[] array;
            for (int length = (array = headerLines).length, i = 0; i < length; ++i) {
                final String headerLine = array[i];
                if (headerLine.startsWith("X-CAFE-DN")) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        fromNumber = rightSide[1].replaceAll("[^0-9]", "");
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception exception) {
            SecureLog.error(TAG, "getActualFromNumber exception" + exception.getMessage());
        }
        return fromNumber;
    }

    /**
     * Returns null when the name appears nowhere in the text, "" when the first line starting with
     * it does not split into exactly two colon-separated parts, otherwise the value without CR and
     * surrounding spaces. Example: "X-CAFE-TRANSACTION-ID: t1\r" gives "t1".
     */
    public static String getTransactionId(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains("X-CAFE-TRANSACTION-ID")) {
            headerValue = "";
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith("X-CAFE-TRANSACTION-ID")) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1].replaceAll("\r", "");
                        break;
                    }
                    break;
                }
            }
            headerValue = headerValue.trim();
        }
        return headerValue;
    }

    /**
     * Unlike getTransactionId, the value is not trimmed: "X-CAFE-MULTIMEDIA-ID: m1\r" gives " m1"
     * with its leading space; null when absent or when the line does not split into exactly two
     * parts.
     */
    public static String getMultimediaId(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains(CafeHeaderNames.MULTIMEDIA_ID)) {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith(CafeHeaderNames.MULTIMEDIA_ID)) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1].replaceAll("\r", "");
                        break;
                    }
                    break;
                }
            }
        }
        return headerValue;
    }

    /**
     * Same steps as getMultimediaId; a content type containing a colon yields null, and the
     * leading space is kept.
     */
    public static String getMultimediaContentType(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains(CafeHeaderNames.MULTIMEDIA_CONTENT_TYPE)) {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith(CafeHeaderNames.MULTIMEDIA_CONTENT_TYPE)) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1].replaceAll("\r", "");
                        break;
                    }
                    break;
                }
            }
        }
        return headerValue;
    }

    /**
     * Returns "" rather than null when the header is missing or malformed, and trims the result,
     * which also strips any remaining whitespace.
     */
    public static String getMessageId(String fullMessage) {
        String headerValue = "";
        try {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith("X-CAFE-MESSAGE-ID")) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1].replaceAll("\r", "");
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception exception) {
            SecureLog.error(TAG, "getMessageId exception" + exception.getMessage());
        }
        return headerValue.trim();
    }

    /**
     * Strips the header prefix by text replacement instead of splitting, so a value containing
     * colons, such as a clock time, survives intact. A line without a colon directly after the
     * name keeps its whole text.
     */
    public static String getMessageReadTimestamp(String fullMessage) {
        String headerValue = "";
        try {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith("X-CAFE-MESSAGE-READ-TIMESTAMP")) {
                    headerValue = headerLine.replaceAll("X-CAFE-MESSAGE-READ-TIMESTAMP:", "");
                    headerValue = headerValue.replaceAll("\r", "");
                    break;
                }
            }
        }
        catch (Exception exception) {
            SecureLog.error(TAG, "getMessageReadTimestamp exception" + exception.getMessage());
        }
        return headerValue.trim();
    }

    /**
     * Same approach as getMessageReadTimestamp but with no try block, so an exception from a null
     * message reaches the caller.
     */
    public static String getMessageThread(String fullMessage) {
        String headerValue = "";
        final String[] headerLines = fullMessage.split("\n");
        for (int length = headerLines.length, i = 0; i < length; ++i) {
            final String headerLine = headerLines[i];
            if (headerLine.startsWith("X-CAFE-MESSAGE-THREAD")) {
                headerValue = headerLine.replaceAll("X-CAFE-MESSAGE-THREAD:", "");
                headerValue = headerValue.replaceAll("\r", "");
                break;
            }
        }
        return headerValue.trim();
    }

    /**
     * Lines beginning with X-CAFE-MESSAGE-READ-TIMESTAMP do not start with this prefix, so the two
     * timestamps never collide.
     */
    public static String getMessageTimestamp(String fullMessage) {
        String headerValue = "";
        try {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith("X-CAFE-MESSAGE-TIMESTAMP")) {
                    headerValue = headerLine.replaceAll("X-CAFE-MESSAGE-TIMESTAMP:", "");
                    headerValue = headerValue.replaceAll("\r", "");
                    break;
                }
            }
        }
        catch (Exception exception) {
            SecureLog.error(TAG, "getMessageTimestamp exception" + exception.getMessage());
        }
        return headerValue.trim();
    }

    /**
     * Trimming also drops the trailing CR; null when absent or when the value contains a colon.
     */
    public static String getCallerType(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains(CafeHeaderNames.MSG_CALLER_TYPE)) {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith(CafeHeaderNames.MSG_CALLER_TYPE)) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1];
                        if (!TextUtils.isEmpty(headerValue)) {
                            headerValue = headerValue.trim();
                        }
                        break;
                    }
                    break;
                }
            }
        }
        return headerValue;
    }

    /**
     * The value has its CR removed but is not trimmed; null when absent or when it contains a
     * colon.
     */
    public static String getParticipants(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains(CafeHeaderNames.PARTICIPANTS)) {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith(CafeHeaderNames.PARTICIPANTS)) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1].replaceAll("\r", "");
                        break;
                    }
                    break;
                }
            }
        }
        return headerValue;
    }

    /**
     * Digits only from the first X-CAFE-RECIPIENT line; "" when missing or malformed.
     */
    public static String getRecipientNumber(String fullMessage) {
        String recipientNumber = "";
        try {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith("X-CAFE-RECIPIENT")) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        recipientNumber = rightSide[1].replaceAll("[^0-9]", "");
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception exception) {
            SecureLog.error(TAG, "getRecepientNumber exception" + exception.getMessage());
        }
        return recipientNumber;
    }

    /**
     * Same digit extraction for X-CAFE-IDENTITY; onIncomingCall passes the result to the call and
     * the listener.
     */
    public static String getIdentityNumber(String fullMessage) {
        String identityNumber = "";
        try {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith("X-CAFE-IDENTITY")) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        identityNumber = rightSide[1].replaceAll("[^0-9]", "");
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception exception) {
            SecureLog.error(TAG, "getSLSNumber exception" + exception.getMessage());
        }
        return identityNumber;
    }

    /**
     * Used by onIncomingCall to tag the call; trimmed, and null when absent or when the line does
     * not split into exactly two parts.
     */
    public static String getSessionId(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains(CafeHeaderNames.SESSION_ID)) {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith(CafeHeaderNames.SESSION_ID)) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1];
                        if (!TextUtils.isEmpty(headerValue)) {
                            headerValue = headerValue.trim();
                        }
                        break;
                    }
                    break;
                }
            }
        }
        return headerValue;
    }

    /**
     * Trimmed like getSessionId; null when the header is absent or its value contains a colon.
     */
    public static String getSystemMessageType(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains(CafeHeaderNames.SYSTEM_MESSAGE_TYPE)) {
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith(CafeHeaderNames.SYSTEM_MESSAGE_TYPE)) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1];
                        if (!TextUtils.isEmpty(headerValue)) {
                            headerValue = headerValue.trim();
                        }
                        break;
                    }
                    break;
                }
            }
        }
        return headerValue;
    }

    /**
     * Identical steps and results to getTransactionId.
     */
    public static String getTransactionIdTrimmed(String fullMessage) {
        String headerValue = null;
        if (fullMessage.contains("X-CAFE-TRANSACTION-ID")) {
            headerValue = "";
            final String[] headerLines = fullMessage.split("\n");
            for (int length = headerLines.length, i = 0; i < length; ++i) {
                final String headerLine = headerLines[i];
                if (headerLine.startsWith("X-CAFE-TRANSACTION-ID")) {
                    final String[] rightSide = headerLine.split(":");
                    if (rightSide.length == 2) {
                        headerValue = rightSide[1].replaceAll("\r", "");
                        break;
                    }
                    break;
                }
            }
            headerValue = headerValue.trim();
        }
        return headerValue;
    }

    /**
     * Does not stop at the first match, so the last X-CAFE-PENDING line wins; the value keeps any
     * leading space, and "" means none was found.
     */
    public static String getPendingEvents(String fullMessage) {
        String pendingValue = "";
        try {
            String[] pack;
            for (int length = (pack = fullMessage.split("\n")).length, i = 0; i < length; ++i) {
                final String msg = pack[i];
                if (msg.startsWith(SipAccount.PENDING_HEADER_NAME)) {
                    pendingValue = msg.replaceAll(SipAccount.PENDING_HEADER_NAME + ":", "");
                    pendingValue = pendingValue.replaceAll("\r", "");
                }
            }
        }
        catch (Exception exception) {
            SecureLog.error(SipAccount.TAG, "getX_Cafe_Pending_Events exception" + exception.getMessage());
        }
        SecureLog.infoStrict(SipAccount.TAG, "X_CAFE_Pednig --> " + pendingValue);
        return pendingValue;
    }

    private boolean isRequestSent() {
        return this.requestSent;
    }

    /**
     * Pushes a rebuilt config to pjsua2, which re-registers with it. Returns silently while a
     * previous modify still awaits its onRegState. Recomputes headers and timers, which advances
     * the timeout alternation, and keeps calls up across an IP change.
     */
    public void modifyAccount() throws Exception {
        SecureLog.info(TAG, "------modify------");
        SecureLog.info(TAG, "isSipRequestSent : " + isRequestSent());
        if (this.isRequestSent()) {
            SecureLog.info(TAG, "modifyAccounts : above true so returning");
            return;
        }
        // Set before modify so a retry or short-cycle refresh firing in between returns early; if
        // something below throws, the flag stays set until the next onRegState.
        this.setRequestSent("modify()", true);
        this.cycleReason = 1;
        this.updateHeaders();
        this.updateContactHeader();
        if (this.accountConfig != null) {
            final AccountIpChangeConfig accountIpChangeConfig = new AccountIpChangeConfig();
            accountIpChangeConfig.setHangupCalls(false);
            accountIpChangeConfig.setReinviteFlags(50L);
            this.accountConfig.setIpChangeConfig(accountIpChangeConfig);
            // modify runs while holding the config object's monitor.
            synchronized (this.accountConfig) {
                this.modify(this.accountConfig);
            }
        }
    }

    /**
     * Forwards the whole REGISTER reply, not just the header value, to the listener;
     * getPendingEvents can extract the value from it.
     */
    public void onPendingEvents(String fullResponse) {
        try {
            final SipStateListener sipObserver = SipManager.callListener;
            if (sipObserver != null) {
                sipObserver.notifyPending(fullResponse);
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG, "setSipState - exception: " + e.getMessage());
        }
    }

    public void setRequestSent(String tag, boolean sent) {
        SecureLog.info(TAG, "setSipRequestSent : called from " + tag + " " + sent);
        this.requestSent = sent;
    }
    /**
     * The name lookup runs before the assignment, so an out-of-range state throws there, is
     * logged, and leaves both sipState and the listener untouched.
     */
    public void setSipState(int state) {
        try {
            SecureLog.infoStrict(TAG, "Set sip State from " + stateName(this.sipState) + " to " + stateName(state));
            this.sipState = state;
            final SipStateListener sipObserver = SipManager.callListener;
            if (sipObserver != null) {
                sipObserver.onDataNotification(state, this.getAccountId());
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG, "setSipState - exception: " + e.getMessage());
        }
    }



    public String getTransportSuffix() {
        return this.secureTransport ? ";transport=tls" : "";
    }

    /**
     * Example: port 5061 with secure transport gives ":5061;transport=tls"; the port is logged on
     * every call.
     */
    public String getSipPortSuffix() {
        SecureLog.infoStrict(TAG, "sipPOrt :" + this.sipPort);
        return ":" + this.sipPort + this.getTransportSuffix();
    }

    public AccountConfig getConfig() {
        return this.accountConfig;
    }

    /**
     * The SIP URI of user at this account's server, e.g. "sip:15551234@example.com:5060"; with a
     * null user, the server itself.
     */
    public String uri(String user) {
        return this.uriScheme + (user == null ? "" : user + "@") + this.domain + this.getSipPortSuffix();
    }

    public long getLastRegisterTime() {
        return this.lastRegisterTimeMillis;
    }

    /**
     * Parses identity, from number and session ID from the INVITE text, wraps the call in a
     * SipCall and hands it to the listener with both numbers; the account's getId() value is
     * stored with setCallId. Without a session ID header the remote URI is left unset. Exceptions
     * are logged, so a failing parse does not reach pjsua2.
     */
    @Override
    public void onIncomingCall(OnIncomingCallParam stateParameter) {
        SecureLog.info(TAG, "======== Incoming call to  ======== ");
        try {
            final String identityNumber = getIdentityNumber(stateParameter.getRdata().getWholeMsg());
            String callUUIDLog;
            final String fromNumber = getActualFromNumber(stateParameter.getRdata().getWholeMsg());
            SecureLog.infoStrict(TAG, "======== Incoming call to " + identityNumber + " ======== ");
            final SipCall call = new SipCall(this, stateParameter.getCallId());
            call.setCallId(this.getId());
            String callUUID = getSessionId(stateParameter.getRdata().getWholeMsg());
            call.setLocalUri(fromNumber);
            call.setRemoteContact(identityNumber);
            if (!TextUtils.isEmpty(callUUID)) {
                call.setRemoteUri(callUUID);
                callUUIDLog = "callUUID " + callUUID;
            }
            else {
                callUUIDLog = "callUUID not found in incoming call";
            }
            SecureLog.infoStrict(TAG, callUUIDLog);
            SecureLog.infoStrict(TAG, "----onIncomingCall" + stateParameter.getRdata().getWholeMsg());
            final CallListener sipObserver = SipManager.callListener;
            if (sipObserver != null) {
                sipObserver.onIncomingCall(call, identityNumber, fromNumber);
            }
        }
        catch (Exception ex) {
            SecureLog.error(TAG, "onIncomingCall exception" + ex.getMessage());
        }
    }
    /**
     * Logs the current state and delegates to the static notifyInstantMessage, which does the
     * listener hand-off.
     */
    @Override
    public void onInstantMessage(OnInstantMessageParam stateParameter) {
        SecureLog.info(TAG, "======== onInstantMessage  ======== ");
        if (stateParameter != null) {
            try {
                SecureLog.debug(TAG, "onInstantMessage(): " + this.sipState);
                notifyInstantMessage(stateParameter);
            }
            catch (Exception ex) {
                SecureLog.error(TAG, "onInstantMessage exception" + ex.getMessage());
            }
        }
    }
    /**
     * Passes the delivery status along with this account's ID; without a listener the status is
     * dropped.
     */
    @Override
    public void onInstantMessageStatus(OnInstantMessageStatusParam stateParameter) {
        SecureLog.info(TAG , "======== onInstantMessageStatus  ======== ");
        if (stateParameter != null) {
            try {
                final MessageListener sipObserver = SipManager.callListener;
                if (sipObserver != null) {
                    sipObserver.onMessageStatus(stateParameter, this.getAccountId());
                }
            }
            catch (Exception ex) {
                SecureLog.error(TAG , "onInstantMessageStatus exception" + ex.getMessage());
            }
        }
    }

    /**
     * requestSent is cleared first, before the validity check, so even a reply for an invalid
     * account unblocks modifyAccount. The listener sees every reply before
     * handleRegistrationResult acts on it; without a listener the reply is not handled at all.
     */
    @Override
    public void onRegState(OnRegStateParam regStateParameter) {
        try {
            SecureLog.info(TAG , "------onRegState - called in Account------");
            this.setRequestSent("onRegState()", false);
            if (this.isValid()) {
                final TransportListener sipObserver = SipManager.callListener;
                if (sipObserver != null && regStateParameter != null) {
                    sipObserver.onRegistrationState(regStateParameter.getCode(), regStateParameter.getReason(), regStateParameter.getExpiration(), this.getAccountId());
                    this.handleRegistrationResult(regStateParameter);
                }
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG , "onRegState - exception: " + e.getMessage());
        }
    }


    /**
     * "DELETED" takes the place of a null accountId, so logs and listener calls always get a
     * string.
     */
    public String getAccountId() {
        return (this.accountId == null) ? "DELETED" : this.accountId;
    }

    public String getAccountIdOf(SipAccount account) {
        return (account != null) ? account.getAccountId() : "DELETED";
    }

    public int getSipState() {
        return this.sipState;
    }

    /**
     * Header names read by the static parsers; several parsers use literal names instead of these
     * constants.
     */
    public interface CafeHeaderNames {
        String PARTICIPANTS = "X-CAFE-PARTICIPANTS";
        String TRANSACTION_ID = "X-CAFE-TRANSACTION-ID";
        String MESSAGE_THREAD = "X-CAFE-MESSAGE-THREAD";
        String MULTIMEDIA_ID = "X-CAFE-MULTIMEDIA-ID";
        String MULTIMEDIA_CONTENT_TYPE = "X-CAFE-MULTIMEDIA-CONTENT-TYPE";
        String SESSION_ID = "X-CAFE-SESSION-ID";
        String MSG_CALLER_TYPE = "X-CAFE-MSG-CALLER-TYPE";
        String MSG_CALLED_TYPE = "X-CAFE-MSG-CALLED-TYPE";
        String SYSTEM_MESSAGE_TYPE = "X-CAFE-SYSTEM-MESSAGE-TYPE";
        String WHATSAPP = "whatsapp";
        String MSG_TEMPLATE = "X-CAFE-MSG-TEMPLATE";
    }
}
