/*
 * Drives the contacts provider through the resolver: single inserts, visibility filtering, phone
 * data rows, sync batches through bulkInsert, and change notifications that are held back while an
 * import runs. Each test writes contacts through insertContact or bulkInsert and reads them back
 * with plain selections on the provider's URIs. The identity values written into the rows, 1 or 4,
 * decide what the identity selections return. tearDown drops the shared helpers so every test
 * starts with an empty database.
 */
package com.sydera.myids.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderTestSupport.register(ContactsContentProvider.class, ContactsContentProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        ProviderTestSupport.forgetHelpers();
    }

    /**
     * Writes one contact for identity 1 with the given visibility and returns its row id from the
     * URI the insert hands back.
     */
    private long insertContact(String name, boolean visible) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("in_visible_group", visible);
        values.put("identity", 1L);
        Uri row = resolver.insert(ContactsContentProvider.ContactsUris.CONTACTS_URI, values);
        return Long.parseLong(row.getLastPathSegment());
    }

    @Test
    public void contactIsLinkedToItsIdentityAndGetsSortKeyLookupAndPhotoSymbol() {
        long id = insertContact("Jane Mary Doe", true);

        // Besides what was written, the row carries values the provider derived on insert: the
        // sort key is the display name upper-cased, the lookup key is 32 characters long and
        // photo_uri holds the single letter M.
        Cursor c = resolver.query(ContactsContentProvider.ContactsUris.CONTACTS_URI,
                new String[]{"contacts._id", "sort_key", "lookup", "photo_uri", "identity"},
                "identity=?", new String[]{"1"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(id, c.getLong(0));
        assertEquals("JANE MARY DOE", c.getString(1));
        assertEquals(32, c.getString(2).length());
        assertEquals("M", c.getString(3));
        assertEquals(1, c.getLong(4));
        c.close();
    }

    @Test
    public void hiddenContactsAreLeftOutUnlessVisibilityIsNotAsked() {
        insertContact("Shown", true);
        insertContact("Hidden", false);

        // The plain contacts URI leaves out the contact stored with in_visible_group false, so one
        // of the two rows comes back.
        Cursor c = resolver.query(ContactsContentProvider.ContactsUris.CONTACTS_URI, new String[]{"display_name"},
                null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // ANY_VISIBILITY_URI drops that filter and returns both rows.
        c = resolver.query(ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI, new String[]{"display_name"},
                null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void phoneRowGetsItsNormalNumberMarksTheContactAndIsFoundByNumber() {
        long id = insertContact("Jane Doe", true);

        // A phone data row is tied to its contact by contact_id; data1 holds the number as typed
        // and data2 the phone type.
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", "+1 (555) 000-1111");
        phone.put("data2", 2);
        resolver.insert(ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI, phone);

        // Adding a phone row sets has_phone_number to 1 on the owning contact.
        Cursor c = resolver.query(Uri.withAppendedPath(ContactsContentProvider.ContactsUris.CONTACTS_URI, String.valueOf(id)),
                new String[]{"has_phone_number"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();

        // The filter URI is given the compact +15550001111 yet finds the row stored as +1 (555)
        // 000-1111, so matching uses a normalized number while data1 still returns the text as
        // typed.
        c = resolver.query(Uri.withAppendedPath(ContactsContentProvider.ContactsUris.PHONES_FILTER_URI, "+15550001111"),
                new String[]{"contact_id", "data1"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(id, c.getLong(0));
        assertEquals("+1 (555) 000-1111", c.getString(1));
        c.close();
    }

    @Test
    public void aSyncBatchIsWrittenWholeWithLinksAndPhoneNumbers() {
        // Two full entries for identity 4 from the Exchange source, plus one empty entry, make a
        // batch of three.
        ContentValues[] contacts = new ContentValues[3];
        for (int i = 0; i < 2; i++) {
            contacts[i] = new ContentValues();
            contacts[i].put("display_name", "Person " + i);
            contacts[i].put("in_visible_group", true);
            contacts[i].put("identity", 4L);
            contacts[i].put("source", "Exchange");
        }
        // An empty entry is skipped and not counted.
        contacts[2] = new ContentValues();
        assertEquals(2, resolver.bulkInsert(ContactsContentProvider.ContactsUris.CONTACTS_URI, contacts));

        // The identity-contact URI is queried for identity 4; two rows show both contacts were
        // linked to it, and the source column was kept.
        Cursor c = resolver.query(ContactsContentProvider.ContactsUris.IDENTITY_CONTACT_URI,
                new String[]{"contacts._id", "source"}, "identity=?", new String[]{"4"}, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        long first = c.getLong(0);
        assertEquals("Exchange", c.getString(1));
        c.close();

        // The phone row is written without a mimetype; the read-back below shows the phones URI
        // fills in the phone item type.
        ContentValues phone = new ContentValues();
        phone.put("contact_id", first);
        phone.put("data1", "+1 555 000 2222");
        assertEquals(1, resolver.bulkInsert(ContactsContentProvider.ContactsUris.PHONES_URI, new ContentValues[]{phone}));

        // Phone rows can be selected by their contact's identity, here 4.
        c = resolver.query(ContactsContentProvider.ContactsUris.PHONES_URI, new String[]{"contact_id", "mimetype"},
                "identity=?", new String[]{"4"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(first, c.getLong(0));
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, c.getString(1));
        c.close();
    }

    @Test
    public void updatesAreAnnouncedExceptWhileAnImportRuns() {
        long id = insertContact("Jane Doe", true);
        long identity = com.sydera.myids.app.MyIDsApplication.getActiveIdentityId();
        // Robolectric's shadow resolver records every notifyChange, which lets the test see
        // whether an update was announced.
        org.robolectric.shadows.ShadowContentResolver shadow = org.robolectric.Shadows.shadowOf(resolver);
        ContentValues star = new ContentValues();
        star.put("starred", 1);

        // With the import flag set for the active identity, the update still changes one row but
        // sends no notification; the list is cleared first because the earlier insert may have
        // added entries.
        com.sydera.myids.app.MyIDsApplication.getSettingsStore().setImportInProgress(identity, true);
        shadow.getNotifiedUris().clear();
        assertEquals(1, resolver.update(ContactsContentProvider.ContactsUris.CONTACTS_URI, star, "_id=?",
                new String[]{String.valueOf(id)}));
        assertTrue(shadow.getNotifiedUris().isEmpty());

        // Once the flag is cleared, the same update announces CONTACTS_URI, and it is the first
        // entry since nothing was recorded after the clear.
        com.sydera.myids.app.MyIDsApplication.getSettingsStore().setImportInProgress(identity, false);
        assertEquals(1, resolver.update(ContactsContentProvider.ContactsUris.CONTACTS_URI, star, "_id=?",
                new String[]{String.valueOf(id)}));
        assertEquals(ContactsContentProvider.ContactsUris.CONTACTS_URI, shadow.getNotifiedUris().get(0).uri);
    }
}
