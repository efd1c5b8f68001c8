/*
 * Covers how the plug-in gets network time and rebuilds alarms from outside the game, through the
 * boot and package-replaced receivers, InitTrueTimeJobService and, below Lollipop,
 * InitTrueTimeBackgroundService. With time cached, a boot rebuilds both alarms from SavedValues;
 * without it, a package update schedules the time job instead. The job works on after onStartJob
 * returns and is awaited with waitFor. It then converts stored durations, arms alarms and sends
 * the time to the game.
 */
package com.selmetra.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.instacart.library.truetime.TrueTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TimeJobsTest extends PluginTestSupport {

    /**
     * Counts jobs handed to JobScheduler and not yet run.
     */
    private int pendingJobs() {
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size();
    }

    @Test
    public void bootRebuildsAlarmsFromSavedValues() throws Exception {
        long sntp = cacheNetworkTime();
        SavedValues savedValues = new SavedValues(context);
        savedValues.livesRegenerationDuration = 60000;
        savedValues.bridgeFinishTime = sntp + 120000;
        savedValues.SaveValues();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, alarms().getScheduledAlarms().size());
        // The 60000 ms lives duration lands at the cached uptime plus 60000, earlier than the
        // bridge's 120000, so it is the next alarm.
        assertEquals(TrueTime.getCachedDeviceUptime() + 60000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void appUpdateWithoutTimeSchedulesTimeJob() {
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pendingJobs());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void timeJobFetchesTimeUpdatesAlarmsAndTellsTheGame() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        activity.SetLivesRegenerationDuration(60000);
        passSaveDelay();

        InitTrueTimeJobService jobService = Robolectric.setupService(InitTrueTimeJobService.class);
        // true means the work goes on after onStartJob returns, so results are checked only once
        // the shadow reports the job finished.
        assertTrue(jobService.onStartJob(null));
        waitFor(() -> shadowOf(jobService).getIsJobFinished());
        passSaveDelay();

        assertFalse(shadowOf(jobService).getIsRescheduleNeeded());
        assertTrue(unityMessages.toString().contains("InternetTime.setTime(" + TrueTime.getCachedSntpTime() + "_"));
        // The duration is counted from the moment the time was fetched, giving sntp + 60000; one
        // alarm, since no bridge timer was set.
        assertEquals(TrueTime.getCachedSntpTime() + 60000, new SavedValues(context).livesRegenerationFinishTime);
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void belowLollipopBackgroundServiceFetchesTimeOnConnectivityAndStops() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            // Init returns false while no time is cached, and below Lollipop it starts the
            // background service rather than scheduling a job.
            assertFalse(TrueTimeInitializer.Init(context));
            assertEquals(0, pendingJobs());
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(InitTrueTimeBackgroundService.class.getName(), started.getComponent().getClassName());

            InitTrueTimeBackgroundService service = Robolectric.setupService(InitTrueTimeBackgroundService.class);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> shadowOf(service).isStoppedBySelf());

            assertTrue(TrueTime.isInitialized());
        } finally {
            // SDK_INT is a static that outlives this test, so finally sets it to VANILLA_ICE_CREAM
            // even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
