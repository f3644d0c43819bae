/*
 * Gives Unity static calls to schedule, cancel and clear local notifications, each getting the
 * current Unity activity by reflection. Scheduling puts the notification fields on a broadcast to
 * LocalNotificationAlarmReceiver and hands it to AlarmManager under the given id. Every method
 * catches any exception and only logs it.
 */
package com.jalnetia.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationPlugin {
    /**
     * Reads UnityPlayer's static currentActivity field, and throws if the class or field is
     * missing, which the callers catch.
     */
    private static Activity getActivity() throws Exception {
        Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
        return (Activity) classtype.getField("currentActivity").get(classtype);
    }

    public static void scheduleLocalNotification(int id, int deltaTime, String title, String text, String tickerText) {
        try {
            // Multiplying by 1000L makes the sum long arithmetic, so deltaTime 60 gives a trigger
            // time 60000 ms from now without int overflow.
            long when = System.currentTimeMillis() + deltaTime * 1000L;
            Activity activity = getActivity();

            PendingIntent pi;
            Intent intent = new Intent(activity, LocalNotificationAlarmReceiver.class);
            intent.putExtra("id", id);
            intent.putExtra("title", title);
            intent.putExtra("text", text);
            intent.putExtra("tickerText", tickerText);
            intent.putExtra("contextClassName", activity.getClass().getName());
            // The id is the request code, so scheduling the same id again replaces the earlier
            // alarm.
            pi = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device if needed.
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (Exception e) {
            Log.e("LocalNotificationPlugin", "scheduleLocalNotification failed. " + e.toString());
        }
    }

    public static void clearAllReceivedNotifications() {
        try {
            Activity activity = getActivity();
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // This removes only notifications already shown and leaves pending alarms set.
            manager.cancelAll();
        } catch (Exception e) {
            Log.e("LocalNotificationPlugin", "cancelAllReceivedNotifications failed. " + e.toString());
        }
    }

    public static void cancelScheduledNotification(int id) {
        try {
            Activity activity = getActivity();
            // PendingIntent matching ignores extras, so the same receiver and request code finds
            // the scheduled alarm.
            PendingIntent pi = PendingIntent.getBroadcast(activity, id, new Intent(activity, LocalNotificationAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        } catch (Exception e) {
            Log.e("LocalNotificationPlugin","cancelScheduledNotification failed. id=" + id + e.toString());
        }
    }
}
