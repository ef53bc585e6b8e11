package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

class ArrServiceAdapter(
    override val serviceId: ServiceId,
    private val repository: ArrRepository,
    private val clock: Clock,
) : ServiceAdapter, TimelineSource {
    private val connection = repository.connection
    /**
     * Volatile so a capability set replaced on another thread is seen by execute without locking.
     */
    @Volatile
    private var negotiatedCapabilities: Set<Capability> = emptySet()
    private val cachedReleases = ConcurrentHashMap<String, CachedRelease>()
    private val cachedManualImports = ConcurrentHashMap<String, CachedManualImport>()

    // Runs one service action against the Arr API and maps the API result to an action result.
    override suspend fun execute(action: ServiceAction, actionId: String): ActionResult {
        // An action with no target or a target without a service id passes this check; only a
        // target naming a different service is rejected.
        if (action.target?.serviceId != null && action.target.serviceId != serviceId) {
            return rejected(actionId, "Action target belongs to another service")
        }
        // Only a capability negotiated as unavailable blocks the action; a key missing from the
        // negotiated set is allowed through, and the set starts empty.
        requiredCapability(action)?.let { key ->
            val capability = negotiatedCapabilities.firstOrNull { it.key == key && !it.available }
            if (capability != null) {
                return rejected(actionId, capability.explanation ?: "$key is unavailable on this Arr version")
            }
        }
        val result: ArrApiResult<*> = when (action.type) {
            ActionType.ADD -> addFromAction(action)
            ActionType.EDIT -> {
                val target = action.target ?: return rejected(actionId, "Edit requires a target")
                editFromAction(action, target)
            }
            ActionType.DELETE -> {
                val target = action.target ?: return rejected(actionId, "Delete requires a target")
                val id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid")
                // Download targets are queue items, so they are removed from the queue rather than
                // deleted as media.
                if (target.kind == ItemKind.DOWNLOAD) {
                    repository.api.removeQueueItem(
                        id = id,
                        options = ArrQueueRemoval(
                            removeFromClient = action.flag("removeFromClient"),
                            blocklist = action.flag("blocklist"),
                        ),
                    )
                } else if ((connection.product == ArrProduct.RADARR && target.kind == ItemKind.MOVIE) ||
                    (connection.product == ArrProduct.SONARR && target.kind == ItemKind.SERIES)
                ) {
                    repository.api.deleteMedia(
                        kind = target.kind,
                        id = id,
                        deleteFiles = action.flag("deleteFiles"),
                        addImportExclusion = action.flag("addImportExclusion"),
                    )
                } else {
                    return rejected(actionId, "Delete is unavailable for this Arr item type")
                }
            }
            ActionType.MONITOR, ActionType.UNMONITOR -> {
                val target = action.target ?: return rejected(actionId, "Monitor action requires a target")
                repository.api.setMonitored(
                    kind = target.kind,
                    id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid"),
                    monitored = action.type == ActionType.MONITOR,
                )
            }
            ActionType.SEARCH -> {
                val target = action.target
                // Without a target the search covers all missing items; with one it searches that
                // item by its remote id.
                if (target == null) {
                    repository.api.searchMissing()
                } else {
                    repository.api.automaticSearch(target.kind, target.remoteId)
                }
            }
            ActionType.GRAB -> {
                val target = action.target
                // A download target retries the queued item; any other target, including none,
                // grabs a release.
                if (target?.kind == ItemKind.DOWNLOAD) {
                    repository.api.grabQueueItem(
                        target.remoteId.asLongOrNull() ?: return rejected(actionId, "Queue id is invalid"),
                    )
                } else {
                    val releaseId = (action.parameters["releaseId"] as? ActionValue.Text)?.value
                    val complete = releaseId?.let { cachedReleases.remove(it) }
                    // The cached release is removed before checking, so a release id is usable
                    // once; a mismatched target or an entry older than RELEASE_TTL is consumed and
                    // then reported as expired.
                    if (
                        complete != null &&
                        complete.target == target &&
                        Duration.between(complete.fetchedAt, clock.instant()) <= RELEASE_TTL
                    ) {
                        repository.api.grabRelease(complete.release)
                    } else if (releaseId != null) {
                        // A release id that was given but not found is not retried through the
                        // payload path, so a stale id always asks for a new search.
                        invalid("The complete release expired; search this item again")
                    } else {
                        // No cached release id: decode the release from the action payload.
                        actionPayload(action).fold(
                            onSuccess = { ArrDecoders.release(it).let { release -> repository.api.grabRelease(release) } },
                            onFailure = { invalid(it.message ?: "Action payload is invalid") },
                        )
                    }
                }
            }
            ActionType.RETRY -> {
                repository.api.sendCommand(ArrCommandRequest("RetryFailedDownloads"))
            }
            ActionType.IMPORT -> {
                // Ids are comma separated and blank pieces are dropped, so an empty or all-blank
                // value falls through to a folder scan.
                val selectedIds = action.text("manualCandidateIds")
                    ?.split(',')
                    ?.filter(String::isNotBlank)
                    .orEmpty()
                if (selectedIds.isNotEmpty()) {
                    // Each selected candidate is removed from the cache even when others fail, so
                    // a partial or expired selection forces a fresh inspection of the folder.
                    val selected = selectedIds.mapNotNull { id ->
                        cachedManualImports.remove(id)
                            ?.takeIf { Duration.between(it.fetchedAt, clock.instant()) <= MANUAL_IMPORT_TTL }
                            ?.candidate
                    }
                    // A size mismatch means at least one id was unknown or older than
                    // MANUAL_IMPORT_TTL; duplicate ids also land here, because the second removal
                    // finds nothing.
                    if (selected.size != selectedIds.size) {
                        invalid("Manual import candidates expired; inspect the folder again")
                    } else {
                        repository.api.submitManualImport(selected)
                    }
                } else {
                    // Any product other than Radarr gets the episode scan command.
                    val command = if (connection.product == ArrProduct.RADARR) {
                        "DownloadedMoviesScan"
                    } else {
                        "DownloadedEpisodesScan"
                    }
                    repository.api.sendCommand(ArrCommandRequest(command))
                }
            }
            ActionType.RENAME -> {
                val target = action.target ?: return rejected(actionId, "Rename requires a target")
                val supported =
                    (connection.product == ArrProduct.RADARR && target.kind == ItemKind.MOVIE) ||
                        (connection.product == ArrProduct.SONARR && target.kind == ItemKind.SERIES)
                if (!supported) return rejected(actionId, "Rename files is unavailable for this Arr item type")
                repository.api.renameFiles(
                    kind = target.kind,
                    id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid"),
                )
            }
            ActionType.MOVE -> {
                val target = action.target ?: return rejected(actionId, "Move requires a target")
                val supported =
                    (connection.product == ArrProduct.RADARR && target.kind == ItemKind.MOVIE) ||
                        (connection.product == ArrProduct.SONARR && target.kind == ItemKind.SERIES)
                if (!supported) return rejected(actionId, "Move is unavailable for this Arr item type")
                val destination = action.text("destinationPath")
                    ?: return rejected(actionId, "Move requires a destination root folder")
                repository.api.moveMedia(
                    kind = target.kind,
                    id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid"),
                    destinationPath = destination,
                    moveFiles = action.flag("moveFiles"),
                )
            }
            // These types belong to other services; they are listed rather than covered by else so
            // a new ActionType forces a decision here.
            ActionType.PAUSE,
            ActionType.RESUME,
            ActionType.START,
            ActionType.STOP,
            ActionType.RESTART,
            ActionType.RECHECK,
            ActionType.REANNOUNCE,
            ActionType.REORDER,
            ActionType.SET_CATEGORY,
            ActionType.SET_PRIORITY,
            ActionType.APPROVE,
            ActionType.DECLINE,
            ActionType.FORCE_STOP,
            ActionType.RESET,
            ActionType.UPDATE,
            ActionType.UPDATE_ALL,
            ActionType.CHECK_UPDATES,
            ActionType.WAKE -> unsupported("${action.type.name.lowercase()} is not an Arr action")
        }
        // Rejections above return early without calling the API; every other path, including
        // invalid and unsupported results, is mapped here.
        return actionResult(actionId, result)
    }

}
