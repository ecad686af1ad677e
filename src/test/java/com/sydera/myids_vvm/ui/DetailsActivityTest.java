/*
 * Lets VvmUtil open the details from a bare Activity, takes the Intent it started from that
 * Activity's shadow, then builds DetailsActivity with that Intent and reads the sender, callback
 * number and transcript from its views. The helper sets up the identities provider before VvmUtil
 * is created, so each test depends on that order.
 */
package com.sydera.myids_vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.provider.IdentitiesContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.voicemail.VvmUtil;

/**
 * A voicemail's details screen as the list opens it: the sender, the callback number and the
 * transcript of the message.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /** The list's screen opens the details (VvmUtil is made with the screen's context). */
    private static Intent openedFromTheList(String name, String number, String callbackNumber) {
        // The provider is created under this authority and given a calling package before any
        // VvmUtil call is made.
        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class)
                .create("com.sydera.multilineforintune.Identities.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        new VvmUtil(list).openDetails(name, 3, "Jan 1", number, null, 1, 7, 1L, callbackNumber, "call me back");
        // Returns the Intent that openDetails started, or null if it started nothing, which is why
        // the first test asserts non-null.
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void detailsShowTheCallbackNumberAndTheTranscript() {
        Intent opened = openedFromTheList("Bob", "+15550101234", "+15550109999");
        assertNotNull(opened);
        // getComponent() is null for an implicit Intent, so this check also requires openDetails
        // to name DetailsActivity explicitly.
        assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());

        // setup() runs create, start and resume, so the views hold their text before they are
        // looked up.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, opened).setup().get();

        assertEquals("call me back", ((TextView) details.findViewById(R.id.transcript_text)).getText().toString());
        // The callback number is the separate callbackNumber argument, not the caller's own
        // "+15550101234".
        assertEquals("+15550109999", ((TextView) details.findViewById(R.id.callback_number)).getText().toString());
        assertEquals("Bob", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void withoutNameOrNumberTheScreenStillShowsUnknownCallerAndTheTranscript() {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                openedFromTheList(null, null, null)).setup().get();

        // With a null name and number, the title falls back to "Unknown caller".
        assertEquals("Unknown caller", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("call me back", ((TextView) details.findViewById(R.id.transcript_text)).getText().toString());
    }
}
