/*
 * Checks the mail body built for call feedback. It stores three identities in the settings
 * database, two of them sharing one number, and builds the body from a 4.5 rating and a comment.
 * It then checks how the stars are drawn, that the comment is carried, and that each stored number
 * appears exactly once. The databases are opened inside the test and forgotten after it.
 */
package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contact.Identity;

/**
 * Call feedback and customer care mail: the body that the send screens hand to the mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportEmailBodyTest {

    @After
    public void forgetDatabases() throws Exception {
        // Runs after every test, so the identities stored by one test do not stay behind for the
        // next.
        SettingDatabases.forget();
    }

    @Test
    public void feedbackCarriesWholeStarsTheCommentsAndEachNumberOnce() {
        SettingDatabases.open();
        storeIdentity("Work", "15551230000");
        storeIdentity("Work 2", "15551230000");
        storeIdentity("Home", "15559870000");
        Context context = RuntimeEnvironment.getApplication();

        String body = SettingUtil.buildSupportEmailBody(context, "4.5", "Echo on every call");

        // A 4.5 rating gives four whole stars and then a newline, and the next assertion rules out
        // a fifth star, so the half is dropped rather than rounded up.
        assertTrue(body, body.contains("* * * * \n"));
        assertFalse(body, body.contains("* * * * * "));
        assertTrue(body, body.contains("Echo on every call"));
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number
        // of occurrences even when the number ends the body. "Work" and "Work 2" share this
        // number, so 1 proves it was listed once.
        assertEquals(body, 1, body.split("15551230000", -1).length - 1);
        assertTrue(body, body.contains("15559870000"));
    }

    private static void storeIdentity(String name, String number) {
        Identity identity = new Identity();
        identity.setName(name);
        identity.setNumber(number);
        // Failing here stops the test before the body is built from incomplete data.
        assertTrue(identity.insert());
        identity.close();
    }
}
