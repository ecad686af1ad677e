/*
 * Places an outgoing call for an identity and a number. startCallNumber builds the static table of
 * call starters, fills in a contact id when none is given, and hands off to callNumberInternal.
 * callNumberInternal refuses the call on an invalid certificate or a duplicate SIP call, records
 * the dialed number, and then either starts a transfer, starts a dialer-minutes call, or checks
 * SIP reachability. When the check succeeds, SipReachabilityCallback reruns callNumberBackground
 * on the main thread. callNumberBackground handles the location prompt, emergency routing,
 * private-number refusal and the choice of call mechanism, and reports failures as ServerConfig
 * events on EventBus.
 */
package com.sydera.myids.service.actions;

import com.sydera.myids.util.AppConfig2;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.contact.GenericContact;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.NumberInfo;
import app.contacts.events.ServerConfig;
import app.dispatch.CallStarter;
import app.dispatch.PlainNumberAlgorithm;
import app.dispatch.TdmCallStarter;
import app.log.SecureLog;
import app.sip.account.SipManager;
import app.ui.callbacks.SessionFactory;
import app.ui.callbacks.ValidationCallback;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.network.CheckSipServerReachability;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.ui.util.ContactsUtil;
import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class CallNumberAction {

    /**
     * The tag is the same string SipReachabilityCallback uses, so log lines from both classes
     * appear under one name.
     */
    private static final String TAG = "ActionCallService";
    /**
     * Only startCallNumber fills this map, and callNumberBackground reads it, so a call has to go
     * through startCallNumber first. Keys 0 and 2 both map to a TdmCallStarter, and key 1 maps to
     * a CallStarter.
     */
    private static HashMap<Long, ValidationCallback> callMechanisms;

    /**
     * Chooses one of three routes: an active transfer, dialer minutes, or a SIP reachability check
     * that later reruns callNumberBackground.
     */
    private static void callNumberInternal(final String identityId, String number, long contactId) {
        // This returns before any dialing state is touched, so an invalid certificate leaves the
        // saved dialed number and the one-click settings unchanged.
        if(MyIDsApplication.getMainConfig().getSettings().isCertificateNotValid()){
            SecureLog.info(TAG,"certificate is not valid not making the call");
            return ;
        }
        // The duplicate check runs twice, here on the raw number and again after leading exit-code
        // zeros are stripped, so a match on either form blocks the call.
        if (SipCallObserver.findCall(number) != null) {
            SecureLog.info(TAG, "with same number already call in progress(" + number + ");");
            return;
        }

        // The previous over-dial, one-click and dialed-number state is cleared, and the number is
        // saved before it is normalised below, so the stored value is the number as it was passed
        // in.
        GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
        settings.clearOverDail();
        final ConferenceDialHelper telephony = new ConferenceDialHelper();
        telephony.clearOneClickSettings();
        settings.clearNumberDialed();
        settings.saveNumberDialed(number);


        // The routes below all receive this stripped number, not the value saved above.
        number = E164NumberUtils.removeLeadingExitCodeZeros(number);
        if (SipCallObserver.findCall(number) != null) {
            SecureLog.info(TAG, "with same number already call in progress(" + number + ");");
            return;
        }

        // An active transfer takes priority over the other two routes. The Runnable needs the
        // final copy because number is reassigned above and cannot be captured directly.
        if(MyIDsApplication.getNotificationHelper() != null && MyIDsApplication.getNotificationHelper().isTransferActive())
        {
            final String target = number;

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    MyIDsApplication.getNotificationHelper().initiateTransfer(target,identityId);
                    SecureLog.infoStrict(TAG, "callNumber calling getCallTransferManager().startTransfer("+  target +");");
                }
            });
        }
        else if (MyIDsApplication.getCurrentIdentity().getDialerMinutesOn())
        {
            // Dialer-minutes identities skip both the SIP reachability check and
            // callNumberBackground; CallNumberHandler starts the call instead.
            CallNumberHandler.startCall(MyIDsApplication.getContext(), identityId, number,contactId);
        } else
        {
            // Otherwise the call goes ahead only if the SIP server is reachable. The check runs on
            // the shared AsyncTask pool, and its callback either reruns callNumberBackground with
            // these same three arguments or posts the sip_server_unavailable message.
            CheckSipServerReachability checkSipServerReachability = new CheckSipServerReachability(
                    new SipReachabilityCallback(identityId,number,contactId));
            checkSipServerReachability.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Returns the contact id for the number, or 0 if none is found.
     */
    private static long lookupContactId(String identityId, String number) {
        // identityId must parse as an int. The parse sits outside the try, so a
        // NumberFormatException reaches the caller of startCallNumber.
        GenericContact contact = ContactsUtil.getContactFromNumber(number, Integer.parseInt(identityId));
        if (contact != null) {
            try {
                return contact.getContactId();
            } catch (Exception e) {
                SecureLog.error(TAG, "getContactId exception: " + e.getMessage());
            } finally {
                // The contact is closed in finally whether getContactId succeeds or throws; if it
                // throws, the method falls through and returns 0.
                if (contact != null) {
                    contact.close();
                }
            }
        }
        return 0;
    }

    /**
     * A contactId of 0 means unknown and triggers a lookup by number. If the lookup finds nothing,
     * the id stays 0.
     */
    public static void startCallNumber(Context context, String identityId, String number, long contactId) {
        SecureLog.infoStrict(TAG, "startActionCallNumber(" + identityId + "," + number + "," + contactId + ")");
        // The map is rebuilt on every call and replaces the one from any earlier call. Its keys
        // are compared against the value of Identity.getOutboundMechanism.
        callMechanisms = new HashMap<Long, ValidationCallback>();
        callMechanisms.put(0L, new TdmCallStarter());
        callMechanisms.put(1L, new CallStarter());
        callMechanisms.put(2L, new TdmCallStarter());
        if (contactId == 0) {
            contactId = lookupContactId(identityId, number);
        }
        callNumberInternal(identityId, number, contactId);
    }


    /**
     * Any exception is caught and only logged. The finally block closes the identity on every
     * exit, in addition to the explicit close calls made before some returns.
     */
    public static void callNumberBackground(String identityId, String number, long contactId) {

        SecureLog.infoStrict(TAG, "Running callNumberBackground(" + identityId + ", " + number + ", " + contactId + ")");
        Context context = MyIDsApplication.getContext();

        Identity identity = new Identity();
        try {


            // When the location prompt is needed, no call is placed. An event carrying the number
            // is posted, and its message depends on whether AppConfig2 is enabled, E911 support is
            // on and a local number is stored.
            if (AlertUtil.shouldShowLocationPrompt(context)) {
                if (AppConfig2.getInstance().isEnabled() && MyIDsApplication.getMainConfig().getSettings().isE911Support() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getLocalNumber())) {
                    ServerConfig anEvent = new ServerConfig();
                    anEvent.host = number;
                    anEvent.token = context.getResources().getString(R.string.location_permission_check_orbic);
                    EventBus.getDefault().post(anEvent);
                } else {
                    AlertUtil.checkForLbs();

                    ServerConfig anEvent = new ServerConfig();
                    anEvent.host = number;
                    anEvent.token = context.getResources().getString(R.string.e911_lbs_off_set_minutes);
                    EventBus.getDefault().post(anEvent);
                }

                return;
            }

            // hasId is checked only on the non-emergency path. Emergency calls go ahead even when
            // no identity row loads.
            long numericId = TypeUtils.parseLong(identityId);
            boolean hasId = identity.loadById(numericId);



            // Without E911 support the mechanism is 0. With support, the identity's mechanism is
            // used only when E911 status is 1, the SIP state is 3, and either Wi-Fi-only is off or
            // the network type is 1. In that case SipManager places the call directly and the
            // starter map is bypassed. Example: mechanism 1, status 1, SIP state 3, Wi-Fi-only on
            // and network type 0 falls back to mechanism 0.
            if (PhoneUtil.isEmergencyNumber(number)) {
                long callMechanism;
                if (!MyIDsApplication.getMainConfig().getSettings().isE911Support()) {
                    callMechanism = 0;
                } else {
                    callMechanism = identity.getOutboundMechanism();
                    if (identity.getE911Status() == 1) {
                        if (callMechanism == 0) {
                            callMechanism = 0;
                        } else {
                            if (SipManager.getSipState() != 3) {
                                    callMechanism = 0;
                            } else {

                                int connected = ConnectivityReceiver.getNetworkType(MyIDsApplication.getContext());

                                if (!identity.getWifiOnly() || connected == 1) {
                                    SipManager.placeCall(number, identity.getNumber(), 0);
                                    return;
                                } else {
                                        callMechanism = 0;

                                }
                            }
                        }
                    } else {
                        // When E911 status is not 1, a non-zero mechanism is refused with the
                        // e911_service message instead of falling back.
                        if (callMechanism != 0) {
                            ServerConfig anEvent = new ServerConfig();
                            anEvent.host = number;
                            anEvent.token = context.getResources().getString(R.string.e911_service);
                            EventBus.getDefault().post(anEvent);
                            return;
                        }
                        callMechanism = 0;

                    }
                }
                // Every branch that reaches this line has set the mechanism to 0, so these
                // emergency calls go through the TdmCallStarter at key 0. The return value of
                // validate is not checked.
                callMechanisms.get(callMechanism).validate(identityId, number, numericId, contactId);
                return;
            } else {
                // For a number containing a separator, only the extracted primary number is used
                // for the private check and, below, for the session.
                ConferenceDialHelper telephony = new ConferenceDialHelper();
                String callNumber = number;
                if (telephony.containsSeparator(callNumber)) {
                    callNumber = callNumber.trim();
                    callNumber = new ConferenceDialHelper().extractPrimaryNumber(callNumber);
                }
                // A true isVisible is handled as a private number: the call is refused, and the
                // message is posted with the original number.
                boolean isPrivateNumber = Identity.lookupByNumber(callNumber).isVisible;

                if (isPrivateNumber) {
                    callNumber = number;
                    ServerConfig anEvent = new ServerConfig();
                    anEvent.host = callNumber;
                    anEvent.token = context.getResources().getString(R.string.private_number_toast_message);
                    EventBus.getDefault().post(anEvent);
                    return;
                }
                if (hasId) {
                    SecureLog.infoRedacted(TAG, "Got ID: " + identity.getName());
                    // Any active SIP call forces mechanism 1, so the new call also goes over SIP.
                    // Otherwise, during a TDM or native call, an identity using mechanism 1 is
                    // refused unless the ongoing call's number is private, and every other case
                    // switches to 0.
                    long callMechanism = identity.getOutboundMechanism();
                    if (SipCallObserver.getCallCount() > 0) {
                        callMechanism = 1;
                    } else if (TdmCallReceiver.getOngoingCallCount() > 0 || TdmCallReceiver.isNativeCallActive()) {

                        String currentCallNumber = TdmCallReceiver.getCurrentOngoingCallNumber();
                        isPrivateNumber = Identity.lookupByNumber(currentCallNumber).isVisible;

                        if (callMechanism == 1 && !isPrivateNumber) {
                            callNumber = number;
                            ServerConfig anEvent = new ServerConfig();
                            anEvent.host = callNumber;
                            anEvent.token = context.getResources().getString(R.string.failed_call_error_when_ongoing_native_call);
                            EventBus.getDefault().post(anEvent);
                            return;
                        }
                        callMechanism = 0;
                    }
                    // A mechanism outside keys 0 to 2 ends the attempt with only a log entry.
                    if (!callMechanisms.containsKey(callMechanism)) {
                        SecureLog.warn(TAG, "Cant find call mechanism: " + callMechanism);
                        identity.close();
                        return;
                    }
                    ValidationCallback callStarter = callMechanisms.get(callMechanism);

                    // The algorithm must be registered even when mechanism 1 replaces the factory
                    // with PlainNumberAlgorithm, because this check runs first.
                    if (!BaseServiceAction.QUEUE_PROCESSORS.containsKey(identity.getAlgorithm())) {
                        SecureLog.warn(TAG, "Cant find call algorithm: " + identity.getAlgorithm());
                        identity.close();
                        return;
                    }
                    SessionFactory sessionFactory = BaseServiceAction.QUEUE_PROCESSORS.get(identity.getAlgorithm());
                    if (callMechanism == 1) {
                        sessionFactory = new PlainNumberAlgorithm();
                    }
                    // A number without a separator opens the session in full with false. A number
                    // with a separator opens it with the extracted primary number and true.
                    NumberInfo numberInfo = (!telephony.containsSeparator(number)) ?
                            sessionFactory.openSession(number, numericId, false) :
                            sessionFactory.openSession(callNumber, numericId, true);
                    SecureLog.infoStrict(TAG, "Calling: " + numberInfo.getNormalizedDisplayNumber() + " via " + numberInfo.getNormalizedNumber());
                    // A null normalized display number means there is nothing to dial, and it is
                    // reported with call_adk_unreachable.
                    if (numberInfo.getNormalizedDisplayNumber() != null) {
                        String numberToCall = numberInfo.getNormalizedDisplayNumber();

                        // For separator numbers, the one-click state is cleared and any access
                        // code is appended to the normalized number before dialing.
                        if (telephony.containsSeparator(number)) {
                            telephony.clearOneClickSettings();
                            String accessCode = telephony.getOneClickAccessCode(number);
                            if (accessCode != null)
                            {
                                numberToCall += accessCode;
                            }

                        }

                        // A failed validate posts the starter's own error text. For Wi-Fi-only
                        // identities, that text is replaced with the Wi-Fi-only message and title.
                        // The label update below runs whether or not validate succeeded.
                        if (!callStarter.validate(identityId, numberToCall, numericId, contactId)) {
                            ServerConfig anEvent = new ServerConfig();
                            anEvent.host = number;
                            anEvent.token = callStarter.getError();
                            SecureLog.info(TAG,"Call connection failed due to: " + anEvent.token + " && Wifi Only status: " + identity.getWifiOnly());
                            if (identity.getWifiOnly()) {

                                anEvent.token = context.getResources().getString(R.string.wifionly_call_failed_error_message);
                                anEvent.user = context.getResources().getString(R.string.wifionly_call_failed_error_message_title);
                            }
                            EventBus.getDefault().post(anEvent);
                        }
                        // The relationship label is updated only when the dialed number and the
                        // normalized number differ. Plain numbers also require the onboarding TDM
                        // overlay flag, while separator numbers do not.
                        if (!telephony.containsSeparator(number)) {

                            if (!PhoneNumberUtils.compare(callNumber, numberInfo.getNormalizedDisplayNumber())) {
                                if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                                    ContactsUtil.updateRelationshipLabel(
                                            numberInfo.getNormalizedDisplayNumber(),
                                            callNumber);
                                }
                            }
                        } else if (!PhoneNumberUtils.compare(
                                callNumber,
                                numberInfo.getNormalizedDisplayNumber()
                        )) {

                            ContactsUtil.updateRelationshipLabel(
                                    numberInfo.getNormalizedDisplayNumber(),
                                    callNumber);
                        }
                    } else {

                        ServerConfig anEvent = new ServerConfig();
                        anEvent.host = number;
                        anEvent.token = MyIDsApplication.getContext().getResources().getString(R.string.call_adk_unreachable);
                        EventBus.getDefault().post(anEvent);
                    }
                    // This close is followed by a second one in the finally block.
                    identity.close();
                    return;
                }
                // This is reached only when no identity row loaded; the non-emergency call stops
                // with a warning.
                if (!hasId) {
                    SecureLog.warn(TAG, "Cant find Id: " + numericId);
                    return;
                }
            }
        } catch (Exception e) {

            String ex = e.getMessage();
            SecureLog.error(TAG, "ActionCallServiceexception : " + ex);

        } finally {
            identity.close();
        }
    }
}
