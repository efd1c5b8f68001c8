/*
 * On device boot, builds a GameNotificationManager and calls Init, which sets the saved alarms if
 * TrueTime is ready or starts the work that initialises it.
 */
package com.selmetra.androidplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GameNotificationManager gameNotificationManager = new GameNotificationManager(context);
        gameNotificationManager.Init();
    }
}
