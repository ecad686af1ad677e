/*
 * Declares a set of request operations, most of which take an Android Bundle of inputs and return
 * a Bundle of results, so implementations and callers exchange key-value data instead of typed
 * request objects. A few operations also take String or int arguments beside or instead of the
 * Bundle. The interface fixes only these signatures; which keys each Bundle carries, and what each
 * call sends or returns, is left to the implementations.
 */
package com.sydera.myids.util.adk;

import android.os.Bundle;

public abstract interface BundleTransformer {

    Bundle setDataChannel(Bundle bundle);

    Bundle getRelationRange(Bundle bundle);

    Bundle getFreeNumberPerRegion(Bundle bundle);

    Bundle transferCallStatus(Bundle bundle);

    Bundle verifyE911Address(Bundle bundle);

    Bundle getDataChannel(Bundle bundle);

    Bundle e911StatusCallUpdate(Bundle bundle);

    Bundle getE911Status(Bundle bundle);

    Bundle createWhatsappThread(Bundle bundle);

    Bundle getMessages(Bundle bundle);

    Bundle setSlsForwarding(Bundle bundle);

    Bundle lookupE911Subscriber(Bundle bundle);

    Bundle popupAck(Bundle bundle);

    Bundle gdprStatusUpdate(Bundle bundle);

    Bundle addE911Subscriber(Bundle bundle);

    Bundle substituteDevice(Bundle bundle);

    Bundle setDoNotDisturb(Bundle bundle);

    Bundle addBroadcastCallingExtensionNumber(Bundle bundle);

    Bundle verifyInfo(Bundle bundle);

    Bundle pruneRelation(Bundle bundle);

    Bundle getTdmSmsEnable(Bundle bundle);

    Bundle syncRelation(Bundle bundle);

    Bundle addressAssignments(Bundle bundle);

    Bundle setE911Status(Bundle bundle);

    Bundle abortCallTransfer(Bundle bundle);

    Bundle getSchedule(Bundle bundle);

    Bundle addToBlockCallerList(Bundle bundle);

    Bundle deleteBroadcastCallingExtensionNumber(Bundle bundle);

    Bundle getRegionsWithFreeNumbers(Bundle bundle);

    Bundle addDeviceToSchedule(Bundle bundle);

    Bundle getTermsAndConditions(Bundle bundle);

    Bundle smsReport(Bundle bundle);

    Bundle confirmCallTransfer(Bundle bundle);

    Bundle getBlockCallerList(Bundle bundle);

    Bundle getSlsForwarding(Bundle bundle);

    Bundle evaluateMarketCode(Bundle bundle);

    Bundle getDoNotDisturb(Bundle bundle);

    /**
     * Unlike its neighbours, this operation takes an extra String holding the image beside the
     * Bundle, so callers must supply both.
     */
    Bundle uploadImage(Bundle bundle, String image);

    Bundle getThreads(Bundle bundle);

    Bundle getPwd(Bundle bundle);

    Bundle updateBroadcastCallExtension(Bundle bundle);

    Bundle getBroadcastCallExtensionStatus(Bundle bundle);

    Bundle registerVvm(Bundle bundle);

    Bundle setTdmSmsEnable(Bundle bundle);

    Bundle runDiagnosticsCreateCall(Bundle bundle);

    /**
     * The method String is a second input beside the Bundle; the interface puts no limit on which
     * values it may hold.
     */
    Bundle bridgeCall(Bundle bundle, String method);

    Bundle getOrgDetails(Bundle bundle);

    Bundle createIdentity(Bundle bundle);

    Bundle deleteIdentity(Bundle bundle);

    Bundle getIdentities(Bundle bundle);

    Bundle setReadStatus(Bundle bundle);

    Bundle createClient(Bundle bundle);

    Bundle getSlsNumbers(Bundle bundle);

    Bundle sendEmailSmsService(Bundle bundle);

    Bundle runDiagnosticsPushTest(Bundle bundle);

    Bundle downloadImage(Bundle bundle);

    Bundle verifyPin(Bundle bundle);

    Bundle getRelationshipNumbers(Bundle bundle);

    /**
     * One of the two operations here that take no Bundle at all; all of its input arrives in a
     * single String.
     */
    Bundle splitBillingWriteCdr(String adk_data);

    Bundle softHardTransfer(Bundle bundle);

    /**
     * Built from two Strings and an int action instead of a Bundle, so a caller with only raw data
     * can invoke it; no range for action is set here.
     */
    Bundle postGetDataChannel(String adk_data, String bodyType, int action);

    Bundle getRelation(Bundle bundle);

    Bundle changeSubscriptionPlan(Bundle bundle);

    Bundle delDeviceSchedule(Bundle bundle);

    Bundle setAllowAni(Bundle bundle);

    Bundle setSchedule(Bundle bundle);

    Bundle deleteE911Subscriber(Bundle bundle);

    /**
     * Shares the exact signature of pruneRelation, so an implementation has to supply both as
     * separate operations.
     */
    Bundle pruneRelationNew(Bundle bundle);

    /**
     * Pairs the Bundle with a String argument, the only sort-style operation here that needs more
     * than the Bundle.
     */
    Bundle sortBroadcastCallExtensionNumbers(Bundle bundle, String adk_DataToCode);

    Bundle getE911TermsAndConditions(Bundle bundle);

    Bundle getCycleUsage(Bundle bundle);

    Bundle updateUserDevice(Bundle bundle);

    Bundle getAllowAni(Bundle bundle);

    Bundle getGuest(Bundle bundle);

    Bundle delDeviceFromSchedule(Bundle bundle);

    Bundle getBroadcastCallExtensionNumbers(Bundle bundle);
}
