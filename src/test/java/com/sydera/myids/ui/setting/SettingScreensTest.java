package com.sydera.myids.ui.setting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import app.contact.Identity;

/** Every settings screen opens from the main settings screen, the way its menu item opens it, and draws. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /** The screens that the settings menus open, by job: identity, call handling, block list, E911, app. */
    static final SettingTemplate[] SCREENS = {
            SettingTemplate.IdentityAdd, SettingTemplate.IdentityProfile, SettingTemplate.ManageCalls,
            SettingTemplate.IdentityCallsSettings,
            SettingTemplate.IdentityCFSMSOnlyUBS, SettingTemplate.IdentityAvailability,
            SettingTemplate.IdentityCallRingtone, SettingTemplate.IdentityTextRingtone, SettingTemplate.IdentityVMRingtone,
            SettingTemplate.Sounds,
            SettingTemplate.IdentityBlockCallers,
            SettingTemplate.E911PersonelInformation, SettingTemplate.E911TermAndCondition,
            SettingTemplate.IdentityContacts, SettingTemplate.IdentityExchangeCredentials, SettingTemplate.IdentitySyncInterval,
            SettingTemplate.PrivacySetting, SettingTemplate.PictureMessaging, SettingTemplate.Security,
            SettingTemplate.AppProtection, SettingTemplate.CustomerCare, SettingTemplate.CallFeedBack,
            SettingTemplate.RunDiagnostics,
            SettingTemplate.IdentityCallHandling, SettingTemplate.E911NewAddress,
            SettingTemplate.E911EditPersonalInformation, SettingTemplate.AppDataUsage, SettingTemplate.Help,
            SettingTemplate.About,
    };

    private Identity identity;

    @Before
    public void oneIdentity() {
        SettingDatabases.open();
        identity = new Identity();
        identity.setName("Work");
        identity.setNumber("15551230000");
        assertTrue(identity.insert2());
        identity.setRowId(identity.getId());
    }

    @After
    public void forgetDatabases() throws Exception {
        SettingDatabases.forget();
    }

    @Test
    public void everySettingsScreenOpensAndDraws() {
        Application app = RuntimeEnvironment.getApplication();
        SettingNavigator.startTemplate(app, SettingTemplate.MainSettings, R.string.settings);
        List<String> broken = new ArrayList<>();
        SettingActivity main = (SettingActivity) open(shadowOf(app).getNextStartedActivity(), broken, true);
        assertTrue(String.join("\n", broken), broken.isEmpty());

        for (SettingTemplate template : SCREENS) {
            try {
                SettingUtil.startSettingActivity2(main, template, String.valueOf(identity.getRowId()), false);
            } catch (Throwable t) {
                broken.add(template + " start: " + trace(t));
                continue;
            }
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next == null) {
                broken.add(template + ": no screen started");
            } else {
                open(next, broken, false);
            }
        }
        assertTrue(String.join("\n", broken), broken.isEmpty());
    }

    private static Activity open(Intent intent, List<String> broken, boolean keep) {
        String name = intent.getComponent().getClassName() + " " + intent.getSerializableExtra("TemplateId");
        ActivityController<? extends Activity> controller = null;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            controller.setup();
            shadowOf(Looper.getMainLooper()).idle();
            View root = controller.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            if (keep) return controller.get();
            controller.pause().stop().destroy();
            return null;
        } catch (Throwable t) {
            broken.add(name + ": " + trace(t));
            View decor = controller == null ? null : controller.get().getWindow().getDecorView();
            if (decor != null && decor.isAttachedToWindow()) controller.get().getWindowManager().removeViewImmediate(decor);
            return null;
        }
    }

    private static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        String[] lines = w.toString().split("\n");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Math.min(lines.length, 14); i++) b.append(lines[i]).append('\n');
        Throwable root = t;
        while (root.getCause() != null) root = root.getCause();
        if (root != t) {
            b.append("ROOT ").append(root).append('\n');
            StackTraceElement[] st = root.getStackTrace();
            for (int i = 0; i < Math.min(st.length, 10); i++) b.append("  at ").append(st[i]).append('\n');
        }
        return b.toString();
    }
}
