/*
 * Checks whether TrueTime network time is ready and, if not, starts the work that will initialise
 * it: a JobScheduler job on Lollipop and later, or a started background service on earlier
 * versions. Init returns true only when TrueTime is already initialised, and the caller then sets
 * alarms itself. After a false return, the job or service calls OnTrueTimeInitDone, which sets the
 * alarms and notifies UnityPlayerActivity.
 */
package com.selmetra.androidplugin;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.instacart.library.truetime.TrueTime;

import java.util.List;

public class TrueTimeInitializer {
    /**
     * One fixed id both schedules the job and identifies an already pending one, so it must not be
     * reused for another job of this app.
     */
    private static final int InitTrueTimeJobId = 0;

    public static boolean Init(Context context)
    {
        // Configured before the isInitialized check, so the check uses the same preference store
        // that InitializeTrueTimeTask configures.
        TrueTime.build().withMoreSecurePreferences(context);

        if (TrueTime.isInitialized())
        {
            PluginLog.i("TrueTimeInitializer Init Already Initialized");
            return true;
        }
        else
        {
            PluginLog.i("TrueTimeInitializer Init Not Initialized");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
                boolean initJobAlreadyScheduled = false;
                // Scanning the pending jobs means a repeated Init call leaves an already pending
                // job in place instead of scheduling it again.
                for (int i = 0; i < allPendingJobs.size(); ++i)
                {
                    if (allPendingJobs.get(i).getId() == InitTrueTimeJobId)
                    {
                        initJobAlreadyScheduled = true;
                        break;
                    }
                }
                if (!initJobAlreadyScheduled)
                {
                    ComponentName initTrueTimeJobServiceComponentName = new ComponentName(context, InitTrueTimeJobService.class);
                    // NETWORK_TYPE_ANY holds the job back until some network connection exists.
                    JobInfo initTrueTimeJobInfo = new JobInfo.Builder(InitTrueTimeJobId, initTrueTimeJobServiceComponentName)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .build();
                    jobScheduler.schedule(initTrueTimeJobInfo);
                    PluginLog.i("TrueTimeInitializer InitializeTrueTimeTask Scheduled");
                }
                else
                {
                    PluginLog.i("TrueTimeInitializer InitializeTrueTimeTask Already Scheduled");
                }
            }
            else
            {
                // The service is started only when it is not already running; it then waits for a
                // connectivity broadcast itself.
                if (!isInitTrueTimeServiceRunning(context))
                {
                    Intent intent =  new Intent(context, InitTrueTimeBackgroundService.class);
                    context.startService(intent);
                    PluginLog.i("TrueTimeInitializer StartService InitTrueTimeBackgroundService");
                }
                else
                {
                    PluginLog.i("TrueTimeInitializer InitTrueTimeBackgroundService Already Running");
                }
            }

            // False tells the caller to leave alarm setup to OnTrueTimeInitDone.
            return false;
        }
    }

    public static void OnTrueTimeInitDone(Context context)
    {
        // Does nothing after a failed initialisation, so the alarms stay unset until a later Init
        // call finds TrueTime ready or starts the work again.
        if (TrueTime.isInitialized())
        {
            GameNotificationManager gameNotificationManager = new GameNotificationManager(context);
            gameNotificationManager.UpdateAlarms();
            UnityPlayerActivity.OnTrueTimeInitialized();
        }
    }

    /**
     * Matches by class name against the running services reported by ActivityManager.
     */
    private static boolean isInitTrueTimeServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (InitTrueTimeBackgroundService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
