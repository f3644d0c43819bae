/*
 * Runs the plug-in as the game would, under Robolectric: it attaches a freshly built activity,
 * schedules ids 1 and 2 one minute and one hour ahead, and cancels id 2. It then fires whatever
 * alarms remain, prints each notification that appeared, and clears them.
 */
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import com.jalnetia.plugin.LocalNotificationPlugin;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

/** Unity's part, under Robolectric: the game schedules, cancels and clears; Android fires the alarms. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Every plug-in call fails and only logs while this field is null, so it is set before the
        // first call.
        UnityPlayer.currentActivity = game;
        LocalNotificationPlugin.scheduleLocalNotification(1, 60, "Energy full", "Come back and play", "Energy!");
        LocalNotificationPlugin.scheduleLocalNotification(2, 3600, "Daily bonus", "Your bonus waits", "Bonus!");
        // After this, only id 1's alarm should remain, so one notification is expected to print.
        LocalNotificationPlugin.cancelScheduledNotification(2);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Simulated time does not pass, so each alarm is fired by hand whether it was set for
            // 60 s or 3600 s.
            alarms.fireAlarm(alarm);
        }
        // The fired alarms' deliveries wait on the paused main looper; idling it runs them so the
        // notifications exist before they are read.
        shadowOf(game.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            System.out.println("shown: id=" + shown.getId() + " title=" + shown.getNotification().extras.getString("android.title")
                    + " text=" + shown.getNotification().extras.getString("android.text"));
        }
        LocalNotificationPlugin.clearAllReceivedNotifications();
        // Expected to print 0 once clearing has removed every shown notification.
        System.out.println("after clearing: " + manager.getActiveNotifications().length);
    }
}
