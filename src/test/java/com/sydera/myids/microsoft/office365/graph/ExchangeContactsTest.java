/*
 * Runs the app's personal contacts sync against a local Graph server and checks what lands in the
 * contacts provider. Graph server creation happens once per JVM and lazily; its URL is written to
 * the graph.base.url system property. setUp creates the app's own content providers, inserts a
 * "Work" identity as the current one and stores a session key for the Graph requests. The test
 * adds one contact on the server, starts the sync, then polls the contacts provider for a row
 * whose sync2 column holds that contact's server id. tearDown forgets the providers' helpers.
 */
package com.sydera.myids.microsoft.office365.graph;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sydera.graphserver.GraphServer;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.ProviderTestSupportAccess;
import com.sydera.myids.ui.util.FlavorUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.contact.Identity;

/**
 * Exchange contacts of the signed-in work account over the Graph stand-in on loopback: the personal
 * contacts sync stores what Graph answers as Exchange contacts of the identity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeContactsTest {

    /**
     * The app reads graph.base.url once per process (AppModule.BASE_URL), so every test of this JVM
     * talks to this one stand-in.
     */
    private static GraphServer graph;
    private Application app;

    /** The one stand-in of this process, for the other screens' Exchange tests too. */
    public static GraphServer graph() {
        // Only the first call creates and starts the server; later calls return the same instance.
        // An IOException from the constructor becomes an AssertionError, so callers need not
        // declare it.
        if (graph == null) {
            try {
                graph = new GraphServer();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            // The property is set only after start() returns the URL, so it never holds a value
            // before the server listens.
            System.setProperty("graph.base.url", graph.start());
        }
        return graph;
    }

    @Before
    public void setUp() throws Exception {
        graph();
        app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Every provider in the app's manifest whose class name starts with com.sydera. is built
        // from its own ProviderInfo, so it registers under the manifest's authorities. Each one
        // reports the app's package as its caller.
        for (ProviderInfo info : providers) {
            if (info.name.startsWith("com.sydera.")) {
                ContentProvider provider = Robolectric.buildContentProvider(
                        Class.forName(info.name).asSubclass(ContentProvider.class)).create(info).get();
                Shadows.shadowOf(provider).setCallingPackage(app.getPackageName());
            }
        }
        Identity identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        // The identity is inserted first because its id only exists after insert, and the next
        // line needs that id.
        identity.insert();
        MyIDsApplication.setCurrentIdentityId(identity.getId());
        // what the sign-in stores for the Graph requests
        MyIDsApplication.getMainConfig().getSettings().setSessionKey("test-access-token");
    }

    @After
    public void tearDown() throws Exception {
        ProviderTestSupportAccess.forgetHelpers();
    }

    private int contactsWhere(String selection, String value) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, for about 10 s, idling the main looper each round.
        // It returns the first nonzero count. A null cursor counts as not yet, and a timeout
        // returns 0, so the assertion fails with 0 instead of hanging.
        for (int waited = 0; waited < 10000; waited += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = app.getContentResolver().query(ContactsContentProvider.ContactsUris.CONTACTS_URI,
                    null, selection, new String[]{value}, null)) {
                if (c != null && c.getCount() > 0) {
                    return c.getCount();
                }
            }
            Thread.sleep(100);
        }
        return 0;
    }

    @Test
    public void thePersonalContactsSyncStoresTheAccountsContacts() throws Exception {
        JsonObject contact = new JsonObject();
        contact.addProperty("displayName", "Ann Archer");
        contact.addProperty("givenName", "Ann");
        contact.addProperty("surname", "Archer");
        JsonArray business = new JsonArray();
        business.add("+15550100111");
        contact.add("businessPhones", business);
        // addContact returns the id the server gives the contact. The sync is expected to store
        // that id in sync2, which is what the final query matches.
        String id = graph.addContact(contact);

        FlavorUtils.startExchangeSync(false);

        assertEquals(1, contactsWhere("sync2=?", id));
    }
}
