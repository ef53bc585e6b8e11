/*
 * Declares the pass that BackgroundSyncRuntime runs once per job.
 */
package dev.calvelor.nzb720.background

/** One unattended sync pass over the services enrolled for polling. */
interface BackgroundSyncRunner {
    suspend fun run(): BackgroundSyncRunResult
}
