/*
 * Parses a text dump of call media statistics into a CallStatData and turns receive-side figures
 * into a MOS voice quality score. parseDump splits the dump on commas and hands each segment to a
 * parser chosen by the labels it contains. Those parsers write into the static currentStats
 * object, and the receiving and transmitting flags, set by RX and TX lines, decide whether a value
 * goes to an Rx or a Tx setter. computeMos reads packet loss, total, average jitter and average
 * RTT from a filled CallStatData, parses the suffixed counts with parseScaledNumber and passes
 * them to computeMosScore, which also records the R-factor in the static lastMos. Parser failures
 * such as a missing label or too few numbers propagate out of parseDump, while computeMos and
 * parseScaledNumber catch exceptions and return -1.
 */
package com.sydera.myids.util;

import android.text.TextUtils;
import app.log.SecureLog;
import sip.media.CallStatData;

public class CallDumpAnalyzer {

    /**
     * Returns -1 unless all of these hold: stats is non-null, the Rx loss and total strings are
     * non-empty, average jitter and RTT are not the -1 marker, and both strings parse. Any
     * exception thrown on the way is printed and also yields -1.
     */
    public static double computeMos(CallStatData stats) {

        double mos = -1;

        try {
            if (stats != null) {

                if (!TextUtils.isEmpty(stats.getRxPktLoss()) && !TextUtils.isEmpty(stats.getRxTotal()) && (stats.getRxAvgJitter() != -1 && stats.getRttAvg() != -1)) {

                    double packetLoss = parseScaledNumber(stats.getRxPktLoss());
                    double totalPackets = parseScaledNumber(stats.getRxTotal());
                    double rxJitter = stats.getRxAvgJitter();
                    double rxRTT = stats.getRttAvg();

                    // parseScaledNumber returns -1 for text it cannot read, so this check keeps
                    // unreadable counts out of the formula.
                    if (packetLoss != -1 && totalPackets != -1) {
                        mos = computeMosScore(packetLoss, totalPackets, rxJitter, rxRTT);
                        SecureLog.infoStrict(TAG, "CallDumpAnalysis - current  MosScore  at this time :   " + mos);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mos;
    }

    /** Parses numbers such as "1.5K" or "2M" using the K/M/B/T suffixes. */
    public static double parseScaledNumber(String scaledNumber) {
        // Returns -1 for null or empty text and for text Double.parseDouble rejects, because the
        // exception is caught and number keeps its initial value. Example: "1.5K" matches K,
        // giving 1.5 * 1000 = 1500, while "250" matches no suffix, so multiplier stays 1 and the
        // whole string parses to 250.
        double number = -1;
        try {
            double multiplier = 1;
            if (!TextUtils.isEmpty(scaledNumber)) {
                // Suffix letters are tried in the order K, M, B, T, with SUFFIX_CHARS[i] paired to
                // SUFFIX_MULTIPLIERS[i]. The digits are the text before the first occurrence of
                // the matched letter.
                for (int i = 0; i < SUFFIX_CHARS.length; i++) {
                    String suffixStr = String.valueOf(SUFFIX_CHARS[i]);
                    if (scaledNumber.contains(suffixStr)) {
                        int endIndex = scaledNumber.indexOf(suffixStr);
                        String numberPart = scaledNumber.substring(0, endIndex);
                        multiplier = SUFFIX_MULTIPLIERS[i];
                        number = (Double.parseDouble(numberPart)) * multiplier;
                    }
                }
                // multiplier is still 1 only when no suffix letter appeared, so only then is the
                // whole string parsed as a plain number.
                if (multiplier == 1) {
                    number = Double.parseDouble(scaledNumber);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    // Computes the R-factor from delay and packet loss and maps it to a MOS score
    private static double computeMosScore(double rxPacketLoss,
                                   double rxpacketReceived,
                                   double rxJitter,
                                   double rxRTT) {
        SecureLog.info(TAG, "CallDumpAnalysis -getMOSCalculation - lp: " + rxPacketLoss +
                " rxcount: " + rxpacketReceived + " rxjitter: " + rxJitter +
                " average_rtt: " + rxRTT);
        // Delay is the average RTT plus twice the average jitter. Worked example: loss 10,
        // received 990, jitter 20 and RTT 100 give delay 140 and a loss share of 10 / 1000 * 100 =
        // 1 percent. Then R = 93.2 - 150 / 60 - 2.5 * 1 = 88.2, and MOS = 1 + 0.035 * 88.2 +
        // 0.000007 * 88.2 * 28.2 * 11.8, about 4.29.
        double delay = (rxRTT) + 2 * rxJitter;
        // With no packets counted, the loss share would divide by zero, so -1 is returned before
        // lastMos is touched.
        if (rxPacketLoss + rxpacketReceived == 0) {
            return -1;
        }
        // The loss percentage is lost packets over lost plus received, times 100, and each
        // percentage point lowers R by 2.5.
        double rxPaketIssues = rxPacketLoss / (rxPacketLoss + rxpacketReceived) * 100;
        double rfactor = 93.2 - (delay + 10) / 60 - 2.5 * rxPaketIssues;
        try {
            // lastMos receives the unclamped R-factor, not the mapped score, so getLastMos reports
            // the latest R value, including values below 0 or above 100.
            setLastMos(rfactor);

            SecureLog.info(TAG, "CallDumpAnalysis -getMOSCalculation - RFactor: " + rfactor);

            // R below 0 maps to the floor score 1 and R above 100 to the ceiling 4.5. Between them
            // the cubic curve is used.
            if (rfactor < 0) {
                return 1;
            } else if (rfactor > 100) {
                return 4.5;
            } else {
                return 1.0 + 0.035 * rfactor + 0.000007 * rfactor * (rfactor - 60)
                        * (100 - rfactor);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        // Reached only if logging or setLastMos throws inside the try.
        return -1;
    }

    /**
     * Returns -1.0 until computeMosScore has run with a nonzero packet count, or until setLastMos
     * is called directly.
     */
    public static double getLastMos() {
        return lastMos;
    }

    /**
     * Splits the SIP part on semicolons; a part holding "sip:" goes to the URI branch even if it
     * also holds a call time. There "sip:" is replaced by a space, and the trimmed text becomes
     * the remote SIP URI. For a "tag=" or "Call time:" part, Math.max keeps the whole part when
     * indexOf returns -1, and a call time is stored only if "Call time:" is present. Example:
     * "tag=x Call time: 12s" gives call time "12s".
     */
    private void parseSipLine(String sipString) {
        String[] sipData = sipString.split(";");

        for (int i = 0; i < sipData.length; i++) {
            if (sipData[i].contains("sip:")) {
                sipData[i] = sipData[i].replaceAll("sip:", " ");
                SecureLog.infoStrict(TAG, "sip:" + sipData[i]);
                if (currentStats != null)
                    currentStats.setRemoteSipUri(sipData[i].trim());
            } else if (sipData[i].contains("tag=") || sipData[i].contains("Call time:")) {
                String temp = sipData[i].substring(Math.max(0, sipData[i].indexOf("Call time:")));
                if (temp.contains("Call time:")) {
                    String callTime = temp.replaceAll("Call time:", " ");
                    SecureLog.infoStrict(TAG, "Call time:" + callTime);
                    if (currentStats != null)
                        currentStats.setCallTime(callTime.trim());
                }
            }
        }
    }

    /**
     * Writes a header row and one comma-separated value row to the log. The values come from
     * currentStats_Mos, followed by mos and rFactor, and their order must stay aligned with the
     * header's column names.
     */
    private static void logCallDump(CallStatData currentStats, CallStatData currentStats_Mos, double mos, double rFactor) {
        SecureLog.infoStrict(TAG, "CallDumpAnalysis - Headers");
        SecureLog.infoStrict(TAG, "CallDumpAnalysis  ----------------------------------------------------------");
        SecureLog.infoStrict(TAG, "CallDumpAnalysis - Call_time,"
                + "RX_pt, "
                + "RX_last_update, "
                + "RX_total, "
                + "RX_pkt_loss, "
                + "RX_discrd, "
                + "RX_dup, "
                + "RX_reord, "
                + "RX_MinLossPeriod, "
                + "RX_AvgLossPeriod, "
                + "RX_MaxLossPeriod, "
                + "RX_LastLossPeriod, "
                + "RX_DevLossPeriod, "
                + "RX_MinJitter, "
                + "RX_AvgJitter, "
                + "RX_MaxJitter, "
                + "RX_LastJitter, "
                + "RX_DevJitter, "
                + "TX_pt, "
                + "TX_Ptime, "
                + "TX_last_update, "
                + "TX_total, "
                + "TX_pkt_loss, "
                + "TX_dup, "
                + "TX_reorder, "
                + "TX_MinLossPeriod, "
                + "TX_AvgLossPeriod, "
                + "TX_MaxLossPeriod, "
                + "TX_LastLossPeriod, "
                + "TX_DevLossPeriod, "
                + "TX_MinJitter, "
                + "TX_AvgJitter, "
                + "TX_MaxJitter, "
                + "TX_LastJitter, "
                + "TX_DevJitter, "
                + "Rtt_MsecMin, "
                + "Rtt_MsecAvg, "
                + "Rtt_MsecMax,  "
                + "Rtt_MsecLast, "
                + "Rtt_MsecDev, "
                + "Mos_Score, "
                + "RFactor");
        SecureLog.infoStrict(TAG, "CallDumpAnalysis  ----------------------------------------------------------");

        SecureLog.infoStrict(TAG, "excel CallDumpAnalysis, "
                + currentStats_Mos.getCallTime() + ", "
                + currentStats_Mos.getRxPt() + ", "
                + currentStats_Mos.getRxLastUpdate() + ", "
                + currentStats_Mos.getRxTotal() + ", "
                + currentStats_Mos.getRxPktLoss() + ", "
                + currentStats_Mos.getRxDiscard() + ", "
                + currentStats_Mos.getRxDup() + ", "
                + currentStats_Mos.getRxReorder() + ", "
                + currentStats_Mos.getRxMinLossPeriod() + ", "
                + currentStats_Mos.getRxAvgLossPeriod() + ", "
                + currentStats_Mos.getRxMaxLossPeriod() + ", "
                + currentStats_Mos.getRxLastLossPeriod() + ", "
                + currentStats_Mos.getRxDevLossPeriod() + ", "
                + currentStats_Mos.getRxMinJitter() + ", "
                + currentStats_Mos.getRxAvgJitter() + ", "
                + currentStats_Mos.getRxMaxJitter() + ", "
                + currentStats_Mos.getRxLastJitter() + ", "
                + currentStats_Mos.getRxDevJitter() + ", "
                + currentStats_Mos.getTxPt() + ", "
                + currentStats_Mos.getTxPtime() + ", "
                + currentStats_Mos.getTxLastUpdate() + ", "
                + currentStats_Mos.getTxTotal() + ", "
                + currentStats_Mos.getTxPktLoss() + ", "
                + currentStats_Mos.getTxDup() + ", "
                + currentStats_Mos.getTxReorder() + ", "
                + currentStats_Mos.getTxMinLossPeriod() + ", "
                + currentStats_Mos.getTxAvgLossPeriod() + ", "
                + currentStats_Mos.getTxMaxLossPeriod() + ", "
                + currentStats_Mos.getTxLastLossPeriod() + ", "
                + currentStats_Mos.getTxDevLossPeriod() + ", "
                + currentStats_Mos.getTxMinJitter() + ", "
                + currentStats_Mos.getTxAvgJitter() + ", "
                + currentStats_Mos.getTxMaxJitter() + ", "
                + currentStats_Mos.getTxLastJitter() + ", "
                + currentStats_Mos.getTxDevJitter() + ", "
                + currentStats_Mos.getRttMin() + ", "
                + currentStats_Mos.getRttAvg() + ", "
                + currentStats_Mos.getRttMax() + ", "
                + currentStats_Mos.getRttLast() + ", "
                + currentStats_Mos.getRttDev() + ", "
                + mos + ", "
                + rFactor);

        SecureLog.infoStrict(TAG, "CallDumpAnalysis  ----------------------------------------------------------");
    }

    /**
     * Keeps the text between "discrd=" and the first "(" as the Rx discard count. The line must
     * contain "(", otherwise substring throws. The value is stored only while the receiving flag
     * is set.
     */
    private void parseDiscardLine(String discardLine) {
        if (discardLine.contains("discrd=")) {
            String discrdData = discardLine.replaceAll("discrd=", "");
            int leftBrace = discrdData.indexOf(PAREN);
            discrdData = discrdData.substring(0, leftBrace);
            SecureLog.infoStrict(TAG, "discrd=" + discrdData);
            if (receiving)
                if (currentStats != null)
                    currentStats.setRxDiscard(discrdData.trim());
        }
    }

    /**
     * Uses the same extraction as parseDiscardLine, but for "dup=". The value goes to the Rx or Tx
     * field depending on which direction flag is set and is stored untrimmed. With neither flag
     * set it is only logged.
     */
    private void parseDuplicateLine(String line) {
        if (line.contains(DUP_LABEL)) {
            String packetData = line.replaceAll(DUP_LABEL, "");
            int leftBrace = packetData.indexOf(PAREN);
            packetData = packetData.substring(0, leftBrace);
            SecureLog.infoStrict(TAG, DUP_LABEL + packetData);

            if (receiving) {
                if (currentStats != null)
                    currentStats.setRxDup(packetData);
            } else if (transmitting) {
                if (currentStats != null)
                    currentStats.setTxDup(packetData);
            }
        }
    }

    /**
     * A segment may hold several newline-separated lines. Each line is matched against last
     * update, total and packet loss in that order, so a line with more than one label is handled
     * only by the first matching branch.
     */
    private void parseLossStats(String lossStats) {
        String[] lines = lossStats.split("\n");

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(LAST_UPDATE_LABEL)) {
                // Example: "last update: 2.5s ago" becomes "  2.5s ago" once the label is swapped
                // for a space. It is then cut before "ago" and trims to "2.5s". A line with
                // "never" and no "ago" stores just "never".
                String rxLastUpdate = lines[i].substring(lines[i].indexOf(LAST_UPDATE_LABEL))
                        .replaceAll(LAST_UPDATE_LABEL, " ");
                if (rxLastUpdate.contains(AGO_LABEL))
                    rxLastUpdate = rxLastUpdate.substring(0, rxLastUpdate.indexOf(AGO_LABEL));
                else if (rxLastUpdate.contains(NEVER)) {
                    rxLastUpdate = NEVER;
                }

                SecureLog.infoStrict(TAG, LAST_UPDATE_LABEL + rxLastUpdate);

                if (receiving) {
                    if (currentStats != null)
                        currentStats.setRxLastUpdate(rxLastUpdate.trim());
                } else if (transmitting) {
                    if (currentStats != null)
                        currentStats.setTxLastUpdate(rxLastUpdate.trim());
                }

            } else if (lines[i].contains(TOTAL_LABEL)) {

                // The count is the text between "total" and the first "pkt". A line without "pkt"
                // makes substring throw.
                String rxTotal = lines[i].replaceAll(TOTAL_LABEL, " ");
                rxTotal = rxTotal.substring(0, rxTotal.indexOf(PKT_LABEL));

                SecureLog.info(TAG , TOTAL_LABEL + rxTotal);
                if (receiving) {
                    if (currentStats != null)
                        currentStats.setRxTotal(rxTotal.trim());
                } else if (transmitting) {
                    if (currentStats != null)
                        currentStats.setTxTotal(rxTotal.trim());
                }
            } else if (lines[i].contains(PKT_LOSS_LABEL)) {

                // Example: "pkt loss=3 (0.3%)" becomes " 3 (0.3%)", is cut at "(" and trims to
                // "3". The line must contain "(".
                String rxPKTLOSS = lines[i].replaceAll(PKT_LOSS_LABEL, " ");
                int leftBrace = rxPKTLOSS.indexOf(PAREN);
                rxPKTLOSS = rxPKTLOSS.substring(0, leftBrace);
                SecureLog.infoStrict(TAG, PKT_LOSS_LABEL + rxPKTLOSS);
                if (receiving) {
                    if (currentStats != null)
                        currentStats.setRxPktLoss(rxPKTLOSS.trim());
                } else if (transmitting) {
                    if (currentStats != null)
                        currentStats.setTxPktLoss(rxPKTLOSS.trim());
                }
            }
        }
    }

    /**
     * Routes each newline-separated line by the first label it contains, in this order: reorder,
     * "(msec)", loss period, jitter, TX, then RTT. A line containing "(msec)" is taken by that
     * branch, so it never reaches the loss-period, jitter, TX or RTT branches.
     */
    private void parseReorderJitterLines(String lossJitterLine) {
        String[] lines = lossJitterLine.split("\n");

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(REORDER_LABEL)) {
                String reord = lines[i].replaceAll(REORDER_LABEL, "");

                // As with discard and duplicate counts, the reorder value is the text before the
                // first "(", and the line must contain one.
                int leftBrace = reord.indexOf(PAREN);
                reord = reord.substring(0, leftBrace);

                SecureLog.infoStrict(TAG, REORDER_LABEL + reord);
                if (receiving) {
                    if (currentStats != null)
                        currentStats.setRxReorder(reord);
                } else if (transmitting) {
                    if (currentStats != null)
                        currentStats.setTxReorder(reord);
                }
            } else if (lines[i].contains(MSEC_SUFFIX)) {
                lines[i].replaceAll(MSEC_SUFFIX, "").split("\\s+");
            } else if (lines[i].contains(LOSS_PERIOD_LABEL)) {
                // After the label is removed, the line is split on whitespace and positions 1 to 5
                // are read, so position 0 must be the empty token left by leading spaces. Fewer
                // than six tokens, or a non-numeric token, throws out of parseDump. Tokens 1 to 3
                // go to min, avg and max, the fourth to the Last setter and the fifth to the Dev
                // setter.
                String[] lossPeriodAgr = lines[i].replaceAll(LOSS_PERIOD_LABEL, "").split("\\s+");
                double lossperiodmin = Double.parseDouble(lossPeriodAgr[1]);
                double lossperiodavg = Double.parseDouble(lossPeriodAgr[2]);
                double lossperiodmax = Double.parseDouble(lossPeriodAgr[3]);
                double lossperioddev = Double.parseDouble(lossPeriodAgr[4]);
                double losslastdev = Double.parseDouble(lossPeriodAgr[5]);
                if (receiving) {
                    if (currentStats != null) {
                        currentStats.setRxMinLossPeriod(lossperiodmin);
                        currentStats.setRxAvgLossPeriod(lossperiodavg);
                        currentStats.setRxMaxLossPeriod(lossperiodmax);
                        currentStats.setRxLastLossPeriod(lossperioddev);
                        currentStats.setRxDevLossPeriod(losslastdev);
                    }
                } else if (transmitting) {
                    if (currentStats != null) {
                        currentStats.setTxMinLossPeriod(lossperiodmin);
                        currentStats.setTxAvgLossPeriod(lossperiodavg);
                        currentStats.setTxMaxLossPeriod(lossperiodmax);
                        currentStats.setTxLastLossPeriod(lossperioddev);
                        currentStats.setTxDevLossPeriod(losslastdev);
                    }
                }
            } else if (lines[i].contains(JITTER_LABEL)) {
                // The jitter label contains a fixed run of spaces before the colon, so a line must
                // match that spacing exactly. Tokens are read and assigned the same way as for the
                // loss-period line.
                String[] jitterPeriodAgrValue = lines[i].replaceAll(JITTER_LABEL, "")
                        .split("\\s+");
                double jitterMin = Double.parseDouble(jitterPeriodAgrValue[1]);
                double jitterAvg = Double.parseDouble(jitterPeriodAgrValue[2]);
                double jitterMax = Double.parseDouble(jitterPeriodAgrValue[3]);
                double jitterDev = Double.parseDouble(jitterPeriodAgrValue[4]);
                double jitterLast = Double.parseDouble(jitterPeriodAgrValue[5]);
                if (receiving) {
                    if (currentStats != null) {
                        currentStats.setRxMinJitter(jitterMin);
                        currentStats.setRxAvgJitter(jitterAvg);
                        currentStats.setRxMaxJitter(jitterMax);
                        currentStats.setRxLastJitter(jitterDev);
                        currentStats.setRxDevJitter(jitterLast);
                    }
                } else if (transmitting) {
                    if (currentStats != null) {
                        currentStats.setTxMinJitter(jitterMin);
                        currentStats.setTxAvgJitter(jitterAvg);
                        currentStats.setTxMaxJitter(jitterMax);
                        currentStats.setTxLastJitter(jitterDev);
                        currentStats.setTxDevJitter(jitterLast);
                    }
                }
            } else if (lines[i].contains(TX_LABEL)) {
                // A TX line switches later values, in this and following segments, to the Tx
                // setters until an RX line in parseSrtpLines switches back. The rest of the line
                // after "TX", with "pt=" removed, is stored as the Tx payload type text.
                transmitting = true;
                receiving = false;
                String pt = lines[i].substring(lines[i].indexOf(TX_LABEL)).replaceAll(TX_LABEL, " ")
                        .replaceAll(PT_LABEL, "");

                SecureLog.infoStrict(TAG, "TX_PT_TEXT=  " + pt.trim());
                if (currentStats != null)
                    currentStats.setTxPt(pt.trim());
            } else if (lines[i].contains(RTT_LABEL)) {
                parseRttLine(lines[i]);
            }
        }
    }

    /**
     * RTT figures are not tied to a direction, so they are stored whatever the flags say. Tokens 1
     * to 5 go to min, avg, max, last and dev, with the same whitespace and count requirements as
     * the loss-period line.
     */
    private void parseRttLine(String rttLine) {
        String[] rttAgrValue = rttLine.replaceAll(RTT_LABEL, "").split("\\s+");
        double rTTmin = Double.parseDouble(rttAgrValue[1]);
        double rTTavg = Double.parseDouble(rttAgrValue[2]);
        double rTTmax = Double.parseDouble(rttAgrValue[3]);
        double status = Double.parseDouble(rttAgrValue[4]);
        double rTTdev = Double.parseDouble(rttAgrValue[5]);

        if (currentStats != null) {
            currentStats.setRttMin(rTTmin);
            currentStats.setRttAvg(rTTavg);
            currentStats.setRttMax(rTTmax);
            currentStats.setRttLast(status);
            currentStats.setRttDev(rTTdev);
        }
    }

    /**
     * Reads peer, SRTP status with crypto suite, and RX lines from one segment. The status is the
     * text between "SRTP status:" and "Crypto-suite:", so a status line without a crypto suite
     * makes substring throw.
     */
    private void parseSrtpLines(String SRTPStatus) {
        String[] lines = SRTPStatus.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(PEER_LABEL)) {
                String temp = lines[i].replaceAll(PEER_LABEL, " ");
                if (currentStats != null)
                    currentStats.setPeer(temp.trim());
                SecureLog.infoStrict(TAG, PEER_LABEL + SRTPStatus);
            } else if (lines[i].contains(SRTP_STATUS_LABEL)) {
                String status = lines[i].replaceAll(SRTP_STATUS_LABEL, " ");
                status = status.substring(0, status.indexOf(CRYPTO_SUITE_LABEL));

                if (currentStats != null)
                    currentStats.setSrtpStatus(status.trim());
                SecureLog.infoStrict(TAG, SRTP_STATUS_LABEL + status);
                if (lines[i].contains(CRYPTO_SUITE_LABEL)) {
                    String suite = lines[i].substring(lines[i].indexOf(CRYPTO_SUITE_LABEL))
                            .replaceAll(CRYPTO_SUITE_LABEL, " ");
                    if (currentStats != null)
                        currentStats.setCryptoSuite(suite.trim());
                    SecureLog.infoStrict(TAG, CRYPTO_SUITE_LABEL + suite);
                }
            } else if (lines[i].contains(RX_LABEL)) {
                // An RX line selects the receive direction for everything parsed afterwards, and
                // its payload type must be an integer. "RX pt=0" becomes "0" once both labels are
                // replaced by spaces and trimmed, while any other text makes Integer.parseInt
                // throw.
                receiving = true;
                transmitting = false;

                String pt = lines[i].substring(lines[i].indexOf(RX_LABEL)).replaceAll(RX_LABEL, " ")
                        .replaceAll(PT_LABEL, " ");
                SecureLog.infoStrict(TAG, "RX_PT_TEXT=  " + pt.trim());
                if (currentStats != null)
                    currentStats.setRxPt(Integer.parseInt(pt.trim()));
            }
        }
    }

    /**
     * Stores the text after "ptime=" as the Tx packet time, only while the transmitting flag is
     * set.
     */
    private void parsePtimeLine(String ptimeLine) {
        if (ptimeLine.contains(PTIME_LABEL)) {
            String ptimeX = ptimeLine.replaceAll(PTIME_LABEL, "");
            SecureLog.infoStrict(TAG, PTIME_LABEL + ptimeX);
            if (transmitting)
                if (currentStats != null)
                    currentStats.setTxPtime(ptimeX.trim());
        }
    }

    /**
     * Overwrites the shared value read by getLastMos. computeMosScore passes the R-factor here.
     */
    public static void setLastMos(double lastMos) {
        CallDumpAnalyzer.lastMos = lastMos;
    }

    /**
     * Starts a fresh CallStatData in the static currentStats, which every parser writes to, and
     * returns that same object. The dump is split on commas, so one segment can hold several
     * newline-separated lines. Each segment goes only to the first parser, in the order below,
     * whose labels it contains. The direction flags are not reset here, so segments parsed before
     * any RX or TX marker use the direction left from earlier work on this instance.
     */
    public CallStatData parseDump(String callStats) {
        currentStats = new CallStatData();
        String[] lines = callStats.split(",");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(DISCONNECTED_PREFIX) || lines[i].contains(CONFIRMED_PREFIX)) {
                if (lines[i].contains(SIP_PREFIX)) {
                    // Only the text from the first "sip:" onward is passed on, which drops the
                    // state prefix and "To:".
                    String sipLine = lines[i].substring(lines[i].indexOf(SIP_PREFIX));
                    parseSipLine(sipLine);
                }
            } else if (lines[i].contains(PEER_LABEL) || lines[i].contains(SRTP_STATUS_LABEL)
                    || lines[i].contains(CRYPTO_SUITE_LABEL)) {
                parseSrtpLines(lines[i]);
            } else if (lines[i].contains(LAST_UPDATE_LABEL) || lines[i].contains(TOTAL_LABEL)
                    || lines[i].contains(PKT_LOSS_LABEL)) {
                parseLossStats(lines[i]);
            } else if (lines[i].contains(DISCARD_LABEL)) {
                parseDiscardLine(lines[i]);
            } else if (lines[i].contains(DUP_LABEL)) {
                parseDuplicateLine(lines[i]);
            } else if (lines[i].contains(REORDER_LABEL) || lines[i].contains(LOSS_PERIOD_LABEL)
                    || lines[i].contains(JITTER_LABEL) || lines[i].contains(RTT_LABEL)) {
                parseReorderJitterLines(lines[i]);
            } else if (lines[i].contains(PTIME_LABEL)) {
                parsePtimeLine(lines[i]);
            }
        }

        return currentStats;
    }

    private static final String TAG = "MosCalculator";
    private static final String DISCONNECTED_PREFIX = "[DISCONNCTD] To:";
    private static final String CONFIRMED_PREFIX = "[CONFIRMED] To:";
    private static final String SIP_PREFIX = "sip:";

    private static final String CALL_TIME_LABEL = "Call time:";
    private static final String TAG_LABEL = "tag=";
    private static final String PEER_LABEL = "peer=";
    private static final String SRTP_STATUS_LABEL = "SRTP status:";
    private static final String CRYPTO_SUITE_LABEL = "Crypto-suite:";

    /**
     * RX and TX match as plain substrings anywhere in a line, and they are checked only after the
     * more specific labels in the same method.
     */
    private static final String RX_LABEL = "RX";
    private static final String PT_LABEL = "pt=";
    private static final String LAST_UPDATE_LABEL = "last update:";
    private static final String AGO_LABEL = "ago";
    private static final String TOTAL_LABEL = "total";
    private static final String PKT_LABEL = "pkt";
    private static final String PKT_LOSS_LABEL = "pkt loss=";
    private static final String DISCARD_LABEL = "discrd=";
    private static final String DUP_LABEL = "dup=";
    private static final String REORDER_LABEL = "reord=";
    private static final String LOSS_PERIOD_LABEL = "loss period:";
    private static final String JITTER_LABEL = "jitter     :";
    private static final String MSEC_SUFFIX = "(msec)";

    private static final String TX_LABEL = "TX";
    private static final String PTIME_LABEL = "ptime=";
    /**
     * The RTT label includes its exact internal spacing and trailing space, so only lines with
     * that spacing are recognised.
     */
    private static final String RTT_LABEL = "RTT msec      : ";
    private static final String NEVER = "never";
    private static final String PAREN = "(";

    /**
     * At most one direction flag is true once an RX or TX line has been seen, and the flags choose
     * between the Rx and Tx setters in the parsers.
     */
    private boolean receiving = false;
    private boolean transmitting = false;

    /**
     * Static, so it is shared by every instance and replaced on each parseDump call. A
     * CallStatData returned earlier is no longer written once a new dump starts.
     */
    private static CallStatData currentStats;

    /**
     * -1.0 means no R-factor has been recorded yet.
     */
    private static double lastMos = -1.0;

    /**
     * Index i here pairs with index i of SUFFIX_MULTIPLIERS in parseScaledNumber, so both arrays
     * must keep the same order and length.
     */
    private static char[] SUFFIX_CHARS = {'K', 'M', 'B', 'T'};
    private static final long[] SUFFIX_MULTIPLIERS = {
            1_000,
            1_000_000,
            1_000_000_000,
            1_000_000_000_000L
    };
}
