package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.onboarding.SplashScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's choice of first screen for the valritor flavor: an app whose Valritor sign-in is not
 * done goes to the Valritor (MSAL/MAM) screen; a signed-in app that is not configured goes to the
 * onboarding (the shipped onboarding config asks for the splash first), a configured one to
 * HomeActivity. Without Google Play Services it goes nowhere.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static void deviceHasPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @After
    public void tearDown() {
        ValritorAuthManager.signInInProgress = false;
    }

    @Test
    public void notSignedInAppGoesToTheValritorScreen() {
        deviceHasPlayServices();

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ValritorStartActivty.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInAppStartsTheOnboardingOrGoesHome() {
        deviceHasPlayServices();
        ValritorAuthManager.signInInProgress = true;

        MyIDsApplication.getMainConfig().getSettings().setConfigured(false);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Onboarding always starts on the new relationship flow.
        assertTrue(MyIDsApplication.getMainConfig().getSettings().isUsingNewRelationshipAdk());

        MyIDsApplication.getMainConfig().getSettings().setConfigured(true);
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPlayServicesNothingStarts() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
