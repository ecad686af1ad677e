/*
 * Reads and writes app settings for one identity and for the global configuration, passing every
 * value to and from the settings screen as a string. getIdentitySetting and putIdentitySetting
 * switch on SettingItem. Per-identity values go to the Identity row through updateById and per-day
 * windows go to Schedule rows; the remaining items are read from GlobalSettings by
 * loadGlobalSetting or handed to PutSettingsProclet by notifyGlobalSettingChanged. Call routing is
 * kept as mechanism codes translated by two static CallStateMapper tables, and inbound routing and
 * Wi-Fi-only changes start SetDataChannelTask. Puts of OverlayPosition, ZombiWifi and
 * CallAlertPosition raise a MyIDsApplication flag, and reads of the two position items poll that
 * flag until saveGlobalSetting clears it.
 */
package com.sydera.myids.ui.setting;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.PutSettingsProclet;
import com.sydera.myids.service.actions.SetDataChannelTask;
import com.sydera.myids.service.network.NetworkBindHelper;
import com.sydera.myids.ui.util.CallStateMapper;
import com.sydera.myids.ui.util.RingtoneUtil;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.NativeContactSync;
import com.sydera.myids.util.NetworkBinder;
import com.sydera.myids.util.PhoneUtil;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.Schedule;
import app.contact.Weekday;

import app.contacts.events.EmptyHolder;
import app.permission.event.PermissionResultEvent;
import app.contacts.provider.SyncInterval;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Persists the setting controls to the data store.
 */
public class SettingPersist {

    private static final String LOG_TAG = "SettingPersist";

    // {string resource, routing value} pairs
    private static long[][] INBOUND_ROUTING_OPTIONS = { { R.string.setting_item_call_inbound_mobile, 1L },
            { R.string.setting_item_call_inbound_app, 0L }, { R.string.setting_item_call_inbound_tryboth, 2L } };

    /**
     * Same layout as the inbound table. The routing values 1, 0 and 2 are the ones
     * getIdentitySetting compares against for OutboundMinutes, OutboundMobileData and
     * ChooseOnDialer, and the ones putIdentitySetting passes to toMechanism.
     */
    private static long[][] OUTBOUND_ROUTING_OPTIONS = {
            { R.string.setting_item_call_outbound_mobile, 1L },
            { R.string.setting_item_call_outbound_app, 0L }, { R.string.setting_item_call_outbound_choice, 2L } };

    /**
     * Built once from the option tables and shared by every static method; the getters below
     * return these same instances, so other callers translate with the table used when storing.
     */
    private static CallStateMapper inboundRouting = new CallStateMapper(INBOUND_ROUTING_OPTIONS);
    private static CallStateMapper outboundRouting = new CallStateMapper(OUTBOUND_ROUTING_OPTIONS);

    /**
     * Only the IdentityCallRingtone put uses it, passing the account name from NativeContactSync
     * and the new ringtone value to setContactRingtone.
     */
    private static RingtoneUtil ringtoneHelper = new RingtoneUtil();
    /**
     * Written by settings calls and read by permission handling, so it is volatile. It is set when
     * the permission screen is shown for inbound routing and cleared by
     * enableInboundCallsWithFallback, by a completed data channel request and when the call
     * settings screen resumes. While it is set, InboundMinutes changes are ignored.
     */
    public static volatile boolean inboundPermissionPending = false;

    /**
     * Maps a per-day availability item to that weekday's bit from Weekday.getBit, and every other
     * SettingItem to 0. The result is both the days value written to Schedule rows and, as text,
     * the value matched against the days column, so a row is found only if it was stored with that
     * same single bit.
     */
    private static int toDayIndex(SettingItem setting) {
        Weekday dayId;
        switch (setting) {
        case IdentityAvailabilityMon:
            dayId = Weekday.MONDAY;
            break;
        case IdentityAvailabilityTue:
            dayId = Weekday.TUESDAY;
            break;
        case IdentityAvailabilityWed:
            dayId = Weekday.WEDNESDAY;
            break;
        case IdentityAvailabilityThu:
            dayId = Weekday.THURSDAY;
            break;
        case IdentityAvailabilityFri:
            dayId = Weekday.FRIDAY;
            break;
        case IdentityAvailabilitySat:
            dayId = Weekday.SATURDAY;
            break;
        case IdentityAvailabilitySun:
            dayId = Weekday.SUNDAY;
            break;
        default:
            // Non-day items return 0 without reaching getBit, so a search built from them looks
            // for days=0.
            return 0;
        }
        return dayId.getBit();
    }

