/*
 * Keeps one runner and publisher pair in a process-wide slot, read by each job run.
 */
package dev.calvelor.nzb720.background

/**
 * Hands the job service the runner and publisher that the operational graph builds; the job
 * service itself is created by the platform and cannot receive them.
 */
object BackgroundSyncRuntime {
    /**
     * Volatile, so a pair installed on one thread is seen by a job's IO thread.
     */
    @Volatile
    private var installed: Pair<BackgroundSyncRunner, LocalNotificationPublisher>? = null

    fun install(runner: BackgroundSyncRunner, publisher: LocalNotificationPublisher) {
        // A later install replaces the pair for all following runs.
        installed = runner to publisher
    }

    /**
     * Runs one pass and publishes what it found. Returns whether the run should be retried; a
     * runtime that was never installed is retried too.
     */
    internal suspend fun runOnce(): Boolean {
        val (runner, publisher) = installed ?: return true
        val result = runner.run()
        result.notifications.forEach(publisher::publish)
        return result.transientFailure
    }
}
