package com.sydera.myids.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.ThreadInfo2;
import com.sydera.myids.messaging.proclet.UpLoadImageJobService;
import com.sydera.myids.service.actions.CallNumberAction;
import com.sydera.myids.ui.main.StartActivity;
import com.sydera.myids.ui.util.FlavorUtils;

import app.contact.Identity;
import app.contacts.events.ContactMerger;
import app.contacts.events.EventPoster;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.valritor.ValritorBuildConfig;

import org.greenrobot.eventbus.EventBus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import ui.tooltip.Tooltip;
import ui.tooltip.TooltipStyle;

/**
 * Device, app and policy checks shared by the screens and services, plus a few shared helpers
 * (placing a call, tooltips, toasts, alarms, E911 lookup parsing).
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /** Row picked in the suggested E911 address list; -1 means none. */
    public static int selectedAddressIndex = -1;
    /** Row picked in the alternative E911 address dialog; -1 means none. */
    public static int selectedSuggestion = -1;
    /** One-shot request to show the lock screen on the next check. */
    public static boolean lockRequested = false;
    /** Set when the app was opened from one of its notifications. */
    public static boolean notificationClicked = false;

    /** Fields filled by parseE911Response, read by formatE911Address. */
    public static String e911HouseNumber;
    public static String e911Street;
    public static String e911City;
    public static String e911State;
    public static String e911Zip;
    public static String e911Location;
    public static String e911Country;
    public static String e911Unit;
    private static String e911SubscriberName;

    private static Context appContext;

    private static Context context() {
        return appContext != null ? appContext : MyIDsApplication.getContext();
    }

    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    // ---- calls ----

    /**
     * Places an outgoing call through the call service for the given identity, or for the current
     * identity when identityId is null.
     */
    public static void placeCall(Context context, String number, long contactId, String identityId,
                                 String action, boolean fromOtherApp) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        String id = identityId;
        if (id == null) {
            id = String.valueOf(MyIDsApplication.getActiveIdentityId());
        }
        SecureLog.infoStrict(TAG, action + " " + number + " identity " + id);
        CallNumberAction.startCallNumber(context, id, number, contactId);
    }

    /**
     * Queues the offline messages of each pending thread for upload.
     */
    public static void sendPendingThreads(ArrayList<ThreadInfo2> pendingThreads) {
        for (ThreadInfo2 thread : pendingThreads) {
            UpLoadImageJobService.addUploadTask(thread, false);
        }
    }

    // ---- app state ----

    /**
     * True when the app's process is the foreground one.
     */
    public static boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        String packageName = context().getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSetupComplete() {
        return MyIDsApplication.getMainConfig() != null
                && MyIDsApplication.getMainConfig().getInitialConfig() != null
                && MyIDsApplication.getMainConfig().getInitialConfig().isConfigured();
    }

    /**
     * Asks the open screens to return to the start screen after the session expired.
     */
    public static void onSessionExpired(Activity activity) {
        SecureLog.info(TAG, "session expired");
        Intent intent = new Intent(activity, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Network settings changed: listeners react as to a connectivity change.
     */
    public static void notifyNetworkSettingChanged(Activity activity) {
        EventBus.getDefault().post(new ContactMerger());
    }

    public static void handleE911Enabled(long identityId) {
        SecureLog.info(TAG, "E911 enabled for identity " + identityId);
        EventPoster.postRefresh();
    }

    public static void updateIdentity(long identityId) {
        SecureLog.info(TAG, "identity updated " + identityId);
        EventPoster.postRefresh();
    }

    public static List<Long> getIdentityIds(Context context) {
        List<Long> ids = new ArrayList<>();
        for (Identity identity : MyIDsApplication.loadIdentities(context)) {
            ids.add(identity.getRowId());
        }
        return ids;
    }

    public static Collection<Identity> getIdentities(Context context) {
        return MyIDsApplication.loadIdentities(context);
    }

    /**
     * Device defaults for a new identity: calls go over the cellular line on a phone, over data
     * otherwise.
     */
    public static void initDefaults(Identity identity) {
        long mechanism = hasTelephony() ? 0 : 1;
        identity.setCallMechanismOut(mechanism);
        identity.setCallMechanismIn(mechanism);
    }

    // ---- preferences and alarms ----

    public static void setPreference(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        prefs.edit().putString(key, value).apply();
    }

    public static void scheduleAlarm(AlarmManager alarmManager, int type, long triggerAt, PendingIntent operation) {
        if (alarmManager != null) {
            alarmManager.set(type, triggerAt, operation);
        }
    }

    // ---- permissions, contacts ----

    public static boolean hasContactPermission() {
        return ContextCompat.checkSelfPermission(context(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canReadContactPhotos() {
        return ContextCompat.checkSelfPermission(context(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isExchangeContactsEnabled(Identity identity) {
        return identity != null && identity.getContactsUseNative() == ContactsSource.Exchange.getCode();
    }

    // ---- device ----

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static boolean isBlackBerryDevice() {
        return "blackberry".equalsIgnoreCase(getManufacturer());
    }

    public static boolean isTablet() {
        int size = context().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static boolean hasTelephony() {
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isVibrateOnly() {
        AudioManager am = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the system presents the app's calls (through its telecom service). The app hands it
     * none, so its own incoming-call notification answers and declines them.
     */
    public static boolean isCallsEnabled() {
        return false;
    }

    // ---- management (Intune) ----

    public static boolean isManagedDevice() {
        return FlavorUtils.isMamEnrolled(context());
    }

    /** This build is the Intune (Valritor) one, not the BlackBerry Dynamics (Good) one. */
    public static boolean isValritorApp() {
        return context().getPackageName().contains("intune");
    }

    public static boolean isGoodApp() {
        return !isValritorApp() && isBlackBerryDevice();
    }

    /**
     * Screens that show user data are kept out of screenshots and recents previews. The callers
     * only ask while secure logging is off; the variants named for unmanaged use are combined by
     * the callers with the MAM protection check.
     */
    public static boolean isScreenCaptureBlocked() {
        return true;
    }

    public static boolean isScreenCaptureBlockedForUnmanaged() {
        return true;
    }

    // ---- app identity and versions ----

    public static String getAppName() {
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    /**
     * The application id without its domain part ("com.sydera.multilineforintune" gives
     * "multilineforintune"): the name the server's allowed application names list.
     */
    public static String getStrippedApplicationId() {
        String id = context().getPackageName();
        return id.substring(id.lastIndexOf('.') + 1);
    }

    /** The app type the provisioning server knows this client by. */
    public static String getAppType() {
        return "android";
    }

    public static String getAppVersion() {
        try {
            PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
            if (info != null && !TextUtils.isEmpty(info.versionName)) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SecureLog.error(TAG, "getAppVersion: " + e.getMessage());
        }
        return ValritorBuildConfig.VERSION_NAME;
    }

    /**
     * Compares dotted versions number by number: "2.31.01" is newer than "2.30" and equal to
     * "2.31.1". Parts that are not numbers count as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int va = i < pa.length ? parseVersionPart(pa[i]) : 0;
            int vb = i < pb.length ? parseVersionPart(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when this app's version is at least minVersion. An empty minimum never blocks.
     */
    public static boolean isVersionSupported(String minVersion) {
        if (TextUtils.isEmpty(minVersion)) {
            return true;
        }
        return compareVersions(getAppVersion(), minVersion) >= 0;
    }

    /**
     * Splits a comma separated list; the entries stay as configured (callers compare them
     * exactly). Null for an empty list.
     */
    public static String[] splitList(String list) {
        if (TextUtils.isEmpty(list)) {
            return null;
        }
        return list.split(",");
    }

    // ---- hosts ----

    /**
     * Turns a market code, tenant or access code into a DNS label: lowercased, with everything
     * but letters, digits and '-' removed.
     */
    public static String toHostLabel(String code) {
        if (code == null) {
            return "";
        }
        return code.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
    }

    // ---- errors and values ----

    public static boolean isSslHandshakeError(String message) {
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("sslhandshake") || lower.contains("ssl handshake");
    }

    /**
     * A ringtone value is usable when it is a content, resource or file URI, or an existing file.
     */
    public static boolean isValidValue(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("content://") || path.startsWith("android.resource://") || path.startsWith("file://")) {
            return true;
        }
        return new File(path).exists();
    }

    /** Not a short code, extension or star/hash code. */
    public static boolean isValidExtension(String number) {
        return number != null && !E164NumberUtils.isSpecialCode(number);
    }

    /** Between 7 and 15 digits, the span of dialable E.164 numbers. */
    public static boolean isValidPhoneFormat(String number) {
        if (number == null) {
            return false;
        }
        int digits = number.replaceAll("[^0-9]", "").length();
        return digits >= 7 && digits <= 15;
    }

    // ---- text and UI ----

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * A stored sync time in milliseconds is shown as a local date and time; any other text as it
     * is.
     */
    public static String formatDateTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        try {
            long millis = Long.parseLong(time.trim());
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
        } catch (NumberFormatException e) {
            return time;
        }
    }

    public static void showTooltip(View anchor, int gravity, CharSequence text, Context context) {
        if (anchor == null || context == null || TextUtils.isEmpty(text)) {
            return;
        }
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        TooltipStyle style = new TooltipStyle.Builder()
                .setText(text)
                .setTextColor(Color.BLACK)
                .setBackgroundColor(Color.WHITE)
                .setPadding(padding, padding, padding, padding)
                .setCornerRadius(padding / 2f)
                .build();
        new Tooltip.TooltipBuilder(context)
                .setAnchorView(anchor)
                .setGravity(gravity)
                .setStyle(style)
                .build()
                .show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context != null ? context : context(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The voicemail account has no password yet: the account settings screen is opened.
     */
    public static void showAccountSetupDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.startActivity(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS));
    }

    // ---- E911 ----

    /** US states (and DC) by name, valued by their postal code. */
    public static TreeMap<String, String> loadStates(TreeMap<String, String> states) {
        if (states == null) {
            states = new TreeMap<>();
        }
        String[] names = {"Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
                "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana",
                "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan",
                "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire",
                "New Jersey", "New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma",
                "Oregon", "Pennsylvania", "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas",
                "Utah", "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin", "Wyoming"};
        String[] codes = {"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN",
                "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ",
                "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA",
                "WA", "WV", "WI", "WY"};
        for (int i = 0; i < names.length; i++) {
            states.put(names[i], codes[i]);
        }
        return states;
    }

    /**
     * Reads the subscriber's registered address from the location server's answer into the
     * e911 fields and returns the subscriber name, or null when the answer can't be read.
     */
    public static String parseE911Response(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        e911SubscriberName = null;
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(response)), new DefaultHandler() {
                private String current;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    current = qName;
                    text.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String value = text.toString().trim();
                    text.setLength(0);
                    if (value.isEmpty() || current == null) {
                        return;
                    }
                    String name = qName.contains(":") ? qName.substring(qName.indexOf(':') + 1) : qName;
                    switch (name) {
                        case "SubscrName": e911SubscriberName = value; break;
                        case "HNO": e911HouseNumber = value; break;
                        case "RD": e911Street = value; break;
                        case "PCN":
                        case "A3": if (e911City == null) e911City = value; break;
                        case "A1": e911State = value; break;
                        case "PC": e911Zip = value; break;
                        case "LOC": e911Location = value; break;
                        case "country": e911Country = value; break;
                        case "UNIT": e911Unit = value; break;
                        default: break;
                    }
                }
            });
        } catch (Exception e) {
            SecureLog.error(TAG, "parseE911Response: " + e.getMessage());
            return null;
        }
        return e911SubscriberName != null ? e911SubscriberName : "";
    }

    /**
     * Builds the stored E911 record "first@@@last@@@unit@@@address1@@@address2@@@city@@@state@@@zip"
     * from the subscriber name and the parsed fields; null when no street was parsed.
     */
    public static String formatE911Address(String subscriberName) {
        if (subscriberName == null || e911Street == null) {
            return null;
        }
        String first = subscriberName;
        String last = "";
        int space = subscriberName.indexOf(' ');
        if (space > 0) {
            first = subscriberName.substring(0, space);
            last = subscriberName.substring(space + 1);
        }
        return first + "@@@" + last + "@@@" + nonNull(e911HouseNumber) + "@@@" + e911Street + "@@@" + nonNull(e911Location)
                + "@@@" + nonNull(e911City) + "@@@" + nonNull(e911State) + "@@@" + nonNull(e911Zip);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
