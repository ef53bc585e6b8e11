/*
 * Abstracts the downloader side: list online targets, then dispatch to one.
 */
package dev.calvelor.nzb720.service.indexer

/**
 * Sends an NZB release straight to a Usenet downloader the user picked.
 */
interface ReleaseDispatchRepository {
    /**
     * Called again by ReleaseDispatchCoordinator on every send.
     */
    suspend fun onlineTargets(): List<UsenetDispatchTarget>

    suspend fun dispatch(
        release: ReleaseCandidate,
        target: UsenetDispatchTarget,
        options: ReleaseSendOptions,
    ): ReleaseDispatchReceipt
}
