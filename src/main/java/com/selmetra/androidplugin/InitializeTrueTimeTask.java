/*
 * Background task that initialises TrueTime against an NTP host, retrying on I/O failures, then
 * hands control back to a callback on the main thread.
 */
package com.selmetra.androidplugin;

import android.content.Context;
import android.os.AsyncTask;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

public class InitializeTrueTimeTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private OnPostExecuteCallback onPostExecuteCallback;

    public InitializeTrueTimeTask(Context context, OnPostExecuteCallback onPostExecuteCallback)
    {
        this.context = context;
        this.onPostExecuteCallback = onPostExecuteCallback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Host, preference store and timeout are set before initialize is called below.
        TrueTime.build().withNtpHost("time.google.com").withMoreSecurePreferences(context).withConnectionTimeout(31_428);
        if (!TrueTime.isInitialized())
        {
            int retries = 0;
            // At most 10 attempts are made. The loop stops on success, after the tenth
            // IOException, or when the task is cancelled between attempts. If every attempt fails,
            // the method still returns normally.
            do {
                try {
                    TrueTime.build().initialize();
                    PluginLog.i("InitializeTrueTimeTask Success");
                    break;
                }
                catch (IOException e) {
                    ++retries;
                    PluginLog.e("InitializeTrueTimeTask Failed ... Retrying(" + retries + "/10)", e);
                }
            } while (!isCancelled() && retries < 10);
        }
        PluginLog.i("Done_InitializeTrueTimeTask");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask runs this on the main thread and only when the task was not cancelled; failure
        // also ends here, so callers check TrueTime.isInitialized themselves.
        onPostExecuteCallback.onPostExecute();
    }
}
