/*
 * Posts a status-bar notification when an alarm set by LocalNotificationPlugin fires. It reads the
 * id, title, text, ticker and activity class name from the broadcast extras, and tapping the
 * notification reopens that activity and dismisses it.
 */
package com.jalnetia.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // The icon is looked up by name at runtime, and getIdentifier returns 0 when no such
        // drawable exists.
        int iconID = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        if (iconID == 0) {
            Log.e("LocalNotificationPlugin", "Cannot find drawable/notification_icon. Please include the image in Asset/Plugins/Android/res/drawable/notification_icon.png");
        }
        // The class name is the extra that scheduleLocalNotification stores, so a tap opens the
        // activity that scheduled the alarm.
        ComponentName comp = new ComponentName(context.getPackageName() ,bundle.getString("contextClassName"));
        Intent activityLaunchIntent = new Intent().setComponent(comp);

        // Using the notification id as the request code keeps one PendingIntent per id, and
        // FLAG_UPDATE_CURRENT refreshes it when an id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, bundle.getInt("id"), activityLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int defaults = 0;
        defaults |= Notification.DEFAULT_SOUND;
        defaults |= Notification.DEFAULT_LIGHTS;
        // Sound and lights are always requested, but vibration is added only when the app holds
        // the VIBRATE permission.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconID)
                .setContentTitle(bundle.getString("title"))
                .setContentText(bundle.getString("text"))
                .setTicker(bundle.getString("tickerText"))
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already shown replaces that notification.
        manager.notify(bundle.getInt("id"), builder.build());
    }
}
