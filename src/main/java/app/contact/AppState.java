/*
 * Holds the app's in-memory state for the current run: device and account details, per-contact
 * flags, per-identity sync flags, per-contact request lists and onboarding answers. Flags keyed by
 * an id are kept as sets of ids, where membership means the flag is on, so setting a flag twice or
 * clearing an absent one changes nothing. Login status, the primary phone number and the saved
 * onboarding screen name are not kept in fields. Instead they read or write the global settings
 * from MyIDsApplication.getMainConfig() on each call. Each request list pairs a label with a
 * request id, which is stored as the LabeledValue time.
 */
package app.contact;

import android.text.TextUtils;
import android.util.Log;

import app.contacts.events.EventPoster;
import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.ui.main.view.LabeledValue;
import com.sydera.myids.util.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AppState {

    private static final String TAG = "AppState";
    /**
     * Key under which the onboarding screen name is kept in the settings preference store;
     * getCurrentFragmentName and setCurrentFragmentName must use the same key.
     */
    private static final String CURRENT_FRAGMENT_KEY = "current_fragment_name";

    // Application type/capabilities

    private boolean isOffline;
    /**
     * Set by setPrimaryPhone and resolvePrimaryPhone to the value read back from the settings, and
     * by setDeviceNumber directly without touching the settings.
     */
    private String deviceNumber;
    private String deviceName;
    /**
     * Cached result of the last refreshLoggedIn; isLoggedIn recomputes it before every read, so
     * the stored value only reflects the settings right after that call.
     */
    private boolean loggedIn;

    // Optional elements
    private String accountName;
    private String userEmail;
    private String accountId = null;
    private String serverName;
    private String logoUrl;
    private String tagLabel;
    private String rawSource;
    private boolean hasBlocked = false;
    private boolean hasPending = false;
    private boolean enabled = true;
    private boolean ready = false;
    private int retryCount = -1;
    private boolean wasRefreshed = false;
    private int onboardingRawRes = R.raw.onboarding;
    private boolean hasRecording;
    private boolean hasVoicemail;
    private boolean flagOnline;
    private String pendingRequest;
    private String phoneFilter;
    private long lastSyncTime;
    private String subject;
    private int selectedTab;
    /**
     * Contact ids flagged favorite, recent, muted, pinned, hidden or spam, one set per flag; a
     * contact can sit in several sets at once, and adding an id to one set never removes it from
     * another.
     */
    private HashSet<Long> favoriteIds = new HashSet<>();
    private HashSet<Long> recentIds = new HashSet<>();
    private HashSet<Long> mutedIds = new HashSet<>();
    private HashSet<Long> pinnedIds = new HashSet<>();
    private HashSet<Long> hiddenIds = new HashSet<>();
    private HashSet<Long> spamIds = new HashSet<>();
    private String selectedNumber;
    private ArrayList<String> recentNumbers;
    private String dialPrefix;
    private Identity session;
    /**
     * Per contact id, the list of that contact's requests; each LabeledValue carries the request
     * name as its label and the request id as its time. A contact with no entry and a contact with
     * an empty list both give no match in the find methods.
     */
    private HashMap<Long, List<LabeledValue>> contactRequests = new HashMap<>();
    /**
     * Starts at -1 until setLastOpenedId is called.
     */
    private long lastOpenedId = -1;
    private String secondaryName;
    /**
     * getPrefsMap hands out this map itself, so changes made by callers land here directly.
     */
    private HashMap<String, String> prefsMap = new HashMap<>();
    private ContactCache dataStore = new ContactCache();
    // Onboarding and contact-sync state of this run
    private String marketCode;
    private ArrayList<String> slsNumbers;
    private String savedPin;
    private String errorMessage;
    private String password;
    private String storedSipUsername;
    private boolean pinRequestOutstanding;
    private long identityId = -1;
    /**
     * Identity ids currently flagged as syncing, updating, running a contact sync or importing;
     * each of these four sets is written only through setFlag.
     */
    private HashSet<Long> syncingIds = new HashSet<>();
    private HashSet<Long> updatingIds = new HashSet<>();
    private HashSet<Long> contactSyncRunningIds = new HashSet<>();
    private HashSet<Long> importInProgressIds = new HashSet<>();
    // Onboarding answers and flags of this run
    private boolean marketCodeValidated;
    private boolean submitPending;
    private boolean signupStarted;
    private boolean internalProvisioning;
    private boolean implicitRegistration;
    private boolean emmEnabled;
    private boolean policyApplied;
    private String alternateNumber;
    private String accessToken;
    private String accessCode;
    private String subscriptionId;
    /**
     * Starts at -1 until setPreviousContactsSource is called.
     */
    private int previousContactsSource = -1;
    // Identities whose contact source has been set up
    private HashSet<Long> contactsInitIds = new HashSet<>();
    /**
     * isBemsSearchEnabledFor and isBemsLookupEnabledFor both read this one set, so they always
     * give the same answer for an identity.
     */
    private HashSet<Long> bemsIds = new HashSet<>();

    /**
     * Leaves the device fields null and isOffline false; the collection fields are still created
     * by their initializers.
     */
    public AppState() {
    }

    /**
     * Starts logged out, though isLoggedIn recomputes that from the settings on every call anyway.
     */
    public AppState(boolean isAdmin, boolean isOffline,String deviceNumber,String deviceName){
        this.isOffline=isOffline;
        this.deviceNumber=deviceNumber;
        this.deviceName=deviceName;
        loggedIn = false;
        this.contactRequests = new HashMap<>();
    }

    public void setAccountId(String id) { this.accountId = id; }

    public String getAccountId() { return this.accountId; }

    /**
     * Login is derived, not stored: it is true only when the global settings exist and report
     * themselves configured. Resetting to false first makes missing settings read as logged out
     * rather than keeping an earlier true.
     */
    private void refreshLoggedIn() {
        loggedIn = false;

        GlobalSettings gl = MyIDsApplication.getMainConfig().getGlobalSettings();

        if(gl != null) {
            if(gl.isConfigured()) {
                loggedIn = true;
            }
        }
    }

    public boolean hasBlocked() {
        return hasBlocked;
    }

    public void setHasBlocked(boolean hasBlocked1) {
        this.hasBlocked = hasBlocked1;
    }

    public boolean hasPending() {
        return hasPending;
    }

    public void setHasPending(boolean hasPending1) {
        this.hasPending = hasPending1;
    }

    public boolean hasRecording() {
        return hasRecording;
    }

    public void setHasRecording(boolean hasRecording) {
        this.hasRecording = hasRecording;
    }

    public boolean hasVoicemail() {
        return hasVoicemail;
    }

    public void setHasVoicemail(boolean hasVoicemail) {
        this.hasVoicemail = hasVoicemail;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** A PIN may be tried again while retries are left; -1 (never set) counts as none. */
    public boolean canRetryPin() {
        return retryCount > 0;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean wasRefreshed() {
        return wasRefreshed;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isLoggedIn() {
        refreshLoggedIn();

        return loggedIn;
    }

    public String getUserName() {
        return accountName;
    }

    public void setUserName(String userName) {
        this.accountName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String email) {
        this.userEmail = email;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getTagLabel() {
        return tagLabel;
    }

    public void setTagLabel(String tagLabel) {
        this.tagLabel = tagLabel;
    }

    public String getRawSource() {
        return rawSource;
    }

    public void setRawSource(String rawSource) {
        this.rawSource = rawSource;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getOnboardingRawRes() {
        return onboardingRawRes;
    }

    public void setOnboardingRawRes(int onboardingRawRes) {
        this.onboardingRawRes = onboardingRawRes;
    }

    public boolean isFavorite(long contactId) {
        return favoriteIds.contains(contactId);
    }

    /**
     * Adding posts an update event. Removing posts a retry event instead and returns before the
     * update, so each call sends exactly one event. Adding an id that is already present still
     * posts the update.
     */
    public void setFavorite(long contactId, boolean favorite) {
        if (favorite) {
            favoriteIds.add(contactId);
        } else {
            favoriteIds.remove(contactId);
            EventPoster.postRetry();
            return;
        }
        EventPoster.postUpdate();
    }

    public boolean isRecent(long contactId) {
        return recentIds.contains(contactId);
    }

    /**
     * Unlike setFavorite, the recent, spam, muted and pinned setters post no event.
     */
    public void setRecent(long contactId, boolean recent) {
        if (recent) {
            recentIds.add(contactId);
        } else {
            recentIds.remove(contactId);
        }
    }

    public boolean isSpam(long contactId) {
        return spamIds.contains(contactId);
    }

    public void setSpam(long contactId, boolean spam) {
        if (spam) {
            spamIds.add(contactId);
        } else {
            spamIds.remove(contactId);
        }
    }

    public boolean isMuted(long contactId) {
        return mutedIds.contains(contactId);
    }

    public void setMuted(long contactId, boolean muted) {
        if (muted) {
            mutedIds.add(contactId);
        } else {
            mutedIds.remove(contactId);
        }
    }

    public void setPinned(long contactId, boolean pinned) {
        if (pinned) {
            pinnedIds.add(contactId);
        } else {
            pinnedIds.remove(contactId);
        }
    }

    public boolean isPinned(long contactId) {
        return pinnedIds.contains(contactId);
    }


    public void setSelectedNumber(String selectedNumber) {
        this.selectedNumber = selectedNumber;
    }

    public String getSelectedNumber() {
        return selectedNumber;
    }

    public void setDialPrefix(String dialPrefix) {
        this.dialPrefix = dialPrefix;
    }

    public String getDialPrefix() {
        return dialPrefix;
    }


    public HashMap<String, String> getPrefsMap() {
        return prefsMap;
    }

    public ArrayList<String> getRecentNumbers() {
        return recentNumbers;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes show through
     * getRecentNumbers.
     */
    public void setRecentNumbers(final ArrayList<String> recentNumbers) {
        this.recentNumbers = recentNumbers;
    }

    public void setLastOpenedId(long lastOpenedId) {
        this.lastOpenedId = lastOpenedId;
    }

    public long getLastOpenedId() {
        return lastOpenedId;
    }

    /**
     * Looks the request up by label through findRequestByName and returns its request id, the
     * LabeledValue time; null when the contact has no request with that label. When labels repeat,
     * the first matching entry wins.
     */
    public Long findRequestId(long contactId, String variableName) {
        List<LabeledValue> requests = contactRequests.get(contactId);
        LabeledValue lv = findRequestByName(contactId, variableName);
        if (lv != null) {
            return lv.getTime();
        }

        return null;
    }

    /**
     * Returns the live list from the map, or null when the contact has none; adding to it changes
     * the stored requests.
     */
    public List<LabeledValue> getRequests(long contactId) {
        return contactRequests.get(contactId);
    }

    /**
     * Scans the contact's list in order, comparing labels with TextUtils.equals, so a null name
     * matches a null label. Any exception during the scan is swallowed and reported as no match.
     */
    public LabeledValue findRequestByName(long contactId, String name) {
        try {
            List<LabeledValue> requests = contactRequests.get(contactId);

            if (requests != null) {
                for (LabeledValue lv : requests) {
                    if (TextUtils.equals(lv.getLabel(), name)) {
                        return lv;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same scan as findRequestByName, but matched on the request id held in time; the first entry
     * with that id is returned.
     */
    public LabeledValue findRequest(long contactId, long requestId) {
        try {
            List<LabeledValue> requests = contactRequests.get(contactId);

            if (requests != null) {
                for (LabeledValue lv : requests) {
                    if (requestId == lv.getTime()) {
                        return lv;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Empties the list before dropping the mapping, so a caller still holding the list from
     * getRequests also sees it empty. A contact with no list is left as it is.
     */
    public void clearContactRequests(long contactId) {
        List<LabeledValue> requests = contactRequests.get(contactId);
        if(requests != null){
            requests.clear();
        }
        contactRequests.remove(contactId);
    }

    /**
     * Request ids are unique per contact. When the id already exists, only its time is set, to the
     * same id, so the label passed now is ignored. Example: addContactRequest(7, "a", 100) then
     * addContactRequest(7, "b", 100) leaves one entry labeled a. New entries get type -1, and the
     * list is created on first use.
     */
    public void addContactRequest(long contactId, String label, long requestId) {
        LabeledValue lv = findRequest(contactId, requestId);
        if (lv == null) {
            lv = new LabeledValue(label, requestId, -1);
            List<LabeledValue> requests = contactRequests.get(contactId);
            if (requests == null) {
                requests = new ArrayList<LabeledValue>();
                contactRequests.put(contactId, requests);
            }
            requests.add(lv);
        } else {
            lv.setTime(requestId);
        }
    }

    /**
     * Same de-duplication as addContactRequest, but a new entry carries the given type, and an
     * existing entry keeps its old type. Exceptions are swallowed, so a failure here is silent.
     */
    public void addContactRequestWithType(long contactId, String label, long requestId, int type) {
        try {
            LabeledValue lv = findRequest(contactId, requestId);
            if (lv == null) {
                lv = new LabeledValue(label, requestId, type);
                List<LabeledValue> requests = contactRequests.get(contactId);
                if (requests == null) {
                    requests = new ArrayList<LabeledValue>();
                    contactRequests.put(contactId, requests);
                }
                requests.add(lv);
            } else {
                lv.setTime(requestId);
            }
        } catch (Exception e) {
        }
    }


    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setPendingRequest(String pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    public String getPendingRequest() {
        return pendingRequest;
    }

    public void setPhoneFilter(String phoneFilter) {
        this.phoneFilter = phoneFilter;
    }

    public String getPhoneFilter() {
        return phoneFilter;
    }

    private class PhoneIndex {
        public HashMap<String, Long> entries = new HashMap<String, Long>();
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public ContactCache getDataStore() {
        return dataStore;
    }

    /**
     * Writes through to the global settings and reads the number back, so deviceNumber ends up in
     * whatever form the settings store returns rather than exactly as passed.
     */
    public void setPrimaryPhone(String primaryPhone) {
        this.deviceNumber = primaryPhone;
        GlobalSettings gl = MyIDsApplication.getMainConfig().getGlobalSettings();
        gl.setPhoneNumber(deviceNumber);
        this.deviceNumber = gl.getPhoneNumber();
    }

    /**
     * Name of the onboarding screen the user is on, kept in the settings store so that onboarding
     * resumes there after a restart. Empty when none is recorded.
     */
    public String getCurrentFragmentName() {
        return MyIDsApplication.getMainConfig().getGlobalSettings().getPrefStore().getString(CURRENT_FRAGMENT_KEY, "");
    }

    /**
     * Writes the preference store, not a field, so every AppState instance reads the same value.
     */
    public void setCurrentFragmentName(String fragmentName) {
        MyIDsApplication.getMainConfig().getGlobalSettings().getPrefStore().putString(CURRENT_FRAGMENT_KEY, fragmentName);
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getMarketCode() {
        return marketCode;
    }

    public void setMarketCode(String marketCode) {
        this.marketCode = marketCode;
    }

    /**
     * The numbers the server offered for a new identity; null until set.
     */
    public ArrayList<String> getSlsNumbers() {
        return slsNumbers;
    }

    public void setSlsNumbers(ArrayList<String> slsNumbers) {
        this.slsNumbers = slsNumbers;
    }

    public String getSavedPin() {
        return savedPin;
    }

    public void setSavedPin(String savedPin) {
        this.savedPin = savedPin;
    }

    /**
     * The last onboarding error to show; null when there is none.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStoredSipUsername() {
        return storedSipUsername;
    }

    public void setStoredSipUsername(String storedSipUsername) {
        this.storedSipUsername = storedSipUsername;
    }

    public boolean isPinRequestOutstanding() {
        return pinRequestOutstanding;
    }

    public void setPinRequestOutstanding(boolean pinRequestOutstanding) {
        this.pinRequestOutstanding = pinRequestOutstanding;
    }

    /**
     * The identity the settings screens work on; -1 until set.
     */
    public long getIdentityId() {
        return identityId;
    }

    public void setIdentityId(long identityId) {
        this.identityId = identityId;
    }

    public boolean isSyncing(long identityId) {
        return syncingIds.contains(identityId);
    }

    public void setSyncing(long identityId, boolean syncing) {
        setFlag(syncingIds, identityId, syncing);
    }

    public boolean isUpdating(long identityId) {
        return updatingIds.contains(identityId);
    }

    public void setUpdating(long identityId, boolean updating) {
        setFlag(updatingIds, identityId, updating);
    }

    public boolean isContactSyncRunning(long identityId) {
        return contactSyncRunningIds.contains(identityId);
    }

    public void setContactSyncRunning(long identityId, boolean running) {
        setFlag(contactSyncRunningIds, identityId, running);
    }

    public boolean isImportInProgress(long identityId) {
        return importInProgressIds.contains(identityId);
    }

    public void setImportInProgress(long identityId, boolean inProgress) {
        setFlag(importInProgressIds, identityId, inProgress);
    }

    /**
     * Shared by the four identity flag setters: on adds the id and off removes it, and both steps
     * are idempotent on a HashSet.
     */
    private static void setFlag(HashSet<Long> ids, long identityId, boolean on) {
        if (on) {
            ids.add(identityId);
        } else {
            ids.remove(identityId);
        }
    }

    public void setFlagOnline(boolean flagOnline) {
        this.flagOnline = flagOnline;
    }


    /**
     * In data-only mode the SIP username takes priority, otherwise the stored phone number. A
     * non-empty value returns early without being written back. Only the device fallback is saved
     * to settings and re-read. If the fallback throws, the empty value is saved instead.
     */
    public String resolvePrimaryPhone() {
        GlobalSettings gl = MyIDsApplication.getMainConfig().getGlobalSettings();
        // The two branches differ only in which settings value is tried first; the fallback lookup
        // and the final save are the same in both.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isDataOnly()) {
            deviceNumber = gl.getSipUsername();

            if (!TextUtils.isEmpty(deviceNumber)) {
                return deviceNumber;
            } else {
                try {
                    deviceNumber = PhoneUtil.getPhoneNumber(MyIDsApplication.getContext());
                } catch (Exception e) {
                    SecureLog.error(TAG, e.getMessage());
                }
            }
        } else {
            deviceNumber = gl.getPhoneNumber();

            if (!TextUtils.isEmpty(deviceNumber)) {
                return deviceNumber;
            } else {
                try {
                    deviceNumber = PhoneUtil.getPhoneNumber(MyIDsApplication.getContext());
                } catch (Exception e) {
                    SecureLog.error(TAG, e.getMessage());
                }
            }
        }
        gl.setPhoneNumber(deviceNumber);
        deviceNumber = gl.getPhoneNumber();
        return deviceNumber;
    }

    /**
     * Reads the settings on every call and neither reads nor updates deviceNumber, so after
     * setDeviceNumber it can differ from getDeviceNumber.
     */
    public String getLocalNumber() {
        return MyIDsApplication.getMainConfig().getGlobalSettings().getPhoneNumber();
    }

    public long getCallsInProgress() {
        // Sum of the active SIP calls and the ongoing TDM calls, read from the two receivers'
        // counters on each call and logged at verbose level every time.
        long callCount = (SipCallObserver.getCallCount()
                + TdmCallReceiver.getOngoingCallCount());
        Log.v(TAG, "getCallsInProgress " + callCount);

        return callCount;
    }

    public void setMarketCodeValidated(boolean validated) { this.marketCodeValidated = validated; }

    public void setSubmitPending(boolean pending) { this.submitPending = pending; }

    public void setSignupStarted(boolean started) { this.signupStarted = started; }

    public void setInternalProvisioning(boolean internal) { this.internalProvisioning = internal; }

    public void setImplicitRegistration(boolean implicit) { this.implicitRegistration = implicit; }

    public void setEmmEnabled(boolean enabled) { this.emmEnabled = enabled; }

    public void setPolicyApplied(boolean applied) { this.policyApplied = applied; }

    public String getAlternateNumber() { return alternateNumber; }

    public void setAccessToken(String token) { this.accessToken = token; }

    /** Null unless set for this run; callers then fall back to the global access code. */
    public String getAccessCode() { return accessCode; }

    /** The device number, which the requests that take mac data send as the device. */
    public String getMacData() { return getDeviceNumber(); }

    public String getSubscriptionId() { return subscriptionId; }

    public void setPreviousContactsSource(int source) { this.previousContactsSource = source; }

    public long getOwnSyncStartTime() { return lastSyncTime; }

    public boolean isHidden(long identityId) { return hiddenIds.contains(identityId); }

    public boolean isBemsSearchEnabledFor(long identityId) { return bemsIds.contains(identityId); }

    public boolean isBemsLookupEnabledFor(long identityId) { return bemsIds.contains(identityId); }

    /** True when a config row is stored for the identity. */
    public boolean hasSettingsFor(long identityId) {
        // Queries IdentityConfig with the selection from buildIdentitySelection and closes it
        // before returning, so only the found flag outlives the call.
        IdentityConfig config = new IdentityConfig();
        boolean found = config.searchSorted(config.buildIdentitySelection(identityId), null, null);
        config.close();
        return found;
    }

    /**
     * hasContactsFor, syncContactsFor, setContactsFlagForIdentity, initContactsSource and
     * isNoNativeContacts all share contactsInitIds. Example: after initContactsSource(3),
     * hasContactsFor(3) is true, isNoNativeContacts(3) is false, and syncContactsFor(3) returns
     * false because 3 is already present.
     */
    public boolean hasContactsFor(long identityId) { return contactsInitIds.contains(identityId); }

    /** Marks the identity's contacts as set up; true when that changed anything. */
    public boolean syncContactsFor(long identityId) { return contactsInitIds.add(identityId); }

    public void setContactsFlagForIdentity(long identityId, boolean enabled) {
        if (enabled) contactsInitIds.add(identityId);
        else contactsInitIds.remove(identityId);
    }

    /**
     * Exact inverse of hasContactsFor.
     */
    public boolean isNoNativeContacts(long identityId) { return !contactsInitIds.contains(identityId); }

    public void initContactsSource(long identityId) { contactsInitIds.add(identityId); }
}
