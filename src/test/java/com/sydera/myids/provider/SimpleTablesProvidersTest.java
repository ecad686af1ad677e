/*
 * Four single-table providers are registered before each test, and each test writes rows through
 * the resolver and reads them back by row URI, search, lookup key or selection. The static
 * assertLookup is shared with the calls test, which checks its own lookup URI the same way.
 * tearDown resets the database helpers so row ids restart at 1, which the lookup test relies on
 * when it compares the URI a schedule insert returns.
 */
package com.sydera.myids.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sydera.myids.provider.blocklist.BlockCallersContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Schedules, scratch, geo-server and block list: each stores and returns its own rows. */
@RunWith(RobolectricTestRunner.class)
public class SimpleTablesProvidersTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // All four are registered up front, since the lookup test writes to three providers in one
        // test.
        ProviderTestSupport.register(SchedulesContentProvider.class, "com.sydera.multilineforintune.schedules.providers");
        ProviderTestSupport.register(ScratchContentProvider.class, "com.sydera.multilineforintune.scratch.providers");
        ProviderTestSupport.register(GeoServerContentProvider.class, "com.sydera.multilineforintune.GeoServer.providers");
        ProviderTestSupport.register(BlockCallersContentProvider.class, "com.sydera.multilineforintune.BlockCallers.providers");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        ProviderTestSupport.forgetHelpers();
    }

    @Test
    public void scheduleIsStoredFoundByNameAndUpdatedById() {
        ContentValues values = new ContentValues();
        values.put("identity", 1);
        values.put("name", "Weekend forwarding");
        values.put("number", "15550001111");
        values.put("active", true);
        // A schedule for identity 1 that starts active.
        resolver.insert(SchedulesContentProvider.SchedulesContract.CONTENT_URI, values);

        // The term kend is a fragment of the name Weekend forwarding, so the search matches inside
        // names.
        Cursor c = resolver.query(Uri.withAppendedPath(SchedulesContentProvider.SchedulesContract.SEARCH_URI, "kend"),
                new String[]{"_id", "number"}, null, null, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        assertEquals("15550001111", c.getString(1));
        c.close();

        ContentValues off = new ContentValues();
        off.put("active", false);
        // Updating through the id URI turns active off; booleans are stored as integers, so false
        // reads back as 0.
        assertEquals(1, resolver.update(Uri.withAppendedPath(SchedulesContentProvider.SchedulesContract.CONTENT_URI,
                String.valueOf(id)), off, null, null));
        c = resolver.query(SchedulesContentProvider.SchedulesContract.CONTENT_URI, new String[]{"active"}, null, null, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    /** Each .../lookup/KEY URI finds the rows of its key, and a schedule's insert answers with the row's URI. */
    @Test
    public void lookupUrisFindTheRowsOfTheirKey() {
        ContentValues schedule = new ContentValues();
        schedule.put("identity", 4);
        schedule.put("name", "Weekdays");
        // In a fresh database the first schedule gets id 1, so its URI is the content URI with 1
        // appended.
        Uri row = resolver.insert(SchedulesContentProvider.SchedulesContract.CONTENT_URI, schedule);
        assertEquals(Uri.withAppendedPath(SchedulesContentProvider.SchedulesContract.CONTENT_URI, "1"), row);
        // The schedule lookup key is the identity, here 4.
        assertLookup(SchedulesContentProvider.SchedulesContract.LOOKUP_URI, "4", "name", "Weekdays");

        ContentValues scratch = new ContentValues();
        scratch.put("identity", 4);
        scratch.put("data1", "pending");
        resolver.insert(ScratchContentProvider.ScratchContract.CONTENT_URI, scratch);
        // Scratch rows are also looked up by identity.
        assertLookup(ScratchContentProvider.ScratchContract.LOOKUP_URI, "4", "data1", "pending");

        ContentValues geo = new ContentValues();
        geo.put("name", "east");
        geo.put("adk_addresses", "adk.east.invalid");
        resolver.insert(GeoServerContentProvider.GeoServerUris.GEOSERVER_URI, geo);
        // The geo-server lookup key is the name, not an identity.
        assertLookup(GeoServerContentProvider.GeoServerUris.GEOSERVER_LOOKUP_URI, "east", "adk_addresses", "adk.east.invalid");
    }

    /**
     * Expects exactly one row for the key and compares the requested column as a string, so
     * numeric values such as a call's duration are passed as text, for example 30.
     */
    static void assertLookup(ContentResolver resolver, Uri lookup, String key, String column, String expected) {
        Cursor c = resolver.query(Uri.withAppendedPath(lookup, key), new String[]{column}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(expected, c.getString(0));
        c.close();
    }

    /**
     * Shorthand that uses this test's resolver.
     */
    private void assertLookup(Uri lookup, String key, String column, String expected) {
        assertLookup(resolver, lookup, key, column, expected);
    }

    @Test
    public void scratchRowsAreKeptPerIdentityAndType() {
        ContentValues values = new ContentValues();
        values.put("identity", 3);
        values.put("type", 2);
        values.put("data1", "pending");
        resolver.insert(ScratchContentProvider.ScratchContract.CONTENT_URI, values);

        // The identity and type selection finds the one row; type separates rows of the same
        // identity.
        Cursor c = resolver.query(ScratchContentProvider.ScratchContract.CONTENT_URI, new String[]{"data1"},
                "identity=? and type=?", new String[]{"3", "2"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("pending", c.getString(0));
        c.close();
        // Deleting by identity alone removes the row and reports a count of one.
        assertEquals(1, resolver.delete(ScratchContentProvider.ScratchContract.CONTENT_URI, "identity=?", new String[]{"3"}));
    }

    @Test
    public void geoServerRowIsReadBackByItsUri() {
        ContentValues values = new ContentValues();
        values.put("name", "east");
        values.put("adk_addresses", "adk.east.invalid");
        Uri row = resolver.insert(GeoServerContentProvider.GeoServerUris.GEOSERVER_URI, values);

        // The URI returned by the insert reads back both stored values.
        Cursor c = resolver.query(row, new String[]{"name", "adk_addresses"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("east", c.getString(0));
        assertEquals("adk.east.invalid", c.getString(1));
        c.close();
    }

    @Test
    public void blockedCallerIsStoredAndRemovedById() {
        ContentValues values = new ContentValues();
        // The block list's identity column is named _identity, unlike the other tables.
        values.put("_identity", 1);
        values.put("phone_number", "15550001111");
        values.put("display_name", "Spam");
        Uri row = resolver.insert(BlockCallersContentProvider.BlockCallersContract.CONTENT_URI, values);

        Cursor c = resolver.query(row, new String[]{"phone_number", "display_name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("15550001111", c.getString(0));
        c.close();
        // Deleting through the row URI removes the entry, leaving the list empty.
        assertEquals(1, resolver.delete(row, null, null));
        c = resolver.query(BlockCallersContentProvider.BlockCallersContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
