/*
 * Checks scheduling of local notifications through Robolectric's alarm and notification shadows.
 * Each id keeps one RTC alarm, and firing it posts a notification built from the given texts. The
 * cancel calls act on either alarms or posted notifications, and nothing is scheduled without an
 * activity. fireAlarms imitates Android's alarm delivery by sending each alarm's PendingIntent and
 * then idling the looper.
 */
package com.beldavan.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.facebook.android.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * JUnit builds a fresh test instance, and so a fresh Notification, for each test method.
     */
    private final Notification notification = new Notification();
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager posted;

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the alarms as Android does when their time comes. */
    private void fireAlarms() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Sends the broadcast without removing the alarm from the shadow's schedule, so the
            // alarm count after firing still includes it.
            alarm.operation.send();
        }
        // The broadcast is delivered on the main looper; the notification is posted only once this
        // idle runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        long time = System.currentTimeMillis() + 60000;
        // when is 1234 and the trigger is a minute ahead. The first becomes the notification's
        // timestamp, the second the RTC alarm time.
        notification.setNotificationSchedule(1, "ticker", "title", "text", 1234L, time);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(time, alarm.getTriggerAtMs());

        fireAlarms();
        android.app.Notification n = posted.getNotification(1);
        assertEquals("ticker", n.tickerText);
        assertEquals("title", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
        assertEquals("text", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        assertEquals(1234L, n.when);
        // The scheduling code sets the icon resource and the auto-cancel flag itself; no argument
        // gives them.
        assertEquals(R.drawable.app_banner, n.getSmallIcon().getResId());
        assertEquals(android.app.Notification.FLAG_AUTO_CANCEL, n.flags & android.app.Notification.FLAG_AUTO_CANCEL);

        // Tapping the notification must start the Unity activity.
        n.contentIntent.send();
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachIdKeepsOneAlarmWithItsLatestSchedule() throws Exception {
        long time = System.currentTimeMillis() + 60000;
        notification.setNotificationSchedule(1, "t", "first", "x", 0L, time);
        notification.setNotificationSchedule(2, "t", "other", "x", 0L, time);
        // Rescheduling id 1 replaces its alarm instead of adding one, so two alarms remain and the
        // posted notification carries the latest title.
        notification.setNotificationSchedule(1, "t", "latest", "x", 0L, time + 1000);
        assertEquals(2, alarms.getScheduledAlarms().size());

        fireAlarms();
        assertEquals(2, posted.size());
        assertEquals("latest", posted.getNotification(1).extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void cancellingAScheduleLeavesTheOthers() {
        long time = System.currentTimeMillis() + 60000;
        notification.setNotificationSchedule(1, "t", "one", "x", 0L, time);
        notification.setNotificationSchedule(2, "t", "two", "x", 0L, time);
        // Only id 1's alarm goes. The one left is id 2's, with the same trigger time.
        notification.cancelNotificationSchedule(1);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(time, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void cancellingPostedNotificationsLeavesTheAlarms() throws Exception {
        long time = System.currentTimeMillis() + 60000;
        notification.setNotificationSchedule(1, "t", "one", "x", 0L, time);
        notification.setNotificationSchedule(2, "t", "two", "x", 0L, time);
        fireAlarms();

        // cancelNotification and cancelNotificationAll remove posted notifications only; both
        // alarms stay scheduled.
        notification.cancelNotification(1);
        assertNull(posted.getNotification(1));
        assertEquals(1, posted.size());

        notification.cancelNotificationAll();
        assertEquals(0, posted.size());
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void withoutActivityNothingIsScheduled() {
        // With no activity, each call returns without throwing and sets no alarm.
        UnityPlayer.currentActivity = null;
        notification.setNotificationSchedule(1, "t", "one", "x", 0L, System.currentTimeMillis());
        notification.cancelNotificationSchedule(1);
        notification.cancelNotification(1);
        notification.cancelNotificationAll();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