    /**
     * Returns this identity's stored window for the day as "start|end". When no row matches, it
     * inserts an active full-day row from 0 to 96 and returns "0|96", so a first read creates the
     * row that saveAvailabilityWindow later updates. On an exception the error is logged and the
     * result is whatever window held, which may be null.
     */
    private static String loadAvailabilityWindow(SettingItem setting, Identity identity) {
        Schedule schedule = new Schedule();
        long matchIdentityId = identity.getRowId();
        String window = null;
        try {
            // A row must match both the day bit and the identity's row id; on a match the getters
            // below read that row's columns.
            if (schedule.searchSorted("days=? AND identity=?", new String[] { toDayIndexString(setting),
                    String.valueOf(matchIdentityId) }, null)) {
                // A row with start 32 and end 68 yields "32|68".
                window = schedule.getStart() + "|" + schedule.getEnd();
                schedule.close();
            } else {
                // no entry for this day yet: store the full-day default
                schedule.setDays(toDayIndex(setting));
                schedule.setStart(0);
                schedule.setEnd(96);
                schedule.setIdentity(matchIdentityId);
                schedule.setActive(true);
                schedule.insert();
            }
            // Only the insert path leaves window null, so this supplies the returned default for
            // it.
            if (TextUtils.isEmpty(window)) {
                window = "0|96";
            }
        } catch (Exception exception) {
            SecureLog.error(LOG_TAG, "loadAvailabilityWindow failed: " + exception.getMessage());
        } finally {
            // Runs on every path, including after an exception from the search or insert.
            schedule.close();
        }
        return window;
    }

    /**
     * Day bit as text, used as the days=? argument in both Schedule searches.
     */
    public static String toDayIndexString(SettingItem setting) {
        return String.valueOf(toDayIndex(setting));
    }

