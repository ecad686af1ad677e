/*
 * Asks the server which data channel an identity should use for inbound calls, rewrites the
 * identity's call-mechanism and wifi-only settings to match, and reports the outcome as a
 * CalendarSettings event on the default EventBus. start packs the device number and identity row
 * id into an intent and enqueues it. runAction resolves the identity, falling back to the
 * currently selected one, and updateDataChannel does the request. Before the request it waits up
 * to eight seconds for BackProcessorService.initialized to drop. Where the identity's allowances
 * do not permit the returned mode, it falls back to the identity's default choices, saves them and
 * starts SetDataChannelTask.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contact.Identity;
import app.contacts.events.CalendarSettings;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.util.ServiceEndpoints;
import org.greenrobot.eventbus.EventBus;

public class GetDataChannelAction extends
        BaseServiceAction {

    private static final String TAG = "GetDataChannel";

    private static final String ACTION_GET_DATA_CHANNEL =
            "com.sydera.myids.service.action.getDataChannel";

    /**
     * Passing -1 as identityId makes runAction use the current identity from global settings
     * instead.
     */
    public static void start(Context context, String devNumber, long identityId) {
        Intent intent = new Intent(context, BackProcessorService.class);

        intent.setAction(ACTION_GET_DATA_CHANNEL);
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", devNumber);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY", identityId);
        if (!BackProcessorService.hasHandler(ACTION_GET_DATA_CHANNEL))
            BackProcessorService
                    .registerHandler(ACTION_GET_DATA_CHANNEL, new GetDataChannelAction());

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle options) {
        String devNumber = options.getString("com.sydera.myids.service.extra.DEVICE_NUM");
        // -1 is the default when the extra is missing; it is replaced by the current identity, and
        // an id that is still negative makes the action do nothing and post no event.
        long identityId = options.getLong("com.sydera.myids.service.extra.IDENTITY", -1);
        if (identityId == -1)
            identityId = MyIDsApplication.getMainConfig().getGlobalSettings().getCurrentIdentity();

        if (identityId >= 0) {
            Identity identity = new Identity();
            identity.loadById(identityId);
            identity.close();
            updateDataChannel(devNumber, identity);
        }
    }

    private void updateDataChannel(String devNumber, Identity identity) {
        // Polls once per second, so this thread is blocked for at most about eight seconds while
        // the flag stays set; an interrupt restores the thread's interrupt flag and stops the wait
        // early.
        int totalWaitSecs = 8;
        while (BackProcessorService.initialized && totalWaitSecs > 0) {
            try {
                SecureLog.infoRedacted(TAG, "Waiting for update to finish");
                Thread.sleep(1000);
                --totalWaitSecs;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                SecureLog.error(TAG, "InterruptedException :"+e.getMessage());
                break;
            }
        }
        if (BackProcessorService.initialized) {
            // Still set after waiting: clear the flag and go on.
            BackProcessorService.initialized = false;
        }
        // CalendarSettings fields are reused to carry the result: timeZone holds the server's
        // exception text, intervalMillis the final inbound mechanism, calendarId the status code,
        // and notify marks failure.
        Bundle bundle = new Bundle();
        CalendarSettings result = new CalendarSettings();
        result.syncEnabled = true;
        bundle.putString("device_number", devNumber);
        bundle.putString("sip_password", MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword());
        bundle.putString("identity", identity.getNumber());
        Bundle response = BackProcessorService.getRequestHelper().getDataChannel(bundle);
        String serviceStatusCode = response.getString("return[1]");
        result.timeZone = response.getString("exception[1]");
        // Only the status string "0" counts as success; null or any other value takes the else
        // branch, which sets notify to true and leaves the identity unchanged.
        if (null != serviceStatusCode && serviceStatusCode.equals("0")) {

            String dataChannelService = response.getString("value[1]");
            SecureLog.infoRedacted(TAG, "inboundDataChannel: " + dataChannelService);

            // The mode string is matched against "wifi" (last else), then the TDM and VOIP enum
            // names; any other value, including null, falls into the branch that logs BOTH.
            if (!TextUtils.equals(dataChannelService, "wifi")) {
                if (TextUtils.equals(dataChannelService, ServiceEndpoints.ParamKeys.DataChannelMode.TDM.toString())) {
                    SecureLog.infoRedacted(TAG, "id in call mech set to TDM");
                    // TDM needs no allowance check: the inbound mechanism becomes 0 and wifi-only
                    // is cleared.
                    identity.setCallMechanismIn(0L);
                    if (identity.getWifiOnly())
                        identity.setWifiOnly(false);
                } else if (TextUtils.equals(dataChannelService, ServiceEndpoints.ParamKeys.DataChannelMode.VOIP.toString())) {
                    SecureLog.infoRedacted(TAG, "id in call mech set to SIP");
                    boolean voipAllowed = identity.getInboundCallsAllowData();
                    // If inbound data calls are not allowed, the identity's default is used
                    // instead: "wifi" or "data" map through inbound routing index 0, "minutes"
                    // through index 1, and null or any other value leaves the mechanism unchanged.
                    if (!voipAllowed) {
                        String defaultInboundCalling = identity.getDefaultInboundCalling();
                        SecureLog.info(TAG, "default inbound: " + defaultInboundCalling);
                        if (defaultInboundCalling != null) {
                            if (defaultInboundCalling.equals("wifi")
                                    || defaultInboundCalling.equals("data")) {
                                identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                            }
                            if (defaultInboundCalling.equals("minutes")) {
                                identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                            }
                        }
                        // Saved here and then SetDataChannelTask is started for the same row; the
                        // identity is saved again after the branches.
                        identity.updateById(identity.getRowId());
                        SetDataChannelTask.start(identity.getRowId(), true);
                    } else {
                        identity.setCallMechanismIn(1L);
                        if (identity.getWifiOnly())
                            identity.setWifiOnly(false);
                    }

                } else {
                    SecureLog.infoRedacted(TAG, "id in call mech set to BOTH");
                    // Same fallback as the VOIP branch but gated on the fallback allowance; when
                    // allowed, the inbound mechanism becomes 2 with no early save.
                    boolean minAllowed = identity.getInboundCallsAllowFallback();
                    if (!minAllowed) {
                        String defaultInboundCalling = identity.getDefaultInboundCalling();
                        SecureLog.info(TAG, "default inbound: " + defaultInboundCalling);
                        if (defaultInboundCalling != null) {
                            if (defaultInboundCalling.equals("wifi")
                                    || defaultInboundCalling.equals("data")) {
                                identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                            }
                            if (defaultInboundCalling.equals("minutes")) {
                                identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                            }
                        }
                        identity.updateById(identity.getRowId());
                        SetDataChannelTask.start(identity.getRowId(), true);
                    } else identity.setCallMechanismIn(2L);
                }

            } else {
                SecureLog.infoRedacted(TAG, "inbound call mechanism is Wifionly ");

                boolean minAllowed = identity.getOutboundCallsAllowData();
                boolean minAllowedIncoming = identity.getInboundCallsAllowData();
                // Wifi-only is kept only when both outbound and inbound data calls are allowed; if
                // either is denied, wifi-only is cleared and both directions fall back to the
                // identity's defaults.
                if (!minAllowed || !minAllowedIncoming) {
                    SecureLog.infoRedacted(TAG, "Feature pack is not allowing in/out bound data calls");
                    identity.setWifiOnly(false);
                    String defaultOutboundCalling = identity.getDefaultOutboundCalling();
                    SecureLog.info(TAG, "default outbound: " + defaultOutboundCalling);
                    if (defaultOutboundCalling != null) {
                        if (defaultOutboundCalling.equals("wifi")
                                || defaultOutboundCalling.equals("data")) {
                            // Outbound values are set directly rather than through inbound
                            // routing: "wifi" or "data" give 1, "minutes" gives 0.
                            identity.setCallMechanismOut(1L);
                        }
                        if (defaultOutboundCalling.equals("minutes")) {
                            identity.setCallMechanismOut(0L);
                        }
                    }
                    String defaultInboundCalling = identity.getDefaultInboundCalling();
                    SecureLog.info(TAG, "default inbound: " + defaultInboundCalling);
                    if (defaultInboundCalling != null) {
                        if (defaultInboundCalling.equals("wifi")
                                || defaultInboundCalling.equals("data")) {
                            identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                        }
                        if (defaultInboundCalling.equals("minutes")) {
                            identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                        }
                    }
                    identity.updateById(identity.getRowId());
                    SetDataChannelTask.start(identity.getRowId(), true);
                } else {
                    identity.setWifiOnly(true);
                }
            }
            try {
                // Every success path saves here, which persists the branches that have no save of
                // their own (TDM, allowed VOIP, allowed BOTH, wifi-only kept). A failure is only
                // logged, and the event still goes out with the fields set so far.
                identity.updateById(identity.getRowId());
                result.intervalMillis = identity.getCallMechanismIn();
                result.notify = false;
                result.calendarId = serviceStatusCode;
            }catch (Exception e){
                SecureLog.error(TAG, "Exception :"+e.getMessage());
            }

        } else {
            result.notify = true;
            result.timeZone = response.getString("exception[1]");
        }
        // Posted on success and failure alike, so subscribers always receive one event per
        // request.
        EventBus.getDefault().post(result);
    }
}
