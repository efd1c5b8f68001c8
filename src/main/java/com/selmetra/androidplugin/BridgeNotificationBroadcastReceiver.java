/*
 * When the bridge alarm fires, posts a notification that opens UnityPlayerActivity unless that
 * activity is visible, and in both cases clears the saved bridge finish time. Clearing it means a
 * later GameNotificationManager.UpdateAlarms call will not set the bridge alarm again from the
 * time that has just passed.
 */
package com.selmetra.androidplugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import androidplugin.melab.com.androidplugin.R;

public class BridgeNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PluginLog.i("BridgeNotificationBroadcastReceiver_onReceive");

        // The notification is skipped while the game is on screen, judged by the static visibility
        // flag of UnityPlayerActivity in this process.
        if(UnityPlayerActivity.isVisible == false)
        {
            Intent launchActivityIntent = new Intent(context, UnityPlayerActivity.class);
            launchActivityIntent.setAction(Intent.ACTION_MAIN);
            launchActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchActivityIntent, 0);

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UnityPlayerActivity.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Fields of Force")
                    .setContentText("Your bridge is finished! New levels are waiting for you!")
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent);

            // Send notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, builder.build());
        }

        // A fresh SavedValues loads the file first, so the other three values are written back
        // unchanged; SaveValues writes synchronously, so the change is on disk before onReceive
        // returns, after which the process may be ended.
        SavedValues savedValues = new SavedValues(context);
        savedValues.bridgeFinishTime = 0;
        savedValues.SaveValues();
    }

}
