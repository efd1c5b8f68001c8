/*
 * Exercises the methods UnityPlayerActivity exposes to the game's scripts, and its lifecycle. The
 * effects are checked through a fresh SavedValues, ShadowAlarmManager, JobScheduler and the
 * messages sent to the game. Starting creates the notification channel and marks the game visible,
 * and then either schedules the time job or, with time cached, sends that time to the game. The
 * timer setters arm or cancel alarms and store their values after the 200 ms delay, only when a
 * value changes. Leaving the game turns durations into finish times.
 */
package com.selmetra.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.SystemClock;

import com.instacart.library.truetime.TrueTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest extends PluginTestSupport {

    @Test
    public void startWithoutTimeCreatesChannelAndSchedulesTimeJobOnce() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(UnityPlayerActivity.NOTIFICATION_CHANNEL_ID));
        List<JobInfo> jobs = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one job after setup shows that the start schedules the time job a single time.
        assertEquals(1, jobs.size());
        assertEquals(0, jobs.get(0).getId());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        assertTrue(UnityPlayerActivity.isVisible);
    }

    @Test
    public void startWithCachedTimeSendsItToTheGame() throws Exception {
        long sntp = cacheNetworkTime();

        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        // The base class redirects System.out into unityMessages, where the message to the game
        // shows sntp and uptime joined by an underscore.
        assertTrue(unityMessages.toString().contains(
                "InternetTime.setTime(" + sntp + "_" + TrueTime.getCachedDeviceUptime() + ")"));
    }

    @Test
    public void livesTimerCallsArmAlarmAndSaveLater() throws Exception {
        long sntp = cacheNetworkTime();
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        activity.SetLivesRegenerationFinishTime(sntp + 60000);
        // Read right after the call, the file still holds 0, because the save waits for the 200 ms
        // delay.
        assertEquals(0, new SavedValues(context).livesRegenerationFinishTime);
        passSaveDelay();
        assertEquals(sntp + 60000, new SavedValues(context).livesRegenerationFinishTime);
        assertEquals(TrueTime.getCachedDeviceUptime() + 60000, alarms().peekNextScheduledAlarm().triggerAtTime);

        activity.LivesFull();
        passSaveDelay();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, new SavedValues(context).livesRegenerationFinishTime);

        activity.SetLivesRegenerationDuration(30000);
        activity.SetLivesRegenerationOnQuitDuration(20000);
        passSaveDelay();
        // Both setters ran within one delay, and the stored 20000 is the on-quit value given last.
        assertEquals(20000, new SavedValues(context).livesRegenerationDuration);

        activity.SetLivesRegenerationFinishTime(sntp + 60000);
        activity.SetLivesRegenerationOnQuitFinishTime(sntp + 90000);
        passSaveDelay();
        // After both calls no alarm is scheduled, and the stored finish time is the on-quit one,
        // sntp + 90000.
        assertEquals("the on-quit finish time arms no alarm", 0, alarms().getScheduledAlarms().size());
        assertEquals(sntp + 90000, new SavedValues(context).livesRegenerationFinishTime);
    }

    @Test
    public void bridgeTimerCallsArmAndCancelAlarm() throws Exception {
        long sntp = cacheNetworkTime();
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        activity.SetBridgeFinishDuration(120000);
        passSaveDelay();
        assertEquals(120000, new SavedValues(context).bridgeFinishDuration);

        activity.SetBridgeFinishTime(sntp + 120000);
        passSaveDelay();
        SavedValues savedValues = new SavedValues(context);
        // Setting a finish time clears the stored bridge duration to 0 and arms the alarm from
        // that finish time.
        assertEquals(0, savedValues.bridgeFinishDuration);
        assertEquals(sntp + 120000, savedValues.bridgeFinishTime);
        assertEquals(TrueTime.getCachedDeviceUptime() + 120000, alarms().peekNextScheduledAlarm().triggerAtTime);

        activity.BridgeFinished();
        passSaveDelay();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, new SavedValues(context).bridgeFinishTime);
    }

    @Test
    public void leavingTheGameTurnsDurationsIntoFinishTimesAndArmsAlarms() throws Exception {
        long sntp = cacheNetworkTime();
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        controller.get().SetLivesRegenerationDuration(60000);
        controller.get().SetBridgeFinishDuration(120000);

        controller.pause();
        assertFalse(UnityPlayerActivity.isVisible);
        controller.stop().destroy();
        // Network time at leaving is sntp plus the uptime passed since the time was cached. It is
        // taken before passSaveDelay moves the clock 200 ms, so the expected finish times are not
        // 200 ms late.
        long networkNow = sntp + SystemClock.elapsedRealtime() - TrueTime.getCachedDeviceUptime();
        passSaveDelay();

        SavedValues savedValues = new SavedValues(context);
        assertEquals(networkNow + 60000, savedValues.livesRegenerationFinishTime);
        assertEquals(networkNow + 120000, savedValues.bridgeFinishTime);
        assertEquals(0, savedValues.livesRegenerationDuration + savedValues.bridgeFinishDuration);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void settersSaveOnlyOnChange() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        File dataFile = new File(context.getFilesDir(), "data.dat");

        activity.SetLivesRegenerationOnQuitDuration(5000);
        passSaveDelay();
        // With no lives regeneration recorded, the on-quit duration stores nothing, so the file is
        // never created.
        assertFalse("no regeneration recorded, nothing stored", dataFile.exists());

        activity.SetBridgeFinishDuration(1000);
        passSaveDelay();
        assertTrue(dataFile.delete());
        activity.SetBridgeFinishDuration(1000);
        passSaveDelay();
        // Deleting the file and repeating the same 1000 leaves it deleted, because an unchanged
        // value does not save.
        assertFalse(dataFile.exists());
    }
}
