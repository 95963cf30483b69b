/*
 * Does the job scheduler's part, which Robolectric only records: runs each pending job that is due
 * now (a one-off job whose deadline has come) in its bound JobService, as JobScheduler would, and
 * waits for the work it hands to SyncEngine.EXECUTOR while the main looper keeps running.
 */
package com.mibera.stubs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Looper;

import com.mibera.app.SyncEngine;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class JobRunner {
    private JobRunner() {}

    /** Runs the due jobs and returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runDue(Context context) throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        int ran = 0;
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            if (job.isPeriodic() || job.getTriggerContentUris() != null || job.getMaxExecutionDelayMillis() != 0) continue;
            scheduler.cancel(job.getId());
            Class<? extends JobService> service = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            JobService instance = Robolectric.buildService(service).create().bind().get();
            JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, true, false, false, null, null, null);
            instance.onStartJob(parameters);
            settle();
            ran++;
        }
        return ran;
    }

    /** Waits until the sync executor is idle, running the main looper meanwhile. */
    public static void settle() throws Exception {
        Future<?> marker = SyncEngine.EXECUTOR.submit(() -> { });
        idleUntil(marker::isDone);
    }

    /** Runs the main looper, as the phone's main thread would, until the condition holds (at most 30 s). */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        boolean met;
        while (!(met = condition.call()) && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return met;
    }
}
