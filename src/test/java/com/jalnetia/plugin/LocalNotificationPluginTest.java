/*
 * Checks the plug-in's observable Android effects under Robolectric, with each test starting from
 * a new activity attached to the player. Tests schedule through the plug-in's static calls, then
 * inspect the shadow alarm manager directly or fire every pending alarm and read what the shadow
 * notification manager recorded. They cover alarm type and timing, notification content,
 * cancelling one id, clearing shown notifications, and replacing an id by scheduling it again.
 * They also cover logging when no activity is set and how the vibrate default follows the granted
 * permission.
 */
package com.jalnetia.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    private Activity game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset before every test because the field is static and one test sets it to null.
        UnityPlayer.currentActivity = game;
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Text and ticker are fixed so tests vary only id, delay and title; deltaTime is in seconds.
     */
    private void schedule(int id, int deltaTime, String title) {
        LocalNotificationPlugin.scheduleLocalNotification(id, deltaTime, title, "Text", "Ticker");
    }

    private void fireAlarms() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Fired alarms are delivered through the main looper, so it must be idled before any
        // posted notification can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void schedulingSetsOneWakeUpAlarmDeltaTimeAhead() {
        schedule(7, 3600, "Title");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A delay of 3600 s gives a trigger of now + 3,600,000 ms; the 1000 ms tolerance absorbs
        // the time between scheduling and this read.
        assertEquals(System.currentTimeMillis() + 3600_000L, alarm.getTriggerAtMs(), 1000);
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        schedule(7, 60, "Title");
        fireAlarms();
        Notification notification = shown.getNotification(7);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", notification.tickerText.toString());
        // The icon is looked up by name in the plug-in's package; it must exist (non-zero) and be
        // the notification's small icon.
        int icon = game.getResources().getIdentifier("notification_icon", "drawable", "com.jalnetia.plugin");
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        // Tapping the notification must open the activity class the player points at.
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancellingRemovesOnlyThatIdsAlarm() {
        schedule(1, 60, "One");
        schedule(2, 60, "Two");
        LocalNotificationPlugin.cancelScheduledNotification(1);
        fireAlarms();
        // Id 1 was cancelled before any alarm fired, so only id 2's notification may appear.
        assertNull(shown.getNotification(1));
        assertNotNull(shown.getNotification(2));
    }

    @Test
    public void clearingRemovesTheShownNotifications() {
        schedule(7, 60, "Title");
        fireAlarms();
        assertEquals(1, shown.size());
        LocalNotificationPlugin.clearAllReceivedNotifications();
        assertEquals(0, shown.size());
    }

    @Test
    public void schedulingAnIdAgainReplacesItsAlarm() {
        schedule(7, 60, "Old");
        schedule(7, 120, "New");
        // Scheduling id 7 twice leaves one alarm, and the later title wins.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAlarms();
        assertEquals("New", shown.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachCallWithoutAnActivityLogsItsFailure() {
        UnityPlayer.currentActivity = null;
        schedule(7, 60, "Title");
        LocalNotificationPlugin.cancelScheduledNotification(7);
        LocalNotificationPlugin.clearAllReceivedNotifications();
        // Each of the three calls logs exactly one entry under the plug-in's tag, and each entry
        // contains "failed.".
        assertEquals(3, ShadowLog.getLogsForTag("LocalNotificationPlugin").size());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalNotificationPlugin")) {
            assertTrue(item.msg.contains("failed."));
        }
    }

    @Test
    public void vibratesOnlyWhenVibrateIsGranted() {
        schedule(1, 60, "Title");
        fireAlarms();
        // Without the VIBRATE permission the vibrate default stays off; once it is granted, the
        // next scheduled notification carries it.
        assertEquals(0, shown.getNotification(1).defaults & Notification.DEFAULT_VIBRATE);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        schedule(2, 60, "Title");
        fireAlarms();
        assertNotEquals(0, shown.getNotification(2).defaults & Notification.DEFAULT_VIBRATE);
    }
}
