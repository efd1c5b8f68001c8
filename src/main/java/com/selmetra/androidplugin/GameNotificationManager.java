/*
 * Turns the saved lives and bridge timers into alarms. Init first asks TrueTimeInitializer whether
 * network time is ready and calls UpdateAlarms only then; if it is not ready, the alarms are set
 * later from TrueTimeInitializer.OnTrueTimeInitDone. Each constructor call loads a fresh
 * SavedValues and replaces the static instance.
 */
package com.selmetra.androidplugin;

import android.content.Context;
import android.os.SystemClock;

import com.instacart.library.truetime.TrueTime;

public class GameNotificationManager {

    /**
     * Holds the most recently constructed manager; the receivers and OnTrueTimeInitDone each
     * construct a new one, so it is overwritten often.
     */
    public static GameNotificationManager instance;
    private Context context;
    private SavedValues savedValues;

    public GameNotificationManager(Context context)
    {
        this.context = context;
        savedValues = new SavedValues(this.context);
        instance = this;
    }

    public void Init()
    {
        if (TrueTimeInitializer.Init(context))
        {
            UpdateAlarms();
        }
    }

    public Context GetContext()
    {
        return context;
    }

    public SavedValues GetSavedValues()
    {
        return savedValues;
    }

    /**
     * Needs TrueTime to be initialised, because a pending duration is turned into an absolute
     * finish time from TrueTime's cached clock. An existing finish time takes precedence over a
     * duration; when both are zero, nothing is set for that timer.
     */
    public void UpdateAlarms()
    {
        if (savedValues.livesRegenerationFinishTime > 0)
            Utils.SetLivesNotificationAlarm(context, savedValues);
        else if (savedValues.livesRegenerationDuration > 0)
        {
            // Cached time 1,000,000 at uptime 50,000, now uptime 80,000, plus duration 60,000 gives
            // finish time 1,090,000; the duration is then zeroed so it is never added twice.
            savedValues.livesRegenerationFinishTime = TrueTime.getCachedSntpTime() + SystemClock.elapsedRealtime() - TrueTime.getCachedDeviceUptime() + savedValues.livesRegenerationDuration;
            savedValues.livesRegenerationDuration = 0;
            // The delayed save runs on the handler of the thread that built savedValues; the alarm
            // call below reads the updated fields directly, not the file.
            savedValues.SaveValuesDelayed();
            Utils.SetLivesNotificationAlarm(context, savedValues);
        }

        if (savedValues.bridgeFinishTime > 0)
            Utils.SetBridgeNotificationAlarm(context, savedValues);
        else if (savedValues.bridgeFinishDuration > 0)
        {
            // Same conversion as for lives, in the milliseconds of TrueTime's cached time and
            // elapsedRealtime.
            savedValues.bridgeFinishTime = TrueTime.getCachedSntpTime() + SystemClock.elapsedRealtime() - TrueTime.getCachedDeviceUptime() + savedValues.bridgeFinishDuration;
            savedValues.bridgeFinishDuration = 0;
            savedValues.SaveValuesDelayed();
            Utils.SetBridgeNotificationAlarm(context, savedValues);
        }
    }

}
