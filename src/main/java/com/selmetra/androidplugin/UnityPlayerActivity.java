/*
 * Bridges the Unity game to Android: it pushes network time into Unity, keeps lives-regeneration
 * and bridge-finish timers in a shared SavedValues object, and schedules or cancels their
 * notification alarms through Utils. onCreate must run first, since it builds the
 * GameNotificationManager that supplies savedValues, registers the notification channel and
 * publishes the static instance. Each timer stores either a duration or an absolute finish time,
 * never both. When the activity is destroyed, the manager's alarms are refreshed from those
 * values.
 */
package com.selmetra.androidplugin;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidplugin.melab.com.androidplugin.R;

import com.instacart.library.truetime.TrueTime;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    /**
     * Set true in onResume and false in onPause, so it is true only while the activity is in the
     * foreground.
     */
    public static boolean isVisible = false;
    public static final String NOTIFICATION_CHANNEL_ID = "default";
    /**
     * Non-null from the end of onCreate until onDestroy; OnTrueTimeInitialized uses it to tell
     * whether Unity is running and can take a message.
     */
    public static UnityPlayerActivity unityPlayerActivity;
    /**
     * The same SavedValues instance the manager holds; the lives and bridge methods mutate it and
     * Utils reads it to compute alarm times.
     */
    private SavedValues savedValues;
    private GameNotificationManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginLog.i("Create_UnityPlayerActivity");

        // The task description sets the label, icon and colour shown in the recent-apps list; that
        // API only exists from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                this.getApplicationInfo().loadLabel(this.getPackageManager()).toString(),
                BitmapFactory.decodeResource(this.getResources(), this.getApplicationInfo().icon),
                Color.argb(255, 225, 225, 225));
            this.setTaskDescription(taskDescription);
        }

        // If TrueTime is already synced, Unity gets the time now; otherwise OnTrueTimeInitialized
        // delivers it once syncing completes.
        if (TrueTimeInitializer.Init(this))
            SetGameTime();

        manager = new GameNotificationManager(this);
        savedValues = manager.GetSavedValues();
        manager.Init();

        createNotificationChannel();

        unityPlayerActivity = this;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Late-sync path: it does nothing when no activity is alive, because UnitySendMessage would
     * have no game to receive it.
     */
    public static void OnTrueTimeInitialized() {
        if (unityPlayerActivity != null) {
            SetGameTime();
        }
    }

    private static void SetGameTime() {
        // Sends the cached network time and the device uptime at that sync, joined by an
        // underscore, e.g. "900000_50000", to method setTime on the Unity object InternetTime.
        UnityPlayer.UnitySendMessage("InternetTime", "setTime", TrueTime.getCachedSntpTime() + "_" + TrueTime.getCachedDeviceUptime());
    }

    ///////////////////////
    // Lives
    ///////////////////////

    public void SetLivesRegenerationDuration(int duration) {
        // A duration and a finish time are mutually exclusive, so storing one zeroes the other,
        // and the delayed save runs only when a field actually changes.
        if (savedValues.livesRegenerationDuration != duration ||
            savedValues.livesRegenerationFinishTime != 0) {
            savedValues.livesRegenerationDuration = duration;
            savedValues.livesRegenerationFinishTime = 0;
            savedValues.SaveValuesDelayed();
        }
    }

    public void SetLivesRegenerationFinishTime(long finishTime) {
        if (savedValues.livesRegenerationFinishTime != finishTime ||
            savedValues.livesRegenerationDuration != 0) {
            savedValues.livesRegenerationDuration = 0;
            savedValues.livesRegenerationFinishTime = finishTime;
            savedValues.SaveValuesDelayed();
        }

        // The alarm is rescheduled on every call, even when the stored values were unchanged.
        Utils.SetLivesNotificationAlarm(this, savedValues);
    }

    public void LivesFull() {
        // The alarm is cancelled first so that no notification fires for lives that are already
        // full.
        Utils.CancelLivesNotificationAlarm(this);

        if (savedValues.livesRegenerationDuration != 0 ||
            savedValues.livesRegenerationFinishTime != 0) {
            savedValues.livesRegenerationDuration = 0;
            savedValues.livesRegenerationFinishTime = 0;
            savedValues.SaveValuesDelayed();
        }
    }

    public void SetLivesRegenerationOnQuitDuration(int duration) {
        // Any scheduled alarm is dropped; the stored values are rewritten only when a regeneration
        // is currently recorded.
        Utils.CancelLivesNotificationAlarm(this);

        if (savedValues.livesRegenerationDuration != 0 ||
            savedValues.livesRegenerationFinishTime != 0) {
            savedValues.livesRegenerationDuration = duration;
            savedValues.livesRegenerationFinishTime = 0;
            savedValues.SaveValuesDelayed();
        }
    }

    public void SetLivesRegenerationOnQuitFinishTime(long finishTime) {
        Utils.CancelLivesNotificationAlarm(this);

        if (savedValues.livesRegenerationDuration != 0 ||
            savedValues.livesRegenerationFinishTime != finishTime) {
            savedValues.livesRegenerationDuration = 0;
            savedValues.livesRegenerationFinishTime = finishTime;
            savedValues.SaveValuesDelayed();
        }
    }

    ///////////////////////
    // Bridge
    ///////////////////////

    public void SetBridgeFinishDuration(int duration) {
        // Follows the same duration/finish-time exclusivity and save-on-change rule as the lives
        // timer.
        if (savedValues.bridgeFinishDuration != duration ||
            savedValues.bridgeFinishTime != 0) {
            savedValues.bridgeFinishDuration = duration;
            savedValues.bridgeFinishTime = 0;
            savedValues.SaveValuesDelayed();
        }
    }

    public void SetBridgeFinishTime(long finishTime) {
        if (savedValues.bridgeFinishTime != finishTime ||
            savedValues.bridgeFinishDuration != 0) {
            savedValues.bridgeFinishDuration = 0;
            savedValues.bridgeFinishTime = finishTime;
            savedValues.SaveValuesDelayed();
        }

        // Schedules or replaces the bridge alarm from the finish time just stored.
        Utils.SetBridgeNotificationAlarm(this, savedValues);
    }

    public void BridgeFinished() {
        Utils.CancelBridgeNotificationAlarm(this);

        if (savedValues.bridgeFinishDuration != 0 ||
            savedValues.bridgeFinishTime != 0) {
            savedValues.bridgeFinishDuration = 0;
            savedValues.bridgeFinishTime = 0;
            savedValues.SaveValuesDelayed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onDestroy() {
        PluginLog.i("Destroy_UnityPlayerActivity");
        // Alarms are refreshed while savedValues is still current, before the static reference is
        // cleared and the base class tears down.
        manager.UpdateAlarms();
        unityPlayerActivity = null;
        super.onDestroy();
    }
}
