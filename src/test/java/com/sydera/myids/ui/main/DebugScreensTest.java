/*
 * Opens AncillaryActivity with one of its debug codes in the "SwapFragment" extra and checks that
 * each screen comes up with its content. Each screen is built and set up through Robolectric,
 * given 300 of MainUiHost.settle, and must not be finishing. The identity is configured before any
 * screen opens, and MainUiHost.forget runs after each test.
 */
package com.sydera.myids.ui.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.sydera.multilineforintune.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug screens that the dialer's hidden codes open in AncillaryActivity. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @After
    public void tearDown() throws Exception {
        MainUiHost.forget();
    }

    private AncillaryActivity open(int swapFragment) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AncillaryActivity screen = Robolectric.buildActivity(AncillaryActivity.class,
                new Intent(app, AncillaryActivity.class).putExtra("SwapFragment", swapFragment)).setup().get();
        MainUiHost.settle(300);
        assertFalse(screen.isFinishing());
        return screen;
    }

    @Test
    public void theDebugScreensShowTheirContent() throws Exception {
        // A configured identity is set up first, before any of the three screens is opened.
        MainUiHost.configuredIdentity("Work", "15551230000");

        ListView tables = open(AncillaryActivity.DEBUG_DATABASE).findViewById(R.id.db_list);
        // The database screen must list at least one table.
        assertTrue(tables.getAdapter().getCount() > 0);

        assertNotNull(open(AncillaryActivity.DEBUG_GEO_REDUNDANCY).findViewById(R.id.btnFailover));

        ListView logOptions = open(AncillaryActivity.DEBUG_LOG_OPTIONS).findViewById(R.id.listView);
        assertTrue(logOptions.getAdapter().getCount() > 0);
    }
}
