package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.storage.LocalActionObservation
import dev.calvelor.nzb720.core.storage.SqliteLocalActionStore
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One object serves every repository and sync interface, so actions, cache refreshes and the
 * timeline revision share one state.
 */
internal class IntegratedRepositories(
    private val registry: ServiceRegistry,
    private val cache: ReadThroughCache,
    private val assets: ServiceAssets,
    private val localActions: SqliteLocalActionStore,
    private val encryptedBackups: PassphraseEncryptedBackupStore,
    private val cacheSettings: SqliteCacheSettingsRepository,
    private val clock: Clock,
    private val artworkReconciler: ArtworkAssetMaintenance,
) : LibraryRepository,
    TimelineRepository,
    ActionRepository,
    DashboardRepository,
    SearchRepository,
    DownloadClientRepository,
    ArrManagementRepository,
    BackgroundSyncRunner,
    WatchingNowLibrarySource,
    ArrLibraryPreferenceRepository,
    ArrLibraryRevalidator,
    ArrLibraryArtworkRepository {

    private val timelineRevision = MutableStateFlow(0L)

    /**
     * Checks run in a fixed order, and any rejection returns before anything is written to the
     * local action store.
     */
    override suspend fun execute(serviceId: ServiceId, action: ServiceAction, actionId: ActionId): ActionResult {
        val adapter = registry.adapter(serviceId) ?: return ActionResult(
            actionId,
            ActionOutcome.REJECTED,
            clock.instant(),
            null,
            ServiceFailure(
                FailureKind.NOT_FOUND,
                "This service is not configured locally",
            ),
        )
        val target = action.target
        // A target with no service id passes; only a target that names a different service is
        // rejected.
        if (target?.serviceId != null && target.serviceId != serviceId) {
            return ActionResult(
                actionId,
                ActionOutcome.REJECTED,
                clock.instant(),
                null,
                ServiceFailure(
                    FailureKind.POLICY,
                    "The action target belongs to another service",
                ),
            )
        }
        val negotiation = registry.negotiate(serviceId)
        if (negotiation is ProbeResult.Incompatible) {
            return ActionResult(
                actionId,
                ActionOutcome.REJECTED,
                clock.instant(),
                null,
                ServiceFailure(
                    FailureKind.UNSUPPORTED,
                    negotiation.reason,
                ),
            )
        }
        // An unreachable service counts as FAILED and reuses the probe's failure, while an
        // incompatible one counts as REJECTED.
        if (negotiation is ProbeResult.Unreachable) {
            return ActionResult(
                actionId,
                ActionOutcome.FAILED,
                clock.instant(),
                null,
                negotiation.failure,
            )
        }
        // Both upserts reuse this one timestamp, so the second write for the same actionId keeps
        // the original request time.
        val requestedAt = clock.instant()
        // Only the adapter receives the translated action; the local record and cache
        // reconciliation use the original action.
        val forwardedAction = translateDownloadAction(action)
        // Record the request before it is forwarded, then record the outcome once it is known.
        withContext(Dispatchers.IO) {
            localActions.upsert(
                LocalActionObservation(
                    actionId = actionId,
                    serviceId = serviceId,
                    target = target,
                    type = action.type,
                    requestedAt = requestedAt,
                ),
            )
        }
        // Cancellation propagates; any other adapter error becomes a failed result.
        val result = try {
            adapter.execute(forwardedAction, actionId)
        } catch (cancelled: CancellationException) {
            // When the call is cancelled, the outcome upsert never runs and the stored entry keeps
            // only its request fields.
            throw cancelled
        } catch (e: Exception) {
            ActionResult(
                actionId,
                ActionOutcome.FAILED,
                clock.instant(),
                null,
                ServiceFailure(
                    FailureKind.UNKNOWN,
                    "The service action could not be completed",
                ),
            )
        }
        withContext(Dispatchers.IO) {
            // If the adapter gives no completion time, the current instant is stored instead.
            localActions.upsert(
                LocalActionObservation(
                    actionId = actionId,
                    serviceId = serviceId,
                    target = target,
                    type = action.type,
                    requestedAt = requestedAt,
                    completedAt = result.completedAt ?: clock.instant(),
                    outcome = result.outcome,
                    commandId = result.commandId,
                ),
            )
        }
        // The revision goes up after every forwarded action, failed ones included, so timeline
        // readers reload.
        timelineRevision.value += 1
        reconcileCompletedActionCache(
            action = action,
            result = result,
            libraryRefreshRevision = ::libraryRefreshRevision,
            refreshLibrary = { scope -> refreshService(serviceId, scope) },
        )
        // The timeline is reconciled only for a successful action with a target on an adapter that
        // is a TimelineSource.
        if (result.outcome in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED) &&
            target != null &&
            adapter is TimelineSource
        ) {
            reconcileTimelineAfterAction(target)
        }
        applyCachePolicy()
        return result
    }

}
