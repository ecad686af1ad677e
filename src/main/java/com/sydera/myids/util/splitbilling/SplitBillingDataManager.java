/*
 * Meters this app's own mobile data and reports it as call detail records. It reads the uid's
 * TrafficStats counters and keeps lastRxBytes and lastTxBytes as the counter values already
 * accounted for. Growth beyond those baselines is sent through SplitBillingCdrHandler once it
 * reaches the configured unit size. performUpdates, called with connection states (1 Wi-Fi, 2
 * mobile), moves the baselines past bytes counted during Wi-Fi so they are not billed, and starts
 * or stops the alarm whose receiver calls updateDataUsage. Baselines are written to GlobalSettings
 * after every change. getInstance must run before any other instance method, because prefs and
 * appUid are set in the constructor.
 */
package com.sydera.myids.util.splitbilling;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.log.SecureLog;

import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.SplitBillingCdrHandler;
import com.sydera.myids.util.NetAddressUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SplitBillingDataManager {
    private static final String TAG = "SplitBillingDataManager";

    static {
        SecureLog.infoRedacted(TAG, "Creating SplitBillingDataManager, static init");
    }

    /**
     * Unit sizes in bytes; the data reporting threshold from settings replaces UNIT_1KB when it is
     * non-zero.
     */
    public static final long UNIT_1KB = 1 * 1024;
    public static final long UNIT_10KB = 10 * 1024;
    public static final long UNIT_100KB = 100 * 1024;
    public static final long UNIT_1000KB = 1000 * 1024;
    /**
     * This product is 10,240,000 bytes.
     */
    public static final long UNIT_10MB = 10 * 1000 * 1024;

    /**
     * Created lazily by getInstance; every caller shares this object.
     */
    static SplitBillingDataManager instance;

    /**
     * Uid whose TrafficStats counters are read; it stays 0 if the package lookup fails.
     */
    static int appUid;
    
    private static GlobalSettings prefs;
    private static Context appContext;

    private static String myIdsNumber;
    private static String userCode;

    /**
     * Counter value up to which usage has been reported or excluded; anything above it is still
     * pending.
     */
    private static long lastRxBytes = 0;
    private static long lastTxBytes = 0;
    /**
     * Refreshed from settings at the start of each usage check; both report helpers divide by it,
     * so it must be set before they run.
     */
    long unitSize = 0;

    /**
     * Static, so one Wi-Fi period's readings are shared by all callers and read by
     * updateMobileBootBytes.
     */
    private static DataUsageCounter wifiCounters = new DataUsageCounter();
    
    protected boolean enabled;

    private SplitBillingDataManager(Context context) {
        appUid = getAppUid(context);
        appContext = MyIDsApplication.getContext();
        loadAccountInfo();

        prefs = MyIDsApplication.getMainConfig().getGlobalSettings();

        SecureLog.infoStrict(TAG, "LastShutdown: Rx: " + prefs.getBytesShutdownRx() + " Tx: " + prefs.getBytesShutdownTx());
        lastRxBytes = TrafficStats.getUidRxBytes(appUid);
        lastTxBytes = TrafficStats.getUidTxBytes(appUid);

        long savedTx = prefs.getDataTx();
        SecureLog.infoStrict(TAG, "savedTx=" + savedTx + " sLastUpdatedTx=" + lastTxBytes);
        long savedRx = prefs.getDataRx();
        SecureLog.infoStrict(TAG, "savedRx=" + savedRx + " sLastUpdatedRx=" + lastRxBytes);

        // && binds tighter than ||. Live 5000 with saved 3000 uses 3000, so the 2000 bytes still
        // pending are kept. Saved 8000 above live 5000, as after a counter reset, keeps 5000. A
        // live 0 takes the saved value in any case.
        if (savedTx != 0 && savedTx < lastTxBytes || lastTxBytes == 0) {
            lastTxBytes = savedTx;
        }

        if (savedRx != 0 && savedRx < lastRxBytes || lastRxBytes == 0) {
            lastRxBytes = savedRx;
        }
    }

    /**
     * Sends the whole byte count once it reaches at least one unit and returns the new baseline.
     * With a 1024 unit: 2500 bytes are reported and the baseline becomes currentTotal. 900 bytes
     * send nothing and return lastTotal, so they carry over. Negative growth also sends nothing.
     */
    private long reportDataUnits(String uplinkOrDownlinkReport, long bytes, long currentTotal, long lastTotal) {
        String logMessage;
        long unitsCount = bytes / unitSize;
        SecureLog.infoStrict(TAG, "Send " + unitsCount + " units of data?");
        if (unitsCount > 0) {
            logMessage = "allDataRptDataUsageCheck - Report Usage " + uplinkOrDownlinkReport + ": " + formatBytes(bytes);
            sendLogCdr(appContext, uplinkOrDownlinkReport, bytes);
        } else {
            logMessage = "allDataRptDataUsageCheck " + uplinkOrDownlinkReport + " is under the threshold to report";
            currentTotal = lastTotal;
        }
        SecureLog.infoStrict(TAG, logMessage);
        return currentTotal;
    }

    /**
     * Sends only whole units and keeps the rest pending. With a 1024 unit: 2500 bytes make 2 units
     * and a remainder of 452, so 2048 is reported and the baseline becomes currentTotal - 452,
     * leaving 452 for the next check. Under one unit, the baseline is returned unchanged.
     */
    private long reportRemainder(String uplinkOrDownlinkReport, long bytes, long currentTotal, long lastTotal)
    {
        String logMessage;
        long unitsCount = bytes / unitSize;
        long remainder = bytes % unitSize;
        long bytesToReport = unitsCount * unitSize;
        SecureLog.infoStrict(TAG, "Send " + unitsCount + " units of data?");

        if (unitsCount > 0) {
            lastTotal = currentTotal - remainder;
            logMessage = "dataUsageCheck - Report Usage " + uplinkOrDownlinkReport + ": "
                    + formatBytes(bytesToReport) + ", remainder: " + remainder;
            sendLogCdr(appContext, uplinkOrDownlinkReport, bytesToReport);
        } else {
            logMessage = "dataUsageCheck " + uplinkOrDownlinkReport + " is under the threshold to report";
        }
        SecureLog.infoStrict(TAG, logMessage);
        return lastTotal;
    }

    private static String buildCdrParams(long bytes, int timeInSeconds)
    {
        final String DATA_CDR_VER = "1";
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        // Comma-separated fields in fixed order: format version, timestamp with zone offset, local
        // IPv4 address, byte count, duration in seconds, and a constant tag.
        String params = DATA_CDR_VER + ","
                + dateFormat.format(now) + ","
                + NetAddressUtils.getLocalIpv4Address() + ","
                + Long.toString(bytes) + ","
                + Integer.toString(timeInSeconds) + ","
                + "myids";

        SecureLog.infoStrict(TAG, "send logcdr params: " + params);
        return params;
    }

    /**
     * Format number of bytes with grouping for thousands
     */
    private static String formatBytes(long bytes) {
        // US grouping, e.g. 1234567 becomes "1,234,567"; used only in log text.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        String retval = nf.format(bytes);
        return retval;
    }

    /**
     * Obtains the application's UID.
     *
     * @param context some authorized context
     *
     * @return UID, obtained from ApplicationInfo
     */
    public static int getAppUid(Context context) {
        // Returns 0 for a null context or any lookup failure, and callers then read TrafficStats
        // for uid 0.
        int appUid = 0;
        if (context != null) {
            try {
                String appPkgName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = MAMPackageManagement.getApplicationInfo(pm, appPkgName, PackageManager.GET_META_DATA);
                appUid = appInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
                SecureLog.error(TAG, "PackageManager.NameNotFoundException in getApplicationId: "
                        + e.getMessage());
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception in getApplicationId: " + e.getMessage());
            }
        }
        return appUid;
    }

    public static SplitBillingDataManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new SplitBillingDataManager(context);
        }
        return instance;
    }

    /**
     * Copies the current identity's number and SIP password into static fields used by sendLogCdr,
     * then closes the identity object.
     */
    private static void loadAccountInfo()
    {
        // hold onto my IDs number for sending charges
        Identity defaultId = MyIDsApplication.getCurrentIdentity();
        myIdsNumber = defaultId.getNumber();
        userCode = defaultId.getSipPassword();
        defaultId.close();
    }
    
    /**
     * Send a call detail record (CDR) with the given usage.
     *
     * @param context
     * @param eventName
     * @param balanceInMinutes
     */
    public static void sendLogCdr(Context context, String eventName, long balanceInMinutes)
    {
        SecureLog.infoStrict(TAG, "sendLogCdr: " + eventName + ", " + balanceInMinutes + ", start -----------------------------------------------------------------------------");

        // Reloaded on every send, so a change of identity since construction is used for the next
        // record.
        loadAccountInfo();

        // Without a number nothing is sent, but the report helpers still advance their baselines,
        // so those bytes are not offered again.
        if (myIdsNumber == null) {
            SecureLog.error(TAG, "MyIDsNumber is not available\n");
            return;
        }

        // The third argument carries the byte count the report helpers pass in; the duration field
        // is always 30 seconds.
        String params = buildCdrParams(balanceInMinutes, 30);

        // Send the CDR request
        SplitBillingCdrHandler.start(null,
                MyIDsApplication.getActiveIdentityId(),
                MyIDsApplication.getSettingsStore().getDeviceNumber(),
                userCode,
                "sls",
                eventName,
                myIdsNumber,
                params);

        SecureLog.debug(TAG, "sendLogCdr: end -----------------------------------------------------------------------------");
    }

    public void performUpdates(final Context context, final int currState, final int prevState) {
        SecureLog.debug(TAG, "performUpdates()");

        // If data reporting is enabled then check network state changes
        if (prefs.isDataReporting()) {
            SplitBillingAlarmScheduler splitBillAlarm = SplitBillingAlarmScheduler.getInstance(context);
            final int stateWifi = 1;
            final int stateMobile = 2;

            // On entering Wi-Fi, pending mobile usage is flushed first so it is billed, and then
            // the Wi-Fi counters start from the live values.
            if (currState == stateWifi && prevState != stateWifi) {
                // last chance to check data usage
                updateDataUsage();

                SecureLog.debug(TAG, "Start wifi accounting...");
                wifiCounters.reset();
                wifiCounters.startRxAccounting(TrafficStats.getUidRxBytes(appUid));
                wifiCounters.startTxAccounting(TrafficStats.getUidTxBytes(appUid));
            } else if (currState != stateWifi && prevState == stateWifi) {
                wifiCounters.setRxEnd(TrafficStats.getUidRxBytes(appUid));
                wifiCounters.setTxEnd(TrafficStats.getUidTxBytes(appUid));
                SecureLog.infoStrict(TAG, "Bump Data usage by wifi amount: rx: " + formatBytes(wifiCounters.getWifiRxBytes()) + " tx: " + formatBytes(wifiCounters.getWifiTxBytes()));
                // exclude the wifi bytes from the usage still to be reported
                lastTxBytes = lastTxBytes + wifiCounters.getWifiTxBytes();
                lastRxBytes = lastRxBytes + wifiCounters.getWifiRxBytes();
                SecureLog.infoStrict(TAG, "Last update wifi accounting - rx: " + formatBytes(lastRxBytes) + " tx: " + formatBytes(lastTxBytes));
                // persist the last reported counters
                prefs.setDataTx(lastTxBytes);
                prefs.setDataRx(lastRxBytes);
            }
            // The periodic check runs only while the connection is mobile; every other state stops
            // it.
            if (currState == stateMobile) {
                splitBillAlarm.startAlarm();
            } else {
                splitBillAlarm.stopAlarm();
            }
        }
    }

    public void updateDataUsage() {
        // Uses the whole-units path, so partial units wait for a later check.
        updateDataUsageChecked(false);
    }

    /**
     * @param outputRemainderCDR - If true output all remainder CDRs
     *                             If false, only output if an Whole size of CDR must be output
     */
    public void updateDataUsageChecked(boolean outputRemainderCDR) {
        //check data usage
        unitSize = prefs.getDataReportingThreshold();

        // A zero threshold falls back to 1 KB, which also keeps the divisions in the report
        // helpers from dividing by zero.
        if (unitSize == 0) {
            unitSize = UNIT_1KB;
        }

        SecureLog.debug(TAG, "updateData() start -----------------------------------------------------------------------------");

        final long rxBytesSinceBoot = TrafficStats.getUidRxBytes(appUid);
        final long txBytesSinceBoot = TrafficStats.getUidTxBytes(appUid);

        SecureLog.infoStrict(TAG, "Bytes since boot:               rx: " + formatBytes(rxBytesSinceBoot) + " tx: " + formatBytes(txBytesSinceBoot));

        // TrafficStats.UNSUPPORTED is -1; returning here leaves the baselines and stored values
        // untouched.
        if(rxBytesSinceBoot == TrafficStats.UNSUPPORTED || txBytesSinceBoot == TrafficStats.UNSUPPORTED) {
            SecureLog.error(TAG, "getting mobile data not supported, exiting");
            return;
        }

        // Can be negative if the counters fell below the baseline; the helpers then report nothing
        // and keep the baseline.
        long timeRx = rxBytesSinceBoot - lastRxBytes;
        long timeTx = txBytesSinceBoot - lastTxBytes;

        SecureLog.infoStrict(TAG, " - Last update                  rx: " + formatBytes(lastRxBytes) + " tx: " + formatBytes(lastTxBytes));
        SecureLog.infoStrict(TAG, " = elapsed since last CDR       rx: " + formatBytes(timeRx) + " tx: " + formatBytes(timeTx));

        // true reports the full pending amount once it reaches a unit; false reports only whole
        // units and carries the remainder.
        if (outputRemainderCDR) {
            lastRxBytes = reportDataUnits("data-dl", timeRx, rxBytesSinceBoot, lastRxBytes);
            lastTxBytes = reportDataUnits("data-ul", timeTx, txBytesSinceBoot, lastTxBytes);
        }
        else
        {
            lastRxBytes = reportRemainder("data-dl", timeRx, rxBytesSinceBoot, lastRxBytes);
            lastTxBytes = reportRemainder("data-ul", timeTx, txBytesSinceBoot, lastTxBytes);
        }

        SecureLog.infoStrict(TAG, "Last update after usage check - rx: " + formatBytes(lastRxBytes) + " tx: " + formatBytes(lastTxBytes));

        // persist the last reported counters
        prefs.setDataTx(lastTxBytes);
        prefs.setDataRx(lastRxBytes);
    }

    /**
     * Stores the live counters minus any growth in the current Wi-Fi period. Example: raw rx 80000
     * with Wi-Fi accounting started at 50000 stores 50000. With no active Wi-Fi period, the raw
     * values are stored.
     */
    public void updateMobileBootBytes()
    {
        final long rawRxBytesSinceBoot = TrafficStats.getUidRxBytes(appUid);
        final long rawTxBytesSinceBoot = TrafficStats.getUidTxBytes(appUid);

        long wifiRxBytes = wifiCounters.getRxDelta(rawRxBytesSinceBoot);
        long wifiTxBytes = wifiCounters.getTxDelta(rawTxBytesSinceBoot);

        prefs.setBytesShutdownRx(rawRxBytesSinceBoot - wifiRxBytes);
        prefs.setBytesShutdownTx(rawTxBytesSinceBoot - wifiTxBytes);

        SecureLog.infoStrict(TAG, "updateMobileBootBytes rx=" + rawRxBytesSinceBoot + " wifiRx=" + wifiRxBytes + " tx=" + rawTxBytesSinceBoot + " wifiTx=" + wifiTxBytes);
        SecureLog.infoStrict(TAG, "updateMobileBootBytes result rx=" + prefs.getBytesShutdownRx() + " tx:" + prefs.getBytesShutdownTx());
    }

    /**
     * Replaces the in-memory baselines with the last persisted ones, so reporting resumes from the
     * stored values.
     */
    public void useMobileBootBytes()
    {
        lastTxBytes = prefs.getDataTx();
        SecureLog.infoStrict(TAG, "useMobileBootBytes() savedTx=" + lastTxBytes);
        lastRxBytes = prefs.getDataRx();
        SecureLog.infoStrict(TAG, "useMobileBootBytes() savedRx=" + lastRxBytes);
    }
}
