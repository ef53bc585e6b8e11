package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

/**
 * The library revalidation contract. The fire-and-forget [revalidateLibrary] backs best-effort
 * refreshes; the suspending [awaitLibraryRevalidation] lets a caller wait for the outcome.
 */
interface ArrLibraryRevalidator {
    /** Fire-and-forget: request a revalidation of [serviceIds]. */
    fun revalidateLibrary(
        serviceIds: Set<ServiceId>,
        target: ArrRefreshTarget = ArrRefreshTarget.LIBRARY,
        force: Boolean = false,
    )

    /** Runs the revalidation of [serviceIds] and reports its outcome as a [Result]. */
    suspend fun awaitLibraryRevalidation(
        serviceIds: Set<ServiceId>,
        target: ArrRefreshTarget,
        force: Boolean,
    ): Result<Unit>
}
