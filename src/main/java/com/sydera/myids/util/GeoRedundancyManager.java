package com.sydera.myids.util;

import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.RelationshipNumberFetcher;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import app.storage.KeyValueStore;
import app.contact.ServerRecord;
import app.contacts.events.EventRecord;
import app.log.SecureLog;
import app.sip.account.SipManager;
import org.greenrobot.eventbus.EventBus;

/**
 * Keeps track of which stored server record (LHS or RHS) is active. It saves the active id, active
 * name, IP offset and preferred server id in the settings key-value store, and moves the SIP
 * account to another record on failover or on return to LHS.
 */
public class GeoRedundancyManager {
    private static final String LOG_TAG = GeoRedundancyManager.class.getSimpleName();
    /**
     * A failover asked for within this time of the previous one first sleeps for the full window.
     */
    private static final long FAILOVER_WINDOW_MS = 3000;    // 3s

    // These identify the rows regardless of where they happen to be stored
    public static final String[] SERVER_SIDES = {"LHS", "RHS"};

    /**
     * Stays -1 unless a stored value is loaded; the constructor only loads a record when the id is
     * 0 or more.
     */
    private long activeId;
    private String activeName;
    private int ipOffset;
    private long preferredServer;
    /**
     * Static, so tryFailover runs for one instance at a time across all instances.
     */
    private static final Object LOCK = new Object();
    private ServerRecord database = new ServerRecord();
    private long lastFailoverTime = 0;

    /**
     * True only while tryFailover holds LOCK; it is reset after the catch, so an exception while
     * switching does not leave it set.
     */
    Boolean failingOver = new Boolean(false);

