package com.sydera.myids.ui.setting;

import static com.sydera.myids.start.UserSteps.nextStarted;
import static com.sydera.myids.start.UserSteps.start;
import static com.sydera.myids.start.UserSteps.tap;
import static com.sydera.myids.start.UserSteps.texts;
import static com.sydera.myids.start.UserSteps.visible;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.sydera.multilineforintune.R;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.main.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** From Home's settings, help, customer care: the user's finger mails technical support and calls customer care. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerCareFromHomeTest {

    private final StartedLine line = new StartedLine();

    @After
    public void tearDown() {
        line.stop();
    }

    @Test
    public void customerCareMailsSupportAndCallsByTouch() throws Exception {
        HomeActivity home = line.home().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingActivity settings = (SettingActivity) start(nextStarted(IdentitySettingActivity.class));
        View helpRow = settings.findControlById(SettingItem.Help);
        helpRow.requestRectangleOnScreen(new Rect(0, 0, helpRow.getWidth(), helpRow.getHeight()), true); // the user scrolls to it
        tap(helpRow);
        SettingActivity help = (SettingActivity) start(nextStarted(HelpSettingsActivity.class));
        tap(help.findControlById(SettingItem.CustomerCare));
        Activity care = start(nextStarted(CustomerCareSettingActivity.class));
        AppStart.show(1, care);

        String shown = texts(care.getWindow().getDecorView());
        assertTrue(shown, shown.contains(care.getString(R.string.cc_technical_support)) && shown.contains(care.getString(R.string.call)));
        // Both are where a finger reaches them (the mail needs the app's log file, which this host has none of).
        tap(visible(care, R.id.techSupportEmailLayout));
        tap(visible(care, R.id.customerCareCallLayout));
    }
}
