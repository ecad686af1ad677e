/*
 * Drives the started line's E911 terms and address screens under Robolectric, and every test
 * reaches the terms through openTerms, which also keeps the settings screen in main. The Before
 * step starts the host and Home, checks that the organisation supports E911 and that the
 * identity's status is 0, and grants fine location. The After step stops the line. The tests then
 * accept or decline, deny and later allow location, or type, save and edit an address, reading the
 * results from started intents and from the Identity as stored. Work that finishes on the host is
 * awaited with settleUntil, and each wait is followed by an assertion.
 */
package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;
import com.sydera.myids.ui.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.contact.Identity;

/**
 * The E911 terms of the line that the start set up, opened from Home's settings by its emergency-address
 * row, show the organisation's terms from the server: accepting (location allowed) goes on to entering the
 * address, declining stores the refusal and closes the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class E911TermsTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own started
     * line.
     */
    private final StartedLine line = new StartedLine();
    private Identity identity;
    private HomeActivity home;
    /**
     * Set by openTerms and reused by the address test to reopen the E911 row; it is null until
     * openTerms has run.
     */
    private SettingActivity main;

    /** The line that the start set up: its E911 terms are not answered yet. */
    @Before
    public void lineWithTermsUnanswered() throws Exception {
        line.host();
        home = (HomeActivity) UserSteps.start(line.toHome());
        identity = line.identity();
        assertTrue("the organisation's E911 support", MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support());
        // 0 is the unanswered state that each test starts from; declining is later expected to
        // store 2, and saving an address 1.
        assertEquals(0, identity.getE911Status());
        // With fine location already granted, accepting goes straight on to the address screen;
        // the second test revokes it to reach the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() throws Exception {
        line.stop();
    }

    @Test
    public void acceptingOpensTheAddressScreenAndDecliningIsStored() throws Exception {
        E911TCActivity terms = openTerms();
        // Reads the HTML that the terms screen handed to loadDataWithBaseURL, which openTerms has
        // already waited for.
        String shown = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("<h1>Acme</h1><p>E911 terms</p>"));
        UserSteps.tap(terms.findViewById(R.id.accept_terms_agree));
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(E911NewAddressActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing IdentityId extra fail the comparison.
        assertEquals(identity.getRowId(), next.getLongExtra("IdentityId", -1));
        assertTrue(terms.isFinishing());

        // The first terms screen is finishing, so the terms are opened again through Home's
        // settings.
        terms = openTerms();
        UserSteps.tap(terms.findViewById(R.id.decline_terms_agree));
        // A fresh Identity is loaded by row id, so the check reads what declining wrote to storage
        // rather than the object the test already holds.
        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        assertEquals(2, stored.getE911Status());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void acceptingAsksForLocationAndAllowingItOpensTheAddressScreen() throws Exception {
        // Both location permissions are denied, so accepting has to ask for them before it goes
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        E911TCActivity terms = openTerms();
        // Clearing first makes the later getNextStartedActivity return only an intent started
        // after the tap.
        shadowOf(terms).clearNextStartedActivities();
        UserSteps.tap(terms.findViewById(R.id.accept_terms_agree));
        // the user allows the location that accepting asks for
        ShadowActivity.PermissionsRequest asked = shadowOf(terms).getLastRequestedPermission();
        assertNotNull("no location asked", asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, which is PackageManager.PERMISSION_GRANTED, so every requested
        // permission reads as allowed.
        terms.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertNotNull("no address screen after allowing location", next);
        assertEquals(E911NewAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(identity.getRowId(), next.getLongExtra("IdentityId", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAddressTypedAfterAcceptingIsValidatedStoredAndShownAgain() throws Exception {
        E911TCActivity terms = openTerms();
        UserSteps.tap(terms.findViewById(R.id.accept_terms_agree));
        UserSteps.destroyFinished();
        // Built from the intent that the terms screen started, so the form gets the IdentityId
        // extra.
        ActivityController<E911NewAddressActivity> formScreen = Robolectric.buildActivity(E911NewAddressActivity.class,
                shadowOf(terms).getNextStartedActivity()).setup();
        E911NewAddressActivity form = formScreen.get();
        StartedLine.typeTheAddress(form);
        LocationManager location = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // The form's location service reports GPS as on before Save is tapped.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(form).clickMenuItem(R.id.e911save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving ends on the host's answer; settleUntil polls for up to 100 rounds and then lets
        // the assertion report a form that did not finish.
        settleUntil(form::isFinishing);
        assertTrue("the form stays open", form.isFinishing());
        // the server's answer is read whole: the form's parser logs no error
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("E911NewAddressActivity")) {
            // item.type is the log priority, so VERBOSE through WARN pass and ERROR or ASSERT
            // fail.
            assertTrue(item.msg, item.type < Log.ERROR);
        }

        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        assertEquals(1, stored.getE911Status());
        // The typed fields are joined by "@@@", and the empty run between "12 Harbor Rd" and
        // "Portland" is an empty field.
        assertEquals("Dana@@@Quill@@@4B@@@12 Harbor Rd@@@@@@Portland@@@OR@@@97201", stored.getE911PersonalInfo());
        // The form is torn down before the row is reopened from the settings screen that openTerms
        // kept.
        formScreen.pause().stop().destroy();

        // Reopened: the address is looked up on the server and its details shown.
        shadowOf(main).clearNextStartedActivities();
        // Now that the status is 1, the same E911 row is expected to lead to the info screen
        // rather than the terms.
        UserSteps.tap(main.findControlById(SettingItem.E911PersonelInformation));
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        settleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(E911InfoActivity.class.getName(), details.getComponent().getClassName());
        E911InfoActivity info = Robolectric.buildActivity(E911InfoActivity.class, details).setup().get();
        String shown = ((TextView) info.findViewById(R.id.e911Address)).getText().toString();
        assertTrue(shown, shown.contains("12 Harbor Rd") && shown.contains("Portland") && shown.contains("97201"));

        // Edited: the form shows the address read back as it was typed, and saves it unchanged.
        UserSteps.tap(UserSteps.await(info, R.id.e911edit));
        E911NewAddressActivity edit = (E911NewAddressActivity) UserSteps.start(UserSteps.nextStarted(E911NewAddressActivity.class));
        // The edit form opens with a dialog, which is confirmed before its fields are read.
        UserSteps.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppStart.show(1, edit);
        assertEquals("4B", ((TextView) edit.findViewById(R.id.unitnumber)).getText().toString());
        assertEquals("12 Harbor Rd", ((TextView) edit.findViewById(R.id.address1)).getText().toString());
        UserSteps.tap(UserSteps.await(edit, R.id.e911save));
        UserSteps.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settleUntil(edit::isFinishing);
        assertTrue("the edit form stays open", edit.isFinishing());
    }

    /**
     * Each of up to 100 rounds settles the host for 250 ms and then sleeps 100 ms, so giving up
     * costs at least 10 s of sleep; it returns without failing, and callers assert afterwards.
     */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            StartHost.settle(Duration.ofMillis(250));
            Thread.sleep(100);
        }
    }

    /** Home's menu: Settings; there the line's E911 row, and its terms screen once the server's terms are on it. */
    private E911TCActivity openTerms() throws InterruptedException {
        // Kept in main so that the address test can tap the E911 row again after the form closes.
        main = StartedLine.settings(home);
        UserSteps.tap(UserSteps.scrollTo(main.findControlById(SettingItem.E911PersonelInformation)));
        E911TCActivity terms = (E911TCActivity) UserSteps.start(UserSteps.nextStarted(E911TCActivity.class));
        WebView page = terms.findViewById(R.id.webview);
        // The terms come from the server, so the method waits until the WebView has been given
        // data.
        UserSteps.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return terms;
    }
}