    /**
     * Restores the saved state, loads the active record if an id was saved, then goes back to LHS
     * when the active id differs from the preferred one. Errors are logged, not thrown.
     */
    public GeoRedundancyManager() {
        activeId = -1;
        activeName = "";
        ipOffset = 0;
        preferredServer = 0;
        loadState();

        SecureLog.infoStrict(LOG_TAG," mActive="+activeId+" mActiveName="+activeName+" mIpOffset:"+ipOffset+
                " mPreferredServer="+preferredServer);
        try {
            //load server records
            if (activeId >= 0)
                database.loadById(activeId);
            returnToPreferred();
        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "GeoRedundancyManagerexception : " + ex.getMessage());
        }
        finally {
            if (database != null)
                database.close();
        }
    }

    /**
     * Sets the fields only: nothing is read from or written to the store, and no account is
     * switched.
     */
    public GeoRedundancyManager(long id, String name, int offset, long preferred) {
        activeId = id;
        activeName = name;
        ipOffset = offset;
        preferredServer = preferred;
    }

    /**
     * Makes the given server record the active one and switches the SIP account to it.
     * On a failover, relationship numbers are fetched again when logged in and connected.
     **/
    private void useAccountDatabase(ServerRecord newDatabase, boolean failover)
    {
        // The record is set before the account switch, so the getters already answer for the new
        // server.
        database = newDatabase;
        BackProcessorService.setDeviceToken(newDatabase.getAdkAddressAt(0));
        SipManager.switchAccounts(newDatabase.getName());
        // addServer passes false, so relationship numbers are fetched again only on failover or on
        // return to LHS.
        if(failover && MyIDsApplication.getSettingsStore().isLoggedIn() && ConnectivityReceiver
                .isConnected (MyIDsApplication.getContext ()))
            RelationshipNumberFetcher.startGetRelationshipNumber ();
    }

    /**
     * Sleeps for the failover window; the given interval is not used
     * @param waitTimeMs     timeout interval, in milliseconds
     */
    private void waitForFailoverWindow(long waitTimeMs) {
        try {
            Thread.sleep(FAILOVER_WINDOW_MS, 0);
        } catch (InterruptedException ex) {
            SecureLog.error(LOG_TAG, ex.getMessage());
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Removes all entries in the server table
     */
    private void resetStore()
    {
        ServerRecord store = new ServerRecord();
        store.deleteAll();
    }

    /**
     * Switches accounts if there is another one with which to do so
     * @return              true if there was another to switch to and we did it
     */
    private boolean tryFailover()
    {
        boolean wasSwitched = false;
        synchronized (LOCK) {
            failingOver= true;
            ServerRecord alt = new ServerRecord();
            try {
                // Picks the first record whose name is not activeName. With a single stored server
                // nothing matches, and the result is false.
                if(alt.searchSorted("name!=?",new String[]{activeName}, null)){
                    SecureLog.infoStrict(LOG_TAG,"Failing over happen" + " So switch account : "
                            + activeName + "... to.." + alt.getName());
                    alt.close();
                    // The new id and name are saved before the account is switched.
                    setActiveId(alt.getRowId());
                    setActiveName(alt.getName());
                    useAccountDatabase(alt, true);
                    wasSwitched = true;
                    // Posted only when a switch was made.
                    postFailoverEvent();
                }
            }catch (Exception e){
                SecureLog.error(LOG_TAG, e.getMessage());
            }finally {
                alt.close();
            }
            failingOver= false;
        }
        return wasSwitched;
    }

    /**
     * Looks up the other account (if any), then closes it immediately
     * @return              record for the "other" side, or null if there is none
     */
    private ServerRecord findOtherAccount()
    {
        // Null when no record other than the active one is stored.
        ServerRecord alt = new ServerRecord();
        if(alt.searchSorted("name!=?",new String[]{activeName}, null)){
            alt.close();
            return alt;
        }
        else {
            alt.close();
            return null;
        }
    }


    /**
     * Saves a single server to the database; the default one also becomes the active
     * and preferred server
     */
    private void addServer(String side, String sipAddr, String imapAddr,
                                          String smtpAddr, String vvmAddrInput, boolean defaultServer, String gcmId)
    {

        // Field mapping: imapAddr goes to ADK, smtpAddr to auth, sipAddr to SIP, vvmAddrInput to
        // STUN and gcmId to VVM. Without gcmId the VVM field stays unset.
        ServerRecord sr = new ServerRecord();
        sr.setName(side);
        sr.setAdkAddresses(imapAddr);
        sr.setAuthAddresses(smtpAddr);

        if (!TextUtils.isEmpty(gcmId))
        	sr.setVvmAddresses(gcmId);

        sr.setSipAddresses(sipAddr);
        sr.setStunAddresses(vvmAddrInput);
        // Inserted before getId is read, so the default server uses the new row's id.
        sr.insert();
        if (defaultServer) {        //if this is specified, use it as the active one
        	setActiveId(sr.getId());
        	setActiveName(side);
        	// The preferred id equals the active id here, so returnToPreferred makes no switch
        	// afterwards.
        	setPreferredServer(sr.getId());
        	useAccountDatabase(sr, false);
        }
    }    

    private void saveVvmAddress(String side, String vvmAddrInput) {
        ServerRecord sr = new ServerRecord();
        try {
            // Only an existing record with this side name is updated; nothing is inserted.
            if(sr.searchSorted("name=?", new String[] {side}, null)){
                sr.setVvmAddresses(vvmAddrInput);
                sr.updateById(sr.getRowId());
                SecureLog.infoStrict(LOG_TAG, sr.getName() + " setVvmAddresses saved vvm address " + sr.getVvmAddressAt(0));
                // Reloads the active record so getVvmAddress returns the new value.
                if (TextUtils.equals(sr.getName(), database.getName())){
                    database.loadById(sr.getRowId());
                }
            }
        }catch (Exception e){
            SecureLog.error(LOG_TAG, "saveVvmAddress " + e.getMessage());
        }finally {
            sr.close();
        }

    }

    public void setVvmAddresses(String vvmAddrInput) {
        try  {
            // Example: "a|b" gives LHS a and RHS b; with "a|b|c", c is dropped. A null input
            // throws here and is logged below.
            String[] aryVvmAddresses = vvmAddrInput.split("\\|");
            ServerRecord sr = new ServerRecord();
            int size = SERVER_SIDES.length;

            SecureLog.infoStrict(LOG_TAG, " setVvmAddresses " + vvmAddrInput + " aryVvmAddresses length" + aryVvmAddresses.length);
            // a single address is not spread over several stored servers
            if (sr.get() && sr.getCursor() != null && sr.getCursor().getCount() > 1 && aryVvmAddresses.length <= 1){
                sr.close();
                SecureLog.infoStrict(LOG_TAG, " setVvmAddresses return");
                return;
            }

            sr.close();
            SecureLog.infoStrict(LOG_TAG, " setVvmAddresses Inserting");
            // size is the smaller of the address count and the side count; 3 addresses give 2.
            if(aryVvmAddresses.length > size){
                size = SERVER_SIDES.length;
            }else {
                size = aryVvmAddresses.length;
            }

            for(int i = 0; i < size; i++){
                saveVvmAddress(SERVER_SIDES[i], aryVvmAddresses[i]);
            }
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, " setVvmAddresses " + e.getMessage());
        }

    }

    /**
     * Keys are read only when present, so missing ones keep the constructor values (-1, "", 0, 0).
     */
    public void loadState() {
        KeyValueStore db = MyIDsApplication.getMainConfig().getSettings().getPrefStore();
        if(db.contains("active"))
            activeId = db.getLong("active", 0L);
        if(db.contains("active_name"))
            activeName = db.getString("active_name", "");
        if(db.contains("ip_offset"))
            ipOffset = db.getInt("ip_offset", 0);
        if(db.contains("preferred_server"))
            preferredServer = db.getLong("preferred_server", 0L);
    }

    public boolean failover() {
        SecureLog.info(LOG_TAG, "failover() from " + activeName);
        long now = System.currentTimeMillis();
        // Example: last failover at 10000 and now 11500; since 13000 > 11500, it sleeps 3000 ms.
        if ((lastFailoverTime + FAILOVER_WINDOW_MS) > now) {
            SecureLog.warn(LOG_TAG, "failover delayed until outside the last failover window...");
            waitForFailoverWindow(FAILOVER_WINDOW_MS);
        }
        boolean result = tryFailover();
        // Holds the time taken before any sleep.
        lastFailoverTime = now;
        return result;
    }

    public long getActiveId() {
        return activeId;
    }
    public String getActiveName() {
        return activeName;
    }
    /**
     * Reads the first ADK address, which addServer fills from the ADK list.
     */
    public String getPrimarySip() {
        return database.getAdkAddressAt(0);
    }
    public String getPrimaryImap() {
        return database.getAuthAddressAt(0);
    }
    public int getIpOffset() {
        return ipOffset;
    }
    public long getPreferredServer() {
        return preferredServer;
    }
    public String getAlternateSip() {
        ServerRecord alt = findOtherAccount();
        return alt == null ? null : alt.getAdkAddressAt(0);
    }
    public String getAlternateImap() {
        ServerRecord alt = findOtherAccount();
        return alt == null ? null : alt.getSipAddressAt(0);
    }
    public String getAlternateSmtp() {
        ServerRecord alt = findOtherAccount();
        return alt == null ? null : alt.getStunAddressAt(0);
    }
    public String getPrimarySmtp() {
        return database.getSipAddressAt(0);
    }

    public String getPrimaryVvm() {
        return database.getStunAddressAt(0);
    }
    public String getVvmAddress() {
        return database.getVvmAddressAt(0);
    }

    /**
     * Replaces the stored servers with the given lists, in order, and makes the
     * first one (LHS) the active and preferred server.
     * @param sipString         a "|"-separated string of SIP servers
     * @param adkString         a "|"-separated string of ADK servers
     * @param authString        a "|"-separated string of auth servers
     * @param stunString        a "|"-separated string of STUN servers
     * @param vvmString         an optional "|"-separated string of VVM servers
     */
    public void initGeoServers(String sipString, String adkString,
                                 String authString, String stunString, String vvmString) {
        // Stays null when vvmString is empty, so the servers get no VVM address.
        String[] aryVvmAddresses = null;

        if (TextUtils.isEmpty(sipString) || TextUtils.isEmpty(adkString)
                || TextUtils.isEmpty(authString) || TextUtils.isEmpty(stunString)) {
            SecureLog.error(LOG_TAG, "some parameters to init are empty");
            return;
        }

        try{
            if(!TextUtils.isEmpty(vvmString))
                aryVvmAddresses = vvmString.split("\\|");
        }catch (Exception e){
            SecureLog.error(LOG_TAG, "imapStrings:" + e.getMessage());
        }

        SecureLog.infoStrict(LOG_TAG, "sipAddresses:" +  sipString);
        int i;
        // split generates a standard Java array
        String[] sipAddresses = sipString.split("\\|");
        String[] adkAddresses = adkString.split("\\|");
        String[] authAddresses = authString.split("\\|");
        String[] stunAddresses = stunString.split("\\|");

        //The following is to avoid index out of bound
        if ((sipAddresses.length != adkAddresses.length)
                || (adkAddresses.length != authAddresses.length)
                || (authAddresses.length != stunAddresses.length)) {
            // The stored servers are removed in both branches before any are added.
            resetStore();
            SecureLog.warn(LOG_TAG, "some parameters to init do not have the same number of values");
            // With unequal counts, only the first entry of each list is kept, as LHS. Example: sip
            // "a|b" with adk "c" stores LHS from a and c only.
            if ((sipAddresses.length >= 1) && (adkAddresses.length >= 1)
                    && (authAddresses.length >= 1) && (stunAddresses.length >= 1))
                addServer(SERVER_SIDES[0], sipAddresses[0], adkAddresses[0],
                        authAddresses[0], stunAddresses[0], true, null);
            else
                SecureLog.error(LOG_TAG, "Malformed server list - cannot set geo servers");
        } else {
            resetStore();
            // Only as many servers as there are sides are kept; 3 entries store LHS and RHS.
            int size = sipAddresses.length > SERVER_SIDES.length ? SERVER_SIDES.length : sipAddresses.length;
            for (i = 0; i < size; i++) {
                // The VVM list may be shorter; a side with no entry gets no VVM address.
                if(aryVvmAddresses != null && aryVvmAddresses.length > i)
                    addServer(SERVER_SIDES[i], sipAddresses[i], adkAddresses[i],
                        authAddresses[i], stunAddresses[i], (i==0), aryVvmAddresses[i]);
                else
                    addServer(SERVER_SIDES[i], sipAddresses[i], adkAddresses[i],
                            authAddresses[i], stunAddresses[i], (i==0), null);
            }
        }
    }

    /**
     * Flips the IP offset between 0 and 1.
     * @return true if the offset was switched to 1, false if it was switched back to 0
     */
    public boolean toggleIpOffset()
    {
        boolean active = false;
        if (ipOffset == 0) {
            ipOffset = 1;
            active = true;
        } else
            ipOffset = 0;
        return active;
    }
    
    /**
     * Posts the current server state on the event bus.
     */
    //(activeid, preferred, name)
    void postFailoverEvent()
    {
    	// Fields are reused: id carries the active id, startMillis the preferred server id, and
    	// title the active name. Subscribers must read them this way.
    	EventRecord rec = new EventRecord();
    	rec.id = activeId;
    	rec.startMillis = preferredServer;
    	rec.title = activeName;
    	EventBus.getDefault().post(rec);
    }

    public void setActiveId(long activeId) {
        KeyValueStore db = MyIDsApplication.getMainConfig().getSettings().getPrefStore();
        this.activeId = activeId;
        db.putLong("active", activeId);
    }
    public void setActiveName(String activeName) {
        KeyValueStore db = MyIDsApplication.getMainConfig().getSettings().getPrefStore();
        this.activeName = activeName;
        db.putString("active_name", activeName);
    }
    public void setIpOffset(int ipOffset) {
        KeyValueStore db = MyIDsApplication.getMainConfig().getSettings().getPrefStore();
        this.ipOffset = ipOffset;
        db.putInt("ip_offset", ipOffset);
    }
    public void setPreferredServer(long preferredServer) {
        KeyValueStore db = MyIDsApplication.getMainConfig().getSettings().getPrefStore();
        this.preferredServer = preferredServer;
        db.putLong("preferred_server", preferredServer);
    }

    /**
     * Returns to the "LHS" account if it is not the active one
     * @return      true if already on the preferred server or the switch to LHS was done
     */
    public boolean returnToPreferred()
    {
        SecureLog.debug(LOG_TAG, "returnToPreferred()");
        boolean onPreferred = true;
        // Compares ids but switches to the record named LHS, whose id addServer saves as
        // preferred.
        if (activeId != preferredServer) {
            onPreferred = false;
            ServerRecord sr = new ServerRecord();
            try {

                if(sr.searchSorted("name=?",new String[]{SERVER_SIDES[0]}, null)){
                    sr.close();
                    setActiveId(sr.getRowId());
                    setActiveName(sr.getName());
                    database = sr;
                    // Passes true, so relationship numbers are fetched again as on failover.
                    useAccountDatabase(sr, true);
                    onPreferred = true;
                    postFailoverEvent();
                }
            }catch (Exception e){

            }finally {
                sr.close();
            }
        }
        // False only when a switch was needed and no LHS record was found, or the switch threw.
        return onPreferred;
    }
}
