package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.arr.ArrApiResult
import dev.calvelor.nzb720.service.arr.ArrRepository
import dev.calvelor.nzb720.service.arr.ArrServiceAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrAdapter
import java.util.concurrent.CancellationException

internal class IntegratedRepositories(
    private val registry: ServiceRegistry,
) : LibraryRepository, TimelineRepository, ActionRepository,
    DashboardRepository, SearchRepository, DownloadClientRepository, ArrManagementRepository, BackgroundSyncRunner,
    WatchingNowLibrarySource, ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {
    private suspend fun libraryArrMutation(
        serviceId: String,
        capability: String,
        mutation: suspend (LibraryArrAdapter) -> Result<Unit>,
    ): Result<Unit> = try {
        // A missing adapter and an adapter of another type both end here.
        val adapter = registry.adapter(serviceId) as? LibraryArrAdapter
            ?: throw IllegalStateException("Service is not Lidarr or Readarr")
        val negotiated = negotiatedCapabilities(serviceId)
        if (capability !in negotiated) {
            throw IllegalArgumentException("Arr management capability was not negotiated")
        }
        // getOrThrow rethrows the mutation's own failure, which the catch below wraps again, so
        // callers always receive a Result.
        mutation(adapter).getOrThrow()
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }

    private suspend fun arrMutation(
        serviceId: String,
        capability: String,
        mutation: suspend (ArrRepository) -> ArrApiResult<*>,
    ): Result<Unit> = try {
        val adapter = registry.adapter(serviceId) as? ArrServiceAdapter
            ?: throw IllegalStateException("Service is not Radarr or Sonarr")
        val negotiated = registry.negotiate(serviceId) as? ProbeResult.Compatible
        // Anything other than a Compatible probe, a missing key or an unavailable capability all
        // count as not negotiated.
        if (negotiated?.capabilities?.any { it.key == capability && it.available } != true) {
            throw IllegalArgumentException("Arr management capability was not negotiated")
        }
        // A Failure is turned into an exception carrying its safeMessage, so the catch below
        // returns it as Result.failure.
        mutation(adapter.repository).managementValue()
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }

    private fun <T> ArrApiResult<T>.managementValue(): T = when (this) {
        is ArrApiResult.Success -> value
        is ArrApiResult.Failure -> throw IllegalStateException(failure.safeMessage)
    }

    private suspend fun refreshService(serviceId: String, requested: SyncScope): Result<Unit> = try {
        // Read before the suspending negotiate call, then checked again after it and passed on to
        // refreshFromAdapter, so every step runs against the same configuration generation.
        val configurationGeneration = requireConfigurationGeneration(serviceId)
        when (val probe = registry.negotiate(serviceId)) {
            is ProbeResult.Compatible -> {
                ensureConfigurationGeneration(serviceId, configurationGeneration)
                val adapter = registry.adapter(serviceId)
                    ?: throw IllegalStateException("Service adapter is unavailable")
                refreshFromAdapter(serviceId, requested, adapter, configurationGeneration)
                Result.success(Unit)
            }
            is ProbeResult.Incompatible -> throw IllegalStateException(probe.reason)
            is ProbeResult.Unreachable -> throw IllegalStateException(probe.failure.safeMessage)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being returned as a
        // failed Result; other exceptions become Result.failure below.
        throw cancellation
    } catch (error: Exception) {
        Result.failure(error)
    }

    private companion object
}