    /**
     * Returns a setting's current value as a string, or null when identity is null or the item is
     * not handled. Identity items are read from the identity object passed in; OverlayPosition,
     * CallAlertPosition, AppProtection and ZombiWifi break out of the switch and are read from
     * GlobalSettings, the two position items only after their pending-put flags clear. Booleans
     * come back as "true" or "false".
     */
    public static String getIdentitySetting(SettingItem setting, Identity identity) {

        SecureLog.infoRedacted(LOG_TAG, "getIdentitySetting(SettingControlId: " + setting.toString() + ")");

        if (identity != null) {
            SecureLog.infoRedacted(LOG_TAG, "getIdentitySetting(Identity: " + identity.getName() + ")");

            int value;
            String valueStr = "";

            switch (setting) {
            case IdentityIcon: {
                // from drawable
                value = identity.getIcon();
                valueStr = String.valueOf(value);
                return valueStr;
            }
            case IdentityName:
                valueStr = identity.getName();
                return valueStr;
            // An empty stored value falls back to the title of the system's default notification
            // sound; if no default exists, the empty string is returned.
            case IdentityVmRingtone: {
                // check ringtone value from identity db
                String vmringtone = "";
                vmringtone = identity.getVmRingtone();

                if (TextUtils.isEmpty(vmringtone)) {
                    Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                            MyIDsApplication.getContext(), RingtoneManager.TYPE_NOTIFICATION);
                    if (defaultRingtoneUri != null) {
                        vmringtone = RingtoneManager.getRingtone(MyIDsApplication.getContext(), defaultRingtoneUri)
                                .getTitle(MyIDsApplication.getContext());
                    }
                    return vmringtone;
                }
                return vmringtone;

            }
            // SettingUtil supplies the name, given the notification type here and the ringtone
            // type for calls below.
            case IdentitySmsRingtone:
                valueStr = SettingUtil.getRingtoneName(MyIDsApplication.getContext(), identity,
                        RingtoneManager.TYPE_NOTIFICATION);
                return valueStr;

            case IdentityCallRingtone:
                valueStr = SettingUtil.getRingtoneName(MyIDsApplication.getContext(), identity,
                        RingtoneManager.TYPE_RINGTONE);
                return valueStr;

            case IdentityVmVibration:
                valueStr = String.valueOf(identity.getVmVibration());
                return valueStr;

            case IdentitySmsVibration:
                valueStr = String.valueOf(identity.getSmsVibration());
                return valueStr;

            case IdentityDoNotDisturb:
                valueStr = String.valueOf(identity.getDoNotDisturb());
                SecureLog.info(LOG_TAG, "IdentityDoNotDisturb = " + valueStr);
                return valueStr;
            case WifiOnly:
                valueStr = String.valueOf(identity.getWifiOnly());
                SecureLog.info(LOG_TAG, "WifiOnly status is getting from Identity table, the status is" + valueStr);
                return valueStr;
            case IdentityCallVibration:
                valueStr = String.valueOf(identity.getCallVibration());
                return valueStr;

            case IdentityCallTransfer:
                valueStr = identity.getCallTransfer();
                return valueStr;

            // Stored as a block flag, so the shown value is its inverse: blockCallerId false reads
            // as "true".
            case IdentityShowCallerId:
                valueStr = String.valueOf(!identity.getBlockCallerId());
                SecureLog.info(LOG_TAG, "IdentityShowCallerId = " + valueStr);
                return valueStr;

            case IdentityCallForwarding:
                valueStr = String.valueOf(identity.getCallForward());
                SecureLog.info(LOG_TAG, "IdentityCallForwarding = " + valueStr);
                return valueStr;
            case IdentityCallForwardNumber:
                valueStr = identity.getForwardedNumber();
                return valueStr;

            // Routing items return the routing value the mapper gives for the stored mechanism,
            // not the raw mechanism code.
            case IdentityRoutingOutbound:
                valueStr = String.valueOf(getOutboundRouting().fromMechanism(identity.getCallMechanismOut()));
                SecureLog.info(LOG_TAG, "Inbound routing = " + valueStr);
                return valueStr;

            case IdentityRoutingInbound:
                valueStr = String.valueOf(getInboundRouting().fromMechanism(identity.getCallMechanismIn()));
                SecureLog.info(LOG_TAG, "Outbound routing = " + valueStr);
                return valueStr;

            case IdentitySortByGroup:
                value = identity.getContactsSortMethod();
                valueStr = String.valueOf(value);
                return valueStr;

            case IdentityDisplayOrderByGroup:
                value = identity.getContactsDisplayOrderMethod();
                valueStr = String.valueOf(value);
                return valueStr;

            case IdentityContactsUseGroup:
                value = identity.getContactsUseNative();
                valueStr = String.valueOf(value);
                return valueStr;

            // ChooseOnDialer, OutboundMinutes and OutboundMobileData are three views of one
            // outbound routing value: each reads "true" only for its own value, 2, 1 or 0, and all
            // three read "false" for any other value.
            case ChooseOnDialer:
                valueStr = String.valueOf(getOutboundRouting().fromMechanism(identity.getCallMechanismOut()));
                SecureLog.info(LOG_TAG, "ChooseOnDialer = " + valueStr);
                if (valueStr.equalsIgnoreCase("2")) {
                    return "true";
                } else
                    return "false";

            case OutboundMinutes:
                valueStr = String.valueOf(getOutboundRouting().fromMechanism(identity.getCallMechanismOut()));
                SecureLog.info(LOG_TAG, "OutboundMinutes  = " + valueStr);
                if (valueStr.equalsIgnoreCase("1")) {
                    return "true";
                } else
                    return "false";
            case OutboundMobileData:
                valueStr = String.valueOf(getOutboundRouting().fromMechanism(identity.getCallMechanismOut()));
                SecureLog.info(LOG_TAG, "OutboundMobileData  = " + valueStr);
                if (valueStr.equalsIgnoreCase("0")) {
                    return "true";
                } else
                    return "false";
            // Inbound counterparts of the same scheme: InboundMinutes is "true" for 1,
            // InboundMobileData for 0 and TryDataOtherwiseMinutes for 2, all from one inbound
            // routing value.
            case InboundMinutes:
                valueStr = String.valueOf(getInboundRouting().fromMechanism(identity.getCallMechanismIn()));
                SecureLog.info(LOG_TAG, "InboundMinutes = " + valueStr);
                if (valueStr.equalsIgnoreCase("1")) {
                    return "true";
                } else
                    return "false";

            case InboundMobileData:
                valueStr = String.valueOf(getInboundRouting().fromMechanism(identity.getCallMechanismIn()));
                SecureLog.info(LOG_TAG, "InboundMobileData = " + valueStr);
                if (valueStr.equalsIgnoreCase("0")) {
                    return "true";
                } else
                    return "false";

            case TryDataOtherwiseMinutes:
                valueStr = String.valueOf(getInboundRouting().fromMechanism(identity.getCallMechanismIn()));
                SecureLog.info(LOG_TAG, " TryDataOtherwiseMinutes = " + valueStr);
                if (valueStr.equalsIgnoreCase("2")) {
                    return "true";
                } else
                    return "false";

            // Exchange fields are returned as stored, with no masking.
            case IdentityExchangeServer:
                return identity.getExchangeServerUrl();
            case IdentityExchangeDomain:
                return identity.getExchangeServer();
            case IdentityExchangeUser:
                return identity.getExchangeUser();
            case IdentityExchangePassword:
                return identity.getExchangePassword();

            // Stored as a number and shown as the label SyncInterval gives for it;
            // putIdentitySetting turns the label back into a number with fromLabel.
            case IdentitySyncInterval:
                long min = identity.getExchangeSyncInterval();
                return SyncInterval.labelFor(MyIDsApplication.getContext(), min);

            // The always-available text is shown only when do-not-disturb and call forwarding are
            // both off. For example, do-not-disturb off with forwarding on gives 0 and the
            // availability-set text.
            case IdentityAvailability:
                valueStr = "";
                int availabilityValues = (!identity.getDoNotDisturb() && !identity.getCallForward()) ? 1 : 0;
                switch (availabilityValues) {
                case 1:
                    valueStr = MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available);
                    break;
                default:
                    valueStr = MyIDsApplication.getContext().getResources().getString(R.string.schedule_availability_set);
                    break;
                }
                return valueStr;

            // Each weekday item returns that day's window and may insert a default row on its
            // first read.
            case IdentityAvailabilityMon:
            case IdentityAvailabilityTue:
            case IdentityAvailabilityWed:
            case IdentityAvailabilityThu:
            case IdentityAvailabilityFri:
            case IdentityAvailabilitySat:
            case IdentityAvailabilitySun:
                return loadAvailabilityWindow(setting, identity);
            // Nothing is returned inside this case: after the wait, the break hands the item to
            // loadGlobalSetting below.
            case OverlayPosition:
                try {
                    // Blocks the calling thread, polling every 200 ms, while a put of
                    // OverlayPosition or ZombiWifi has set the suspended flag. saveGlobalSetting
                    // clears it in its OverlayPosition and ZombiWifi cases. If interrupted, it restores the
                    // interrupt flag and reads whatever value is stored.
                    while (MyIDsApplication.isSuspended()) {
                        Thread.sleep(200);
                    }

                } catch (InterruptedException e) {
                    SecureLog.debug(LOG_TAG, e.getMessage());
                    Thread.currentThread().interrupt();
                }
                setting = SettingItem.OverlayPosition;
                break;
            case CallAlertPosition:
                try {
                    // Same wait for CallAlertPosition: putIdentitySetting sets the flag and
                    // saveGlobalSetting clears it after storing the new position.
                    while (MyIDsApplication.isRegistrationPending()) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    SecureLog.debug(LOG_TAG, e.getMessage());
                    Thread.currentThread().interrupt();
                }
                setting = SettingItem.CallAlertPosition;
                break;
            // AppProtection and ZombiWifi are read from GlobalSettings with no wait.
            case AppProtection:
                setting = SettingItem.AppProtection;
                break;
            case ZombiWifi:
                setting = SettingItem.ZombiWifi;
                break;
            // Unlisted items, including the Profile ones that loadGlobalSetting handles, return
            // null here; those are read through getGlobalSetting.
            default: {
                return null;
            }
            }
            // Reached only by the four global items that break out of the switch.
            return loadGlobalSetting(setting);
        }
        return null;
    }

    /**
     * Shared inbound mapper, so other code converts routing values with the same table this class
     * stores with.
     */
    public static CallStateMapper getInboundRouting() {
        return inboundRouting;
    }

    /**
     * Shared outbound mapper, used the same way for outbound routing.
     */
    public static CallStateMapper getOutboundRouting() {
        return outboundRouting;
    }

    /**
     * Global-only read that needs no identity and does not wait for pending puts.
     */
    public static String getGlobalSetting(SettingItem setting) {
        return loadGlobalSetting(setting);
    }

    /**
     * Sets inbound mechanism 2 on the identity and in Constants.lastEventId, saves the row, shows
     * the updating toast and starts SetDataChannelTask for this identity. Unlike
     * enableInboundMobileData, it also clears inboundPermissionPending. Putting
     * TryDataOtherwiseMinutes calls it directly when the permission checks pass.
     */
    public static void enableInboundCallsWithFallback(Identity identity) {
        // if e911 accepted
        if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
            SecureLog.info(LOG_TAG, "E911 status is accepted");
        }
        Constants.lastEventId = 2;
        // The code is written directly, not through inboundRouting.toMechanism as in the
        // InboundMinutes case.
        identity.setCallMechanismIn(2);
        identity.updateById(identity.getRowId());
        Toast.makeText(MyIDsApplication.getContext(), R.string.setting_inbound_calls_updating, Toast.LENGTH_SHORT).show();
        SetDataChannelTask.start(identity.getRowId(), true);
        inboundPermissionPending = false;
    }

    /**
     * Same sequence with mechanism 1 for both lastEventId and the identity, but
     * inboundPermissionPending is left as it is.
     */
    public static void enableInboundMobileData(Identity identity) {
        Constants.lastEventId = 1;
        identity.setCallMechanismIn(1);
        identity.updateById(identity.getRowId());
        Toast.makeText(MyIDsApplication.getContext(), R.string.setting_inbound_calls_updating, Toast.LENGTH_SHORT).show();
        SetDataChannelTask.start(identity.getRowId(), true);

    }

    /**
     * Writes a "start|end" window into this identity's row for the day, updating the matched row
     * or inserting a new one. Empty or null input returns before the store is touched.
     */
    private static void saveAvailabilityWindow(SettingItem setting, Identity identity, String window) {
        if (TextUtils.isEmpty(window)) {
            return;
        }
        Schedule schedule = new Schedule();
        boolean insert = false;
        if (!schedule.searchSorted("days=? AND identity=?", new String[] { toDayIndexString(setting),
                String.valueOf(identity.getRowId()) }, null)) {
            // A fresh Schedule replaces the one whose search found nothing; only the identity is
            // set here, and start, end and days are set below.
            schedule = new Schedule();
            schedule.setIdentity(identity.getRowId());
            insert = true;
        }
        // window is "start|end"
        String[] startEnd = window.split("[|]");
        // split takes a regex, so [|] matches the literal bar, while a bare | would split between
        // every character. A window without a bar, such as "8", has one part and writes nothing.
        if (startEnd.length > 1) {
            int start = 0;
            int end = 96;
            // The defaults cover bad numbers: "8|x" keeps start 8 from the first parse and writes
            // end 96, while "x|40" fails at the first parse and writes 0 and 96.
            try {
                start = Integer.parseInt(startEnd[0]);
                end = Integer.parseInt(startEnd[1]);
            } catch (NumberFormatException e) {
                SecureLog.error(LOG_TAG, "NumberFormatException :" + e.getMessage());
            }
            schedule.setStart(start);
            schedule.setEnd(end);
            schedule.setDays(toDayIndex(setting));
            // The flag set by the failed search picks insert; otherwise the matched row is updated
            // by its row id.
            if (insert) {
                schedule.insert();
            } else {
                schedule.updateById(schedule.getRowId());
            }
        }
        // Closes whichever Schedule is current, including when nothing was written.
        schedule.close();
    }

    /**
     * Saves one setting and applies its side effects; a null identity does nothing. Most items
     * write to the Identity row with updateById, routing and Wi-Fi-only changes also show a toast
     * and start SetDataChannelTask, and global items go to notifyGlobalSettingChanged. Numeric
     * items parse value with Integer, so non-numeric text throws NumberFormatException out of this
     * method.
     */
    public static void putIdentitySetting(SettingItem setting, Identity identity, String value) {
        // The Exchange password is masked in the log; every other value is logged as given.
        SecureLog.infoStrict(LOG_TAG, "putIdentitySetting(" + setting.toString() + ", "
                + (identity != null ? identity.getName() : null) + ", "
                + (setting == SettingItem.IdentityExchangePassword ? "***" : value) + ")");
        if (identity != null) {
            final boolean enabled;
            switch (setting) {
            case IdentityNumber: {
                identity.setNumber(PhoneUtil.digitsOnly(value));
                identity.updateById(identity.getRowId());
                break;
            }
            case IdentityIcon: {
                // Empty or null input stores icon 0; non-numeric text throws.
                int icon = !TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0;
                identity.setIcon(icon);
                identity.updateById(identity.getRowId());
                // An EmptyHolder is posted on the default EventBus after icon and name changes, so
                // subscribers learn of the change.
                EventBus.getDefault().post(new EmptyHolder());
                break;
            }
            case IdentityName: {
                identity.setName(value);
                identity.updateById(identity.getRowId());
                EventBus.getDefault().post(new EmptyHolder());
                break;
            }
            case IdentityVmRingtone: {
                identity.setVmRingtone(value);
                identity.updateById(identity.getRowId());

                break;
            }

            case IdentitySmsRingtone:
                identity.setSmsRingtone(value);
                identity.updateById(identity.getRowId());

                break;
            // Besides the identity column, the ringtone is applied through ringtoneHelper to the
            // account name NativeContactSync returns for this identity.
            case IdentityCallRingtone:
                identity.setCallRingtone(value);
                identity.updateById(identity.getRowId());
                String name = NativeContactSync.getAccountName(MyIDsApplication.getContext(), identity);
                ringtoneHelper.setContactRingtone(name, value);

                break;
            // The vibration items load a fresh Identity by row id and save that copy, so the
            // caller's identity object keeps its old vibration value in memory. If the row is not
            // found nothing is written. Boolean.valueOf treats anything other than "true",
            // ignoring case, as false.
            case IdentityVmVibration: {
                long pk = identity.getRowId();
                Identity idenTasklet = new Identity();
                if (idenTasklet.loadById(pk)) {
                    idenTasklet.setVmVibration(Boolean.valueOf(value));
                    idenTasklet.updateById(identity.getRowId());
                    idenTasklet.close();
                } else {
                    idenTasklet.close();
                }
                break;
            }
            case IdentityCallVibration: {
                long pk = identity.getRowId();
                Identity idenTasklet = new Identity();
                if (idenTasklet.loadById(pk)) {
                    idenTasklet.setCallVibration(Boolean.valueOf(value));
                    idenTasklet.updateById(pk);
                }
                idenTasklet.close();

                break;
            }

            case IdentityCallTransfer:
                identity.setCallTransfer(value);
                identity.updateById(identity.getRowId());

                break;

            case IdentitySmsVibration: {
                long pk = identity.getRowId();
                Identity idenTasklet = new Identity();
                if (idenTasklet.loadById(pk)) {
                    idenTasklet.setSmsVibration(Boolean.valueOf(value));
                    idenTasklet.updateById(identity.getRowId());
                    idenTasklet.close();
                } else {
                    idenTasklet.close();
                }

                break;
            }

            case IdentityDoNotDisturb:
                SecureLog.info(LOG_TAG, "Setting Do not disturb value");
                identity.setDoNotDisturb(Boolean.valueOf(value));
                identity.updateById(identity.getRowId());

                break;
            // Saves the flag, then starts SetDataChannelTask unless E911 support is on and this
            // identity's E911 status is 0; the toast appears only when enabling. A network
            // rebinding is then posted 500 ms later.
            case WifiOnly:
                SecureLog.info(LOG_TAG, "WifiOnly switch statuse is: " + value);
                enabled = Boolean.parseBoolean(value);
                identity.setWifiOnly(enabled);
                identity.updateById(identity.getRowId());
                // if e911 accepted
                if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
                    if (identity.getE911Status() == 0) {
                        SecureLog.info(LOG_TAG, "E911 feature is not initiated");
                    } else {
                        SecureLog.info(LOG_TAG, "E911 featur state is initiated alrady");
                        if (enabled == true) {
                            SecureLog.info(LOG_TAG, "Wifi only switch value is true, so we need to call adk here");
                            Toast.makeText(MyIDsApplication.getContext(), R.string.setting_wifi_only_updating,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            SecureLog.info(LOG_TAG,
                                    "Wifi only switch value is false, so no need to call adk here");
                        }
                        SetDataChannelTask.start(identity.getRowId(), true);
                    }
                } else {
                    if (enabled == true) {
                        SecureLog.info(LOG_TAG, "Wifi only switch value is true, so we need to call adk here");
                        Toast.makeText(MyIDsApplication.getContext(), R.string.setting_wifi_only_updating,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        SecureLog.info(LOG_TAG, "Wifi only switch value is false, so no need to call adk here");
                    }
                    SetDataChannelTask.start(identity.getRowId(), true);
                }

                // switch the network binding after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // enabled is final so this Runnable can capture it. The no-argument
                        // Handler uses the calling thread's Looper, so this case must run on a
                        // thread that has one. Turning Wi-Fi-only off calls
                        // forceToCellularIfZombieWifi; turning it on rebinds to Wi-Fi only when
                        // currently bound to cellular.
                        if (!enabled) {
                            NetworkBindHelper.getInstance().forceToCellularIfZombieWifi(LOG_TAG);
                        } else {
                            // bind to wifi if currently bound to cellular
                            if (NetworkBinder.isBoundToCellular()) {
                                NetworkBinder.bindToWifi(MyIDsApplication.getContext());
                            }
                        }

                    }
                }, 500);

                break;

            // Inverse storage: "true", meaning show, writes blockCallerId false.
            case IdentityShowCallerId: {
                identity.setBlockCallerId(!Boolean.valueOf(value));
                identity.updateById(identity.getRowId());

                break;
            }
            case IdentityCallForwarding: {
                SecureLog.info(LOG_TAG, "Call forward is setted...");
                identity.setCallForward(Boolean.valueOf(value));
                identity.updateById(identity.getRowId());
                break;
            }

            case IdentityCallForwardNumber: {
                SecureLog.info(LOG_TAG, "Call forward  Number is setted...");
                identity.setForwardedNumber(value);
                identity.updateById(identity.getRowId());
                break;
            }

            // value is a routing value from the option table and toMechanism converts it to the
            // stored code. Outbound changes only save the row; the inbound case below also shows a
            // toast and starts SetDataChannelTask.
            case IdentityRoutingOutbound: {
                SecureLog.info(LOG_TAG, " ountbound val" + value);
                SecureLog.info(LOG_TAG, "Outbound value is" + getOutboundRouting().toMechanism(Integer.valueOf(value)));
                identity.setCallMechanismOut(getOutboundRouting().toMechanism(Integer.valueOf(value)));
                identity.updateById(identity.getRowId());
                break;
            }
            case IdentityRoutingInbound: {
                SecureLog.info(LOG_TAG, "Inbound val" + value);
                SecureLog.info(LOG_TAG, "Inbound value is " + getInboundRouting().toMechanism(Integer.valueOf(value)));
                identity.setCallMechanismIn(getInboundRouting().toMechanism(Integer.valueOf(value)));
                identity.updateById(identity.getRowId());
                Toast.makeText(MyIDsApplication.getContext(), R.string.setting_inbound_calls_updating,
                        Toast.LENGTH_SHORT).show();
                SetDataChannelTask.start(identity.getRowId(), true);
                break;
            }
            // The three outbound choice items ignore value and store their own fixed routing
            // value, 2, 1 or 0, whatever the switch sent.
            case ChooseOnDialer:
                SecureLog.info(LOG_TAG, "ChooseOnDialer setting");
                identity.setCallMechanismOut(getOutboundRouting().toMechanism(Integer.valueOf("2")));
                identity.updateById(identity.getRowId());
                break;
            case OutboundMinutes:
                SecureLog.info(LOG_TAG, "OutboundMinutes is setting");
                identity.setCallMechanismOut(getOutboundRouting().toMechanism(Integer.valueOf("1")));
                identity.updateById(identity.getRowId());
                break;
            case OutboundMobileData:
                SecureLog.info(LOG_TAG, "OutboundMobileData is setting");
                identity.setCallMechanismOut(getOutboundRouting().toMechanism(Integer.valueOf("0")));
                identity.updateById(identity.getRowId());
                break;
            // While inboundPermissionPending is set, this item returns without any change.
            // Otherwise lastEventId and the identity get the same mechanism code.
            case InboundMinutes: {
                if (inboundPermissionPending)
                    break;
                SecureLog.info(LOG_TAG, "Inbound minutes setting");
                Constants.lastEventId = getInboundRouting().toMechanism(Integer.valueOf("1"));
                identity.setCallMechanismIn(getInboundRouting().toMechanism(Integer.valueOf("1")));
                identity.updateById(identity.getRowId());
                Toast.makeText(MyIDsApplication.getContext(), R.string.setting_inbound_calls_updating,
                        Toast.LENGTH_SHORT).show();
                SetDataChannelTask.start(identity.getRowId(), true);
                break;
            }
            case InboundMobileData:
                // Permission gate: a non-SMS-only client without RECORD_AUDIO, or any client with
                // location denied, gets the permission screen and no routing change. For example,
                // an SMS-only client with location allowed goes straight to
                // enableInboundMobileData even without the microphone permission.
                SecureLog.info(LOG_TAG, "Inbound Mobiledata is setting");
                // if we have not permissions and this is not sms only client
                if ((!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()
                        && androidx.core.content.ContextCompat.checkSelfPermission(MyIDsApplication.getContext(),
                                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                        || MyIDsApplication.isLocationDenied()) {
                    // When the permission screen is shown, routing is left unchanged here and the
                    // flag stays set until that screen has closed.
                    inboundPermissionPending = true;
                    // launch request permission here
                    MyIDsApplication.showPermissionScreen(false);
                    break;
                }
                enableInboundMobileData(identity);
                break;
            case TryDataOtherwiseMinutes:
                // Same gate as for mobile data, but showPermissionScreen gets true here; on
                // success enableInboundCallsWithFallback also clears the pending flag.
                SecureLog.info(LOG_TAG, "TryDataOtherwiseMinutes is setting");
                // if we have not permissions and this is not sms only client
                if ((!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()
                        && androidx.core.content.ContextCompat.checkSelfPermission(MyIDsApplication.getContext(),
                                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                        || MyIDsApplication.isLocationDenied()) {
                    inboundPermissionPending = true;
                    // launch request permission here
                    MyIDsApplication.showPermissionScreen(true);
                    break;
                }
                enableInboundCallsWithFallback(identity);
                break;

            // Though placed mid-switch, default only catches items that match no case, including
            // the cases listed after it.
            default:
                break;

            case IdentitySortByGroup: {
                if (!TextUtils.isEmpty(value)) {
                    int sort = Integer.parseInt(value);
                    identity.setContactsSortMethod(sort);
                    identity.updateById(identity.getRowId());
                }
                break;
            }

            case IdentityDisplayOrderByGroup: {
                if (!TextUtils.isEmpty(value)) {
                    int order = Integer.parseInt(value);
                    identity.setContactsDisplayOrderMethod(order);
                    identity.updateById(identity.getRowId());
                }
                break;
            }
            // Empty input and "2" leave the stored value unchanged; any other number is saved.
            case IdentityContactsUseGroup: {
                getGlobalSetting(setting);
                if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("2")) {
                    int group = Integer.parseInt(value);
                    identity.setContactsUseNative(group);
                    identity.updateById(identity.getRowId());
                }
                break;
            }
            // The server and domain items both write through setExchangeServer.
            case IdentityExchangeServer:
            case IdentityExchangeDomain:
                identity.setExchangeServer(value);
                identity.updateById(identity.getRowId());
                break;

            case IdentityExchangeUser:
                identity.setExchangeUser(value);
                identity.updateById(identity.getRowId());
                break;
            case IdentityExchangePassword:
                identity.setExchangePassword(value);
                identity.updateById(identity.getRowId());
                break;
            // The label is converted to a number and saved, then setupExchangeSync runs after the
            // row is stored.
            case IdentitySyncInterval:
                if (!TextUtils.isEmpty(value)) {
                    long interval = SyncInterval.fromLabel(MyIDsApplication.getContext(), value);
                    identity.setExchangeSyncInterval(interval);
                    identity.updateById(identity.getRowId());
                    MyIDsApplication.setupExchangeSync(MyIDsApplication.getContext());
                }
                break;

            case IdentityAvailabilityMon:
            case IdentityAvailabilityTue:
            case IdentityAvailabilityWed:
            case IdentityAvailabilityThu:
            case IdentityAvailabilityFri:
            case IdentityAvailabilitySat:
            case IdentityAvailabilitySun:
                // Day items pass value, as "start|end", to saveAvailabilityWindow.
                saveAvailabilityWindow(setting, identity, value);
                break;
            // The flag is set before the put starts, so a getIdentitySetting read of
            // OverlayPosition after this point waits until saveGlobalSetting stores the value and
            // clears the flag. The ZombiWifi put raises the same flag.
            case OverlayPosition:
                MyIDsApplication.setSuspended(true);
                notifyGlobalSettingChanged(setting, value);
                break;
            case CallAlertPosition:
                // It pairs with the wait in getIdentitySetting and is cleared by
                // saveGlobalSetting's CallAlertPosition case.
                MyIDsApplication.setRegistrationPending(true);
                notifyGlobalSettingChanged(setting, value);
                break;
            // AppProtection raises no flag, so its reads do not wait for this put.
            case AppProtection:
                notifyGlobalSettingChanged(setting, value);
                break;
            case ZombiWifi:
                MyIDsApplication.setSuspended(true);
                notifyGlobalSettingChanged(setting, value);
                break;
            }

        }
    }

    /**
     * Reads one global item from the main config's GlobalSettings and returns it as a string.
     * Booleans become "true" or "false", and unhandled items give null. It does not wait for
     * pending puts.
     */
    public static String loadGlobalSetting(SettingItem setting) {
        String value = null;

        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

        switch (setting) {
        // applies to 'own' / logged on user
        case ProfileName:
            value = settings.getUserName();
            break;
        case ProfileImage:
            value = settings.getPhotoUri();
            break;
        case ProfilePhone:
            value = settings.getPhoneNumber();
            break;
        case ProfileEmail:
            value = settings.getEmail();
            // A stored email that fails the platform EMAIL_ADDRESS pattern is returned as empty;
            // null or empty values pass through unchanged.
            if (!TextUtils.isEmpty(value) && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                value = "";
            }
            break;
        case ProfileEmailPassword:
            value = settings.getEmailPassword();
            break;
        case ProfileAddressStreet:
            value = settings.getUserAddress();
            break;
        case ProfileAddressStreet2:
            value = settings.getUserAddress2();
            break;
        case ProfileAddressCity:
            value = settings.getUserAddressCity();
            break;
        case ProfileAddressState:
            value = settings.getUserAddressState();
            break;
        case ProfileAddressZip:
            value = settings.getUserAddressZip();
            break;
        case ProfileAddressCountry:
            value = settings.getUserAddressCountry();
            break;
        case EnableGcmForVmSms:
            value = String.valueOf(settings.isEnableGcm());
            break;
        case OverlayPosition:
            value = settings.getOverlayPosition();
            break;

        case CallAlertPosition:
            value = settings.getCallAlertPosition();
            break;
        case AppProtection:
            value = String.valueOf(settings.isPasswordScreenLock());
            break;

        case ZombiWifi:
            value = String.valueOf(settings.isAllowZombie());
            break;

        default:
            break;
        }
        // Only the email password is masked; every other value is logged as read.
        SecureLog.debug(LOG_TAG, "load() - " + setting + " : "
                + (setting == SettingItem.ProfileEmailPassword ? "***" : value));
        return value;
    }

    /**
     * Writes one global item to GlobalSettings. Most items use a setter with a Local suffix, while
     * ProfileEmail, OverlayPosition, CallAlertPosition, AppProtection and ZombiWifi use other
     * setters. The position and ZombiWifi flags raised by putIdentitySetting are cleared here,
     * which releases waiting readers.
     */
    public static void saveGlobalSetting(SettingItem setting, String value) {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        switch (setting) {
        // applies to 'own' / logged on user

        case ProfileName:

            settings.setUserNameLocal(value);
            break;

        case ProfileImage:
            settings.setPhotoUriLocal(value);
            break;

        case ProfilePhone:
            settings.setPhoneNumberLocal(value);
            break;

        case ProfileEmail:
            settings.setEmail(value);
            break;
        case ProfileEmailPassword:
            settings.setEmailPasswordLocal(value);
            break;
        case ProfileAddressStreet:
            settings.setUserAddressLocal(value);
            break;
        case ProfileAddressStreet2:
            settings.setUserAddress2Local(value);
            break;
        case ProfileAddressCity:
            settings.setUserAddressCityLocal(value);
            break;
        case ProfileAddressState:
            settings.setUserAddressStateLocal(value);
            break;
        case ProfileAddressZip:
            settings.setUserAddressZipLocal(value);
            break;
        case ProfileAddressCountry:
            settings.setUserAddressCountryLocal(value);
            break;
        case EnableGcmForVmSms:
            // Boolean.valueOf maps anything other than "true" to false; forceVvmRegistration runs
            // after each change.
            settings.setEnableGcmLocal(Boolean.valueOf(value));
            MyIDsApplication.forceVvmRegistration();
            break;
        case OverlayPosition:
            settings.setOverlayPosition(value);
            // The flag that getIdentitySetting polls is cleared only after the new position is
            // stored.
            MyIDsApplication.setSuspended(false);
            break;
        case CallAlertPosition:
            settings.setCallAlertPosition(value);
            MyIDsApplication.setRegistrationPending(false);
            break;
        // Only a false value is written; "true" leaves the stored lock flag as it is. ZombiWifi
        // below follows the same rule but clears the suspended flag either way.
        case AppProtection:
            SecureLog.info(LOG_TAG, "AppProtection value is " + Boolean.parseBoolean(value));
            if (!Boolean.parseBoolean(value)) {
                settings.setPasswordScreenLock(Boolean.parseBoolean(value));
            }
            break;
        case ZombiWifi:
            SecureLog.info(LOG_TAG, "Zombi wifi status is: " + Boolean.parseBoolean(value));
            if (!Boolean.parseBoolean(value)) {
                settings.saveAllowZombie(Boolean.parseBoolean(value));
            }
            MyIDsApplication.setSuspended(false);
            break;
        default:
            break;
        }
        SecureLog.debug(LOG_TAG, "save() - " + setting + " : "
                + (setting == SettingItem.ProfileEmailPassword ? "***" : value));
    }

    /**
     * Notify global setting change
     */
    public static void notifyGlobalSettingChanged(SettingItem setting, String value) {
        // Only starts PutSettingsProclet with the item and value; nothing is written to
        // GlobalSettings here.
        PutSettingsProclet.startPutSetting(MyIDsApplication.getContext(), setting, value);
    }

    /**
     * EventBus delivers PermissionResultEvent to this method on the main thread while an instance
     * is registered; the method reads only the request code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PermissionResultEvent event) {
        event.getRequestCode();
    }

}
