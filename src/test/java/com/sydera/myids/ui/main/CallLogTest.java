/*
 * Drives two incoming SIP calls to Personal's number through Home. The first is answered on its
 * call screen and hung up; the caller of the second cancels before any answer. The test then waits
 * until both records are stored under Personal's row id, walks them, and counts the completed
 * ones. Last, it checks the calls tab's badge and the missed-call notification's title.
 */
package com.sydera.myids.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.service.receivers.MissedNotifications;
import com.sydera.myids.util.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.contact.CallRecord;
import app.contact.Identity;

/** The call log of incoming SIP calls to Personal: one answered, one missed, as Home shows them. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    @After
    public void tearDown() throws Exception {
        SipCallScreenTest.endTheCalls();
        MainUiHost.forget();
    }

    @Test
    public void anAnsweredAndAMissedCallAreLoggedUnderPersonalCountedOnTheCallsTabAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Identity personal = MainUiHost.configuredIdentity("Personal", "15550100001");
        // A second identity at another number makes the filter on Personal's row id mean
        // something: both calls must be logged under the identity whose number was called.
        MainUiHost.addIdentity("Work", "15550100002");
        // the tray's receiver of missed calls, which the start of a configured app makes
        new MissedNotifications();
        SipCallScreenTest.registerTheDevice("15550100000", "secret");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        MainUiHost.settle(500);

        SipCallScreenTest.invite("15550100555", "15550100001");
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class,
                SipCallScreenTest.nextStarted(CallScreenActivity.class)).setup().get();
        screen.findViewById(R.id.ics_call_button_notification_answer).performClick();
        // The pause before hanging up lets the call run long enough to be logged with a duration
        // above zero, which the loop below requires of the answered call.
        MainUiHost.settle(500);
        screen.findViewById(R.id.ics_call_button_hangup).performClick();
        MainUiHost.settle(300);

        // the second caller gives up before anyone answers (the peer's CANCEL at the stand-in)
        SipCallScreenTest.invite("15550100666", "15550100001");
        SipCallScreenTest.standInCalls().get("15550100666").peerHangup();
        MainUiHost.settle(500);
        // Selection arguments are strings, so Personal's row id is passed as its decimal text.
        String[] toPersonal = {String.valueOf(personal.getRowId())};
        // Logging happens after the calls end, not at once, so the count is polled until it
        // reaches two.
        OnboardedLine.await("both calls logged", () -> new CallRecord().countWhere("calls.identity=?", toPersonal) == 2);
        MainUiHost.settle(500);

        CallRecord log = new CallRecord();
        // querySorted returning true leaves the record on its first row, which is why a do-while
        // reads that row before the first next().
        assertTrue(log.querySorted("calls.identity=?", toPersonal, null, null));
        int answered = 0;
        do {
            assertTrue(log.isIncoming());
            assertTrue(log.getDate() > 0);
            if (log.isCompleted()) {
                answered++;
                assertTrue(log.getDuration() > 0);
            }
        } while (log.next());
        // Of the two records, only the answered one is completed: one answered and one missed give
        // exactly 1 here.
        assertEquals(1, answered);

        TabLayout tabs = home.findViewById(R.id.tab_layout);
        TextView callsBadge = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_count);
        // The badge counts the missed call alone, so it reads "1", not "2".
        assertEquals("1", callsBadge.getText().toString());
        Notification missed = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFICATION_TYPE_CALL_ALERT);
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
    }
}
