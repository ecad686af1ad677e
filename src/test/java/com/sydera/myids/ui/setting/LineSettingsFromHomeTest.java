/*
 * Checks three of the line's settings, each reached from Home through settings(), which selects
 * the Settings menu item, pauses Home and starts IdentitySettingActivity. The Before step sets up
 * the Graph fake from ExchangeContactsTest before Home starts, and keeps Home's controller. The
 * contacts test picks Exchange and then resumes Home to find an added contact on the third page.
 * The pictures test toggles Wi-Fi only and reopens the screen. The extensions test adds a number,
 * clears the stored list, reopens the screen and deletes the number, waiting on the server each
 * time.
 */
package com.sydera.myids.ui.setting;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sydera.multilineforintune.R;
import com.sydera.myids.microsoft.office365.graph.ExchangeContactsTest;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.setting.callhandling.IdentityCallHandlingAddNumActivity;

import app.contact.Identity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The line's contacts source, picture messages and extension numbers, each from its row in Home's settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp") // every row of the line on screen
public class LineSettingsFromHomeTest {

    private final StartedLine line = new StartedLine();
    /**
     * Kept so that settings() can pause Home and the contacts test can resume it.
     */
    private ActivityController<HomeActivity> homeScreen;

    @Before
    public void home() throws Exception {
        // The Graph fake is prepared before line.home() starts Home.
        ExchangeContactsTest.graph();
        homeScreen = line.home();
    }

    @After
    public void tearDown() {
        line.stop();
    }

    @Test
    public void exchangeChosenAsTheLinesContactsListsTheAccountsContacts() throws Exception {
        JsonObject contact = new JsonObject(); // a contact of the work account
        contact.addProperty("displayName", "Eve Exley");
        contact.add("businessPhones", new JsonArray());
        contact.getAsJsonArray("businessPhones").add("+15550100444");
        // The contact exists before Exchange is chosen, so the first read of the account finds it.
        ExchangeContactsTest.graph().addContact(contact);

        SettingActivity settings = settings();
        AppStart.show(1, settings);
        tap(settings.findControlById(SettingItem.IdentityContacts));
        Activity contacts = start(nextStarted(SettingContactActivity.class));
        assertEquals(line.identity().getRowId(), contacts.getIntent().getLongExtra("IdentityId", -1));
        tap(shown(contacts, "Exchange contacts"));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // settings() paused Home, and it is resumed to show the line's contacts after the source
        // changed.
        homeScreen.resume();
        HomeActivity home = homeScreen.get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        until(() -> texts(home.getWindow().getDecorView()).contains("Eve Exley\n"));
        assertTrue(texts(home.getWindow().getDecorView()).contains("Eve Exley\n"));
    }

    @Test
    public void picturesWifiOnlyIsReadBackWhenReopened() throws Exception {
        SettingActivity settings = settings();
        tap(settings.findControlById(SettingItem.PictureMessaging));
        Activity pictures = start(nextStarted(PictureMessageActivity.class));
        tap(pictures.findViewById(R.id.wifionly));
        // The screen is finished so that the second tap builds a new one, which can only show the
        // choice as read back.
        pictures.finish();

        tap(settings.findControlById(SettingItem.PictureMessaging));
        pictures = start(nextStarted(PictureMessageActivity.class));
        assertTrue(((CheckBox) pictures.findViewById(R.id.wifionly)).isChecked());
        assertFalse(((CheckBox) pictures.findViewById(R.id.never)).isChecked());
    }

    @Test
    public void anExtensionNumberIsAddedListedAndDeleted() throws Exception {
        SettingActivity settings = settings();
        // No extension numbers are expected before the first is added.
        Activity extensions = extensions(settings, 0);
        tap(extensions.findViewById(R.id.addnumber_for_sequential));
        Activity add = start(nextStarted(IdentityCallHandlingAddNumActivity.class));
        type(add, R.id.cnm_search_contacts, "+1 555 010 7123");
        ((EditText) add.findViewById(R.id.cnm_search_contacts)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> texts(extensions.getWindow().getDecorView()).contains("7123")); // listed once the server has stored it
        extensions.finish();

        // opened anew with no stored list, the row comes from the server's answer: the test waits for it, as an
        // answer coming later redraws the list (a tap then is lost) or brings back a number deleted meanwhile
        Identity stored = line.identity();
        // updateById writes the cleared list to the stored row that the reopened screen reads.
        stored.setExtensionsSequentialNumbers(null);
        stored.updateById(stored.getRowId());
        // Waits for the single number from the server before any tap.
        ViewGroup numbers = extensions(settings, 1).findViewById(R.id.drag_and_drop_numberslist);
        assertTrue(texts(numbers), texts(numbers).contains("+1 555-010-7123"));
        // Child 0 is the only row, the number just added.
        tap(numbers.getChildAt(0).findViewById(R.id.delete_extension_number_layout));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> numbers.getChildCount() == 0); // the row goes once the server has deleted the number
        assertEquals(0, numbers.getChildCount());
    }

    /** The line's extension numbers from its row in settings, once the server's list of this many numbers is shown. */
    private static Activity extensions(SettingActivity settings, int count) throws Exception {
        tap(settings.findControlById(SettingItem.IdentityCallHandling));
        Activity extensions = start(nextStarted(IdentityExtensionActivity.class));
        ViewGroup numbers = extensions.findViewById(R.id.drag_and_drop_numberslist);
        // Polls until the list holds exactly count rows; the assertion then prints the texts shown
        // if it does not.
        until(() -> numbers.getChildCount() == count);
        assertEquals(texts(numbers), count, numbers.getChildCount());
        return extensions;
    }

    /** Home's menu: Settings. */
    private SettingActivity settings() throws Exception {
        homeScreen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Home is paused before the settings screen starts, as it would be on leaving it.
        homeScreen.pause();
        return (SettingActivity) start(nextStarted(IdentitySettingActivity.class));
    }

    /** The view on screen that shows this text. */
    private static View shown(Activity screen, String text) {
        return shown(screen.getWindow().getDecorView(), text);
    }

    private static View shown(View view, String text) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters only, so a styled or Spannable text still matches a
        // plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition also checks instanceof, so plain views fall through; the search is
        // depth-first and returns the first match in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
