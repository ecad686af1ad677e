/*
 * Checks the relationships provider: numbers are normalized on insert, a search finds rows by part
 * of a number, and rows are updated and deleted either through their id URI or by a selection.
 * Every row comes from the insert helper, which fixes identity 1 and one identity number, so each
 * test varies only the device, guest and relation numbers.
 */
package com.sydera.myids.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelationshipsContentProviderTest {

    /**
     * The collection URI; a row's URI is this with its id appended.
     */
    private final Uri relationships = RelationshipsContentProvider.RelationshipsContract.relationshipsUri;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderTestSupport.register(RelationshipsContentProvider.class,
                "com.sydera.multilineforintune.Relationships.providers");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        ProviderTestSupport.forgetHelpers();
    }

    /**
     * Returns the new row's id, read from the last segment of the URI the insert returns.
     */
    private long insert(String device, String guest, String relation) {
        ContentValues values = new ContentValues();
        values.put("identity", 1);
        values.put("device_num", device);
        values.put("guest_num", guest);
        values.put("identity_number", "+1 555 123 0000");
        values.put("relation_num", relation);
        Uri row = resolver.insert(relationships, values);
        return Long.parseLong(row.getLastPathSegment());
    }

    @Test
    public void insertStoresNumbersInTheirNormalFormsAndSearchFindsThem() {
        // Each number is given in a different form, so the read-back shows how each column is
        // normalized.
        long id = insert("+1 (555) 765-4321", "private", "15550001111");

        Cursor c = resolver.query(Uri.withAppendedPath(relationships, String.valueOf(id)),
                new String[]{"device_num", "guest_num", "identity_number", "relation_num"}, null, null, null);
        assertTrue(c.moveToFirst());
        // Device and identity numbers keep digits only, a known guest type is kept as given and
        // the relation number gets its leading +.
        assertEquals("15557654321", c.getString(0));
        assertEquals("private", c.getString(1));
        assertEquals("15551230000", c.getString(2));
        assertEquals("+15550001111", c.getString(3));
        c.close();

        // The fragment 0001111 occurs only in the relation number, so the search finds the row
        // through that column.
        c = resolver.query(Uri.withAppendedPath(RelationshipsContentProvider.RelationshipsContract.searchUri, "0001111"),
                new String[]{"_id"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void rowsAreUpdatedAndDeletedByIdOrSelection() {
        long first = insert("5557654321", "5551112222", "+15550001111");
        insert("5557654321", "5553334444", "+15550002222");

        ContentValues access = new ContentValues();
        access.put("last_access", 42L);
        // The id URI alone limits the update to the first row.
        assertEquals(1, resolver.update(Uri.withAppendedPath(relationships, String.valueOf(first)), access, null, null));

        // A selection on relation_num deletes only the second row, leaving the first with its
        // updated last_access.
        assertEquals(1, resolver.delete(relationships, "relation_num=?", new String[]{"+15550002222"}));
        Cursor c = resolver.query(relationships, new String[]{"_id", "last_access"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(first, c.getLong(0));
        assertEquals(42L, c.getLong(1));
        c.close();

        // Deleting through the id URI removes the last row, so the table is then empty.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(relationships, String.valueOf(first)), null, null));
        c = resolver.query(relationships, null, null, null, null);
        assertFalse(c.moveToFirst());
        c.close();
    }
}
