/*
 * Drives the plug-in the way the game's scripts would, all in one Robolectric run: screen helpers,
 * an interstitial ad made by class name, two scheduled notifications and an install-referrer
 * broadcast. It prints results instead of asserting them. The sections depend on the activity that
 * setup starts. The referrer section needs the local server to be running while the broadcast is
 * handled.
 */
package com.beldavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.beldavan.ad.AdInterstitialBase;
import com.beldavan.notification.Notification;
import com.beldavan.referrer.ReferrerReceiver;
import com.beldavan.standin.ReferrerServer;
import com.beldavan.utility.Screen;
import com.beldavan.utility.UserData;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: starts the game's activity and calls each job of the plug-in as the game's
 * C# scripts do, printing what comes back. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** Runs the UI thread for the given milliseconds, as the game's main loop would. */
    private static void runUiThread(long millis) throws InterruptedException {
        // Polls instead of idling once, because work posted later from other threads can reach the
        // looper while this loop sleeps. With 0 the body still runs once, since the loop is
        // do-while.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== Screen");
        System.out.println("getFullScreenSize: " + Screen.getFullScreenSize());
        System.out.println("PointToString(720, 1280): " + Screen.PointToString(new Point(720, 1280)));
        Screen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        System.out.println("decor view flags: " + UnityPlayer.currentActivity.getWindow().getDecorView().getSystemUiVisibility());

        System.out.println("== Ads");
        // The arguments are the game object, the id, a flag to show once loaded, a flag for the
        // progress dialog, a minimum wait and a timeout in seconds, and a params string. Here the
        // show may start only after 0.5 s, so the one-second run below leaves room for it.
        AdInterstitialBase ad = (AdInterstitialBase) Class.forName("com.beldavan.standin.AdInterstitialStandIn").newInstance();
        ad.load("AdObject", "interstitial", true, true, 0.5f, 3f, "");
        runUiThread(1000);
        // Each UnitySendMessage is logged under the "Unity" tag. With this ad, the ad tests expect
        // the run to go from onLoadStart to onCloseSuccess.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }

        System.out.println("== Notifications");
        Notification notification = new Notification();
        long now = System.currentTimeMillis();
        // The arguments are the id, ticker, title, text, the notification's timestamp and the
        // alarm's trigger time. The first is due now and the second an hour later (3,600,000 ms),
        // so only the first passes the check below and is fired.
        notification.setNotificationSchedule(1, "Come back!", "Jelly", "Your lives are full.", now, now);
        notification.setNotificationSchedule(2, "Daily bonus", "Jelly", "A gift waits.", now + 3600000, now + 3600000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        System.out.println("alarms set: " + alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        // Delivers the broadcast that the fired alarm sent, on the main looper, so that
        // notification 1 gets posted.
        runUiThread(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(nm).getNotification(1);
        System.out.println("posted: " + posted.tickerText + " / " + posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                + " / " + posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        // Cancelling schedule 2 removes its alarm. In the notification tests,
        // cancelNotificationAll clears posted notifications but leaves scheduled alarms in place.
        notification.cancelNotificationSchedule(2);
        notification.cancelNotificationAll();
        System.out.println("after cancelling: alarms " + alarms.getScheduledAlarms().size() + ", posted " + shadowOf(nm).size());

        System.out.println("== Referrer");
        ReferrerServer server = new ReferrerServer();
        try {
            // setPackage limits delivery to this app's receiver. The extra is percent-encoded and
            // decodes to utm_source=3&utm_medium=cpc.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source%3D3%26utm_medium%3Dcpc"));
            // The one-second wait lets the registration reach the local server before the finally
            // block stops it.
            runUiThread(1000);
        } finally {
            server.stop();
        }
        // Reads the id that a successful registration saves in the game's save folder. If the
        // registration did not finish, the file can be absent, and readAllBytes then throws.
        System.out.println("GenerateId.txt: " + new String(Files.readAllBytes(Paths.get(UserData.getSaveStorageDirectory(app) + "GenerateId.txt")), "UTF-8"));
        // The referrer tests expect 23 here after a first successful registration.
        System.out.println("connect status: " + ReferrerReceiver.getConnectStatus());
    }
}
