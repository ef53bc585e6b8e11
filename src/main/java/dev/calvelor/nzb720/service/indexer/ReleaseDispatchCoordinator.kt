/*
 * Wraps one direct NZB send in a Result: send re-reads the online targets on every call, lets the
 * repository upload to the match, and keeps only the service id and queue ids from its receipt.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends an NZB release to the Usenet downloader the user picked, resolving that downloader among
 * the repository's online targets at send time, and hands the outcome to the UI as a [Result].
 */
class ReleaseDispatchCoordinator(
    private val repository: ReleaseDispatchRepository,
) {
    /** The downloader that took the release and the queue ids it reported. */
    data class Receipt(
        val targetServiceId: ServiceId,
        val queueIds: List<String>,
    )

    suspend fun send(
        release: ReleaseCandidate,
        targetServiceId: ServiceId,
        options: ReleaseSendOptions,
    ): Result<Receipt> = try {
        // A target that went offline since the sheet was shown is refused rather than tried.
        val target = repository.onlineTargets().firstOrNull { it.serviceId == targetServiceId }
            ?: throw ReleaseDispatchException(
                ServiceFailure(FailureKind.OFFLINE, "The chosen downloader is not online"),
            )
        val receipt = repository.dispatch(release, target, options)
        /**
         * The id comes from the repository's receipt, not from the requested id.
         */
        Result.success(Receipt(receipt.serviceId, receipt.queueItemIds))
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops.
        throw cancelled
    } catch (failure: Exception) {
        // Any other exception, including the OFFLINE one above, is returned rather than thrown.
        Result.failure(failure)
    }
}
