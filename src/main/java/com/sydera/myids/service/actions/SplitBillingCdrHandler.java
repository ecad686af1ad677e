/*
 * Reports split-billing CDR entries to the ADK and keeps those that could not be confirmed in a
 * local CdrRecord table, to be resent later. runAction turns the queued extras into a query
 * string, then sends it at once or, without a connection, stores it. Each send runs in an
 * AsyncTask. A reply whose "desc[1]" is "Success" deletes the matching row and fetches a stored
 * report, which onPostExecute sends in turn, so stored reports drain one at a time until none is
 * left or one fails. resendPendingReports starts the same chain, and rows are keyed by identity id
 * and session id.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import app.contact.CdrRecord;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;

/**
 * Writes split billing CDR reports to the ADK and keeps failed ones in the database for a later retry.
 *
 */
public class SplitBillingCdrHandler extends BaseServiceAction {
    private static final String LOG_TAG = "SplitBillingWriteCDR";
    private static final String ACTION_WRITE_CDR = "com.sydera.myids.service.action.splitbillingWriteCdr";

    /**
     * sends the given stored cdrReport to the ADK if there is one
     *
     */
    private void sendReport(CdrRecord cdrRecord) {
        // Null means no stored report, and the resend chain ends here.
        if(cdrRecord != null) {
            // A stored report is resent with its own session id and identity id, so a success
            // deletes that very row.
            sendCdrReport(cdrRecord.getSessionId(), cdrRecord.getCdrReport(), cdrRecord.getIdentityId());
        }
    }

    /**
     * prepare requested query string for the ADK to fire
     *
     */
    private String postRequest(String identity, String deviceNumber, String sipPassword, String type, String duration, String result, String errorMessage) {
        Bundle parms = new Bundle();

        // session_id is left out of the query when the identity is empty; the other six keys are
        // always put.
        if (!TextUtils.isEmpty(identity)) parms.putString("session_id", identity);
        parms.putString("device_number", deviceNumber);
        parms.putString("sip_password", sipPassword);
        // Parameter names differ from the keys: type goes out as appname, duration as type, result
        // as primary_number and errorMessage as parameters. Because runAction passes appName,
        // type, primaryNumber and parameter in that order, each value lands under the key of the
        // same name.
        parms.putString("appname", type);
        parms.putString("type", duration);
        parms.putString("primary_number", result);
        parms.putString("parameters", errorMessage);

        return UrlRegistry.getInstance().buildQuery(parms);
    }

    /**
     * delete the cdr reports data from database after getting positive response from ADK only
     *
     */
    private void deleteReport(String sessionId, long identityId) {
        // These guards match storeReport: an empty session id, or an identity id of 0 or less,
        // never touches the table.
        if (!TextUtils.isEmpty(sessionId) && identityId > 0) {
            CdrRecord cdrRecord = new CdrRecord();
            // Removes every row for this identity and session; storeReport inserts at most one
            // such row.
            int count = cdrRecord.deleteWhere(cdrRecord.buildSessionWhere(identityId, sessionId), null);
            if(count > 0) {
                SecureLog.info(LOG_TAG, "cdrReport deleted from DB");
            } else {
                SecureLog.info(LOG_TAG, "cdrReport not found in DB: ");
            }
        }
    }

    /**
     * get the CDR report from database
     *
     */
    private CdrRecord getPendingReport() {
        ContentContainer contentContainer = new CdrRecord();
        CdrRecord cdrRecord = null;
        try {
            // A search with no selection, arguments or order matches all stored reports. One
            // record is built from the cursor, and the log shows the total count.
            if (contentContainer.searchSorted(null, null, null) && contentContainer.getCursor() != null) {
                SecureLog.info(LOG_TAG, "getPendingReport : count " + contentContainer.getCursor().getCount());
                cdrRecord = new CdrRecord();
                cdrRecord.bindCursor(contentContainer.getCursor());
            } else {
                SecureLog.info(LOG_TAG, "getPendingReport : count 0");
            }
        } catch (Exception e) {
            // Any failure is logged and treated as no pending report, so the chain stops instead
            // of throwing.
            SecureLog.error(LOG_TAG, "cdrReport  check for pending reports: " + e.getMessage());
        }finally {
            // The container is closed on every path, including after a failed search.
            contentContainer.close();
        }
        return cdrRecord;
    }

