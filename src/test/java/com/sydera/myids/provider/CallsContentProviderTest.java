/*
 * Exercises the calls provider through the app's content resolver against a new database in each
 * test. One test writes a call with its group and a recipient row, then reads it back joined,
 * finds it by part of its number and by a full-number lookup. The other trims old call groups for
 * one identity. setUp registers the provider under its authority and keeps the instance for the
 * direct trim call. tearDown drops the shared open helpers so row ids restart at 1, which the trim
 * test's id arithmetic depends on.
 */
package com.sydera.myids.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sydera.myids.app.MyIDsApplication;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallsContentProviderTest {

    private Context context;
    private ContentResolver resolver;
    private CallsContentProvider provider;

    @Before
    public void setUp() {
        // The returned instance is kept because deleteOldLoggedCalls is called on the provider
        // itself, not through the resolver.
        provider = ProviderTestSupport.register(CallsContentProvider.class, "com.sydera.multilineforintune.Calls.providers");
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        ProviderTestSupport.forgetHelpers();
    }

    /**
     * Inserts one missed call group with a count of one and returns its new row id, parsed from
     * the last segment of the URI the insert hands back; the trim test passes 0 as recipient since
     * it reads no recipient columns.
     */
    private long insertGroup(long identity, long recipient) {
        ContentValues group = new ContentValues();
        group.put("identity", identity);
        group.put("missed", true);
        group.put("count", 1);
        group.put("recipient_contact_id", recipient);
        return Long.parseLong(resolver.insert(CallsContentProvider.CallsUris.CALL_GROUPS_URI, group).getLastPathSegment());
    }

    @Test
    public void callIsReadBackWithItsGroupAndTheCallersNumber() {
        // The recipient table is reached through no URI here, so its row goes straight into the
        // database the calls helper opens; its id then links the group to it.
        SQLiteDatabase db = CallsDBHelper.getInstance(context).getDatabase(true);
        ContentValues recipient = new ContentValues();
        recipient.put("identity_id", 1);
        recipient.put("e164_phone_number", "+15550001111");
        recipient.put("display_name", "Jane Doe");
        long recipientId = db.insert("MMLRecipientContacts", null, recipient);
        long group = insertGroup(1, recipientId);

        ContentValues call = new ContentValues();
        call.put("identity", 1);
        call.put("date", 1000L);
        call.put("duration", 30);
        call.put("incoming", true);
        call.put("call_group", group);
        Uri row = resolver.insert(CallsContentProvider.CallsUris.CALLS_URI, call);

        // Querying the single call's URI yields columns of the call, its group (missed, stored as
        // true, reads back as 1) and the group's recipient; calls._id is qualified to tell the
        // call's id from the other tables' ids.
        Cursor c = resolver.query(row, new String[]{"calls._id", "duration", "missed", "e164_phone_number", "display_name"},
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(Long.parseLong(row.getLastPathSegment()), c.getLong(0));
        assertEquals(30, c.getInt(1));
        assertEquals(1, c.getInt(2));
        assertEquals("+15550001111", c.getString(3));
        assertEquals("Jane Doe", c.getString(4));
        c.close();

        // A partial number finds the call: 555000 is a substring of the stored +15550001111.
        c = resolver.query(Uri.withAppendedPath(CallsContentProvider.CallsUris.CALLS_SEARCH_URI, "555000"),
                new String[]{"calls._id"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // The lookup URI takes the full number and must give back exactly one row whose duration
        // reads as 30.
        SimpleTablesProvidersTest.assertLookup(resolver, CallsContentProvider.CallsUris.CALLS_LOOKUP_URI, "+15550001111",
                "duration", "30");
    }

    @Test
    public void trimmingKeepsTheNewest140GroupsOfTheActiveIdentityOnly() {
        // Trimming is checked for the identity the application reports as active; a group under
        // active + 1 must survive.
        long active = MyIDsApplication.getActiveIdentityId();
        for (int i = 0; i < 155; i++) {
            insertGroup(active, 0);
        }
        long otherIdentityGroup = insertGroup(active + 1, 0);

        // 155 groups exceed the 140 kept, so 15 should go; with ids 1 to 155 in this fresh
        // database, the lowest survivor should be 16.
        provider.deleteOldLoggedCalls(context);

        Cursor c = resolver.query(CallsContentProvider.CallsUris.CALL_GROUPS_URI, new String[]{"call_groups._id"},
                "identity=?", new String[]{String.valueOf(active)}, null);
        assertEquals(140, c.getCount());
        long oldestKept = Long.MAX_VALUE;
        while (c.moveToNext()) {
            oldestKept = Math.min(oldestKept, c.getLong(0));
        }
        // The 15 oldest rows went.
        assertEquals(16, oldestKept);
        c.close();
        // The other identity's group is fetched by its own URI to show the trim left it alone.
        c = resolver.query(Uri.withAppendedPath(CallsContentProvider.CallsUris.CALL_GROUPS_URI,
                String.valueOf(otherIdentityGroup)), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
