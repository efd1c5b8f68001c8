/*
 * Schedules and cancels the wake-up alarms that trigger the lives and bridge notification
 * receivers. A finish time stored in network-time milliseconds is converted to the device's
 * elapsed-realtime clock using TrueTime's cached sync pair. Times already in the past become an
 * alarm one second out. Each receiver has a single PendingIntent, so setting an alarm replaces the
 * previous one and cancelling reaches it.
 */
package com.selmetra.androidplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.instacart.library.truetime.TrueTime;

public class Utils {

    //////////////////////
    // region Lives
    //////////////////////

    public static void SetLivesNotificationAlarm(Context context, SavedValues savedValues) {
        // It maps network time onto the elapsed-realtime clock: for example, with a finish of
        // 1,000,000, a cached SNTP time of 900,000 and an uptime of 50,000, the alarm lands at
        // elapsed time 150,000.
        long alarmTime = savedValues.livesRegenerationFinishTime - TrueTime.getCachedSntpTime() + TrueTime.getCachedDeviceUptime();

        // A finish time that has already passed still produces a notification, one second from
        // now, rather than no alarm at all.
        if (alarmTime > SystemClock.elapsedRealtime()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    alarmTime,
                    getLivesNotificationPendingIntent(context));
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000,
                    getLivesNotificationPendingIntent(context));
        }
    }

    public static void CancelLivesNotificationAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager cancels by Intent equality, so a freshly built PendingIntent for the same
        // receiver removes the scheduled alarm.
        alarmManager.cancel(getLivesNotificationPendingIntent(context));
    }

    private static PendingIntent getLivesNotificationPendingIntent(Context context) {
        Intent notificationBroadcastReceiver = new Intent(context, LivesNotificationBroadcastReceiver.class);
        // A fixed request code of 0 and the same receiver class make every call yield the same
        // PendingIntent identity, so only one lives alarm exists at a time.
        return PendingIntent.getBroadcast(context, 0, notificationBroadcastReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    //////////////////////
    // endregion
    //////////////////////

    //////////////////////
    // region Bridge
    //////////////////////

    public static void SetBridgeNotificationAlarm(Context context, SavedValues savedValues) {
        // The same conversion from network time to elapsed realtime as for lives, applied to the
        // bridge finish time.
        long alarmTime = savedValues.bridgeFinishTime - TrueTime.getCachedSntpTime() + TrueTime.getCachedDeviceUptime();

        if (alarmTime > SystemClock.elapsedRealtime()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    alarmTime,
                    getBridgeNotificationPendingIntent(context));
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000,
                    getBridgeNotificationPendingIntent(context));
        }
    }

    public static void CancelBridgeNotificationAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getBridgeNotificationPendingIntent(context));
    }

    private static PendingIntent getBridgeNotificationPendingIntent(Context context) {
        Intent notificationBroadcastReceiver = new Intent(context, BridgeNotificationBroadcastReceiver.class);
        // This intent is separate from the lives intent because it targets a different receiver
        // class, so the two alarms never replace or cancel each other.
        return PendingIntent.getBroadcast(context, 0, notificationBroadcastReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    //////////////////////
    // endregion
    //////////////////////
}
