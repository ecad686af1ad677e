/*
 * Robolectric tests of the intent that SettingNavigator.startTemplate starts. When called from the
 * application, MainSettings must open IdentitySettingActivity with template, layout, title and
 * menu extras. When called from an activity, CallFeedBack must open CallFeedbackActivity with the
 * reorder-to-front flag only.
 */
package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sydera.multilineforintune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SettingNavigatorTest {

    @Test
    public void openingSettingsFromTheMenuShowsTheMainSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();

        SettingNavigator.startTemplate(app, SettingTemplate.MainSettings, R.string.settings);

        // The intent is read from the application's shadow, because the application was the
        // context passed in.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(IdentitySettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SettingTemplate.MainSettings, started.getSerializableExtra("TemplateId"));
        assertEquals(R.layout.settings_main_layout, started.getIntExtra("LayoutResId", 0));
        assertEquals(app.getString(R.string.settings), started.getStringExtra("Title"));
        // The default here is false, so only an extra set to true passes.
        assertTrue(started.getBooleanExtra("Menu", false));
    }

    @Test
    public void callFeedbackOpensTheFeedbackScreenBroughtToFront() {
        // Without FLAG_ACTIVITY_NEW_TASK the feedback screen is opened from a screen of the app.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        SettingNavigator.startTemplate(screen, SettingTemplate.CallFeedBack, R.string.call_feedback);

        Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(CallFeedbackActivity.class.getName(), started.getComponent().getClassName());
        // The flags are compared as a whole: any flag beyond reorder-to-front, such as a new-task
        // flag, fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
    }
}
