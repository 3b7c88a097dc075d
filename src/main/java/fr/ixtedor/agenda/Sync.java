/*
 * Keeps one periodic JobScheduler job in step with the background-sync setting and the presence of
 * a token. apply cancels the job or schedules it if absent; reset cancels it first so new
 * parameters take effect.
 */
package fr.ixtedor.agenda;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Synchro d'arrière-plan périodique via JobScheduler, selon le
 * réglage de l'utilisateur.
 */
final class Sync {

    /**
     * The job id shared by cancel, getPendingJob and schedule.
     */
    static final int JOB_SYNC = 1;

    private Sync() {
    }

    /** L'état du job suit le réglage et la présence du jeton. */
    static void apply(Context ctx) {
        Prefs p = new Prefs(ctx);
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        if (!p.backgroundSync() || !p.hasToken()) {
            js.cancel(JOB_SYNC);
            return;
        }
        // A pending job is left alone, so calling apply again does not restart its period.
        if (js.getPendingJob(JOB_SYNC) != null) return;
        // Runs every 3 hours with a 1-hour flex, on any network, and is kept across reboots.
        JobInfo job = new JobInfo.Builder(JOB_SYNC,
                new ComponentName(ctx, SyncJobService.class))
                .setPeriodic(3L * 60 * 60 * 1000, 60L * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        js.schedule(job);
    }

    /** Annule le job, puis le replanifie si le réglage le demande. */
    static void reset(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first matters because apply does nothing while a job is pending.
        if (js != null) js.cancel(JOB_SYNC);
        apply(ctx);
    }
}
