/*
 * Covers the identities provider: an identity's full life cycle through its row URI, search and
 * sort handling, the separate config table, refusal of unknown URIs and of foreign callers, and
 * the startup pass that removes duplicate numbers. The provider instance is kept from setUp so one
 * test can change the calling package its shadow reports. Rows come from the resolver, except in
 * the duplicate test, which writes straight to the table through the helper.
 */
package com.sydera.myids.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IdentitiesContentProviderTest {

    private ContentResolver resolver;
    private IdentitiesContentProvider provider;

    @Before
    public void setUp() {
        // Keeping the instance lets a test later swap the calling package this provider sees.
        provider = ProviderTestSupport.register(IdentitiesContentProvider.class,
                "com.sydera.multilineforintune.Identities.providers");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        ProviderTestSupport.forgetHelpers();
    }

    @Test
    public void identityIsStoredReadChangedAndRemovedThroughItsUri() {
        ContentValues values = new ContentValues();
        values.put("name", "Work");
        values.put("number", "15551230000");
        // The insert answers with the row's URI; the id in its last segment is positive, and the
        // same URI then serves read, update and delete.
        Uri row = resolver.insert(IdentitiesContentProvider.IdentitiesContract.identitiesUri, values);
        long id = Long.parseLong(row.getLastPathSegment());
        assertTrue(id > 0);

        Cursor c = resolver.query(row, new String[]{"name", "number"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Work", c.getString(0));
        assertEquals("15551230000", c.getString(1));
        c.close();

        ContentValues rename = new ContentValues();
        rename.put("name", "Sales");
        // An update through the row URI needs no selection and changes exactly that row.
        assertEquals(1, resolver.update(row, rename, null, null));
        // Reading through the collection URI with an _id selection confirms the change was stored,
        // not only visible through the row URI.
        c = resolver.query(IdentitiesContentProvider.IdentitiesContract.identitiesUri, new String[]{"name"},
                "_id=?", new String[]{String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Sales", c.getString(0));
        c.close();

        // After the delete the row URI still answers with a cursor, only an empty one.
        assertEquals(1, resolver.delete(row, null, null));
        c = resolver.query(row, null, null, null, null);
        assertFalse(c.moveToFirst());
        c.close();
    }

    @Test
    public void searchMatchesNameOrNumberAndSortsOnlyByKnownColumns() {
        for (String[] identity : new String[][]{{"Work", "15551230000"}, {"Home", "15559870000"}}) {
            ContentValues values = new ContentValues();
            values.put("name", identity[0]);
            values.put("number", identity[1]);
            resolver.insert(IdentitiesContentProvider.IdentitiesContract.identitiesUri, values);
        }

        // The term 987 appears only in Home's number, so the search looks inside numbers as well
        // as names and matches Home alone.
        Cursor c = resolver.query(Uri.withAppendedPath(IdentitiesContentProvider.IdentitiesContract.searchUri, "987"),
                new String[]{"name"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(0));
        c.close();

        // A sort order naming anything but known columns and keywords is dropped, not run.
        c = resolver.query(IdentitiesContentProvider.IdentitiesContract.identitiesUri, new String[]{"name"},
                null, null, "name; DROP TABLE Identities");
        // The query still returns both rows instead of throwing.
        assertEquals(2, c.getCount());
        c.close();
        // Sorted by name descending, Work comes before Home.
        c = resolver.query(IdentitiesContentProvider.IdentitiesContract.identitiesUri, new String[]{"name"},
                null, null, "name DESC");
        c.moveToFirst();
        assertEquals("Work", c.getString(0));
        c.close();
    }

    @Test
    public void configRowsLiveInTheirOwnTable() {
        ContentValues values = new ContentValues();
        values.put("identity_id", 7);
        // The config row is inserted through its own URI, and the returned URI sits under that
        // base, not under the identities one.
        Uri row = resolver.insert(IdentitiesContentProvider.IdentitiesContract.identityConfigUri, values);
        assertTrue(row.toString().startsWith(IdentitiesContentProvider.IdentitiesContract.identityConfigUri + "/"));

        Cursor c = resolver.query(row, new String[]{"identity_id"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(7, c.getInt(0));
        c.close();
        // A single config row reports the bare item MIME type string, with no subtype.
        assertEquals("vnd.android.cursor.item", resolver.getType(row));
    }

    @Test
    public void onlyThisAppMayCallAndUnknownUrisAreRefused() {
        try {
            // A lookup URI accepts no inserts; the provider throws IllegalArgumentException for
            // it.
            resolver.insert(IdentitiesContentProvider.IdentitiesContract.lookupUri, new ContentValues());
            fail("insert on a lookup uri");
        } catch (IllegalArgumentException expected) {
        }

        // Any other calling package is refused with a SecurityException, even for a plain query.
        Shadows.shadowOf(provider).setCallingPackage("com.example.other");
        try {
            resolver.query(IdentitiesContentProvider.IdentitiesContract.identitiesUri, null, null, null, null);
            fail("another package was served");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void startupCleanupKeepsOnlyTheFirstIdentityOfEachNumber() {
        for (String[] identity : new String[][]{{"Work", "15551230000"}, {"Copy", "15551230000"}, {"Home", "15559870000"}}) {
            ContentValues values = new ContentValues();
            values.put("name", identity[0]);
            values.put("number", identity[1]);
            // Written straight to the table: the provider itself asks Identity about duplicates.
            IdentitiesDbHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true).insert("Identities", null, values);
        }

        // The cleanup is expected to return true here; afterwards the two distinct numbers remain,
        // and Copy, the later row sharing Work's number, is gone.
        assertTrue(IdentitiesDbHelper.getInstance(RuntimeEnvironment.getApplication()).keepDistinctIdentity());

        Cursor c = resolver.query(IdentitiesContentProvider.IdentitiesContract.identitiesUri, new String[]{"name"},
                null, null, null);
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            assertFalse("Copy".equals(c.getString(0)));
        }
        c.close();
    }
}
