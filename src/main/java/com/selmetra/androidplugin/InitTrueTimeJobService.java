/*
 * JobScheduler job used on Lollipop and later once any network is present. It runs
 * InitializeTrueTimeTask and, when that finishes, ends the job and reports to TrueTimeInitializer.
 */
package com.selmetra.androidplugin;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class InitTrueTimeJobService extends JobService
{
    private Context context;
    private JobParameters jobParameters;
    private InitializeTrueTimeTask initializeTrueTimeTask;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        PluginLog.i("InitTrueTimeJobService onStartJob");
        context = this;
        jobParameters = params;
        initializeTrueTimeTask = new InitializeTrueTimeTask(context, OnTrueTimePostExecute);
        initializeTrueTimeTask.execute();
        // Returning true keeps the job active after onStartJob returns, until jobFinished is
        // called from the task's callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        PluginLog.i("InitTrueTimeJobService onStopJob");
        initializeTrueTimeTask.cancel(false);
        // Returning true asks the scheduler to run the job again; the cancelled task does not
        // reach onPostExecute, so jobFinished is not called for this run.
        return true;
    }

    private OnPostExecuteCallback OnTrueTimePostExecute =  new OnPostExecuteCallback() {
        @Override
        public void onPostExecute() {
            // False means no reschedule, even when initialisation failed; a later
            // TrueTimeInitializer.Init schedules the job again if needed.
            jobFinished(jobParameters, false);
            TrueTimeInitializer.OnTrueTimeInitDone(context);
        }
    };
}
