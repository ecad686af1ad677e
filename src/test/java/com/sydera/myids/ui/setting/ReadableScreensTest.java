/*
 * Robolectric tests that run the app from a StartedLine start on a 411 by 820 dp screen with
 * native graphics, then move through settings, home, contacts and the call log while checking the
 * words a user reads. A screen is reached by tapping a control, taking the activity that tap
 * started and building it, so each step needs the step before it to have launched a screen.
 * titleInTheBar and hints walk view trees to collect a toolbar's names and the visible field
 * hints. readTheStartsHints fills startHints from fragment views during the start, before the
 * first test reads the list.
 */
package com.sydera.myids.ui.setting;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sydera.multilineforintune.R;
import com.sydera.myids.provider.ProviderTestSupportAccess;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.DeviceContacts;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.main.AncillaryActivity;
import com.sydera.myids.ui.main.CallsDetailActivity;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.main.ImportContactsActivity;
import com.sydera.myids.ui.main.SipCallScreenTest;
import com.sydera.myids.ui.setting.blocklist.IdentityBlockCallersSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.contact.CallGroup;
import app.sip.account.SipManager;

/**
 * On a phone's screen, from the start as StartedLine runs it: each screen's name shows once, uncut, in its bar, the
 * fields say what goes in them, the buttons have words, and a saved contact's call keeps its row in the call log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class ReadableScreensTest {

    /**
     * Both tests use this line: home() runs the start on it, and tearDown stops it.
     */
    private final StartedLine line = new StartedLine();
    /**
     * Filled only by the fragment callbacks that readTheStartsHints registers, in the order the
     * fields' views are created; the second test never registers them, so there it stays empty.
     */
    private final List<CharSequence> startHints = new ArrayList<>();

    /**
     * JUnit runs this after each test even when the test fails, so calls and a running line left
     * by one test do not carry into the next.
     */
    @After
    public void tearDown() throws Exception {
        SipCallScreenTest.endTheCalls();
        line.stop();
        ProviderTestSupportAccess.forgetHelpers();
    }

    @Test
    public void settingsTitlesSitInTheirBarsAndFieldsSayWhatGoesInThem() throws Exception {
        // Registered before line.home() so the callbacks exist when the start's fragments are
        // created; registered afterwards, the list would miss them and the next assertion would
        // fail.
        readTheStartsHints();
        ActivityController<HomeActivity> homeScreen = line.home();
        // The order follows fragment view creation: market code, number, PIN, then the sign-up
        // fields. A "Go back" entry from the PIN screen would break this exact match.
        assertEquals("[Market code, Phone number, Enter security PIN, Name, Your existing number (optional), Your web password (optional)]", startHints.toString());
        // The settings screen reached from home must show exactly "Personal" in its toolbar; the
        // cast needs that screen to be a SettingActivity.
        SettingActivity settings = (SettingActivity) titleInTheBar(StartedLine.settings(homeScreen.get()), "Personal");
        AppStart.show(56, settings);

        // Each control is scrolled into view before the tap; the screen the tap starts is then
        // built and its bar checked.
        tap(scrollTo(settings.findControlById(SettingItem.AppDataUsage)));
        titleInTheBar(start(nextStarted(AppDataUsageActivity.class)), "App data usage");
        tap(scrollTo(settings.findControlById(SettingItem.Help)));
        // Help is itself a settings list, so About and FAQ are opened from its controls and not
        // from the main settings screen.
        SettingActivity help = (SettingActivity) start(nextStarted(HelpSettingsActivity.class));
        tap(help.findControlById(SettingItem.AboutUs));
        titleInTheBar(start(nextStarted(AboutSettingActivity.class)), "About");
        tap(help.findControlById(SettingItem.HelpFAQ));
        Activity faq = titleInTheBar(start(nextStarted(SettingActivity.class)), "FAQ");
        // Before the tap, visible() must give null for the answer's sublabel, and after the tap it
        // must give the view.
        assertNull("an answer shows before its box is ticked", visible(faq, R.id.setting_section_sublabel));
        tap(faq.findViewById(R.id.setting_item_checkbox));
        assertNotNull("the ticked box's answer is hidden", visible(faq, R.id.setting_section_sublabel));
        AppStart.show(51, faq);

        // Fine location is granted to the app before the emergency address flow begins.
        shadowOf(line.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(scrollTo(settings.findControlById(SettingItem.E911PersonelInformation)));
        Activity terms = titleInTheBar(start(nextStarted(E911TCActivity.class)), "Emergency calling terms");
        // Agreeing starts the address form, which is taken from the terms screen's own shadow
        // rather than through nextStarted.
        tap(terms.findViewById(R.id.accept_terms_agree));
        Activity form = titleInTheBar(start(shadowOf(terms).getNextStartedActivity()), "Emergency address");
        AppStart.show(52, form);
        // One hint per visible EditText, in tree order, so a field that is reordered, renamed or
        // hidden changes this string.
        assertEquals("First name\nLast name\nUnit number\nStreet address\nStreet address line 2\nCity\nZIP code\n",
                hints(form.getWindow().getDecorView()));
        // saved, the address's details
        StartedLine.typeTheAddress(form);
        // GPS is switched on in the form's location manager before the save menu item is clicked.
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(form).clickMenuItem(R.id.e911save);
        // Confirms the dialog that the save raises; until() then waits for the form to finish
        // before the settings screen is used again.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(form::isFinishing);
        // Once an address is saved, the same entry opens E911InfoActivity instead of the terms
        // screen.
        tap(scrollTo(settings.findControlById(SettingItem.E911PersonelInformation)));
        AppStart.show(54, titleInTheBar(start(nextStarted(E911InfoActivity.class)), "Emergency address"));

        // call forwarding's number, from the line's Manage availability
        tap(scrollTo(settings.findControlById(SettingItem.ManageCalls)));
        SettingActivity manage = (SettingActivity) start(nextStarted(IdentityManageCallsActivity.class));
        tap(scrollTo(manage.findControlById(SettingItem.IdentityCallForwarding)));
        // The forwarding number is typed in a dialog, so its hints come from the latest dialog's
        // window and not from an activity.
        assertEquals("Call forwarding number\n", hints(ShadowDialog.getLatestDialog().getWindow().getDecorView()));

        // the block list, from Home's call settings (its connectivity tag)
        homeScreen.resume();
        // Home is resumed only for this tap and then paused. The tag starts
        // IdentitySettingActivity, which starts IdentityCallSettingActivity, so both are built in
        // that order below.
        tap(homeScreen.get().findViewById(R.id.parent_connectivity_tag));
        homeScreen.pause();
        start(nextStarted(IdentitySettingActivity.class));
        SettingActivity calls = (SettingActivity) start(nextStarted(IdentityCallSettingActivity.class));
        tap(scrollTo(calls.findControlById(SettingItem.IdentityBlockCallers)));
        // The block list screen must show a single field, for the phone number.
        assertEquals("Phone number\n", hints(start(nextStarted(IdentityBlockCallersSettings.class)).getWindow().getDecorView()));
    }

    @Test
    public void aSavedContactsCallKeepsItsRowAndTheButtonsHaveWords() throws Exception {
        // This device contact has a number the later call does not use, so the name in the call
        // log has to come from the contact saved through the app's editor.
        DeviceContacts.install().add("Hana Hill", "+15550101111");
        ActivityController<HomeActivity> homeScreen = line.home();
        HomeActivity home = homeScreen.get();
        ViewPager tabs = home.findViewById(R.id.view_pager);
        // Index 1 is the tab that holds the new message button; passing false switches tabs
        // without animation.
        tabs.setCurrentItem(1, false);
        View newMessage = await(home, R.id.rlMessagesButton);
        // The button's parent must hold exactly this label as text, and the button itself must
        // carry the same words as its content description.
        assertEquals("New message\n", texts((View) newMessage.getParent()));
        assertEquals("New message", newMessage.getContentDescription());
        tap(newMessage);
        Activity compose = start(nextStarted(AncillaryActivity.class));
        assertEquals("Name or number\n", hints(compose.getWindow().getDecorView()));
        compose.finish();

        // the contacts tab: a contact added from its menu, its screen, and the import's select-all
        tabs.setCurrentItem(2, false);
        // The options menu is rebuilt after the tab change and given a second to settle before the
        // add-contacts item is looked up and selected.
        home.invalidateOptionsMenu();
        StartHost.settle(Duration.ofSeconds(1));
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(R.id.menu_add_contacts));
        // Home is paused while the editor is in front. It is resumed after the save, and until()
        // waits for the new name to reach home's views.
        homeScreen.pause();
        Activity editor = start(nextStarted(AncillaryActivity.class));
        type(editor, R.id.contact_edit_name, "Carol Cole");
        LinearLayout rows = editor.findViewById(R.id.contact_edit_items);
        ((EditText) rows.getChildAt(0).findViewById(R.id.contact_item_phone)).setText("+15550100555");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        homeScreen.resume();
        until(() -> texts(home.getWindow().getDecorView()).contains("Carol Cole"));
        tap(visible(home, R.id.lvContacts).findViewById(R.id.contact_Content));
        Activity contact = start(nextStarted(AncillaryActivity.class));
        // The favourite button's parent must hold exactly these two labels.
        assertEquals("Favorite\nEdit contact\n", texts((View) contact.findViewById(R.id.ibFavourite).getParent()));
        contact.finish();
        home.invalidateOptionsMenu();
        StartHost.settle(Duration.ofSeconds(1));
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(R.id.menu_import_contacts));
        Activity importer = start(nextStarted(ImportContactsActivity.class));
        assertEquals("Select all", ((TextView) visible(importer, R.id.tvSelectAll)).getText().toString());
        importer.finish();

        // Carol calls and gives up before the user answers (the peer's CANCEL at the stand-in)
        until(SipManager::isRegistered);
        SipCallScreenTest.invite("15550100555", StartedLine.LINE);
        until(() -> SipCallScreenTest.standInCalls().containsKey("15550100555"));
        // The caller hangs up before any answer. With no filter, the call group count must then
        // reach exactly one.
        SipCallScreenTest.standInCalls().get("15550100555").peerHangup();
        until(() -> new CallGroup().countWhere(null, null) == 1);
        // Pausing and resuming refreshes home before the switch to the calls tab at index 0.
        homeScreen.pause().resume();
        tabs.setCurrentItem(0, false);
        RecyclerView log = home.findViewById(R.id.calls_list);
        until(() -> texts(log).contains("Carol Cole"));
        // Child 0 is the only row, because exactly one call group exists.
        View row = log.getChildAt(0);
        AppStart.show(53, home);
        // Expected lines: the contact's name, "Today, " with a time and a trailing comma, a
        // duration in seconds, the identity name Personal, then More. On failure the row's text is
        // the message.
        assertTrue(texts(row), texts(row).matches("Carol Cole\nToday, .*,\n\\d+ sec\nPersonal\nMore\n"));
        // The call type icon must have a drawable, so the row marks what kind of call it was.
        assertNotNull("no mark", ((ImageView) row.findViewById(R.id.call_type_icon1)).getDrawable());
        // The drop-down expands the row so that its call details entry can be tapped.
        tap(row.findViewById(R.id.dropDownImageView));
        tap(row.findViewById(R.id.calldetails_layout));
        Activity details = titleInTheBar(start(nextStarted(CallsDetailActivity.class)), "Call details");
        AppStart.show(55, details);
        View call = details.findViewById(R.id.call_detail_phone_icon);
        // The Call and Message labels sit under the grandparent of the phone icon, and no other
        // text may appear there.
        assertEquals("Call\nMessage\n", texts((View) call.getParent().getParent()));
    }

    /** The screen's name shows in its bar once (no other name beside it), uncut. */
    private static Activity titleInTheBar(Activity screen, String title) {
        // Only the toolbar's direct children are checked, so a title nested inside a child layout
        // is not counted.
        ViewGroup bar = screen.findViewById(R.id.toolbar);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Empty TextViews are skipped, so a subtitle view with no text does not count as a
            // second name.
            if (bar.getChildAt(i) instanceof TextView && !texts(bar.getChildAt(i)).isEmpty()) {
                names.append(texts(bar.getChildAt(i)));
                assertEquals(title + " is cut", 0, ((TextView) bar.getChildAt(i)).getLayout().getEllipsisCount(0));
            }
        }
        // The expected value assumes texts() ends each text with a newline: one name passes, while
        // two names or none fail.
        assertEquals(title + "\n", names.toString());
        return screen;
    }

    /** The hints of the fields on screen under this view, a line each. */
    private static String hints(View view) {
        StringBuilder out = new StringBuilder();
        // Visibility is checked on each view's own flag and not through its parents, so a visible
        // field inside a gone layout is still listed.
        if (view.getVisibility() == View.VISIBLE && view instanceof EditText) {
            // A field with a null hint appends the text "null".
            out.append(((EditText) view).getHint()).append('\n');
        }
        // Children are walked depth-first in child order, so the lines follow the view tree's
        // order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(hints(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Reads the hints of the start's market code and sign-up fields as their screens come up. */
    private void readTheStartsHints() {
        // Registered on the application, so the callback sees every activity created afterwards,
        // including those the start opens.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity screen, Bundle state) {
                // The true argument makes the callbacks also fire for child fragments, so fields
                // inside nested fragments are read too.
                screen.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    public void onFragmentViewCreated(FragmentManager fragments, Fragment fragment, View view, Bundle state) {
                        // If the PIN screen's error line already shows its text when the view is
                        // made, "Go back" is added, and the test's expected list then fails.
                        if (view.findViewById(R.id.error_go_back) != null && texts(view).contains("Go back")) {
                            startHints.add("Go back"); // the PIN screen's error line shows before any error
                        }
                        // Each field id found in the new fragment view adds its hint. A view that
                        // holds several fields adds them in this array's order.
                        for (int field : new int[]{R.id.market_code, R.id.sign_up_number, R.id.pin, R.id.idname, R.id.idExistingNumber, R.id.idWebPassword}) {
                            if (view.findViewById(field) != null) {
                                startHints.add(((TextView) view.findViewById(field)).getHint());
                            }
                        }
                    }
                }, true);
            }
            // The remaining lifecycle callbacks are required by the interface and do nothing.
            public void onActivityStarted(Activity screen) { }
            public void onActivityResumed(Activity screen) { }
            public void onActivityPaused(Activity screen) { }
            public void onActivityStopped(Activity screen) { }
            public void onActivitySaveInstanceState(Activity screen, Bundle state) { }
            public void onActivityDestroyed(Activity screen) { }
        });
    }
}
