/*
 * Checks that the application starts MainService, and that the accessibility-based
 * NotificationReceiver attaches to MainService and detaches from it while sending nothing to the
 * watch.
 */
package com.jalrarel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.jalrarel.app.notification.NotificationReceiver;
import com.jalrarel.app.notification.NotificationReceiver18Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Test
    public void theApplicationStartsTheServiceWhichConnectsTheWatch() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), BTNotificationApplication.getInstance());
        // peek leaves the intent queued, so Watch.connect() can still take it to start the
        // service.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        Watch watch = Watch.connect();
        assertEquals("mtk_msctrl msctrl_apk 0 0 4 E FF", watch.greeting);
    }

    @Test
    public void accessibilityReceiverRegistersAndConsumesEventsWithoutSending() throws Exception {
        Watch watch = Watch.connect();
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        // Connecting stores the receiver in MainService's static field, and onUnbind clears it
        // again.
        receiver.onServiceConnected();
        assertSame(receiver, MainService.notificationReceiver);

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.chat");
        event.setParcelableData(NotificationReceiver18Test.notification("Ann", "Hi"));
        receiver.onAccessibilityEvent(event);
        event.setParcelableData(new Notification()); // no content view
        receiver.onAccessibilityEvent(event);
        // Gives any late write time to reach the link before it is checked empty; neither event,
        // with or without a content view, sends a frame or assigns an app ID.
        Thread.sleep(200);
        assertEquals(0, watch.available());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("AppList", Context.MODE_PRIVATE).getAll().size());

        receiver.onUnbind(new Intent(AccessibilityService.SERVICE_INTERFACE));
        assertNull(MainService.notificationReceiver);
    }
}
