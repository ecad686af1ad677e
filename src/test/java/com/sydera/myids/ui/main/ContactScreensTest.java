/*
 * Walks an identity's contact screens with Robolectric. One contact is written straight into the
 * app's records, opened on AncillaryActivity, starred and deleted from its menu. Another is
 * created from the contacts tab with two numbers and renamed. Exchange contacts are synced from a
 * Graph server, device contacts are imported through ImportContactsActivity, and the empty tab and
 * the search sections have their layout checked. Results are read back through
 * ContactsContentProvider: the two stored helpers match sync2 against Graph ids or person names,
 * and sync4 against device contact ids.
 */
package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.Window;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sydera.graphserver.GraphServer;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.ExchangeContactsTest;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.DeviceContacts;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.contact.ContactRecord;
import app.contact.Identity;
import app.contact.RecordWrapper;

/** App contacts of the identity: added and renamed, made a favourite and deleted from their screens; Exchange and device contacts of the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    /**
     * Shared by the tests that reach Home through line.home(); tearDown stops it after every test,
     * whether or not the test used it.
     */
    private final StartedLine line = new StartedLine();

    @After
    public void tearDown() throws Exception {
        line.stop();
        MainUiHost.forget();
    }

    @Test
    public void aContactIsShownMadeAFavouriteAndDeletedFromItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainUiHost.configuredIdentity("Work", "15551230000");
        ContactRecord contact = new ContactRecord();
        contact.setIconPath("Carol Cole");
        // insert must succeed before getId gives the row id that both the phone row and the
        // screen's ContactID extra refer to.
        assertTrue(contact.insert());
        long contactId = contact.getId();
        RecordWrapper phone = RecordWrapper.create();
        // The Phone item type, together with the contact id, ties this data row to the contact as
        // its number.
        phone.setMimeType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.setContactId(contactId);
        phone.setPhoneNumber("+15550100333");
        phone.insert();

        // The SwapFragment extra picks the contact view, and ContactID picks which contact it
        // shows.
        AncillaryActivity screen = Robolectric.buildActivity(AncillaryActivity.class,
                new Intent(app, AncillaryActivity.class).putExtra("SwapFragment", AncillaryActivity.SWAP_CONTACT_VIEW)
                        .putExtra("ContactID", contactId)).setup().get();
        MainUiHost.settle(300);
        assertEquals("Carol Cole", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        // The favourite tap must store starred as 1, read back by _id through the any-visibility
        // URI; try-with-resources closes the cursor.
        screen.findViewById(R.id.ibFavourite).performClick();
        try (Cursor c = app.getContentResolver().query(ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI,
                new String[]{"starred"}, "_id=?", new String[]{String.valueOf(contactId)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }

        // A RoboMenuItem carries only the item id, enough to drive the activity's menu handler
        // without inflating a menu.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.delete_contact));
        // The confirmation is the appcompat dialog, so the latest dialog is cast to that class
        // before its positive button is clicked.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainUiHost.settle(300);

        // After the confirmed delete, loading by the old id fails, and the screen finishes itself.
        assertFalse(new ContactRecord().loadById(contactId));
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aContactIsAddedFromTheContactsTabWithTwoNumbersAndRenamedOnItsOpenScreen() throws Exception {
        // Page 2 of the view pager is the contacts tab, also used by the other tests here; false
        // switches without a scroll animation.
        HomeActivity home = line.home().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        UserSteps.tap(UserSteps.await(home, R.id.btContactsImport));
        // The editor is built from the intent the tap started, taken with nextStarted.
        Activity editor = UserSteps.start(UserSteps.nextStarted(AncillaryActivity.class));
        UserSteps.type(editor, R.id.contact_edit_name, "Dana Diaz");
        // Adding a phone makes a second number row, so the rows container holds two children when
        // the numbers are typed below.
        UserSteps.tap(editor.findViewById(R.id.contact_edit_add_phone));
        LinearLayout rows = editor.findViewById(R.id.contact_edit_items);
        AppStart.show(40, editor);
        // a number row shows the number's field, by its hint, and the number's own choices, each with its words
        assertEquals("Phone number\nHome\nDefault identity\nAsk every time\n", fields(rows.getChildAt(0)));
        ((EditText) rows.getChildAt(0).findViewById(R.id.contact_item_phone)).setText("+15550104444");
        ((EditText) rows.getChildAt(1).findViewById(R.id.contact_item_phone)).setText("+15550105555");
        // Save is the editor's menu item; the editor finishing shows the save went through.
        UserSteps.tap(UserSteps.visible(editor, R.id.menu_save));
        assertTrue(editor.isFinishing());

        RecordWrapper phones = RecordWrapper.create();
        // The LIKE pattern takes both new numbers, and ordering by data1 puts +15550104444 before
        // +15550105555.
        assertTrue(phones.query("data1 LIKE ?", new String[]{"+1555010%"}, "data1"));
        assertEquals("+15550104444", phones.getData1());
        long contactId = phones.getContactId();
        assertTrue(phones.moveToNext());
        assertEquals("+15550105555", phones.getData1());
        // Both numbers carry the same contact id, so one contact was saved with two numbers, not
        // two contacts.
        assertEquals(contactId, phones.getContactId());

        // its row opens its screen, whose edit button renames it; the screen, still open, shows the new name
        UserSteps.until(() -> UserSteps.texts(home.getWindow().getDecorView()).contains("Dana Diaz"));
        // Dana Diaz is then the tab's only contact, so the first visible row content is hers.
        UserSteps.tap(UserSteps.visible(home, R.id.lvContacts).findViewById(R.id.contact_Content));
        Activity contact = UserSteps.start(UserSteps.nextStarted(AncillaryActivity.class));
        // Edit opens a third AncillaryActivity while the contact screen stays open below it.
        UserSteps.tap(UserSteps.visible(contact, R.id.ibEdit));
        Activity edit = UserSteps.start(UserSteps.nextStarted(AncillaryActivity.class));
        assertEquals("Dana Diaz", ((EditText) edit.findViewById(R.id.contact_edit_name)).getText().toString());
        UserSteps.type(edit, R.id.contact_edit_name, "Dana Dorsey");
        UserSteps.tap(UserSteps.visible(edit, R.id.menu_save));
        // The still-open contact screen must show the new name after the save, without being
        // started again.
        assertEquals("Dana Dorsey", ((TextView) contact.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void exchangeContactsAreSyncedWhenTheContactsTabSwitchesToExchange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // addContact returns the Graph id that stored later matches against sync2.
        GraphServer graph = ExchangeContactsTest.graph();
        String ann = graph.addContact(graphContact("Erin Ellis", "+15550100666"));
        String bob = graph.addContact(graphContact("Finn Ford", "+15550100777"));
        MainUiHost.configuredIdentity("Work", "15551230000");
        // what the work account's sign-in leaves
        MyIDsApplication.getMainConfig().getSettings().setSessionKey("test-access-token");
        // The session key and the modern-auth flag stand for a completed work sign-in, which the
        // Exchange menu action needs.
        MyIDsApplication.getMainConfig().getSettings().saveModernAuthEnabled(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        MainUiHost.settle(500);

        // the contacts tab, and its menu's "use Exchange"
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Rebuilding the options menu after the page change brings in the contacts tab's items, so
        // menu_use_exchange can be found.
        home.invalidateOptionsMenu();
        MainUiHost.settle(300);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(R.id.menu_use_exchange));
        // Polls for at most 100 rounds of 100 ms, about 10 s, until both Graph contacts are
        // stored.
        for (int i = 0; i < 100 && (stored(ann) == 0 || stored(bob) == 0); i++) {
            MainUiHost.settle(100);
        }

        // Each Graph contact is stored exactly once, not zero times or twice.
        assertEquals(1, stored(ann));
        assertEquals(1, stored(bob));

        // the people search of the contacts tab
        graph.addPerson(graphContact("Gil Gray", "+15550100888"));
        graph.addPerson(graphContact("Gia Grant", "+15550100999"));
        MenuItem search = shadowOf(home).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("gra", false);
        // Advances the main looper by 3 s so that work the search has delayed runs before the
        // polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 100 && (stored("Gil Gray") == 0 || stored("Gia Grant") == 0); i++) {
            MainUiHost.settle(100);
        }
        // People found by the search are stored with their name in sync2, so they are counted by
        // name.
        assertEquals(1, stored("Gil Gray"));
        assertEquals(1, stored("Gia Grant"));
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoDeviceContactsAreImportedFromTheContactsTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // add returns each device contact's id, which an imported app contact keeps in sync4.
        DeviceContacts device = DeviceContacts.install();
        long hana = device.add("Hana Hill", "+15550101111");
        long ivan = device.add("Ivan Ito", "+15550102222");
        Identity line = MainUiHost.configuredIdentity("Work", "15551230000");
        line.setContactsAllowImportNative(true); // as the server provisions the line
        // The flag only takes effect once written back by row id, and it is set before Home is
        // built.
        line.updateById(line.getRowId());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        MainUiHost.settle(500);

        // the contacts tab's menu "Import contacts" lists the device's contacts; select all, import
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        home.invalidateOptionsMenu();
        MainUiHost.settle(300);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(R.id.menu_import_contacts));
        ImportContactsActivity importer = Robolectric.buildActivity(ImportContactsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View rows = importer.findViewById(R.id.lvImport);
        // The device list loads in the background, so it is polled until the second name appears.
        for (int i = 0; i < 100 && !UserSteps.texts(rows).contains("Ivan Ito"); i++) {
            MainUiHost.settle(100);
        }
        // Exactly two rows, in name order, and nothing else in the list's text.
        assertEquals("Hana Hill\nIvan Ito\n", UserSteps.texts(rows));
        AppStart.show(41, importer);
        // the bar on top, the filter under it by its hint
        EditText filter = importer.findViewById(R.id.etSearch);
        // A top of 0 puts the app bar at the very top of the activity's layout.
        assertEquals(0, importer.findViewById(R.id.appbar).getTop());
        assertEquals("Search contacts", filter.getHint().toString());
        // a row is as tall as its picture, not a stack of its views
        assertTrue(((ViewGroup) rows).getChildAt(0).getHeight() <= 64 * importer.getResources().getDisplayMetrics().density);
        importer.findViewById(R.id.tvSelectAll).performClick();
        importer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                ((Toolbar) importer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_import));
        // Importing from the toolbar menu closes the importer.
        assertTrue(importer.isFinishing());
        for (int i = 0; i < 100 && !UserSteps.texts(home.getWindow().getDecorView()).contains("Ivan Ito"); i++) {
            MainUiHost.settle(100);
        }

        // Each device contact gives exactly one app contact.
        assertEquals(1, stored(hana));
        assertEquals(1, stored(ivan));
        RecordWrapper phones = RecordWrapper.create();
        assertTrue(phones.query("data1 LIKE ?", new String[]{"+1555010%"}, "data1"));
        ContactRecord contact = new ContactRecord();
        assertEquals("+15550101111", phones.getData1());
        // Ordering by data1 puts Hana's number first; the subtitle of the contact that owns it
        // holds the name imported with it.
        assertTrue(contact.loadById(phones.getContactId()));
        assertEquals("Hana Hill", contact.getSubtitle());
        assertTrue(phones.moveToNext());
        assertEquals("+15550102222", phones.getData1());
        assertTrue(contact.loadById(phones.getContactId()));
        assertEquals("Ivan Ito", contact.getSubtitle());
        // Home's contact list must show both imported names after the import.
        String list = UserSteps.texts(UserSteps.visible(home, R.id.lvContacts));
        assertTrue(list, list.contains("Hana Hill") && list.contains("Ivan Ito"));
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEmptyTabsLettersTheSearchsSectionsAndARowsDeleteCanBeRead() throws Exception {
        GraphServer graph = ExchangeContactsTest.graph();
        // The person is added before Home starts, so the later search for "gra" has a hit.
        graph.addPerson(graphContact("Gil Gray", "+15550100888"));
        HomeActivity home = line.home().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        home.invalidateOptionsMenu();
        MainUiHost.settle(300);
        AppStart.show(45, home);
        // the empty tab's A-Z letters, each whole and as tall as its letter
        ViewGroup letters = (ViewGroup) UserSteps.visible(home, R.id.tab_buttons);
        // For each letter, the failure message gives the letter and its size, and the checked
        // height must reach at least one line of its text.
        for (int i = 0; i < letters.getChildCount(); i++) {
            TextView letter = (TextView) letters.getChildAt(i);
            assertTrue(letter.getText() + " " + letter.getWidth() + "x" + letter.getHeight(), PhoneScreenLayoutTest.whole(letter).getHeight() >= letter.getLineHeight());
        }
        // the empty tab's two pictures show their art
        for (int picture : new int[]{R.id.no_contact_arrow, R.id.no_contact_image}) {
            assertTrue(home.getResources().getResourceEntryName(picture), ((ImageView) PhoneScreenLayoutTest.whole(UserSteps.visible(home, picture))).getDrawable() != null);
        }

        // a number row's delete says what it does
        UserSteps.tap(UserSteps.await(home, R.id.btContactsImport));
        Activity editor = UserSteps.start(UserSteps.nextStarted(AncillaryActivity.class));
        AppStart.show(46, editor);
        // A new contact's editor opens with one number row, at index 0, whose delete button is
        // read here.
        View delete = ((LinearLayout) editor.findViewById(R.id.contact_edit_items)).getChildAt(0).findViewById(R.id.contact_item_delete);
        assertEquals("Delete", PhoneScreenLayoutTest.whole(delete).getContentDescription());
        // The editor is finished so that the following steps act on Home's menu.
        editor.finish();

        // the people search of Exchange contacts: the empty stored section is just its heading
        MyIDsApplication.getMainConfig().getSettings().saveModernAuthEnabled(true);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(R.id.menu_use_exchange));
        MenuItem search = shadowOf(home).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("gra", false);
        UserSteps.until(() -> UserSteps.texts(home.getWindow().getDecorView()).contains("Gil Gray\n"));
        AppStart.show(47, home);
        View stored = home.findViewById(R.id.exchange_contact_layout);
        // No Exchange contact is stored, so the stored section's text is only its heading with a
        // count of 0.
        assertEquals("Stored contacts (0)\n", UserSteps.texts(stored));
        // The section is exactly as tall as its label: none of its other views takes up height.
        assertEquals(stored.findViewById(R.id.contact_label).getHeight(), stored.getHeight());
    }

    /** The fields (their text, else their hint), the choices (their words) and the images without art shown under this view, a line each. */
    private static String fields(View view) {
        // A hidden view gives an empty string, so nothing under it is listed either.
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field gives its hint instead: a blank number field gives "Phone number\n",
            // as the editor check above expects.
            return (field.length() > 0 ? field.getText() : field.getHint()) + "\n";
        }
        if (view instanceof Spinner) {
            return ((Spinner) view).getSelectedItem() + "\n";
        }
        if (view instanceof ImageView) {
            // An image with a drawable adds nothing; only one without art is listed, as "an empty
            // box".
            return ((ImageView) view).getDrawable() == null ? "an empty box\n" : "";
        }
        StringBuilder shown = new StringBuilder();
        // A view that is not a group, such as a plain TextView, skips the loop and gives an empty
        // string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown.append(fields(((ViewGroup) view).getChildAt(i)));
        }
        return shown.toString();
    }

    /**
     * Builds the Graph contact JSON: displayName, and businessPhones as an array holding one
     * number.
     */
    private static JsonObject graphContact(String name, String phone) {
        JsonObject contact = new JsonObject();
        contact.addProperty("displayName", name);
        JsonArray phones = new JsonArray();
        phones.add(phone);
        contact.add("businessPhones", phones);
        return contact;
    }

    /** The app's contacts imported from that device contact. */
    private static int stored(long deviceId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI, null, "sync4=?", new String[]{String.valueOf(deviceId)}, null)) {
            // A null cursor counts as 0 matches.
            return c == null ? 0 : c.getCount();
        }
    }

    /** The app's contacts, searched ones too, synced from that Graph contact (its id, or a person's name). */
    private static int stored(String graphId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI, null, "sync2=?", new String[]{graphId}, null)) {
            // Graph contacts are matched by their Graph id in sync2, and people from the search by
            // their name.
            return c == null ? 0 : c.getCount();
        }
    }
}
