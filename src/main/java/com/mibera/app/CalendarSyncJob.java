/*
 * Runs calendar syncing as a JobScheduler job under three ids: a persisted periodic run every 30
 * minutes on any network, a one-off immediate run, and a content-trigger run fired by calendar
 * provider changes. schedule() registers the periodic and trigger jobs only when they are not
 * already pending, so repeated calls don't reset their timers. Every started job does its work on
 * SyncEngine.EXECUTOR, and its Future is kept in running so onStopJob can cancel it.
 */
package com.mibera.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public final class CalendarSyncJob extends JobService {
    public static final int PERIODIC=7411, IMMEDIATE=7412, CALENDAR_CHANGED=7413;
    /**
     * Keyed by job id; a new start of the same id replaces the earlier entry.
     */
    private final ConcurrentHashMap<Integer,Future<?>> running=new ConcurrentHashMap<>();
    public static void schedule(Context context, boolean now) {
        JobScheduler scheduler=context.getSystemService(JobScheduler.class); if(scheduler==null) return;
        ComponentName service=new ComponentName(context,CalendarSyncJob.class);
        // 30*60*1000 is 1,800,000 ms; persisted jobs survive a reboot.
        if(scheduler.getPendingJob(PERIODIC)==null) scheduler.schedule(new JobInfo.Builder(PERIODIC,service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(30*60*1000).setPersisted(true).build());
        // The provider trigger is registered only when calendar read permission is held.
        if(CalendarReader.permitted(context) && scheduler.getPendingJob(CALENDAR_CHANGED)==null) observe(context);
        // A zero override deadline lets the job run at once without waiting for any constraint.
        if(now) scheduler.schedule(new JobInfo.Builder(IMMEDIATE,service).setOverrideDeadline(0).build());
    }
    private static void observe(Context context) {
        // FLAG_NOTIFY_FOR_DESCENDANTS counts changes under any child URI of the calendar provider;
        // the job waits 1.5 s for changes to settle but never more than 5 s.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(CALENDAR_CHANGED,new ComponentName(context,CalendarSyncJob.class)).addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS)).setTriggerContentUpdateDelay(1500).setTriggerContentMaxDelay(5000).build());
    }
    @Override public boolean onStartJob(JobParameters params) {
        // The cookie is read on the calling thread before the work is handed to the executor.
        String cookie = SyncEngine.cookie();
        Future<?> task=SyncEngine.EXECUTOR.submit(()->{
            boolean synced=false;
            boolean reschedule;
            try {
                // Queued work is processed only after a successful sync.
                synced=SyncEngine.sync(this,cookie); if(synced) SyncEngine.processQueued(this,cookie);
            } finally {
                reschedule=params.getJobId()==CALENDAR_CHANGED;
                Store.prefs(this).edit().remove("refresh_started").apply();
                AgendaWidgetProvider.updateAll(this);
                // Asks for a retry only when an immediate run failed; periodic runs recur on their
                // own schedule.
                jobFinished(params,!synced&&params.getJobId()==IMMEDIATE); running.remove(params.getJobId());
                // Content-trigger jobs fire once, so the observer has to be registered again
                if(reschedule) new Handler(Looper.getMainLooper()).postDelayed(()->observe(this),500);
            }
        });
        // Returning true tells the scheduler the work goes on elsewhere until jobFinished is
        // called.
        running.put(params.getJobId(),task); return true;
    }
    @Override public boolean onStopJob(JobParameters params) {
        // cancel(true) interrupts the worker; returning true asks the scheduler to run the job
        // again later.
        Future<?> task=running.remove(params.getJobId()); if(task!=null) task.cancel(true);
        Store.prefs(this).edit().remove("refresh_started").apply(); AgendaWidgetProvider.updateAll(this);
        return true;
    }
}
