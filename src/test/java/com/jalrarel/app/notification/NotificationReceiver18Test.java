/*
 * Feeds NotificationReceiver18 posted notifications and reads what it writes to a Watch link,
 * checking the frame message() builds and the per-package app IDs kept in the AppList preferences.
 * Each read() blocks for the next frame, so a notification that should be dropped is proven
 * dropped when the next frame belongs to a later post. Both builder-made notifications and legacy
 * ones carrying only a RemoteViews content view are posted, all with ticker tick and time 1000.
 */
package com.jalrarel.app.notification;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.jalrarel.main.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiver18Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A notification as an app builds it. */
    public static Notification notification(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication()).setTicker("tick").setWhen(1000)
                .setContentTitle(title).setContentText(text).build();
    }

    /** An old-style notification with its own content view. */
    private static Notification customNotification(String title, String text) {
        // Both texts live only in the content view; the mail case shows they are what reaches the
        // watch.
        RemoteViews views = new RemoteViews(RuntimeEnvironment.getApplication().getPackageName(), android.R.layout.simple_list_item_2);
        views.setTextViewText(android.R.id.text1, title);
        views.setTextViewText(android.R.id.text2, text);
        Notification notification = new Notification(0, "tick", 1000);
        notification.contentView = views;
        return notification;
    }

    private static void post(NotificationReceiver18 listener, String pkg, Notification notification) {
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 1000));
    }

    private static String message(String payload) {
        return "mtk_noti noti_apk 0 0 " + payload.getBytes().length + " " + payload;
    }

    @Test
    public void newPackagesGetTheNextAppIdAndTheirNotificationReachesTheWatch() throws Exception {
        Watch watch = Watch.connect();
        NotificationReceiver18 listener = Robolectric.buildService(NotificationReceiver18.class).create().get();
        post(listener, "com.example.chat", notification("Ann", "Hi there"));
        // The prefix length is the payload's byte count; in the payload each string follows its
        // length (16 for com.example.chat, 4 for tick, 3 for Ann, 8 for Hi there), 1 is the app ID
        // and 2 the number of texts.
        assertEquals(message("1 16 com.example.chat 4 tick 1000 2 3 Ann 8 Hi there "), watch.read());
        post(listener, "com.example.mail", customNotification("Bob", "Mail"));
        assertEquals(message("2 16 com.example.mail 4 tick 1000 2 3 Bob 4 Mail "), watch.read());
        // A package seen before keeps its ID 1 rather than taking 3.
        post(listener, "com.example.chat", notification("Ann", "Again"));
        assertEquals(message("1 16 com.example.chat 4 tick 1000 2 3 Ann 5 Again "), watch.read());

        // The IDs are stored, so they outlive the process.
        SharedPreferences stored = app.getSharedPreferences("AppList", Context.MODE_PRIVATE);
        // MaxApp is the highest ID given out, and each ID is a key holding its package name.
        assertEquals(2, stored.getInt("MaxApp", 0));
        assertEquals("com.example.chat", stored.getString("1", null));
        assertEquals("com.example.mail", stored.getString("2", null));
    }

    @Test
    public void blockedIgnoredOwnAndRepeatedNotificationsAreNotSent() throws Exception {
        Watch watch = Watch.connect();
        NotificationReceiver18 listener = Robolectric.buildService(NotificationReceiver18.class).create().get();
        // Packages in the BlockList set are not sent.
        app.getSharedPreferences("BlockList", Context.MODE_PRIVATE).edit()
                .putStringSet("packages", Collections.singleton("com.example.spam")).commit();
        post(listener, "com.example.news", notification("News", "Today"));
        assertEquals(message("1 16 com.example.news 4 tick 1000 2 4 News 5 Today "), watch.read());

        // The other package repeats the news texts just sent, spam is blocked, and system UI and
        // the app's own package are skipped; none of the four is sent or takes an ID, so files
        // gets 2, with 17 as its name's length.
        post(listener, "com.example.other", notification("News", "Today"));
        post(listener, "com.example.spam", notification("Buy", "Now"));
        post(listener, "com.android.systemui", notification("USB", "Connected"));
        post(listener, app.getPackageName(), notification("Watch", "Connected"));
        post(listener, "com.example.files", notification("Done", "file.txt"));
        assertEquals(message("2 17 com.example.files 4 tick 1000 2 4 Done 8 file.txt "), watch.read());

        // A notification with no texts does not end the repeat check.
        post(listener, "com.example.files", new Notification(0, "tick", 1000));
        // A notification with no texts still goes out, with 0 as its text count and nothing after
        // it.
        assertEquals(message("2 17 com.example.files 4 tick 1000 0 "), watch.read());
        post(listener, "com.example.files", notification("Done", "file.txt"));
        assertEquals(message("2 17 com.example.files 4 tick 1000 2 4 Done 8 file.txt "), watch.read());
        // An immediate repeat of the texts just sent is dropped, so the next frame is the news
        // post, which keeps ID 1.
        post(listener, "com.example.files", notification("Done", "file.txt"));
        post(listener, "com.example.news", notification("News", "Later"));
        assertEquals(message("1 16 com.example.news 4 tick 1000 2 4 News 5 Later "), watch.read());
    }
}
