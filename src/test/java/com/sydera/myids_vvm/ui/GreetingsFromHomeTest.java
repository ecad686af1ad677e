package com.sydera.myids_vvm.ui;

import static com.sydera.myids.start.UserSteps.allowRequestedPermissions;
import static com.sydera.myids.start.UserSteps.clickDialogButton;
import static com.sydera.myids.start.UserSteps.destroyFinished;
import static com.sydera.myids.start.UserSteps.nextStarted;
import static com.sydera.myids.start.UserSteps.scrollTo;
import static com.sydera.myids.start.UserSteps.start;
import static com.sydera.myids.start.UserSteps.tap;
import static com.sydera.myids.start.UserSteps.texts;
import static com.sydera.myids.start.UserSteps.until;
import static com.sydera.myids.start.UserSteps.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids_vvm.sms.SMSReceiver;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.sms.VvmProvisioningOverImapTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.mail.client.api.LoopbackImaps;

/**
 * The voicemail greetings of the line that the start set up (StartedLine): the app registers the line for
 * VVM, the mailbox's STATUS SMS provisions it, and from Home's settings the user records a custom greeting,
 * which goes to the mailbox (GreenMail over IMAPS on loopback).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GreetingsFromHomeTest {

    private final StartedLine line = new StartedLine();
    private LoopbackImaps imaps;
    private HomeActivity home;

    @Before
    public void home() throws Exception {
        imaps = new LoopbackImaps(StartedLine.LINE + "/omtp/0/amr");
        home = line.home().get();
        // The app has registered the line for VVM; the mailbox's STATUS SMS (as VvmMessageReceiver hands it on).
        until(() -> line.adk.getRequestLog().toString().contains("registerVVM") && "ACTIVATED".equals(Utils.getInstance().getAppState()));
        SMSReceiver.handleTextMessage("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;tui=123;dn=999;ipt="
                + imaps.server.getImaps().getPort() + ";u=" + StartedLine.LINE + "/omtp/0/amr;pw=secret;spt=25", line.app);
        until(GreetingsFromHomeTest::loggedIn);
        assertTrue(loggedIn());
    }

    /** The app has logged in to the mailbox. */
    private static boolean loggedIn() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> Utils.loginDoneMessage.equals(sent.getAction()));
    }

    /** From the settings, the greetings screen with the custom greeting chosen. */
    private VoiceMailGreetings customGreetingChosen() throws Exception {
        tap(scrollTo(StartedLine.settings(home).findControlById(SettingItem.IdentityVMGreetings)));
        VoiceMailGreetings greetings = (VoiceMailGreetings) start(nextStarted(VoiceMailGreetings.class));
        tap(greetings.findViewById(R.id.custom_greeting_checkbox));
        return greetings;
    }

    @After
    public void tearDown() {
        line.stop();
        imaps.stop();
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp") // a phone's screen
    public void aCustomGreetingSavedBeforeItIsRecordedIsUploadedOnceRecorded() throws Exception {
        VoiceMailGreetings greetings = customGreetingChosen();
        // Saved before anything is recorded: the app says so. The screen's one SAVE is its own.
        AppStart.show(1, greetings);
        String bar = texts(greetings.findViewById(R.id.toolbar_themed)) + texts(greetings.findViewById(R.id.app_bar_layout));
        assertEquals(bar, 1, bar.split(greetings.getString(R.string.layout_menu_item_save), -1).length - 1);
        tap(visible(greetings, R.id.item_save));
        assertEquals(greetings.getString(R.string.greeting_not_recorded), ShadowToast.getTextOfLatestToast());

        // The user chooses it again, records a take and saves it: it is the mailbox's greeting, switched on.
        tap(greetings.findViewById(R.id.custom_greeting_checkbox));
        tap(greetings.findViewById(R.id.custom_greeting_record_start));
        allowRequestedPermissions(greetings); // the microphone, which the recording asks for
        AppStart.show(2, greetings);
        assertEquals("01:00", ((TextView) greetings.findViewById(R.id.custom_greeting_duration)).getText().toString()); // its 60 s maximum
        VvmProvisioningOverImapTest.recorded(line.app, "customGreetingPath");
        tap(greetings.findViewById(R.id.custom_greeting_record_stop));
        tap(greetings.findViewById(R.id.custom_greeting_play_pause));
        AppStart.show(3, greetings);
        tap(visible(greetings, R.id.item_save));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(() -> VvmProvisioningOverImapTest.greetingTypes(imaps).containsAll(List.of("normal-greeting", "on")));
        assertTrue(VvmProvisioningOverImapTest.greetingTypes(imaps).toString(),
                VvmProvisioningOverImapTest.greetingTypes(imaps).containsAll(List.of("normal-greeting", "on")));
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp") // a phone's screen
    public void theMicrophoneRequestCanBeDismissedAndTheScreenLeftWhileATakePlays() throws Exception {
        VoiceMailGreetings greetings = customGreetingChosen();
        tap(greetings.findViewById(R.id.custom_greeting_record_start));
        // The system's permission dialog is dismissed: the request ends with empty results.
        Shadows.shadowOf(greetings).receiveResult(Shadows.shadowOf(line.app).getNextStartedActivity(), Activity.RESULT_CANCELED,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[0])
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[0]));
        // Record asks again; the user allows the microphone, records a take and plays it.
        tap(greetings.findViewById(R.id.custom_greeting_record_start));
        allowRequestedPermissions(greetings);
        VvmProvisioningOverImapTest.recorded(line.app, "customGreetingPath");
        tap(greetings.findViewById(R.id.custom_greeting_record_stop));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        tap(greetings.findViewById(R.id.custom_greeting_play_pause));
        // While it plays, the user backs out: the screen closes.
        greetings.onBackPressed();
        destroyFinished();
        StartHost.settle(Duration.ofSeconds(1));
        assertTrue(greetings.isDestroyed());
    }
}
