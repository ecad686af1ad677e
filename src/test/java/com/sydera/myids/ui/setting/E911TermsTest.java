package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sydera.multilineforintune.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contact.Identity;

/**
 * The E911 terms, opened from the line's emergency-address item while no terms were answered: accepting
 * (location allowed) goes on to entering the address, declining stores the refusal and closes the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class E911TermsTest {

    private Identity identity;

    @Before
    public void lineWithTermsUnanswered() {
        SettingDatabases.open();
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        identity.setE911Status(0);
        assertTrue(identity.insert2());
        identity.setRowId(identity.getId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void forgetDatabases() throws Exception {
        SettingDatabases.forget();
    }

    @Test
    public void acceptingOpensTheAddressScreenAndDecliningIsStored() {
        E911TCActivity terms = openTerms();
        terms.findViewById(R.id.accept_terms_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(E911NewAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(identity.getRowId(), next.getLongExtra("IdentityId", -1));
        assertTrue(terms.isFinishing());

        terms = openTerms();
        terms.findViewById(R.id.decline_terms_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Identity stored = new Identity();
        assertTrue(stored.loadById(identity.getRowId()));
        assertEquals(2, stored.getE911Status());
        assertTrue(terms.isFinishing());
    }

    private E911TCActivity openTerms() {
        Application app = RuntimeEnvironment.getApplication();
        SettingNavigator.startTemplate(app, SettingTemplate.MainSettings, R.string.settings);
        SettingActivity main = Robolectric.buildActivity(IdentitySettingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        SettingUtil.startSettingActivity2(main, SettingTemplate.E911PersonelInformation,
                String.valueOf(identity.getRowId()), false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(E911TCActivity.class, intent).setup().get();
    }
}
