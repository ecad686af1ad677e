package com.sydera.myids.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * The foreground service that keeps the app alive while a call is up: the call screen starts it,
 * it shows the ongoing background-calls notification, and it leaves the foreground when the app's
 * task is removed with no call left.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingCallServiceTest {

    @Test
    public void callScreenStartsItInTheForegroundAndItStopsWhenTheTaskGoesWithNoCall() {
        Application app = RuntimeEnvironment.getApplication();
        ForegroundBaseService.startServiceAsync(app, OngoingCallService.class);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OngoingCallService.class.getName(), started.getComponent().getClassName());

        ServiceController<OngoingCallService> controller = Robolectric.buildService(OngoingCallService.class, started)
                .create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(262020, service.getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        controller.get().onTaskRemoved(started);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }
}
