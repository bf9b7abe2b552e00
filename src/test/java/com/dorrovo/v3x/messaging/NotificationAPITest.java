/*
 * Exercises the notification layer through its entry points: the push service receives remote
 * messages, NotificationAPI schedules local notifications, and the shadows of the notification and
 * alarm managers show the result. Posting happens on background threads, so each step runs inside
 * settled(). settled() waits for the threads that step started before any assertion looks at the
 * managers. Local notifications persist in NotificationAPI's settings under their time plus title.
 * They survive a cancelled alarm through the boot broadcast and are removed once shown or cleared.
 */
package com.dorrovo.v3x.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.dorrovo.v3x.messaging.GCM.GcmListenerServiceImpl;
import com.dorrovo.v3x.messaging.GCM.InstanceIDListenerServiceImpl;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAPITest {
    /**
     * These shadows are read by every test, so the assertions see exactly what was posted and
     * scheduled in the running application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Runs the step and waits for the threads it started (notifications are posted off the caller). */
    private static void settled(Runnable step) throws InterruptedException {
        // Snapshot of the live threads, so only threads started by the step are waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        ShadowLooper.idleMainLooper();
        // Each new thread is joined for up to 5 seconds. A slow poster is waited for, but a thread
        // that never ends cannot hang the test.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t))
                t.join(5000);
    }

    /** The push service's part: it hands a message to the service. */
    private static void push(Map<String, String> data) throws InterruptedException {
        // The service is created fresh for each message, so anything carried from one push to the
        // next must live outside the service instance.
        settled(() -> Robolectric.setupService(GcmListenerServiceImpl.class).onMessageReceived(new RemoteMessage("sender", data)));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", so a failed assertion shows
        // the mismatch instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void pushMessagesPostByCategoryAndLeaveThePayloadForOneRead() throws Exception {
        Engine.start();
        push(Map.of("message", "Hello", "category", "news"));
        Notification n = shown.getAllNotifications().get(0);
        // A single message in its category shows as "Aft" with the message as text.
        assertEquals("Aft", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(n, Notification.EXTRA_TEXT));

        push(Map.of("message", "World", "subject", "Sale", "category", "news"));
        push(Map.of("subject", "no body"));
        // The message without a "message" key posted nothing. The second news message replaced the
        // first with one inbox-style notification counting both and listing them in order.
        assertEquals(1, shown.size());
        n = shown.getAllNotifications().get(0);
        assertEquals("2 new notifications", text(n, Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Hello", "World"), Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // Category messages are kept in notifications.db in the files directory, which is how the
        // inbox can list earlier ones.
        assertTrue(new File(app.getFilesDir(), "notifications.db").exists());

        push(Map.of("default", "Fallback"));
        assertEquals(2, shown.size());
        // With no "message" key, "default" supplies the body and the category becomes "event". The
        // payload is handed out once, so the second read is empty.
        assertTrue(NotificationAPI.nativeGetLastNotificationPayload().contains("\"body\":\"Fallback\",\"category\":\"event\""));
        assertEquals("", NotificationAPI.nativeGetLastNotificationPayload());
    }

    @Test
    public void pushTokenIsNewUntilRead() throws Exception {
        ActivityController<AftActivity> activity = Engine.start();
        String token = FirebaseInstanceId.getInstance().getToken();
        // A token counts as new until nativeGetAuthorizationToken reads it, after which the flag
        // drops to 0.
        assertEquals(1, NotificationAPI.nativeHasDeviceTokenForNotifications());
        assertEquals(token, NotificationAPI.nativeGetAuthorizationToken());
        assertEquals(0, NotificationAPI.nativeHasDeviceTokenForNotifications());

        // A refresh marks the token new again and stores it in the settings under
        // push_token_value.
        Robolectric.setupService(InstanceIDListenerServiceImpl.class).onTokenRefresh();
        assertEquals(1, NotificationAPI.nativeHasDeviceTokenForNotifications());
        assertEquals(token, NotificationAPI.getSettings(app).getString("push_token_value", null));

        // Without the notification object, the flag reads 0 instead of failing.
        activity.get().notificationAPI = null;
        assertEquals(0, NotificationAPI.nativeHasDeviceTokenForNotifications());
    }

    @Test
    public void localNotificationAlarmPostsOnceAndPastTimesAreDropped() throws Exception {
        Engine.start();
        long time = System.currentTimeMillis() + 3600000;
        // A time an hour in the past schedules no alarm at all.
        NotificationAPI.nativeScheduleLocalNotification("{\"time\":" + (time - 7200000) + ",\"title\":\"Old\",\"body\":\"x\"}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Title and body hold a backslash escape inside the JSON string. The assertions below show
        // they arrive decoded, to é in the title and a tab in the body.
        NotificationAPI.nativeScheduleLocalNotification("{\"time\":" + time + ",\"title\":\"Tea\\\\u00e9\",\"body\":\"Ready\\\\tnow\"}");
        // The stored entry's key is the time followed immediately by the decoded title.
        assertTrue(NotificationAPI.getSettings(app).contains(time + "Tea\u00e9"));

        // The alarm is cancelled so the boot broadcast below has to rebuild it from the stored
        // entry at the same trigger time.
        app.getSystemService(AlarmManager.class).cancel(alarms.getNextScheduledAlarm().operation);
        settled(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(time, alarm.triggerAtTime);

        settled(() -> alarms.fireAlarm(alarm));
        Notification n = shown.getAllNotifications().get(0);
        assertEquals("Tea\u00e9", text(n, Notification.EXTRA_TITLE));
        assertEquals("Ready\tnow", text(n, Notification.EXTRA_TEXT));
        // Showing the notification removes its stored entry.
        assertFalse(NotificationAPI.getSettings(app).contains(time + "Tea\u00e9"));

        app.getSystemService(NotificationManager.class).cancelAll();
        // The intent is sent again after its entry is gone, and nothing is posted, so an alarm
        // fires only while its entry exists.
        settled(() -> app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent()));
        assertEquals(0, shown.size());

        // A title with a slash keeps its alarm's key whole.
        NotificationAPI.nativeScheduleLocalNotification("{\"time\":" + time + ",\"title\":\"Day 1/2\",\"body\":\"Gift\"}");
        settled(() -> alarms.fireAlarm(alarms.peekNextScheduledAlarm()));
        assertEquals("Day 1/2", text(shown.getAllNotifications().get(0), Notification.EXTRA_TITLE));
    }

    @Test
    public void clearRemovesShownAndStoredNotifications() throws Exception {
        Engine.start();
        // "clear" here is an ordinary category name. Clearing is done by nativeClearNotifications
        // below.
        push(Map.of("message", "Hi", "category", "clear"));
        NotificationAPI.nativeScheduleLocalNotification("{\"time\":" + (System.currentTimeMillis() + 3600000) + ",\"title\":\"T\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        // Clearing removes shown notifications, every settings entry and the scheduled alarms, so
        // the saved alarm intent later posts nothing.
        NotificationAPI.nativeClearNotifications();
        assertEquals(0, shown.size());
        assertTrue(NotificationAPI.getSettings(app).getAll().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        settled(() -> app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent()));
        assertEquals(0, shown.size());

        // The category starts afresh: one message, no inbox of cleared ones.
        push(Map.of("message", "Again", "category", "clear"));
        // The stored messages of the category were cleared too, so the next message shows alone
        // rather than as a summary.
        assertEquals("Again", text(shown.getAllNotifications().get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationActionOpensTheAppWithThePayload() throws Exception {
        // Reset clears recorded calls, so the check below sees only this launch's calls.
        Engine.reset();
        Intent launch = new Intent(app, AftActivity.class).putExtra("GCM", "{}");
        ActivityController<AftActivity> activity = Robolectric.buildActivity(AftActivity.class, launch).setup();
        // A launch intent with a GCM extra reports push impact 0.
        assertTrue(Engine.calls().contains("nativeSetPushImpact(0)"));

        push(Map.of("message", "Open", "category", "shop", "action", "aft://shop"));
        // The notification's tap intent carries the action as its data and the message payload as
        // the GCM extra.
        Intent opened = shadowOf(shown.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("aft://shop", opened.getDataString());
        assertTrue(opened.getStringExtra("GCM").contains("\"body\":\"Open\""));
        assertFalse(Engine.calls().contains("nativeSetPushImpact(1)"));
        // Only delivering that intent to the running activity reports push impact 1.
        activity.newIntent(opened);
        assertTrue(Engine.calls().contains("nativeSetPushImpact(1)"));

        // A later message with the same action carries its own payload.
        push(Map.of("message", "Later", "category", "sale", "action", "aft://shop"));
        Notification later = shown.getAllNotifications().stream().filter(n -> text(n, Notification.EXTRA_TEXT).equals("Later")).findFirst().get();
        assertTrue(shadowOf(later.contentIntent).getSavedIntent().getStringExtra("GCM").contains("\"body\":\"Later\""));
    }
}
