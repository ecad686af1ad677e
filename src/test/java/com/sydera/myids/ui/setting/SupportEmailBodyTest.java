package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.IdentitiesDbHelper;
import com.sydera.myids.provider.SchedulesContentProvider;
import com.sydera.myids.provider.SchedulesDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import app.contact.Identity;

/**
 * Call feedback and customer care mail: the body that the send screens hand to the mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportEmailBodyTest {

    @After
    public void forgetDatabases() throws Exception {
        // The open helpers are process-wide singletons; the next test gets its own database files.
        for (Class<?> helper : new Class<?>[]{IdentitiesDbHelper.class, SchedulesDBHelper.class}) {
            for (Field f : helper.getDeclaredFields()) {
                if (f.getType() == helper && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object open = f.get(null);
                    if (open != null) {
                        ((net.sqlcipher.database.SQLiteOpenHelper) open).close();
                    }
                    f.set(null, null);
                }
            }
        }
    }

    @Test
    public void feedbackCarriesWholeStarsTheCommentsAndEachNumberOnce() {
        Robolectric.buildContentProvider(IdentitiesContentProvider.class).create();
        Robolectric.buildContentProvider(SchedulesContentProvider.class).create();
        storeIdentity("Work", "15551230000");
        storeIdentity("Work 2", "15551230000");
        storeIdentity("Home", "15559870000");
        Context context = RuntimeEnvironment.getApplication();

        String body = SettingUtil.buildSupportEmailBody(context, "4.5", "Echo on every call");

        assertTrue(body, body.contains("* * * * \n"));
        assertFalse(body, body.contains("* * * * * "));
        assertTrue(body, body.contains("Echo on every call"));
        assertEquals(body, 1, body.split("15551230000", -1).length - 1);
        assertTrue(body, body.contains("15559870000"));
    }

    private static void storeIdentity(String name, String number) {
        Identity identity = new Identity();
        identity.setName(name);
        identity.setNumber(number);
        assertTrue(identity.insert2());
        identity.close();
    }
}
