package dev.calvelor.nzb720.background

/** transientFailure asks the scheduler to retry the run with its backoff. */
data class BackgroundSyncRunResult(
    val notifications: List<LocalSyncNotification> = emptyList(),
    val transientFailure: Boolean = false,
)
