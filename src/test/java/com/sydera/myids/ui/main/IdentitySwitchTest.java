/*
 * Stores two identities, Work (made current) and Personal, opens Home, and then opens the
 * identities list from Home's context. It clicks Personal's row and checks that the list finishes
 * with RESULT_OK and the application's active identity becomes Personal. The row is found by the
 * row id each item shows in its identity field, not by position, so the test does not depend on
 * the list's order.
 */
package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.contact.Identity;

/** Switching the home screen to another identity through the identities list. */
@RunWith(RobolectricTestRunner.class)
public class IdentitySwitchTest {

    @After
    public void tearDown() throws Exception {
        // Clears the process-wide helpers, sign-in flag and messages fragment so that the next
        // test starts clean.
        MainUiHost.forget();
    }

    @Test
    public void pickingAnotherIdentityMakesItTheCurrentOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainUiHost.configuredIdentity("Work", "15551230000");
        // addIdentity only stores the row; Work stays current because configuredIdentity selected
        // it.
        Identity personal = MainUiHost.addIdentity("Personal", "15551239999");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        MainUiHost.settle(300);

        Intent pick = new Intent(home, MyIDsListActivity.class);
        ActivityController<MyIDsListActivity> list = Robolectric.buildActivity(MyIDsListActivity.class, pick).setup();
        MainUiHost.settle(500);
        ListView identities = findList(list.get().getWindow().getDecorView());
        // One row per stored identity: Work and Personal.
        assertEquals(2, identities.getAdapter().getCount());
        int row = -1;
        // Only children that have been laid out as views are scanned, since only those can be
        // clicked. If two rows showed the same id, the last one would win.
        for (int i = 0; i < identities.getChildCount(); i++) {
            TextView id = identities.getChildAt(i).findViewById(R.id.identity);
            if (String.valueOf(personal.getRowId()).equals(id.getText().toString())) {
                row = i;
            }
        }
        // A row of -1 means no shown row carried Personal's id.
        assertTrue(row >= 0);
        // The view, position and adapter id are passed the way a real tap on the row would pass
        // them.
        identities.performItemClick(identities.getChildAt(row), row, identities.getAdapter().getItemId(row));
        assertTrue(list.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // The list's click handler must both finish with RESULT_OK and store the new active
        // identity, because the test never hands the result back to Home.
        assertEquals(personal.getRowId(), MyIDsApplication.getActiveIdentityId());
    }

    /**
     * Searches the view tree depth-first from the decor view and returns the first ListView found
     * in child order. It returns null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
