/*
 * Logs a finished call record in the background. startActionLogCall puts the CallRecord into an
 * intent, registers a handler instance for the action if none exists, and enqueues the intent on
 * BackProcessorService, which later passes the extras to runAction. logCall prunes old entries,
 * then picks the number and identity to store: a relationship guest number, an over-dial number,
 * an identity with algorithm 0, the lookup result, or the active identity for answered calls. It
 * inserts the record through insertCall, which may swap in a pending conference dial string, and
 * then updateCalls refreshes views and missed counts on the application thread pool.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.CallsContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.CallCountMonitor;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.E164NumberUtils;

import app.contact.CallRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.LookupState;
import app.contact.RelationshipRecord;
import app.contacts.events.ContactIndex;
import app.contacts.events.EmptyMarker;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class CallLogService extends BaseServiceAction {

    /**
     * Action string used both as the handler registration key and as the intent action, so
     * BackProcessorService routes the queued intent back to this class.
     */
    private static final String ACTION_LOG_CALL = "com.sydera.myids.service.action.logCall";

    private static final String TAG = "LogCallService";

    /**
     * Can be called repeatedly: the handler is registered only on first use, and later calls reuse
     * that same CallLogService instance.
     */
    public static void startActionLogCall(CallRecord call) {
        SecureLog.infoStrict(TAG,"startActionLogCall(" + call.getPhoneNumber() + ")");

        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.CALL", call);
        intent.setAction(ACTION_LOG_CALL);
        if (!BackProcessorService.hasHandler(ACTION_LOG_CALL)) {
            BackProcessorService.registerHandler(ACTION_LOG_CALL, new CallLogService());
        }
        BackProcessorService.enqueueAction(context, intent);
    }


    public CallLogService() {
    }

    /**
     * Before storing, checks whether the number the user last dialed contains a conference
     * separator; if so, and the normalized primary part of that dial string contains the call's
     * number, the full dial string replaces the call's number. Any exception is logged and
     * swallowed, so logCall still goes on to refresh views.
     */
    private void insertCall(CallRecord call) {
        try {
            if (call != null) {
                GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

                String dailedNumber = gs.getNumberDialed();

                if (!TextUtils.isEmpty(dailedNumber) && ConferenceDialHelper.getInstance().containsSeparator(dailedNumber)) {
                    String primary = ConferenceDialHelper.getInstance().getPrimaryNumber(dailedNumber);
                    String normalizedPrimary = E164NumberUtils.normalizeNumber(primary);

                    // The match uses contains, so a primary part that normalizes to +15551234567
                    // matches a call number 5551234567.
                    if (dailedNumber != null && dailedNumber.trim().length() > 0 && call != null && normalizedPrimary.contains(call.getPhoneNumber())) {
                        SecureLog.infoStrict(TAG, "logCall() - dialed .." + dailedNumber + "...insertCall..." + call.getPhoneNumber());
                        call.setPhoneNumber(dailedNumber);

                        // The stored dial string is cleared after one match, so it is applied to a
                        // single call only.
                        gs.clearNumberDialed();
                    }
                }
                call.insert();

            }
        }
        catch (Exception e){
            SecureLog.error(TAG, "insertCall exception"+e.getMessage());
        }
    }

    /**
     * Unanswered calls go through number lookup and identity resolution, while answered calls keep
     * their identity or take the active one. The record is closed in the finally block whenever it
     * is non-null, even if an earlier step throws.
     */
    private void logCall(CallRecord call) {
        try {
            SecureLog.infoStrict(TAG, "logCall(" + call.getPhoneNumber() + ")");

            // Clean out old calls before adding a new one
            CallsContentProvider ccp = new CallsContentProvider();
            // Pruning runs before each insert, so the table is trimmed even when the new call
            // later fails to insert.
            ccp.deleteOldLoggedCalls(MyIDsApplication.getContext());

            if (!call.isAnswered()) {
                LookupState luState = Identity.lookupByNumber(call.getPhoneNumber());
                String num = luState.query;
                // The call number is replaced by the lookup's query string, and the relationship
                // and number searches below use that value.
                call.setPhoneNumber(num);

                RelationshipRecord relation = new RelationshipRecord();
                String guestNumber = relation.fetchGuestNumber(num);

                // it is user's number, we check if there is over dial number then over dial number as guest number
                if (new ConferenceDialHelper().isOwnNumber(call.getPhoneNumber())) {
                    String overDialNum = MyIDsApplication.getMainConfig().getGlobalSettings().getOverDail();
                    if (overDialNum != null) {
                        guestNumber = overDialNum;
                        // The over-dial number is cleared once used, so a later call does not pick
                        // it up as its guest number.
                        MyIDsApplication.getMainConfig().getGlobalSettings().clearOverDail();
                    }
                }

                // Without a guest number the identity is chosen in this order: any identity with
                // algorithm 0, then the lookup's identity if it is not -1, then an identity
                // searched by the looked-up number.
                if (TextUtils.isEmpty(guestNumber)) {
                    // Prefer an identity with algorithm 0
                    Identity demoId = new Identity();
                    if (demoId.searchSorted("algorithm=?", new String[]{"0"}, null)) {
                        call.setIdentity(demoId.getRowId());
                        insertCall(call);
                        demoId.close();
                    } else {
                        // Fall back to the identity found by the number lookup
                        if (luState.id != -1L) {
                            call.setIdentity(luState.id);
                            insertCall(call);
                        } else {
                            try {
                                // no relationship, no identity. Fetch it from the number
                                Identity id = new Identity();
                                if (id.searchSorted("number=?", new String[]{num}, null)) {
                                    id.close();
                                }
                                SecureLog.info(TAG, "Identity ID: " + id.getRowId());
                                call.setIdentity(id.getRowId());

                                insertCall(call);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // has guest number
                    call.setPhoneNumber(guestNumber);
                    // With a guest number, the call is stored under the guest number and the
                    // relationship's identity rather than the caller's number.
                    call.setIdentity(relation.getIdentity());
                    insertCall(call);
                    if (call.isIncoming()) {
                        SecureLog.info(TAG, "logCall() - Relationship number for updating contact: " + num);
                        // The contact label update needs a leading plus, so a number of
                        // 15551234567 is passed as +15551234567.
                        if (!num.contains("+"))
                            ContactsUtil.updateRelationshipLabel("+" + num, guestNumber);
                        else
                            ContactsUtil.updateRelationshipLabel(num, guestNumber);
                    }
                    // The relation range check starts only when no TDM call is still ongoing.
                    if ((TdmCallReceiver.getOngoingCallCount()) == 0) {
                        CheckRelationRangeAction.startCheckRelationRange();
                    }
                }

                // Runs after any of the unanswered branches, so views refresh even when insertCall
                // failed and only logged the error.
                updateCalls(call.getIdentity());
            } else {
                SecureLog.infoStrict(TAG, "Logging SIP call: " + call.getPhoneNumber());
                // An identity id below 1 is treated as unset.
                if (call.getIdentity() < 1) {
                    long currentId = MyIDsApplication.getActiveIdentityId();
                    SecureLog.infoStrict(TAG, "Call does not have an identity!! Had to set the SIP call Identity to the current identity "+currentId+"!");
                    call.setIdentity(currentId);
                }
                insertCall(call);
                updateCalls(call.getIdentity());
            }
        } catch (Exception e) {
                SecureLog.error(TAG, "logCall exception "+e.getMessage());
        } finally {
            if (call != null) {
                call.close();
            }
        }
    }

    /**
     * Runs on the thread pool so the caller is not blocked. EmptyMarker is posted first, then
     * ContactIndex, then missed calls are recounted for the given identity. A failure while
     * posting ContactIndex or counting is only printed, and the EmptyMarker already posted is not
     * undone.
     */
    private void updateCalls(long identityId ) {
        try {
            class UpdateCallsTask implements Runnable {

                @Override
                public void run() {
                    // Let views know the call log states have been updated
                    EmptyMarker marker = new EmptyMarker();
                    EventBus.getDefault().post(marker);
                    try {
                        ContactIndex index = new ContactIndex();
                        EventBus.getDefault().post(index);

                        // Recount the missed calls for the identity
                        CallCountMonitor countMon = new CallCountMonitor();
                        countMon.queryMissedCounts(MyIDsApplication.getContext(), identityId);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            ;

            UpdateCallsTask updtTask = new UpdateCallsTask();

            MyIDsApplication.getThreadPool().execute(updtTask);
        }
        catch (Exception e){
            SecureLog.error(TAG, "updateCalls exception"+e.getMessage());
        }
    }

    /**
     * The extra key must match the one written in startActionLogCall.
     */
    @Override
    public void runAction(Bundle extras) {
        // If the extra is missing this is null, and logCall then fails at its first log line; that
        // exception is logged and nothing is inserted.
        CallRecord call = extras.getParcelable("com.sydera.myids.service.extra.CALL");
        logCall(call);
    }

}
