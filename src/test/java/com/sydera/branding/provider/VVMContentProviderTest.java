/*
 * Robolectric tests of VVMContentProvider and MessageRecord on the voicemail database. A voicemail
 * saved with MessageRecord is read back joined to its recipient contact; greetings are inserted,
 * found and deleted through the provider's URIs; an upgrade from schema 7 keeps stored voicemail;
 * and a caller from another package is refused. setUp registers the provider under its authority
 * with the app's own package as caller and initialises AppConfig. tearDown forgets the database
 * helpers after each test.
 */
package com.sydera.branding.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VVMContentProviderTest {

    private Context context;
    private ContentResolver resolver;
    private VVMContentProvider provider;

    @Before
    public void setUp() {
        // The resolver's UriContract queries reach this instance because it is registered under
        // this authority.
        provider = Robolectric.buildContentProvider(VVMContentProvider.class)
                .create("com.sydera.multilineforintune.vvm.providers").get();
        // With the app's own package as caller, the provider serves the requests; the last test
        // swaps in another package.
        Shadows.shadowOf(provider).setCallingPackage("com.sydera.multilineforintune");
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // As the application's start does before voicemail records are used.
        app.branding.AppConfig.getInstance().init(context, null);
    }

    @After
    public void tearDown() throws Exception {
        com.sydera.myids.provider.ProviderTestSupportAccess.forgetHelpers();
    }

    @Test
    public void voicemailIsStoredInTheSharedDatabaseAndReadWithItsCallersContact() {
        // The recipient contact lives in the messaging table of the same file.
        SQLiteDatabase db = VvmDatabaseHelper.getInstance(context).getDatabase(true);
        ContentValues recipient = new ContentValues();
        recipient.put("identity_id", 1);
        recipient.put("contact_id", 77);
        recipient.put("phone_number", "5550001111");
        recipient.put("display_name", "Jane Doe");
        recipient.put("profile_pic", "J");
        recipient.put("e164_phone_number", "+15550001111");
        // The row id returned by insert links the voicemail to this contact.
        long recipientId = db.insert("MMLRecipientContacts", null, recipient);

        MessageRecord message = new MessageRecord();
        message.setIdentity(1);
        message.setUid(501);
        message.setMessageId("msg-501");
        // Type 5 and identity 1 are what loadWhere selects on below.
        message.setType(5);
        message.setDuration(12);
        message.setCallbackNumber("+15550001111");
        message.setUrgent(true);
        message.setRecipientContactId(recipientId);
        assertTrue(message.insertRow());
        assertTrue(message.getUriId() > 0);

        MessageRecord read = new MessageRecord();
        assertTrue(read.loadWhere("type=? AND identity=?", new String[]{"5", "1"}, null));
        assertEquals(501, read.getUid());
        assertEquals("msg-501", read.getMessageId());
        assertTrue(read.isUrgent());
        assertFalse(read.isRead());
        // The contact fields come back under the record's own names: contact_id 77 as the contact
        // id, display_name as the alias, phone_number as the label and profile_pic as the note.
        assertEquals(77, read.getContactId());
        assertEquals("Jane Doe", read.getAlias());
        assertEquals("5550001111", read.getLabel());
        assertEquals("J", read.getNote());
        // closeCursor releases the cursor that loadWhere read from.
        read.closeCursor();

        // Marking it read writes only the changed column.
        MessageRecord update = new MessageRecord();
        update.setRead(true);
        // One row matches. Duration still reads 12 below, so the update left alone the columns it
        // wasn't given.
        assertEquals(1, update.updateWhere("uid=? AND identity=?", new String[]{"501", "1"}));
        Cursor c = resolver.query(VVMContentProvider.UriContract.MESSAGE_URI, new String[]{"read", "duration"},
                "uid=?", new String[]{"501"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(12, c.getInt(1));
        c.close();
    }

    @Test
    public void greetingsAreInsertedSearchedAndDeleted() {
        ContentValues greeting = new ContentValues();
        greeting.put("identity", 1);
        greeting.put("greeting_name", "Out of office");
        greeting.put("type", 2);
        Uri row = resolver.insert(VVMContentProvider.UriContract.GREETING_URI, greeting);
        // The returned URI ends in the new row's id, which is used later for the delete and for
        // the row query.
        assertTrue(Long.parseLong(row.getLastPathSegment()) > 0);

        // The search URI matches part of the name, office; the lookup URI below takes the whole
        // name.
        Cursor c = resolver.query(Uri.withAppendedPath(VVMContentProvider.UriContract.GREETING_SEARCH_URI, "office"),
                new String[]{"_id", "greeting_name"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        c = resolver.query(Uri.withAppendedPath(VVMContentProvider.UriContract.GREETING_LOOKUP_URI, "Out of office"),
                new String[]{"type"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();

        assertEquals(1, resolver.delete(VVMContentProvider.UriContract.GREETING_URI, "identity=? AND _id=?",
                new String[]{"1", row.getLastPathSegment()}));
        // Querying the deleted row's own URI gives an empty cursor rather than null.
        c = resolver.query(row, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void anInstallFromBeforeVersion8IsUpgradedPastVersion65AndKeepsItsVoicemail() {
        SQLiteDatabase db = VvmDatabaseHelper.getInstance(context).getDatabase(true);
        MessageRecord message = new MessageRecord();
        message.setIdentity(1);
        message.setUid(601);
        message.setType(5);
        assertTrue(message.insertRow());

        // Upgrades the schema from version 7 to 66 on a database that already holds voicemail 601,
        // which must still load afterwards.
        VvmDatabaseHelper.upgradeSchema(db, 7, 66);

        MessageRecord read = new MessageRecord();
        assertTrue(read.loadWhere("uid=? AND identity=?", new String[]{"601", "1"}, null));
        read.closeCursor();
    }

    @Test
    public void anotherPackageIsRefused() {
        // Another calling package makes the query throw SecurityException.
        Shadows.shadowOf(provider).setCallingPackage("com.example.other");
        try {
            resolver.query(VVMContentProvider.UriContract.GREETING_URI, null, null, null, null);
            fail("another package was served");
        } catch (SecurityException expected) {
        }
    }
}
