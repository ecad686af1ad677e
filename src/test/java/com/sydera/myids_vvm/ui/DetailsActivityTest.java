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

    @Test
    public void detailsShowTheCallbackNumberAndTheTranscript() {
        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class)
                .create("com.sydera.multilineforintune.Identities.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        // The list's screen opens the details (VvmUtil is made with the screen's context).
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        new VvmUtil(list).openDetails("Bob", 3, "Jan 1", "+15550101234", null, 1, 7, 1L,
                "+15550109999", "call me back");
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, opened).setup().get();

        assertEquals("call me back", ((TextView) details.findViewById(R.id.transcript_text)).getText().toString());
        assertEquals("+15550109999", ((TextView) details.findViewById(R.id.callback_number)).getText().toString());
        assertEquals("Bob", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void withoutNameOrNumberTheScreenStillShowsUnknownCallerAndTheTranscript() {
        Shadows.shadowOf(Robolectric.buildContentProvider(IdentitiesContentProvider.class)
                .create("com.sydera.multilineforintune.Identities.providers").get())
                .setCallingPackage("com.sydera.multilineforintune");
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        new VvmUtil(list).openDetails(null, 3, "Jan 1", null, null, 1, 7, 1L, null, "call me back");

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        assertEquals("Unknown caller", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("call me back", ((TextView) details.findViewById(R.id.transcript_text)).getText().toString());
    }
}
