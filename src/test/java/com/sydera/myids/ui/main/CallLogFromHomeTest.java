package com.sydera.myids.ui.main;

import static com.sydera.myids.start.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.util.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.contact.CallGroup;
import app.sip.account.SipManager;

/**
 * A missed call on Home's call log, as the user handles it by touch: its row's actions, a message to the caller (the
 * conversation named by the caller's number; the missed-call notification gone once the call is read), its deletion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogFromHomeTest {

    private final StartedLine line = new StartedLine();

    @After
    public void tearDown() throws Exception {
        line.stop();
        MainUiHost.forget();
    }

    @Test
    public void aMissedCallsRowOpensItsActionsMessagesTheCallerAndIsDeleted() throws Exception {
        ActivityController<HomeActivity> homeScreen = line.home();
        HomeActivity home = homeScreen.get();
        until(SipManager::isRegistered);
        // a caller gives up before the user answers (the peer's CANCEL at the stand-in)
        SipCallScreenTest.invite("15550100666", StartedLine.LINE);
        SipCallScreenTest.standInCalls().get("15550100666").peerHangup();
        until(() -> new CallGroup().countWhere(null, null) == 1);
        homeScreen.pause().resume();
        RecyclerView list = home.findViewById(R.id.calls_list);
        until(() -> list.getChildCount() > 0 && texts(list).contains("555-010-0666"));
        NotificationManager tray = home.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(tray).getNotification(NotificationHelper.NOTIFICATION_TYPE_CALL_ALERT));

        View row = list.getChildAt(0);
        tap(row.findViewById(R.id.dropDownImageView));
        AppStart.show(32, home); // the row's actions
        String actions = texts(row);
        assertTrue(actions, actions.contains("Call details\nMessage\n") && actions.endsWith("Delete\n"));
        tap(row.findViewById(R.id.message_layout));
        MessageDetailsActivity conversation = Robolectric.buildActivity(MessageDetailsActivity.class,
                nextStarted(MessageDetailsActivity.class)).setup().get();
        StartHost.settle(Duration.ofSeconds(2));
        AppStart.show(34, conversation); // the conversation, named by the caller's number
        assertEquals("+15550100666", conversation.getToolbar().getTitle().toString());
        until(() -> shadowOf(tray).getNotification(NotificationHelper.NOTIFICATION_TYPE_CALL_ALERT) == null);
        assertNull(shadowOf(tray).getNotification(NotificationHelper.NOTIFICATION_TYPE_CALL_ALERT));
        AppStart.show(36, home); // the call read

        // the row, closed as the list reloads the read call, opens again on a long press
        row = list.getChildAt(0);
        longPress(row.findViewById(R.id.call_Content));
        tap(row.findViewById(R.id.delete_layout));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new CallGroup().countWhere(null, null));
    }
}
