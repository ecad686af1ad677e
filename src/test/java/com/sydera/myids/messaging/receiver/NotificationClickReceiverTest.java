/*
 * Calls the receiver's onReceive directly with hand-built intents, then asks Robolectric's shadow
 * application which activity, if any, was started. setUp first sets the app context and creates
 * the messages content provider under its authority, so the receiver's work can reach the messages
 * database.
 */
package com.sydera.myids.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.util.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Taps on message notifications open the conversation; the call buttons open nothing. */
@RunWith(RobolectricTestRunner.class)
public class NotificationClickReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyIDsApplication.setAppContext(app);
        // The provider is created under this authority and its calling package is set to the app's
        // package, so calls into it report that package as the caller.
        MessagesContentProvider provider = Robolectric.buildContentProvider(MessagesContentProvider.class)
                .create("com.sydera.multilineforintune.Messages").get();
        Shadows.shadowOf(provider).setCallingPackage("com.sydera.multilineforintune");
    }

    @Test
    public void tapOnAThreadNotificationOpensThatConversation() {
        // The thread type 3 and thread id 7 given here are expected to come out on the started
        // intent under "ThreadID" and "ThreadType". The started intent must also carry the
        // "NotificationTrayClicked" marker.
        Intent tap = new Intent(app, NotificationClickReceiver.class)
                .putExtra(NotificationHelper.KEY_REPLY, 7)
                .putExtra(NotificationHelper.KEY_THREAD_TYPE, 3)
                .putExtra(NotificationHelper.KEY_THREAD_ID, 7L);

        new NotificationClickReceiver().onReceive(app, tap);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MessageDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7L, started.getLongExtra("ThreadID", 0L));
        assertEquals(3, started.getIntExtra("ThreadType", 0));
        assertEquals("NotificationTrayClicked", started.getStringExtra("NotificationClicked"));
    }

    @Test
    public void dismissButtonOfACallNotificationOpensNoScreen() {
        // A phone number with a Long.MIN_VALUE thread id and no thread type is the
        // call-notification case. The expected outcome is that no activity starts at all.
        Intent dismiss = new Intent(app, NotificationClickReceiver.class)
                .putExtra(NotificationHelper.KEY_PHONE_NUMBER, "+15550001111")
                .putExtra(NotificationHelper.KEY_THREAD_ID, Long.MIN_VALUE);

        new NotificationClickReceiver().onReceive(app, dismiss);

        // getNextStartedActivity returns null when the receiver started nothing.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
