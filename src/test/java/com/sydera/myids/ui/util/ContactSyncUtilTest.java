/*
 * Builds one visible and one hidden contact entry, filters them, and bulk-inserts the result
 * through the contacts provider. It then queries display names and expects only the visible
 * contact.
 */
package com.sydera.myids.ui.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.start.StartHost;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncUtilTest {

    @Test
    public void visibleContactIsListedAndHiddenOneIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartHost.providerCallers(app);
        ArrayList<ContentValues> entries = new ArrayList<>();
        // The second argument is what the display_name column returns at the end of the test.
        entries.add(ContactSyncUtil.buildVisibleContactValues("Lee, Ann", "Ann Lee", null, "41"));
        entries.add(ContactSyncUtil.buildHiddenContactValues("Roe, Bo", "Bo Roe", null, "42"));
        // Only what filterContacts keeps reaches the provider, so the hidden entry should never be
        // stored.
        app.getContentResolver().bulkInsert(ContactsContentProvider.ContactsUris.CONTACTS_URI,
                ContactSyncUtil.toContentValuesArray(ContactSyncUtil.filterContacts(entries)));

        Cursor c = app.getContentResolver().query(ContactsContentProvider.ContactsUris.CONTACTS_URI,
                new String[]{"display_name"}, null, null, null);
        // One row means the hidden entry was filtered out before the insert.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Ann Lee", c.getString(0));
        c.close();
    }
}
