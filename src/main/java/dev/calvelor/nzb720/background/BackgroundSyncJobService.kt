/*
 * Bridges a JobScheduler start to one background sync pass on an IO coroutine and reports the
 * retry decision through jobFinished.
 */
package dev.calvelor.nzb720.background

import android.app.job.JobParameters
import android.app.job.JobService
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.integration.OperationalInitializationReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs the scheduled sync. The platform may start it in a fresh process, so it first brings up the
 * operational graph, which installs the runtime; an existing graph is reused.
 */
class BackgroundSyncJobService : JobService() {
    /**
     * SupervisorJob keeps one failed run from cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = scope.launch {
            // Any exception, from startup or from the pass, counts as a failure to retry;
            // otherwise the answer from runOnce is passed on.
            val retry = runCatching {
                (application as Nzb720Application).bootstrapGraph.appGraph
                    .awaitOperationalInitialization(OperationalInitializationReason.EXPLICIT_OPERATION)
                BackgroundSyncRuntime.runOnce()
            }.getOrDefault(true)
            jobFinished(params, retry)
        }
        // True tells the platform the work goes on after return and ends with jobFinished.
        return true
    }

    /** A stopped run is retried at the next opportunity. */
    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
