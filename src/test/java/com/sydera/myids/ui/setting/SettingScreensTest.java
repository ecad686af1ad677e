/*
 * Robolectric tests that open the app's settings screens the way SettingNavigator and SettingUtil
 * start them, then check that each screen draws and shows or stores what it should. Each test
 * inserts one identity through the providers that SettingDatabases registers, and forgets them
 * afterwards. Screens are reached from a main settings activity: a template is started on it, the
 * started intent is taken from its shadow, and start or open builds that activity and idles the
 * main looper. Call settings taps are counted from the SettingActivity log tag, and texts reads
 * every shown TextView breadth-first.
 */
package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.control.item.RadioSettingControl;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import app.contact.Identity;
import app.contacts.events.ContactsSourceSetting;
import app.contacts.events.EmptyHolder;

/** Every settings screen opens from the main settings screen, the way its menu item opens it, and draws. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /** The screens that the settings menus open, by job: identity, call handling, block list, E911, app. */
    static final SettingTemplate[] SCREENS = {
            SettingTemplate.IdentityAdd, SettingTemplate.IdentityProfile, SettingTemplate.ManageCalls,
            SettingTemplate.IdentityCallsSettings,
            SettingTemplate.IdentityCFSMSOnlyUBS, SettingTemplate.IdentityAvailability,
            SettingTemplate.IdentityCallRingtone, SettingTemplate.IdentityTextRingtone, SettingTemplate.IdentityVMRingtone,
            SettingTemplate.Sounds,
            SettingTemplate.IdentityBlockCallers,
            SettingTemplate.E911PersonelInformation, SettingTemplate.E911TermAndCondition,
            SettingTemplate.IdentityContacts, SettingTemplate.IdentityExchangeCredentials, SettingTemplate.IdentitySyncInterval,
            SettingTemplate.PrivacySetting, SettingTemplate.PictureMessaging, SettingTemplate.Security,
            SettingTemplate.AppProtection, SettingTemplate.CustomerCare, SettingTemplate.CallFeedBack,
            SettingTemplate.RunDiagnostics,
            SettingTemplate.IdentityCallHandling, SettingTemplate.E911NewAddress,
            SettingTemplate.E911EditPersonalInformation, SettingTemplate.AppDataUsage, SettingTemplate.Help,
            SettingTemplate.About,
    };

    /**
     * Inserted before each test; screens are started for its row id unless a test passes another.
     */
    private Identity identity;

    /**
     * Registers the identities and schedules providers, then inserts one identity and copies its
     * insert id into its row id.
     */
    @Before
    public void oneIdentity() {
        SettingDatabases.open();
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        assertTrue(identity.insert());
        identity.setRowId(identity.getId());
    }

    @After
    public void forgetDatabases() throws Exception {
        SettingDatabases.forget();
    }

    @Test
    public void everySettingsScreenOpensAndDraws() {
        Application app = RuntimeEnvironment.getApplication();
        SettingNavigator.startTemplate(app, SettingTemplate.MainSettings, R.string.settings);
        List<String> broken = new ArrayList<>();
        // The main screen is kept open (keep is true) because every screen below is started from
        // it. If it fails to open, the assert stops the test before the loop.
        SettingActivity main = (SettingActivity) open(shadowOf(app).getNextStartedActivity(), broken, true);
        assertTrue(String.join("\n", broken), broken.isEmpty());

        for (SettingTemplate template : SCREENS) {
            // A template that throws while starting is recorded and the loop moves on, so one bad
            // screen does not hide failures in the rest.
            try {
                SettingUtil.startSettingActivity(main, template, String.valueOf(identity.getRowId()), false);
            } catch (Throwable t) {
                broken.add(template + " start: " + trace(t));
                continue;
            }
            // getNextStartedActivity takes the intent off the queue, so each template sees only
            // the screen it started itself; null means the template started nothing.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next == null) {
                broken.add(template + ": no screen started");
            } else {
                // Each screen is opened, drawn and destroyed (keep is false) so that screens do
                // not pile up across the loop.
                open(next, broken, false);
            }
        }
        // All failures are reported together, one per line.
        assertTrue(String.join("\n", broken), broken.isEmpty());
    }

    /** About, customer care, app data usage and picture messages show what they read: version, contacts, title, choice. */
    @Test
    public void appScreensShowTheirOwnContent() throws Exception {
        SettingActivity main = mainSettings();
        // Each screen(...) call starts a new activity from the main screen for the test's
        // identity.
        assertTrue(texts(screen(main, SettingTemplate.About)).contains("Version 2.31.01"));
        String care = texts(screen(main, SettingTemplate.CustomerCare));
        assertTrue(care, care.contains("support@helpdesk.example") && care.contains("1-555-010-0100"));
        assertTrue(texts(screen(main, SettingTemplate.AppDataUsage)).contains("App data usage"));

        Activity pictures = screen(main, SettingTemplate.PictureMessaging);
        // Wi-fi plus cellular is ticked first and never second. Never must end ticked and the
        // other unticked, so the choices act as one.
        pictures.findViewById(R.id.wifipluscellular).performClick();
        pictures.findViewById(R.id.never).performClick();
        assertTrue(((CheckBox) pictures.findViewById(R.id.never)).isChecked());
        assertFalse(((CheckBox) pictures.findViewById(R.id.wifipluscellular)).isChecked());
        // The choice must also be stored in the app's main config, which reads 0 after "never".
        assertEquals(0, MyIDsApplication.getMainConfig().getSettings().getAutoDownloadSettings());
    }

    @Test
    public void aCallRingtoneChosenForOneIdentityIsShownForItAlone() throws Exception {
        // Registered under the "media" authority, so the ringtone screen lists the two titles that
        // DeviceRingtones returns.
        Robolectric.buildContentProvider(DeviceRingtones.class).create("media");
        // A second identity, whose sounds screen must not show the choice made for the first.
        Identity home = new Identity();
        home.setName("Home");
        home.setNumber("15551239999");
        assertTrue(home.insert());
        SettingActivity main = mainSettings();

        SettingActivity sounds = (SettingActivity) screen(main, SettingTemplate.Sounds, identity.getRowId());
        // Clicking the call ringtone control starts RingtoneSettingActivity, which is built from
        // the sounds screen's started intent.
        sounds.findControlById(SettingItem.IdentityCallRingtone).performClick();
        RingtoneSettingActivity tones = (RingtoneSettingActivity) start(shadowOf(sounds).getNextStartedActivity());
        ListView list = tones.findViewById(R.id.setting_item_listview);
        // Finds Marimba by list position and clicks it. The loop keeps going after a match, so
        // every row with that title is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("Marimba")) shadowOf(list).performItemClick(i);
        }
        // Back leaves the picker before the two sounds screens are opened again below.
        tones.onBackPressed();

        // Each identity gets a new sounds screen, and only the identity that chose it lists
        // Marimba.
        assertTrue(texts(screen(main, SettingTemplate.Sounds, identity.getRowId())).contains("Marimba"));
        assertFalse(texts(screen(main, SettingTemplate.Sounds, home.getId())).contains("Marimba"));
    }

    /** Call settings: a tap on the row of the unticked choose-on-dialer option ticks it and applies the choice once. */
    @Test
    public void aTapOnAnOutboundRowTicksItAndAppliesItOnce() throws Exception {
        // The identity is updated before mainSettings, so the call settings screen reads this
        // value when it opens.
        identity.setOutboundCallsAllowChooseOnDialer(true);
        identity.updateById(identity.getRowId());
        SettingActivity main = mainSettings();
        SettingActivity calls = (SettingActivity) screen(main, SettingTemplate.IdentityCallsSettings);
        View choose = calls.findControlById(SettingItem.ChooseOnDialer);
        CheckBox box = choose.findViewById(R.id.setting_item_checkbox);
        assertFalse(box.isChecked());

        // The log is cleared just before the tap, so timesApplied counts only the handleAction
        // lines that this tap causes.
        ShadowLog.clear();
        // The row's main layout is clicked, not the checkbox, so the test checks that a row tap
        // both ticks the box and applies the choice exactly once.
        choose.findViewById(R.id.settings_item_main_layout).performClick();
        assertTrue(box.isChecked());
        assertEquals(1, timesApplied("ChooseOnDialer"));
    }

    /** Call settings: a tap on the row of the unticked inbound minutes option applies it once. */
    @Test
    public void aTapOnAnInboundRowAppliesItOnce() throws Exception {
        // These values are stored before the screen opens, so the call settings screen reads them
        // when it builds its rows.
        identity.setInboundCallsAllowMinutes(true);
        identity.setInboundCallsAllowData(true);
        identity.setCallMechanismIn(1);
        identity.updateById(identity.getRowId());
        SettingActivity main = mainSettings();
        View minutes = ((SettingActivity) screen(main, SettingTemplate.IdentityCallsSettings)).findControlById(SettingItem.InboundMinutes);

        ShadowLog.clear();
        // Again a row tap and not a box click; one handleAction line must follow.
        minutes.findViewById(R.id.settings_item_main_layout).performClick();
        assertEquals(1, timesApplied("InboundMinutes"));
    }

    /** Call settings, emergency calling active: ticking mobile data stores it as the way calls are made. */
    @Test
    public void mobileDataTickedWithEmergencyCallingActiveIsStored() throws Exception {
        // The global E911 support value is saved first and restored in finally, so later tests see
        // the value they started with.
        boolean e911 = MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support();
        MyIDsApplication.getMainConfig().getGlobalSettings().setE911SupportLocal(true);
        try {
            // Here the checkbox itself is clicked, unlike the row tap in the next test.
            outboundDataRowWithEmergencyCallingActive().findViewById(R.id.setting_item_checkbox).performClick();
            Identity stored = new Identity();
            assertTrue(stored.loadById(identity.getRowId()));
            // The reloaded identity's outbound mechanism must read 1 after the click.
            assertEquals(1, stored.getCallMechanismOut());
        } finally {
            MyIDsApplication.getMainConfig().getGlobalSettings().setE911SupportLocal(e911);
        }
    }

    /** Call settings, emergency calling active: a tap on the mobile data row applies it once, as the GPS check lets it. */
    @Test
    public void aTapOnTheOutboundDataRowWithEmergencyCallingOnAppliesItOnce() throws Exception {
        boolean e911 = MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support();
        MyIDsApplication.getMainConfig().getGlobalSettings().setE911SupportLocal(true);
        try {
            View data = outboundDataRowWithEmergencyCallingActive();
            ShadowLog.clear();
            data.findViewById(R.id.settings_item_main_layout).performClick();
            // A row tap with GPS on must lead to one handleAction line for OutboundMobileData.
            assertEquals(1, timesApplied("OutboundMobileData"));
        } finally {
            MyIDsApplication.getMainConfig().getGlobalSettings().setE911SupportLocal(e911);
        }
    }

    /** Call settings: the microphone refused for inbound data, minutes chosen afterwards are applied. */
    @Test
    public void minutesChosenAfterARefusedMicrophoneAreApplied() throws Exception {
        identity.setInboundCallsAllowMinutes(true);
        identity.setInboundCallsAllowData(true);
        identity.setInboundCallsAllowFallback(true);
        identity.setCallMechanismIn(1);
        identity.updateById(identity.getRowId());
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity main = mainSettings();
        SettingUtil.startSettingActivity(main, SettingTemplate.IdentityCallsSettings, String.valueOf(identity.getRowId()), false);
        // Built through a controller rather than start(), so the test can pause and resume this
        // screen.
        ActivityController<IdentityCallSettingActivity> calls = Robolectric.buildActivity(IdentityCallSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();

        calls.get().findControlById(SettingItem.TryDataOtherwiseMinutes).findViewById(R.id.settings_item_main_layout).performClick();
        // Choosing try-data starts TransparentScreenActivity from the application; only the end of
        // its class name is checked.
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("TransparentScreenActivity"));
        calls.pause().resume(); // refused; the screen asks again for mobile data,
        calls.pause().resume(); // refused again
        // Minutes chosen after the two refusals must still be stored: the inbound mechanism must
        // read 0.
        calls.get().findControlById(SettingItem.InboundMinutes).findViewById(R.id.settings_item_main_layout).performClick();
        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        assertEquals(0, stored.getCallMechanismIn());
    }

    /** A closed screen's rows hear no more events: the line's row on the main screen, the contact source choices. */
    @Test
    public void theRowsOfAClosedScreenHearNoMoreEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingNavigator.startTemplate(app, SettingTemplate.MainSettings, R.string.settings);
        // Kept as a controller so this screen can be taken through pause, stop and destroy later.
        ActivityController<IdentitySettingActivity> main = Robolectric.buildActivity(IdentitySettingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The identity row's name view is kept so it can be read after its screen is destroyed.
        TextView name = main.get().findControlById(SettingItem.Identity).findViewById(R.id.setting_item_name);
        SettingUtil.startSettingActivity(main.get(), SettingTemplate.IdentityContacts, String.valueOf(identity.getRowId()), false);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<? extends Activity> contacts = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // The native source's sublabel view is taken from the radio group's sublabel map while the
        // screen is still open.
        TextView nativeSource = ((RadioSettingControl) ((SettingActivity) contacts.get()).findControlById(SettingItem.IdentityContactsUseGroup))
                .getSubLabelMap().get(SettingItem.IdentityContactsUseNative);

        // Both screens are destroyed before any event is posted.
        contacts.pause().stop().destroy();
        main.pause().stop().destroy();
        // The identity is renamed in the database. A row still handling events could then show the
        // new name instead of Work.
        identity.setName("Home");
        identity.updateById(identity.getRowId());
        EventBus.getDefault().post(new EmptyHolder());
        EventBus.getDefault().post(new ContactsSourceSetting(SettingItem.IdentityContactsUseNative, "Changed"));
        // Idling the main looper lets any delivery posted to the main thread run before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Work", name.getText().toString());
        // The sublabel must not take the text the posted event carries.
        assertFalse(nativeSource.getText().toString().equals("Changed"));
    }

    /** The device's own ringtones, as its media provider lists them. */
    public static class DeviceRingtones extends ContentProvider {
        /**
         * Returns two rows whatever the uri or selection: an _id column gets 1 and then 2, and
         * every other requested column gets the title, Chimes and then Marimba.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor tones = new MatrixCursor(projection);
            String[] titles = {"Chimes", "Marimba"};
            for (int i = 0; i < titles.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // The cast boxes the id so that each cell holds an Integer or a String.
                    row[c] = projection[c].equals("_id") ? (Object) (i + 1) : titles[i];
                }
                tones.addRow(row);
            }
            return tones;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods change nothing; they return null or 0, as getType does.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The unticked mobile data row of the call settings, for a line whose emergency calling is active, GPS on. */
    private View outboundDataRowWithEmergencyCallingActive() throws Exception {
        // Data is allowed and the E911 status is set on the stored row before the screen opens.
        identity.setOutboundCallsAllowData(true);
        identity.setE911Status(1);
        identity.updateById(identity.getRowId());
        Application app = RuntimeEnvironment.getApplication();
        // GPS is enabled on the application's location manager, so the screen's GPS check lets the
        // data choice through.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SettingActivity main = mainSettings();
        View data = ((SettingActivity) screen(main, SettingTemplate.IdentityCallsSettings)).findControlById(SettingItem.OutboundMobileData);
        // The row starts unticked, so a click that ticks it is a real change.
        assertFalse(((CheckBox) data.findViewById(R.id.setting_item_checkbox)).isChecked());
        return data;
    }

    /** The main settings screen, opened as its menu item opens it. */
    private SettingActivity mainSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SettingNavigator.startTemplate(app, SettingTemplate.MainSettings, R.string.settings);
        // The same intent that startTemplate sends is built into IdentitySettingActivity and set
        // up through resume.
        return Robolectric.buildActivity(IdentitySettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** How often the screen applied the setting with this id since the log was cleared. */
    private static int timesApplied(String id) {
        int applied = 0;
        // Only lines under the SettingActivity tag count, and only those starting with
        // handleAction's message for this id.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SettingActivity")) {
            if (item.msg.startsWith("handleAction() - ID: " + id)) applied++;
        }
        return applied;
    }

    private Activity screen(SettingActivity main, SettingTemplate template) throws Exception {
        // Starts the template for the test's own identity.
        return screen(main, template, identity.getRowId());
    }

    private Activity screen(SettingActivity main, SettingTemplate template, long identityRow) throws Exception {
        SettingUtil.startSettingActivity(main, template, String.valueOf(identityRow), false);
        // The template is started on the main screen, and the intent it queued is built into a
        // running activity.
        return start(shadowOf(main).getNextStartedActivity());
    }

    private static Activity start(Intent intent) throws Exception {
        // The class is looked up from the intent's component name and built with the intent, so
        // the screen gets the extras the template set.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Idling runs the work the screen posted, so its views are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String texts(Activity screen) {
        StringBuilder texts = new StringBuilder();
        // The list is used as a queue taken from the front, so texts come out level by level
        // rather than depth-first.
        List<View> views = new ArrayList<>();
        views.add(screen.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            // isShown is true only when the view and all its ancestors are visible, so text inside
            // hidden sections adds nothing.
            if (view instanceof TextView && view.isShown()) texts.append(((TextView) view).getText()).append('\n');
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts.toString();
    }

    private static Activity open(Intent intent, List<String> broken, boolean keep) {
        // The label for failure lines is the class name plus the template extra, which prints
        // "null" when there is none.
        String name = intent.getComponent().getClassName() + " " + intent.getSerializableExtra("TemplateId");
        ActivityController<? extends Activity> controller = null;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            controller.setup();
            shadowOf(Looper.getMainLooper()).idle();
            View root = controller.get().getWindow().getDecorView();
            // Drawing into a 480 by 800 bitmap runs the screen's draw code, and a throw there is
            // caught below like any other.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The main screen is returned open; every other screen is taken through pause, stop
            // and destroy.
            if (keep) return controller.get();
            controller.pause().stop().destroy();
            return null;
        } catch (Throwable t) {
            // Any Throwable, errors included, is recorded instead of thrown, so every screen in
            // the list is tried.
            broken.add(name + ": " + trace(t));
            // If a half-built screen's window is still attached, it is removed so that it does not
            // stay in the window manager for the next screen.
            View decor = controller == null ? null : controller.get().getWindow().getDecorView();
            if (decor != null && decor.isAttachedToWindow()) controller.get().getWindowManager().removeViewImmediate(decor);
            return null;
        }
    }

    /**
     * Keeps the first 14 lines of the printed trace, then the deepest cause with up to 10 frames,
     * so a report stays short but still shows where the failure began.
     */
    private static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        String[] lines = w.toString().split("\n");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Math.min(lines.length, 14); i++) b.append(lines[i]).append('\n');
        Throwable root = t;
        while (root.getCause() != null) root = root.getCause();
        // The root cause is added only when it differs from the thrown one, since the first lines
        // already show the thrown one.
        if (root != t) {
            b.append("ROOT ").append(root).append('\n');
            StackTraceElement[] st = root.getStackTrace();
            for (int i = 0; i < Math.min(st.length, 10); i++) b.append("  at ").append(st[i]).append('\n');
        }
        return b.toString();
    }
}
