/*
 * Checks how Utils and GameNotificationManager turn network-time timers into AlarmManager alarms
 * on the uptime clock, read back through ShadowAlarmManager. A finish time becomes the cached
 * uptime plus its distance from the cached SNTP time, and one already past is armed one second
 * from now. UpdateAlarms takes a stored finish time over a duration and turns a duration into a
 * finish time only once.
 */
package com.selmetra.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.instacart.library.truetime.TrueTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends PluginTestSupport {

    @Test
    public void alarmIsAtFinishOnUptimeClockOrOneSecondFromNowOncePast() throws Exception {
        long sntp = cacheNetworkTime();
        SavedValues savedValues = new SavedValues(context);
        savedValues.livesRegenerationFinishTime = sntp + 60000;
        savedValues.bridgeFinishTime = sntp - 60000;

        Utils.SetLivesNotificationAlarm(context, savedValues);
        Utils.SetBridgeNotificationAlarm(context, savedValues);

        assertEquals(2, alarms().getScheduledAlarms().size());
        // The past bridge alarm comes first: sntp - 60000 lies before the cached time, so it is
        // armed at now + 1000, ahead of the lives alarm at uptime + 60000.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarms().getScheduledAlarms().get(0).triggerAtTime);
        assertEquals(TrueTime.getCachedDeviceUptime() + 60000, alarms().getScheduledAlarms().get(1).triggerAtTime);

        Utils.CancelLivesNotificationAlarm(context);
        // Each cancel removes only its own timer's alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        Utils.CancelBridgeNotificationAlarm(context);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void updateAlarmsPrefersFinishTimeAndConvertsDurationOnce() throws Exception {
        long sntp = cacheNetworkTime();
        GameNotificationManager manager = new GameNotificationManager(context);
        SavedValues savedValues = manager.GetSavedValues();
        savedValues.livesRegenerationFinishTime = sntp + 10000;
        savedValues.livesRegenerationDuration = 50000;
        savedValues.bridgeFinishDuration = 20000;
        // The timer starts 5 s after the last sync: its finish counts from now, not from the sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        manager.UpdateAlarms();
        manager.UpdateAlarms();
        passSaveDelay();

        savedValues = new SavedValues(context);
        // sntp + 25000 is the 5 s idled since the sync plus the 20000 ms duration; the second
        // UpdateAlarms finds the duration cleared to 0 and adds nothing more.
        assertEquals(sntp + 25000, savedValues.bridgeFinishTime);
        assertEquals(0, savedValues.bridgeFinishDuration);
        assertEquals(50000, savedValues.livesRegenerationDuration);
        // The lives alarm follows the finish time, 10000 ms out, and ignores the 50000 ms
        // duration.
        assertEquals(TrueTime.getCachedDeviceUptime() + 10000, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }
}
