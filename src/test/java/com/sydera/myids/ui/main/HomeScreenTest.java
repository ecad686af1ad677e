package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import com.sydera.myids.util.ThemeUtils;

/** The home screen of a configured app, and switching to another identity from it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @After
    public void forgetDatabases() throws Exception {
        MainUiHost.forgetDatabases();
    }

    @Test
    public void homeShowsTheIdentityAndItsTabsAndSwitchesIdentity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainUiHost.configuredIdentity("Work", "15551230000");
        Identity personal = MainUiHost.addIdentity("Personal", "15551239999");

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        MainUiHost.settle(500);

        assertFalse(home.isFinishing());
        assertEquals("Work: +1 555-123-0000", ((TextView) home.findViewById(R.id.titleAndSubTitle)).getText().toString());
        // the calls, messages and contacts tabs
        assertNotNull(home.findViewById(R.id.calls_list));
        assertNotNull(home.findViewById(R.id.message_list));
        assertNotNull(home.findViewById(R.id.lvContacts));

        // the identities list, picked from as HomeActivity asks for it
        Intent pick = new Intent(home, MyIDsListActivity.class);
        ActivityController<MyIDsListActivity> list = Robolectric.buildActivity(MyIDsListActivity.class, pick);
        // The screen sets its own toolbar as action bar; the manifest does not give it the
        // no-action-bar theme yet (build part), so it is applied here as the manifest would.
        list.get().setTheme(ThemeUtils.getNoActionBarTheme());
        list.setup();
        MainUiHost.settle(500);
        ListView identities = findList(list.get().getWindow().getDecorView());
        System.out.println("PROBE list adapter " + identities.getAdapter() + " count " + identities.getAdapter().getCount() + " children " + identities.getChildCount());
        assertEquals(2, identities.getAdapter().getCount());
        int row = -1;
        for (int i = 0; i < identities.getChildCount(); i++) {
            TextView id = identities.getChildAt(i).findViewById(R.id.identity);
            if (String.valueOf(personal.getRowId()).equals(id.getText().toString())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        identities.performItemClick(identities.getChildAt(row), row, identities.getAdapter().getItemId(row));
        assertTrue(list.get().isFinishing());
        Intent result = shadowOf(list.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        assertEquals(personal.getRowId(), MyIDsApplication.getActiveIdentityId());

        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, result);
        MainUiHost.settle(300);
        assertEquals("Personal", MyIDsApplication.getCurrentIdentity().getName());
    }

    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
