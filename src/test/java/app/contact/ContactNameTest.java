/*
 * Checks that setting a name prefix on a loaded contact writes it into the contact's
 * structured-name data row while the given and family names stay. Each test starts from a contact
 * inserted with a name row of Ann and Lee and then reloaded by id. The provider helpers are
 * dropped after each test, so the next one begins from fresh databases.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.ContactsContract;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ProviderTestSupportAccess;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.ui.util.ContactsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app contact's name row, changed part by part through the contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactNameTest {

    private ContactRecord contact;

    @Before
    public void contactAnnLee() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyIDsApplication.setAppContext(app);
        StartHost.providerCallers(app);
        ContactRecord inserted = new ContactRecord();
        inserted.setIconPath("Ann Lee");
        assertTrue(inserted.insert());
        long contactId = inserted.getId();
        // The name row is tied to the contact only through contactId, so the contact must be
        // inserted first to have an id.
        RecordWrapper name = RecordWrapper.create();
        name.setMimeType(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.setContactId(contactId);
        name.setGivenName("Ann");
        name.setFamilyName("Lee");
        name.insert();
        // A fresh record loaded by id, so the test works on what was stored rather than on the
        // inserted object.
        contact = new ContactRecord();
        assertTrue(contact.loadById(contactId));
    }

    @After
    public void forgetDatabases() throws Exception {
        ProviderTestSupportAccess.forgetHelpers();
    }

    @Test
    public void aPrefixIsStoredAsThePrefixAndKeepsTheGivenName() {
        contact.updateNameWithPrefix("Dr");

        RecordWrapper name = ContactsUtil.getContactNameData(contact.getModifiedAt());
        assertEquals("Dr", name.getPrefix());
        // The row wrapper is closed before the contact's own name getters are checked.
        name.close();
        assertEquals("Ann", contact.getRecordDisplayName());
        assertEquals("Lee", contact.getRecordSecondaryName());
    }
}
