/*
 * After the app package is replaced, builds a GameNotificationManager and calls Init so the saved
 * alarms are set again.
 */
package com.selmetra.androidplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyPackageReplacedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GameNotificationManager gameNotificationManager = new GameNotificationManager(context);
        gameNotificationManager.Init();
    }
}