    /**
     * processes the cdr request by sending request to adk
     *
     */
    private void sendCdrReport(final String sessionId, final String cdrRequest, final long identityId) {
        new AsyncTask<Void, Void, CdrRecord>() {
            @Override
            protected CdrRecord doInBackground(Void... params) {
                SecureLog.info(LOG_TAG, "sendCDRReport : ADK fired ");

                // Stays true unless the ADK reports success, and decides whether the report is
                // stored.
                boolean sendError = true;

                Bundle result = new WebRequestAPI().splitBillingWriteCdr(cdrRequest);
                // A null result leaves the table unchanged: the report is neither deleted nor
                // stored.
                if(result != null) {
                    SecureLog.info(LOG_TAG, "ADK result  : " + result);
                    // Without a session id a report cannot be matched to a row, so it is neither
                    // deleted nor stored, whatever the reply.
                    if (!TextUtils.isEmpty(sessionId)) {
                        String desc = result.getString("desc[1]");
                        // Success is judged only by desc[1] equal to "Success", ignoring case; the
                        // return code is not checked.
                        if (!TextUtils.isEmpty(desc) && desc.equalsIgnoreCase("Success")) {
                            sendError = false;
                            // The delete comes before the pending check, so the report just
                            // confirmed is not fetched and sent again.
                            deleteReport(sessionId, identityId);
                            return getPendingReport(); //check if there are any pending CDR request
                        }
                        if(sendError) {
                            // When a stored report is resent and fails, storeReport finds its row
                            // already present and inserts nothing, and the chain stops because
                            // null is returned.
                            storeReport(sessionId, identityId, cdrRequest);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(CdrRecord cdrRecord) {
                super.onPostExecute(cdrRecord);
                // onPostExecute runs on the main thread, and sendReport starts a new AsyncTask, so
                // within one chain the reports go out one after another.
                if(cdrRecord != null) {
                    sendReport(cdrRecord);
                }
            }
        }.execute();
    }

    /**
     * queues a CDR write request to the background service
     *
     */
    public static void start(String identity, long identityId, String deviceNumber, String sipPassword, String type, String duration, String result, String errorMessage) {
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_WRITE_CDR);
        intent.putExtra("com.sydera.myids.service.extra.UUID", identity);
        intent.putExtra("com.sydera.myids.service.extra.ID", identityId);
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNumber);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        intent.putExtra("com.sydera.myids.service.extra.APP_NAME", type);
        intent.putExtra("com.sydera.myids.service.extra.TYPE", duration);
        intent.putExtra("com.sydera.myids.service.extra.PRIMARY_NUMBER", result);
        intent.putExtra("com.sydera.myids.service.extra.PARAMETER", errorMessage);
        // A handler is registered on the first start only. The Intent carries the raw values, and
        // runAction builds the query.
        if(!BackProcessorService.hasHandler(ACTION_WRITE_CDR)) {
            BackProcessorService.registerHandler(ACTION_WRITE_CDR, new SplitBillingCdrHandler());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    /**
     * store the reports to the db which don't have response from adk OR can't send single pending request to adk
     *
     */
    private void storeReport(String sessionId, long identityId, String cdrRequest) {
        if (!TextUtils.isEmpty(sessionId) && identityId > 0) {
            CdrRecord cdrRecord = new CdrRecord();
            try {
                // An existing row for the same identity and session blocks a second insert, so a
                // report that fails repeatedly is stored once.
                if (!cdrRecord.searchSorted(cdrRecord.buildSessionWhere(identityId, sessionId), null, null)) {
                    cdrRecord.setSessionId(sessionId);
                    cdrRecord.setDelivered(false); //assuming its false now can send this data to ADK if needed
                    cdrRecord.setCdrReport(cdrRequest);
                    cdrRecord.setIdentityId(identityId);

                    if (cdrRecord.insert()) {
                        SecureLog.info(LOG_TAG, "cdrReport inserted to DB");
                    } else {
                        SecureLog.info(LOG_TAG, "cdrReport not inserted to DB: ");
                    }
                }
            } catch(Exception e) {
                SecureLog.error(LOG_TAG, "cdrReport not inserted to DB: " + e.getMessage());
            }finally {
                // Closes the record on every path, including after an exception.
                cdrRecord.close();
            }
        }
    }

    @Override
    public void runAction(Bundle params) {
        String deviceNumber = params.getString("com.sydera.myids.service.extra.DEVICE_NUM");
        // getLong returns 0 when the extra is missing. With 0, storeReport and deleteReport skip
        // the table, so such a report is sent but never stored.
        long identityId = params.getLong("com.sydera.myids.service.extra.ID");
        String devicePassword = params.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
        String identity = params.getString("com.sydera.myids.service.extra.UUID");
        String appName = params.getString("com.sydera.myids.service.extra.APP_NAME");
        String type = params.getString("com.sydera.myids.service.extra.TYPE");
        String primaryNumber = params.getString("com.sydera.myids.service.extra.PRIMARY_NUMBER");
        String parameter = params.getString("com.sydera.myids.service.extra.PARAMETER");

        String postRequest = postRequest(identity, deviceNumber, devicePassword, appName, type, primaryNumber, parameter);

        // Connectivity is checked once here. Storing is the only offline path, and the stored
        // report then waits for resendPendingReports or for the next successful send.
        if(isConnected()) {
            sendCdrReport(identity, postRequest, identityId);
        } else {
            SecureLog.info(LOG_TAG, "ADK not fired  : No Internet");
            storeReport(identity, identityId, postRequest);
        }
    }

    /**
     * Does nothing while offline. Otherwise it fetches one stored report and sends it, and each
     * success pulls the next one.
     */
    public void resendPendingReports() {
        if (isConnected()) {
            SecureLog.info(LOG_TAG, "sendCDRReport : On internet connected ");
            CdrRecord cdrRecord = getPendingReport();
            if(cdrRecord != null) {
                sendReport(cdrRecord);
            }
        }
    }
}
