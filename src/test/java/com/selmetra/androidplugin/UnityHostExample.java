package com.selmetra.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.instacart.library.truetime.TrueTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Date;

/**
 * The start: does the Unity engine's and the system's part around the plug-in, so that its jobs run
 * end to end. Run with: mvn -q test -Dtest=UnityHostExample -Dlives=60000 -Dbridge=120000
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        long lives = Long.getLong("lives", 60000);
        long bridge = Long.getLong("bridge", 120000);
        PluginLog.SetLoggingEnabled(true);
        ShadowLog.stream = System.out;
        ShadowAlarmManager.setAutoSchedule(true);

        // The game starts: the launcher activity, from the manifest.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity game = controller.get();

        // A network is up: the system runs the scheduled time job.
        InitTrueTimeJobService jobService = Robolectric.setupService(InitTrueTimeJobService.class);
        jobService.onStartJob(null);
        PluginTestSupport.waitFor(() -> shadowOf(jobService).getIsJobFinished());
        if (!TrueTime.isInitialized()) {
            throw new AssertionError("No network time came: start the time server (see README).");
        }

        // The game's scripts set the timers, then the player leaves the game.
        long networkTime = TrueTime.getCachedSntpTime();
        game.SetLivesRegenerationFinishTime(networkTime + lives);
        game.SetBridgeFinishDuration((int) bridge);
        controller.pause().stop().destroy();

        // The clock runs to each armed alarm, which AlarmManager delivers.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notificationManager = game.getSystemService(NotificationManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
            long networkAlarmTime = networkTime + alarm.triggerAtTime - TrueTime.getCachedDeviceUptime();
            System.out.println("Alarm " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
                    + " at uptime " + alarm.triggerAtTime + " ms, network time " + new Date(networkAlarmTime));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
            Notification notification = shadowOf(notificationManager).getNotification(0);
            System.out.println("Notification: " + shadowOf(notification).getContentTitle() + ": "
                    + shadowOf(notification).getContentText());
        }
    }
}
