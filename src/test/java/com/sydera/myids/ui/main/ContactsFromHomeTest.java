/*
 * Drives the home screen's contacts tab the way a user would, through a line that StartedLine sets
 * up and steps imported from UserSteps. Each test begins in home(), which shows the contacts tab,
 * and ends in tearDown(), which stops the line and calls MainUiHost.forget. The private helpers
 * build on one another: addContact saves what newContact typed, row finds a list row by its text,
 * and names and stored read back what the list shows and what the contacts provider holds. Some
 * tests also leave the tab for the contact screen, the dialer or the Block callers settings, and
 * check both the screens and the stored data.
 */
package com.sydera.myids.ui.main;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sydera.graphserver.GraphServer;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.ExchangeContactsTest;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.setting.IdentityCallSettingActivity;
import com.sydera.myids.ui.setting.IdentitySettingActivity;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.blocklist.IdentityBlockCallersSettings;
import com.sydera.myids.ui.setting.blocklist.SearchContactActivity;
import com.sydera.myids.util.BlockedNumbers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.contact.RecordWrapper;

/** The contacts tab of a user who set up a line as StartTest does: contacts created, listed, found, opened, made a favourite and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp") // a phone's screen
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsFromHomeTest {

    /**
     * Owns the app and its configured line for one test; the tests read its app and identity and
     * stop it in tearDown.
     */
    private final StartedLine line = new StartedLine();
    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;

    /**
     * Page 2 of the view pager is the tab these tests use, and the options menu is invalidated so
     * it is rebuilt for that page before the tests look up search or add items in it.
     */
    @Before
    public void home() throws Exception {
        homeScreen = line.home();
        home = homeScreen.get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        home.invalidateOptionsMenu();
        StartHost.settle(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() throws Exception {
        line.stop();
        MainUiHost.forget();
    }

    @Test
    public void twoNewContactsAreListedFoundOpenedMadeAFavouriteAndDeleted() throws Exception {
        // The two numbers differ only in their last digit, so the list, the search and the delete
        // each have to tell the contacts apart by name.
        addContact("Ada Lovelace", "+15550107001");
        addContact("Bob Baker", "+15550107002");
        // The list fills in asynchronously, so the test polls until both names appear and then
        // asserts, which fails with the actual text if they never do.
        until(() -> names().equals("Ada Lovelace\nBob Baker\n"));
        assertEquals("Ada Lovelace\nBob Baker\n", names());
        assertNull("No contacts found. under the list", visible(home, R.id.tv_no_contacts_found));
        AppStart.show(30, home);
        for (String name : new String[]{"Ada Lovelace", "Bob Baker"}) {
            PhoneScreenLayoutTest.whole(row(name));
        }
        assertIndexReadable();

        MenuItem search = shadowOf(home).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lov", false);
        until(() -> names().equals("Ada Lovelace\n"));
        assertEquals("Ada Lovelace\n", names());
        search.collapseActionView();
        until(() -> names().equals("Ada Lovelace\nBob Baker\n"));
        assertEquals("Ada Lovelace\nBob Baker\n", names());

        // a tap opens the contact
        tap(row("Ada Lovelace").findViewById(R.id.contact_Content));
        Activity contact = start(nextStarted(AncillaryActivity.class));
        assertEquals("Ada Lovelace", ((TextView) contact.findViewById(R.id.tvName)).getText().toString());
        // a long press offers favourite and delete
        View bob = row("Bob Baker");
        longPress(bob.findViewById(R.id.contact_Content));
        AppStart.show(31, home); // the row's actions
        // The row's text is part of the assertion message so that a failure shows what the long
        // press actually offered.
        assertTrue(texts(bob), texts(bob).contains("Mark as favorite\nDelete\n"));
        PhoneScreenLayoutTest.whole(bob.findViewById(R.id.mark_favorite_layout));
        PhoneScreenLayoutTest.whole(bob.findViewById(R.id.delete_layout));
        tap(bob.findViewById(R.id.mark_favorite_layout));
        // After the tap, the starred column of Bob's stored row reads 1.
        assertEquals(1, stored("Bob Baker", "starred"));
        // The row is looked up again instead of reusing bob, because marking a favourite may leave
        // a different view in its place.
        longPress(row("Bob Baker").findViewById(R.id.contact_Content));
        tap(row("Bob Baker").findViewById(R.id.delete_layout));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(() -> names().equals("Ada Lovelace\n"));
        assertEquals("Ada Lovelace\n", names());
        // Once Bob is deleted there is no stored row for him, so stored returns its -1 default.
        assertEquals(-1, stored("Bob Baker", "starred"));
    }

    @Test
    public void exchangeContactsAreListedAndPeopleSearchShowsTheDirectoryResultsOfTheLine() throws Exception {
        GraphServer graph = ExchangeContactsTest.graph();
        String[] synced = {"Abe Adams", "Amy Ames", "Ben Bell", "Bo Brown", "Cal Cruz", "Cy Cole", "Dee Dunn", "Dot Drew"};
        // Eight contacts, two for each of the letters A to D, are enough to fill the free height
        // of a phone screen.
        for (String name : synced) { // the work account's contacts, listed before those other tests leave
            JsonObject contact = new JsonObject();
            contact.addProperty("displayName", name);
            graph.addContact(contact);
        }
        graph.addPerson(person("Gil Gray", "+15550100888"));
        graph.addPerson(person("Gia Grant", "+15550100999"));
        // what the work account's Exchange sign-in leaves (HomeActivity starts it only for an app not yet configured)
        MyIDsApplication.getMainConfig().getSettings().saveModernAuthEnabled(true);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(R.id.menu_use_exchange));
        // all 8 are listed whole in the free height, beside the readable index, with no empty boxes
        until(() -> names().startsWith(String.join("\n", synced)));
        AppStart.show(33, home);
        for (String name : synced) {
            PhoneScreenLayoutTest.whole(row(name));
        }
        assertIndexReadable();
        // None of the favourite boxes may be visible, since the Exchange contacts are not marked
        // as favourites.
        for (int box : new int[]{R.id.ivFavourite, R.id.mark_fav_icon, R.id.mark_fav_text}) {
            assertNull(visible(home, box));
        }
        MenuItem search = shadowOf(home).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("gra", false);
        until(() -> texts(home.getWindow().getDecorView()).contains("Directory contacts (2)"));

        String shown = texts(home.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Gia Grant\n") && shown.contains("Directory contacts (2)"));
        AppStart.show(32, home);
        // the count of the stored contacts found heads their list
        View stored = home.findViewById(R.id.exchange_contact_layout);
        // The contact label must sit at the very top of the stored-contacts block, so that the
        // count heads that list.
        assertEquals(PhoneScreenLayoutTest.top(stored), PhoneScreenLayoutTest.top(stored.findViewById(R.id.contact_label)));
        // a person found opens at a tap
        ViewGroup found = home.findViewById(R.id.exchange_search_contact_layout).findViewById(R.id.lvContacts);
        tap(PhoneScreenLayoutTest.whole(row(found, "Gia Grant").findViewById(R.id.contact_Content)));
        Activity person = start(nextStarted(AncillaryActivity.class));
        assertEquals("Gia Grant", ((TextView) person.findViewById(R.id.tvName)).getText().toString());
        RecordWrapper phones = RecordWrapper.create();
        // The record is queried by Gil Gray's number without its plus sign. Its contact id must be
        // the _id of the stored contact named Gil Gray, so that person's number is kept with a
        // stored contact.
        assertTrue(phones.query("data1=?", new String[]{"15550100888"}, null));
        assertEquals(stored("Gil Gray", "_id"), phones.getContactId());
    }

    @Test
    public void aTapOnALetterScrollsTheListToItsFirstContactOrTheNextThatHasOneAndContactsTickedInBlockCallersPickerAreBlocked() throws Exception {
        String[] names = {"Ada Ames", "Bob Baker", "Cy Cole", "Dee Dunn", "Fay Ford", "Gus Gray", "Hal Hunt", "Ivy Ives",
                "Kim Kerr", "Lou Lane", "Max Moss", "Ned Nash", "Pat Post", "Ray Reed", "Sue Shaw", "Tom Todd"};
        for (int i = 0; i < names.length; i++) {
            // The numbers run from +15550107110 for i = 0 to +15550107125 for i = 15, so each of
            // the 16 contacts has its own number.
            addContact(names[i], "+155501071" + (10 + i));
        }
        until(() -> names().startsWith("Ada Ames\n"));
        AppStart.show(38, home);
        ViewGroup letters = (ViewGroup) visible(home, R.id.tab_buttons);
        // Child 0 of the index is "#", so a letter's child is its distance from 'A' plus one: 'F'
        // gives 6.
        tap(letters.getChildAt('F' - 'A' + 1)); // "F", after "#"
        assertTrue(names(), names().startsWith("Fay Ford\n"));
        tap(letters.getChildAt(1)); // "A"
        assertTrue(names(), names().startsWith("Ada Ames\n"));
        // No name starts with E, so tapping E (child 5) must scroll to Fay Ford, the next letter
        // that has a contact.
        tap(letters.getChildAt('E' - 'A' + 1)); // no contact: the next letter that has one
        assertTrue(names(), names().startsWith("Fay Ford\n"));
        AppStart.show(39, home);

        // two of them ticked in Block callers' picker (its person icon) and DONE are blocked: stored (once the server has
        // taken them) and listed
        Activity blocked = openBlockCallers();
        tap(blocked.findViewById(R.id.pic_contact_icon));
        Activity picker = start(nextStarted(SearchContactActivity.class));
        for (String name : new String[]{"Bob Baker", "Cy Cole"}) {
            tap(row((ViewGroup) visible(picker, R.id.lvContacts), name).findViewById(R.id.contact_Content));
        }
        tap(visible(picker, R.id.done));
        // The blocked numbers are counted per line, by the row id of the line's identity.
        long lineId = line.identity().getRowId();
        ViewGroup list = blocked.findViewById(R.id.block_contacts_list);
        // Blocking waits on the server, so both the stored count and the listed rows are polled
        // until each reaches 2.
        until(() -> BlockedNumbers.countFor(lineId) == 2 && list.getChildCount() == 2);
        AppStart.show(41, blocked);
        assertTrue(texts(list), BlockedNumbers.countFor(lineId) == 2 && texts(list).contains("Bob Baker") && texts(list).contains("Cy Cole"));
    }

    /** A number typed with a dash in Block callers' field lists the contact that has it, for a tap to block. */
    @Test
    public void aNumberTypedWithADashInBlockCallersFindsTheContactThatHasIt() throws Exception {
        addContact("Bob Baker", "+15550107002");
        until(() -> names().equals("Bob Baker\n"));
        Activity blocked = openBlockCallers();
        ((EditText) blocked.findViewById(R.id.enter_number)).setText("555-0107");
        ViewGroup found = blocked.findViewById(R.id.cnm_contacts_auto_search_list);
        until(() -> texts(found).contains("Bob Baker"));
        assertTrue(texts(found), texts(found).contains("Bob Baker"));
    }

    /** The dialer's hidden code that clears the contacts takes their numbers away with them. */
    @Test
    public void theDialersClearContactsCodeTakesTheContactsNumbersToo() throws Exception {
        addContact("Ada Lovelace", "+15550107001");
        until(() -> names().equals("Ada Lovelace\n"));
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(0, false); // the calls tab, with its dial pad button
        click(await(home, R.id.rlCallButton));
        Activity dialer = start(nextStarted(DialerActivity.class));
        // The keys are pressed in the order #, #, 3, 3, 5, 2, #, #, each with a plain click.
        for (int key : new int[]{R.id.dialer_button_pound, R.id.dialer_button_pound, R.id.dialer_button_3, R.id.dialer_button_3,
                R.id.dialer_button_5, R.id.dialer_button_2, R.id.dialer_button_pound, R.id.dialer_button_pound}) {
            dialer.findViewById(key).performClick();
        }
        // Both the contact row and any record ending in its number must be gone, so clearing the
        // contacts leaves no number behind.
        assertEquals(-1, stored("Ada Lovelace", "_id"));
        assertFalse(RecordWrapper.create().query("data1 like ?", new String[]{"%5550107001"}, null));
    }

    /** Home's line settings, their call settings and Block callers, as the user taps through them. */
    private Activity openBlockCallers() throws InterruptedException {
        // Home is paused after the tap, as it would be when another activity covers it; each later
        // start then picks up the activity that the previous tap launched.
        tap(home.findViewById(R.id.parent_connectivity_tag));
        homeScreen.pause();
        start(nextStarted(IdentitySettingActivity.class));
        SettingActivity calls = (SettingActivity) start(nextStarted(IdentityCallSettingActivity.class));
        // The Block callers item may lie below the visible part of the call settings, so it is
        // scrolled into view before it is tapped.
        tap(scrollTo(calls.findControlById(SettingItem.IdentityBlockCallers)));
        return start(nextStarted(IdentityBlockCallersSettings.class));
    }

    /** A person of the directory as the people search answers it. */
    private static JsonObject person(String name, String number) {
        // The person has a single business phone, built in the shape that GraphServer.addPerson is
        // given in the Exchange test.
        JsonObject phone = new JsonObject();
        phone.addProperty("type", "business");
        phone.addProperty("number", number);
        JsonArray phones = new JsonArray();
        phones.add(phone);
        JsonObject person = new JsonObject();
        person.addProperty("displayName", name);
        person.add("phones", phones);
        return person;
    }

    private void addContact(String name, String number) throws Exception {
        Activity editor = newContact(name, number);
        // Saving must finish the editor. Home was paused in newContact, so it is resumed here to
        // get back to the list.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());
        homeScreen.resume();
    }

    /** The editor of a new contact opened from the contacts tab's menu, with its name and first number typed. */
    private Activity newContact(String name, String number) throws Exception {
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(R.id.menu_add_contacts));
        // Home is paused before the editor starts, as it would be when the editor covers it.
        homeScreen.pause();
        Activity editor = start(nextStarted(AncillaryActivity.class));
        type(editor, R.id.contact_edit_name, name);
        ((EditText) ((LinearLayout) editor.findViewById(R.id.contact_edit_items)).getChildAt(0).findViewById(R.id.contact_item_phone)).setText(number);
        return editor;
    }

    /** The names the contacts list shows, a line each. */
    private String names() {
        StringBuilder names = new StringBuilder();
        ViewGroup list = (ViewGroup) visible(home, R.id.lvContacts);
        // When no list is visible the loop never runs and the result is an empty string, so the
        // callers' polls keep waiting instead of failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText()).append('\n');
        }
        return names.toString();
    }

    /** The A-Z index beside the list: #, A to Z each whole and as tall as its letter. */
    private void assertIndexReadable() {
        // 27 children: "#" at index 0, then A to Z at 1 to 26. Each must be whole on screen and at
        // least as tall as one line of its text.
        for (int letter = 0; letter < 27; letter++) {
            TextView index = (TextView) ((ViewGroup) visible(home, R.id.tab_buttons)).getChildAt(letter);
            assertTrue(index.getText() + " " + index.getHeight(), PhoneScreenLayoutTest.whole(index).getHeight() >= index.getLineHeight());
        }
    }

    private View row(String name) {
        return row((ViewGroup) visible(home, R.id.lvContacts), name);
    }

    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched on the name followed by a newline, so a name is never matched by a
            // longer name that starts with it. A name that is not listed fails the test.
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** A column of the stored contact with this name, -1 when there is none. */
    private int stored(String name, String column) {
        // ANY_VISIBILITY_URI is queried, so hidden contacts are found too. The first matching row
        // wins, and the column is read as an int.
        try (Cursor c = line.app.getContentResolver().query(ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI,
                new String[]{column}, "display_name=?", new String[]{name}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void aNumberRowDeletedInTheEditorTakesItsOwnNumberAway() throws Exception {
        // The first number is typed in a formatted way; the detail screen is later expected to
        // show its digits run together as 5550107002.
        Activity editor = newContact("Bob Baker", "(555) 010-7002");
        LinearLayout rows = editor.findViewById(R.id.contact_edit_items);
        tap(editor.findViewById(R.id.contact_edit_add_phone));
        ((EditText) rows.getChildAt(1).findViewById(R.id.contact_item_phone)).setText("+1 555 010 7099");
        AppStart.show(38, editor);
        tap(rows.getChildAt(1).findViewById(R.id.contact_item_delete));
        AppStart.show(39, editor);
        // Here the save is a tap on the visible menu_save view, where addContact clicks the menu
        // item through the shadow instead.
        tap(visible(editor, R.id.menu_save));
        homeScreen.resume();
        until(() -> names().equals("Bob Baker\n"));
        tap(row("Bob Baker").findViewById(R.id.contact_Content));
        String shown = texts(start(nextStarted(AncillaryActivity.class)).getWindow().getDecorView());
        // The number of the deleted row, ending in 7099, must be gone, while the first number
        // stays.
        assertTrue(shown, shown.contains("5550107002") && !shown.contains("7099"));
    }
}
