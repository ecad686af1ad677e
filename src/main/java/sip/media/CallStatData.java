/*
 * Holds one call's statistics as plain fields with no checks: each setter stores its argument as
 * given and each getter returns it unchanged, so whatever fills the object decides every value.
 * Counts and timestamps are kept as text, the receive payload type as an int, and loss periods,
 * jitter and RTT as doubles. Loss periods start at 0 and jitter and RTT at -1, so only the latter
 * can tell an unset value from a reading. toString writes every field, including four that have no
 * getter.
 */
package sip.media;

/**
 * The values read from one pjsua call dump (CallDumpAnalyzer.parseDump): call time, RX and TX
 * packet counts, loss periods and jitter, RTT and SRTP details. Jitter and RTT hold -1 until a
 * dump line sets them.
 */
public class CallStatData {
    /**
     * Read back by both getCallTime and getDuration.
     */
    private String callTime;
    /**
     * remoteSipUri, peer, srtpStatus and cryptoSuite have setters but no getters; toString is the
     * only way their values leave the object.
     */
    private String remoteSipUri;
    private String peer;
    private String srtpStatus;
    private String cryptoSuite;
    /**
     * An int, unlike txPt, so it starts at 0 rather than null and an unset receive payload type
     * reads as 0.
     */
    private int rxPt;
    private String rxLastUpdate;
    /**
     * The receive counters are strings stored exactly as passed, so callers must parse them before
     * doing arithmetic; each is null until set.
     */
    private String rxTotal;
    private String rxPktLoss;
    private String rxDiscard;
    private String rxDup;
    private String rxReorder;
    /**
     * Loss periods default to 0.0, so a getter returning 0 cannot show whether the dump gave a
     * value.
     */
    private double rxMinLossPeriod;
    private double rxAvgLossPeriod;
    private double rxMaxLossPeriod;
    private double rxLastLossPeriod;
    private double rxDevLossPeriod;
    /**
     * Jitter starts at -1 as an unset marker, so readers can test for -1 before using it.
     */
    private double rxMinJitter = -1;
    private double rxAvgJitter = -1;
    private double rxMaxJitter = -1;
    private double rxLastJitter = -1;
    private double rxDevJitter = -1;
    /**
     * Kept as text, whereas the receive payload type is an int; null until set.
     */
    private String txPt;
    private String txPtime;
    private String txLastUpdate;
    private String txTotal;
    /**
     * Transmit counters mirror the receive ones but have no discard field.
     */
    private String txPktLoss;
    private String txDup;
    private String txReorder;
    /**
     * Same 0.0 default as the receive loss periods.
     */
    private double txMinLossPeriod;
    private double txAvgLossPeriod;
    private double txMaxLossPeriod;
    private double txLastLossPeriod;
    private double txDevLossPeriod;
    /**
     * Same -1 unset marker as the receive jitter values.
     */
    private double txMinJitter = -1;
    private double txAvgJitter = -1;
    private double txMaxJitter = -1;
    private double txLastJitter = -1;
    private double txDevJitter = -1;
    /**
     * RTT has no receive or transmit side: one set of five values, each -1 until set.
     */
    private double rttMin = -1;
    private double rttAvg = -1;
    private double rttMax = -1;
    private double rttLast = -1;
    private double rttDev = -1;

