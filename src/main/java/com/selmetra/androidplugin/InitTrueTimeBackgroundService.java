/*
 * Used before Lollipop to initialise TrueTime once a network is available. On creation the service
 * registers a connectivity receiver. Each broadcast that reports a connection starts an
 * InitializeTrueTimeTask unless one is still running. The task's callback reports to
 * TrueTimeInitializer and stops the service, whose onDestroy removes the receiver.
 */
package com.selmetra.androidplugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class InitTrueTimeBackgroundService extends Service {

    private InitializeTrueTimeTask initializeTrueTimeTask;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so the wait for
        // a network continues until stopSelf.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PluginLog.i("Create_InitTrueTimeBackgroundService");
        registerReceiver(connectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver stays registered to a
        // destroyed service.
        unregisterReceiver(connectivityBroadcastReceiver);
        super.onDestroy();
    }

    public final BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PluginLog.i("onReceive_BackgroundService");
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A null active network means no connection; such broadcasts are ignored and the
            // service keeps waiting.
            if (activeNetwork != null)
            {
                if (activeNetwork.isConnected())
                {
                    // Prevents overlapping tasks when several connectivity broadcasts arrive while
                    // one task is in progress; a finished task is replaced by a new one.
                    if (initializeTrueTimeTask == null || initializeTrueTimeTask.getStatus() == AsyncTask.Status.FINISHED)
                    {
                        initializeTrueTimeTask = new InitializeTrueTimeTask(InitTrueTimeBackgroundService.this, OnTrueTimePostExecute);
                        initializeTrueTimeTask.execute();
                    }
                }
            }
        }
    };

    private OnPostExecuteCallback OnTrueTimePostExecute =  new OnPostExecuteCallback() {
        @Override
        public void onPostExecute() {
            TrueTimeInitializer.OnTrueTimeInitDone(InitTrueTimeBackgroundService.this);
            // Stops even if TrueTime still failed after all retries; restarting the service then
            // needs another TrueTimeInitializer.Init call.
            stopSelf();
        }
    };
}
