package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.new_onboarding.EasyOnboardingSplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's choice of first screen: an app that is not configured yet goes to the onboarding
 * (with the shipped onboarding config, which asks for neither splash nor walkthrough, that is the
 * easy onboarding splash), a configured one goes to HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void deviceHasPlayServices() {
        // StartActivity only proceeds on a device with Google Play Services installed.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @Test
    public void unconfiguredAppStartsTheOnboarding() {
        MyIDsApplication.getMainConfig().getSettings().setConfigured(false);

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(EasyOnboardingSplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Onboarding always starts on the new relationship flow.
        assertTrue(MyIDsApplication.getMainConfig().getSettings().isUsingNewRelationshipAdk());
    }

    @Test
    public void configuredAppGoesHome() {
        MyIDsApplication.getMainConfig().getSettings().setConfigured(true);

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(activity.isFinishing());
    }
}