    public String getCallTime() {
        return callTime;
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    /**
     * Stored for toString only; no other method here reads it.
     */
    public void setRemoteSipUri(String remoteSipUri) {
        this.remoteSipUri = remoteSipUri;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }

    public void setSrtpStatus(String srtpStatus) {
        this.srtpStatus = srtpStatus;
    }

    public void setCryptoSuite(String cryptoSuite) {
        this.cryptoSuite = cryptoSuite;
    }

    /**
     * Returns 0 until setRxPt is called.
     */
    public int getRxPt() {
        return rxPt;
    }

    /**
     * Takes the payload type already parsed to an int; the other receive fields take text.
     */
    public void setRxPt(int rxPt) {
        this.rxPt = rxPt;
    }

    public String getRxLastUpdate() {
        return rxLastUpdate;
    }

    public void setRxLastUpdate(String rxLastUpdate) {
        this.rxLastUpdate = rxLastUpdate;
    }

    public String getRxTotal() {
        return rxTotal;
    }

    /**
     * Stores the text untouched; no trimming or number check happens here.
     */
    public void setRxTotal(String rxTotal) {
        this.rxTotal = rxTotal;
    }

    public String getRxPktLoss() {
        return rxPktLoss;
    }

    /**
     * Stored as text like the other receive counts; compare values only after parsing them.
     */
    public void setRxPktLoss(String rxPktLoss) {
        this.rxPktLoss = rxPktLoss;
    }

    public String getRxDiscard() {
        return rxDiscard;
    }

    public void setRxDiscard(String rxDiscard) {
        this.rxDiscard = rxDiscard;
    }

    public String getRxDup() {
        return rxDup;
    }

    public void setRxDup(String rxDup) {
        this.rxDup = rxDup;
    }

    public String getRxReorder() {
        return rxReorder;
    }

    public void setRxReorder(String rxReorder) {
        this.rxReorder = rxReorder;
    }

    public double getRxMinLossPeriod() {
        return rxMinLossPeriod;
    }

    /**
     * Any double is accepted, including negative values or NaN.
     */
    public void setRxMinLossPeriod(double rxMinLossPeriod) {
        this.rxMinLossPeriod = rxMinLossPeriod;
    }

    public double getRxAvgLossPeriod() {
        return rxAvgLossPeriod;
    }

    public void setRxAvgLossPeriod(double rxAvgLossPeriod) {
        this.rxAvgLossPeriod = rxAvgLossPeriod;
    }

    public double getRxMaxLossPeriod() {
        return rxMaxLossPeriod;
    }

    public void setRxMaxLossPeriod(double rxMaxLossPeriod) {
        this.rxMaxLossPeriod = rxMaxLossPeriod;
    }

    public double getRxLastLossPeriod() {
        return rxLastLossPeriod;
    }

    public void setRxLastLossPeriod(double rxLastLossPeriod) {
        this.rxLastLossPeriod = rxLastLossPeriod;
    }

    /**
     * Returns 0.0 until set, unlike the jitter getters, which return -1.
     */
    public double getRxDevLossPeriod() {
        return rxDevLossPeriod;
    }

    public void setRxDevLossPeriod(double rxDevLossPeriod) {
        this.rxDevLossPeriod = rxDevLossPeriod;
    }

    public double getRxMinJitter() {
        return rxMinJitter;
    }

    /**
     * Storing -1 here puts the field back to its unset marker.
     */
    public void setRxMinJitter(double rxMinJitter) {
        this.rxMinJitter = rxMinJitter;
    }

    public double getRxAvgJitter() {
        return rxAvgJitter;
    }

    public void setRxAvgJitter(double rxAvgJitter) {
        this.rxAvgJitter = rxAvgJitter;
    }

    public double getRxMaxJitter() {
        return rxMaxJitter;
    }

    public void setRxMaxJitter(double rxMaxJitter) {
        this.rxMaxJitter = rxMaxJitter;
    }

    public double getRxLastJitter() {
        return rxLastJitter;
    }

    public void setRxLastJitter(double rxLastJitter) {
        this.rxLastJitter = rxLastJitter;
    }

    public double getRxDevJitter() {
        return rxDevJitter;
    }

    public void setRxDevJitter(double rxDevJitter) {
        this.rxDevJitter = rxDevJitter;
    }

    public String getTxPt() {
        return txPt;
    }

    /**
     * Accepts null, which toString prints as "null".
     */
    public void setTxPt(String txPt) {
        this.txPt = txPt;
    }

    public String getTxPtime() {
        return txPtime;
    }

    public void setTxPtime(String txPtime) {
        this.txPtime = txPtime;
    }

    public String getTxLastUpdate() {
        return txLastUpdate;
    }

    public void setTxLastUpdate(String txLastUpdate) {
        this.txLastUpdate = txLastUpdate;
    }

    public String getTxTotal() {
        return txTotal;
    }

    public void setTxTotal(String txTotal) {
        this.txTotal = txTotal;
    }

    /**
     * Transmit loss count, kept as text like its receive counterpart.
     */
    public String getTxPktLoss() {
        return txPktLoss;
    }

    public void setTxPktLoss(String txPktLoss) {
        this.txPktLoss = txPktLoss;
    }

    public String getTxDup() {
        return txDup;
    }

    public void setTxDup(String txDup) {
        this.txDup = txDup;
    }

    public String getTxReorder() {
        return txReorder;
    }

    public void setTxReorder(String txReorder) {
        this.txReorder = txReorder;
    }

    public double getTxMinLossPeriod() {
        return txMinLossPeriod;
    }

    public void setTxMinLossPeriod(double txMinLossPeriod) {
        this.txMinLossPeriod = txMinLossPeriod;
    }

    public double getTxAvgLossPeriod() {
        return txAvgLossPeriod;
    }

    public void setTxAvgLossPeriod(double txAvgLossPeriod) {
        this.txAvgLossPeriod = txAvgLossPeriod;
    }

    public double getTxMaxLossPeriod() {
        return txMaxLossPeriod;
    }

    public void setTxMaxLossPeriod(double txMaxLossPeriod) {
        this.txMaxLossPeriod = txMaxLossPeriod;
    }

    public double getTxLastLossPeriod() {
        return txLastLossPeriod;
    }

    public void setTxLastLossPeriod(double txLastLossPeriod) {
        this.txLastLossPeriod = txLastLossPeriod;
    }

    public double getTxDevLossPeriod() {
        return txDevLossPeriod;
    }

    public void setTxDevLossPeriod(double txDevLossPeriod) {
        this.txDevLossPeriod = txDevLossPeriod;
    }

    public double getTxMinJitter() {
        return txMinJitter;
    }

    public void setTxMinJitter(double txMinJitter) {
        this.txMinJitter = txMinJitter;
    }

    public double getTxAvgJitter() {
        return txAvgJitter;
    }

    public void setTxAvgJitter(double txAvgJitter) {
        this.txAvgJitter = txAvgJitter;
    }

    public double getTxMaxJitter() {
        return txMaxJitter;
    }

    public void setTxMaxJitter(double txMaxJitter) {
        this.txMaxJitter = txMaxJitter;
    }

    public double getTxLastJitter() {
        return txLastJitter;
    }

    public void setTxLastJitter(double txLastJitter) {
        this.txLastJitter = txLastJitter;
    }

    /**
     * Returns -1 until setTxDevJitter stores a value.
     */
    public double getTxDevJitter() {
        return txDevJitter;
    }

    public void setTxDevJitter(double txDevJitter) {
        this.txDevJitter = txDevJitter;
    }

    public double getRttMin() {
        return rttMin;
    }

    /**
     * No check that min, avg and max stay in order; the five RTT setters are independent.
     */
    public void setRttMin(double rttMin) {
        this.rttMin = rttMin;
    }

    public double getRttAvg() {
        return rttAvg;
    }

    public void setRttAvg(double rttAvg) {
        this.rttAvg = rttAvg;
    }

    public double getRttMax() {
        return rttMax;
    }

    public void setRttMax(double rttMax) {
        this.rttMax = rttMax;
    }

    public double getRttLast() {
        return rttLast;
    }

    public void setRttLast(double rttLast) {
        this.rttLast = rttLast;
    }

    /**
     * Returns -1 until setRttDev stores a value; it is never computed from the other RTT values.
     */
    public double getRttDev() {
        return rttDev;
    }

    public void setRttDev(double rttDev) {
        this.rttDev = rttDev;
    }

    /**
     * The call's duration as the dump states it in "Call time:", e.g. "00h:01m:23s".
     */
    public String getDuration() {
        // Returns the same field as getCallTime, so setCallTime changes both.
        return callTime;
    }

    @Override
    public String toString() {
        // Joins every field in declaration order as name=value pairs separated by ", "; doubles
        // print in Java's default form, so an unset jitter shows as -1.0 and an unset string as
        // null.
        return "CallStatData{" + "callTime=" + callTime + ", " + "remoteSipUri=" + remoteSipUri + ", " + "peer=" + peer + ", " + "srtpStatus=" + srtpStatus + ", " + "cryptoSuite=" + cryptoSuite + ", " + "rxPt=" + rxPt + ", " + "rxLastUpdate=" + rxLastUpdate + ", " + "rxTotal=" + rxTotal + ", " + "rxPktLoss=" + rxPktLoss + ", " + "rxDiscard=" + rxDiscard + ", " + "rxDup=" + rxDup + ", " + "rxReorder=" + rxReorder + ", " + "rxMinLossPeriod=" + rxMinLossPeriod + ", " + "rxAvgLossPeriod=" + rxAvgLossPeriod + ", " + "rxMaxLossPeriod=" + rxMaxLossPeriod + ", " + "rxLastLossPeriod=" + rxLastLossPeriod + ", " + "rxDevLossPeriod=" + rxDevLossPeriod + ", " + "rxMinJitter=" + rxMinJitter + ", " + "rxAvgJitter=" + rxAvgJitter + ", " + "rxMaxJitter=" + rxMaxJitter + ", " + "rxLastJitter=" + rxLastJitter + ", " + "rxDevJitter=" + rxDevJitter + ", " + "txPt=" + txPt + ", " + "txPtime=" + txPtime + ", " + "txLastUpdate=" + txLastUpdate + ", " + "txTotal=" + txTotal + ", " + "txPktLoss=" + txPktLoss + ", " + "txDup=" + txDup + ", " + "txReorder=" + txReorder + ", " + "txMinLossPeriod=" + txMinLossPeriod + ", " + "txAvgLossPeriod=" + txAvgLossPeriod + ", " + "txMaxLossPeriod=" + txMaxLossPeriod + ", " + "txLastLossPeriod=" + txLastLossPeriod + ", " + "txDevLossPeriod=" + txDevLossPeriod + ", " + "txMinJitter=" + txMinJitter + ", " + "txAvgJitter=" + txAvgJitter + ", " + "txMaxJitter=" + txMaxJitter + ", " + "txLastJitter=" + txLastJitter + ", " + "txDevJitter=" + txDevJitter + ", " + "rttMin=" + rttMin + ", " + "rttAvg=" + rttAvg + ", " + "rttMax=" + rttMax + ", " + "rttLast=" + rttLast + ", " + "rttDev=" + rttDev + "}";
    }
}
