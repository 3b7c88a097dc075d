/*
 * Runs a full Store refresh on its own thread each time the periodic job fires, then tells
 * JobScheduler that the work is done.
 */
package fr.ixtedor.agenda;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Le travail périodique : une synchro complète, hors du fil principal. */
public class SyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                Store.I.refresh(getApplicationContext());
            } catch (Exception ignore) {
                // refresh() consigne déjà ses erreurs.
            }
            // false asks for no retry; the periodic schedule goes on.
            jobFinished(params, false);
        }, "ixtedor-agenda-sync").start();
        // true tells the system the work continues on the thread until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks for the job to be rescheduled; the running thread is not stopped.
        return true;
    }
}
