package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Which identity a call's number belongs to: an identity owns the numbers of its range, the range's
 * first number is its private line (what the call screens and notifications read as a private
 * call), and numbers outside every range belong to no identity.
 * Waits for app.contact.Identity to enter the default build.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityLookupTest {

    private Identity identity;

    @Before
    public void identityWithRange() {
        MyIDsApplication.setAppContext(RuntimeEnvironment.getApplication());
        // Registered as the manifest does; the provider serves only this app as its caller.
        IdentitiesContentProvider provider = Robolectric.buildContentProvider(IdentitiesContentProvider.class)
                .create("com.sydera.multilineforintune.Identities.providers").get();
        Shadows.shadowOf(provider).setCallingPackage("com.sydera.multilineforintune");
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("14155550100");
        identity.setRangeStart(14155550100L);
        identity.setRangeEnd(14155550199L);
        identity.setAlgorithm(1);
        assertTrue(identity.insert());
        identity.setRowId(identity.getId());
    }

    @After
    public void forgetDatabase() throws Exception {
        // The open helper is a process-wide singleton; the next test gets its own database file.
        for (Field f : IdentitiesDbHelper.class.getDeclaredFields()) {
            if (f.getType() == IdentitiesDbHelper.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object open = f.get(null);
                if (open != null) {
                    ((net.sqlcipher.database.SQLiteOpenHelper) open).close();
                }
                f.set(null, null);
            }
        }
    }

    @Test
    public void aNumberInTheRangeBelongsToTheIdentity() {
        LookupState state = Identity.lookupByNumber("+1 (415) 555-0123");
        assertEquals(identity.getRowId(), state.id);
        assertEquals("14155550123", state.query);
        assertTrue(state.isActive);
        assertFalse("only the range's first number is the private line", state.isVisible);

        assertTrue(Identity.lookupByNumber("14155550100").isVisible);
    }

    @Test
    public void aNumberOutsideEveryRangeBelongsToNoIdentity() {
        LookupState state = Identity.lookupByNumber("14155550200");
        assertEquals(-1, state.id);
        assertFalse(state.isActive);
        assertFalse(state.isVisible);
    }
}
