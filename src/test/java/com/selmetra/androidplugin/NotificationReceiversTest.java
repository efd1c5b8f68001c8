/*
 * Drives the lives and bridge broadcast receivers, either through alarms armed when the game is
 * left or through direct broadcasts, and reads back the posted notifications and the stored
 * SavedValues. leaveGameWithTimers sets both finish times against the cached network time and runs
 * the activity to destroy, and the looper is then idled past the alarms. While
 * UnityPlayerActivity.isVisible is true the receivers post nothing, but they still clear the
 * finish times.
 */
package com.selmetra.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest extends PluginTestSupport {

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    /** Starts the game, sets both timers to end after the given times and leaves the game. */
    private void leaveGameWithTimers(long livesMillis, long bridgeMillis) throws Exception {
        long sntp = cacheNetworkTime();
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        controller.get().SetLivesRegenerationFinishTime(sntp + livesMillis);
        controller.get().SetBridgeFinishTime(sntp + bridgeMillis);
        // Pausing clears UnityPlayerActivity.isVisible, which lets the receivers post when the
        // alarms fire.
        controller.pause().stop().destroy();
    }

    @Test
    public void livesAlarmNotifiesOpeningTheGameAndClearsFinishTime() throws Exception {
        leaveGameWithTimers(5000, 3_600_000);

        // 6 s passes the lives alarm at 5 s but not the bridge one at an hour, so only the lives
        // notification exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        Notification notification = notifications().getNotification(0);
        assertEquals("Lives fully regenerated! Let's go!", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(0, new SavedValues(context).livesRegenerationFinishTime);
    }

    @Test
    public void bridgeAlarmNotificationReplacesTheLivesOne() throws Exception {
        leaveGameWithTimers(2000, 4000);

        // 5 s passes both alarms, at 2 s and 4 s, yet one notification remains, with the bridge
        // text, under the same id 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(1, notifications().size());
        assertEquals("Your bridge is finished! New levels are waiting for you!",
                shadowOf(notifications().getNotification(0)).getContentText());
        assertEquals(0, new SavedValues(context).bridgeFinishTime);
    }

    @Test
    public void noNotificationWhileGameOnScreenButFinishTimesCleared() {
        SavedValues savedValues = new SavedValues(context);
        savedValues.livesRegenerationFinishTime = 1000;
        savedValues.bridgeFinishTime = 2000;
        savedValues.SaveValues();
        UnityPlayerActivity.isVisible = true;

        context.sendBroadcast(new Intent(context, LivesNotificationBroadcastReceiver.class));
        context.sendBroadcast(new Intent(context, BridgeNotificationBroadcastReceiver.class));
        // Only idle() runs before the read-back, with no 200 ms passSaveDelay, so the receivers
        // store the cleared times while handling the broadcasts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications().size());
        savedValues = new SavedValues(context);
        assertEquals(0, savedValues.livesRegenerationFinishTime);
        assertEquals(0, savedValues.bridgeFinishTime);
    }
}
