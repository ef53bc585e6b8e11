package dev.calvelor.nzb720.integration

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration
import dev.calvelor.nzb720.features.dashboard.DashboardCardKey
import dev.calvelor.nzb720.features.dashboard.DashboardConnectionState
import dev.calvelor.nzb720.features.dashboard.DashboardDownloadState
import dev.calvelor.nzb720.features.downloads.DownloadClientFamily
import dev.calvelor.nzb720.features.downloads.DownloadEntry
import dev.calvelor.nzb720.features.downloads.DownloadItemState
import dev.calvelor.nzb720.features.downloads.DownloadLane
import dev.calvelor.nzb720.features.downloads.DownloadOperation
import dev.calvelor.nzb720.features.downloads.DownloadPriority
import dev.calvelor.nzb720.features.downloads.DownloadProgress
import dev.calvelor.nzb720.features.downloads.HistoryCapability
import dev.calvelor.nzb720.features.search.SearchNetworkState
import dev.calvelor.nzb720.features.settings.DashboardPreferences
import dev.calvelor.nzb720.features.settings.normalizeDashboardPreferences

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

private val HISTORY_DOWNLOAD_OPERATIONS = setOf(
    DownloadOperation.RETRY,
    DownloadOperation.REDOWNLOAD,
    DownloadOperation.REPROCESS,
    DownloadOperation.DELETE,
    DownloadOperation.PURGE,
    DownloadOperation.ARCHIVE,
)

private fun DownloadEntry.isHistory(): Boolean =
    lane == DownloadLane.HISTORY

/**
 * CancellationException is rethrown before the generic catch so structured cancellation still
 * reaches the caller; only ordinary failures become Result.failure.
 */
private suspend fun <T> resultPropagatingCancellation(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        Result.failure(error)
    }

internal suspend fun reconcileCompletedActionCache(
    action: ServiceAction,
    result: ActionResult,
    removeCompletedItem: suspend (ItemRef) -> Unit,
    refresh: suspend (SyncScope) -> Result<Unit>,
) {
    // Only accepted or completed actions touch the cache; every other outcome leaves it as it is.
    if (result.outcome !in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED)) return
    val target = action.target
    // A completed delete of a non-download item is dropped from the cache directly, with no
    // refresh. Deleted downloads still go through the refresh below.
    if (
        result.outcome == ActionOutcome.COMPLETED &&
        action.type == ActionType.DELETE &&
        target != null &&
        target.kind != ItemKind.DOWNLOAD
    ) {
        removeCompletedItem(target)
        return
    }
    // An ADD can create items anywhere, so it refreshes everything. A targeted action refreshes
    // only its item, and an untargeted one refreshes the attention scope.
    val scope = when {
        action.type == ActionType.ADD -> SyncScope.Full
        target != null -> SyncScope.Item(target)
        else -> SyncScope.Attention
    }
    // The refresh Result is ignored; a failed refresh leaves the cache stale without raising.
    refresh(scope)
}

private fun EntitySnapshot.toSearchResult(term: String): SearchResult? {
    val title = title()
    val subtitle = text("subtitle") ?: text("seriesTitle")
    // Matches are case-insensitive on the title or the subtitle; a snapshot that matches neither
    // yields null so it can be filtered out.
    if (!title.contains(term, ignoreCase = true) && subtitle?.contains(term, ignoreCase = true) != true) return null
    return SearchResult(
        ref = ref,
        serviceId = ref.serviceId,
        title = title,
        subtitle = subtitle,
        updatedAt = updatedAt,
        available = true,
        emptySet(),
        null,
    )
}

/**
 * Falls back to the remote id, so the title is never null even when the payload has no title text.
 */
private fun EntitySnapshot.title(): String =
    text("title") ?: text("episodeTitle") ?: ref.remoteId

private fun EntitySnapshot.text(key: String): String? =
    (payload[key] as? EntityValue.Text)?.value

private fun EntitySnapshot.number(key: String): Double? =
    (payload[key] as? EntityValue.Number)?.value

private fun EntitySnapshot.flag(key: String): Boolean? =
    (payload[key] as? EntityValue.Flag)?.value

/**
 * The explicit state lists are checked before hasFile, so a failed item that still has a file
 * reports FAILED, not AVAILABLE.
 */
private fun EntitySnapshot.dashboardDownloadState(): DashboardDownloadState =
    when (coarseState.lowercase()) {
        "failed", "error", "warning" -> DashboardDownloadState.FAILED
        "downloading", "seeding" -> DashboardDownloadState.DOWNLOADING
        "queued", "paused", "stopped" -> DashboardDownloadState.QUEUED
        else -> if (flag("hasFile") == true || coarseState.lowercase() in setOf("available", "completed", "downloaded")) {
            DashboardDownloadState.AVAILABLE
        } else {
            DashboardDownloadState.UNKNOWN
        }
    }

private fun RegistryConnectionState.dashboardState(): DashboardConnectionState =
    when (this) {
        RegistryConnectionState.COMPATIBLE -> DashboardConnectionState.ONLINE
        RegistryConnectionState.UNREACHABLE -> DashboardConnectionState.OFFLINE
        RegistryConnectionState.INCOMPATIBLE -> DashboardConnectionState.ERROR
        RegistryConnectionState.CONFIGURED,
        RegistryConnectionState.PROBING -> DashboardConnectionState.UNKNOWN
    }

private fun Map<String, EntityValue>.textValue(key: String): String? =
    (get(key) as? EntityValue.Text)?.value

private fun Map<String, EntityValue>.numberValue(key: String): Double? =
    (get(key) as? EntityValue.Number)?.value

private fun Map<String, EntityValue>.flagValue(key: String): Boolean? =
    (get(key) as? EntityValue.Flag)?.value

private fun Map<String, EntityValue>.textListValue(key: String): List<String> =
    (get(key) as? EntityValue.TextList)?.value.orEmpty()

private fun ServiceKind.downloadFamily(): DownloadClientFamily? =
    when (this) {
        ServiceKind.SABNZBD -> DownloadClientFamily.SABNZBD
        ServiceKind.NZBGET -> DownloadClientFamily.NZBGET
        ServiceKind.QBITTORRENT -> DownloadClientFamily.QBITTORRENT
        ServiceKind.TRANSMISSION -> DownloadClientFamily.TRANSMISSION
        ServiceKind.DELUGE -> DownloadClientFamily.DELUGE
        ServiceKind.UTORRENT -> DownloadClientFamily.UTORRENT
        ServiceKind.RTORRENT -> DownloadClientFamily.RTORRENT
        else -> null
    }

/**
 * A missing "history" capability gives Unknown. An unavailable one gives Unavailable, with a
 * default explanation when none is provided.
 */
private fun List<Capability>.toHistoryCapability(): HistoryCapability {
    val history = firstOrNull { it.key.equals("history", ignoreCase = true) }
        ?: return HistoryCapability.Unknown
    return if (history.available) HistoryCapability.Available else HistoryCapability.Unavailable(
        history.explanation ?: "History is unavailable for this configured client."
    )
}

private fun List<Capability>.toOperations(): Set<DownloadOperation> = buildSet {
    for (capability in this@toOperations) {
        if (!capability.available) continue
        // Keys are matched lower-cased, and unknown keys are ignored. Three limit keys all map to
        // SET_SPEED_LIMITS, so the set holds it once.
        when (capability.key.lowercase()) {
            "pause" -> add(DownloadOperation.PAUSE)
            "resume" -> add(DownloadOperation.RESUME)
            "redownload" -> add(DownloadOperation.REDOWNLOAD)
            "delete" -> add(DownloadOperation.DELETE)
            "start" -> add(DownloadOperation.START)
            "reorder" -> add(DownloadOperation.MOVE)
            "priority" -> add(DownloadOperation.SET_PRIORITY)
            "retry" -> add(DownloadOperation.RETRY)
            "category" -> add(DownloadOperation.SET_CATEGORY)
            "downloadlimit", "uploadlimit", "speedlimit" -> add(DownloadOperation.SET_SPEED_LIMITS)
            "globalpause" -> add(DownloadOperation.GLOBAL_PAUSE)
            "globalresume" -> add(DownloadOperation.GLOBAL_RESUME)
            "rename" -> add(DownloadOperation.RENAME)
            "path" -> add(DownloadOperation.SET_DOWNLOAD_PATH)
            "postprocess" -> add(DownloadOperation.POST_PROCESS)
            "reprocess" -> add(DownloadOperation.REPROCESS)
            "purge" -> add(DownloadOperation.PURGE)
            "archive" -> add(DownloadOperation.ARCHIVE)
            "addurl" -> add(DownloadOperation.ADD_URL)
            "addfile" -> add(DownloadOperation.ADD_FILE)
            "forcestart" -> add(DownloadOperation.FORCE_START)
            "reannounce" -> add(DownloadOperation.REANNOUNCE)
            "recheck" -> add(DownloadOperation.RECHECK)
            "addtracker" -> add(DownloadOperation.ADD_TRACKER)
            "removetracker" -> add(DownloadOperation.REMOVE_TRACKER)
            "setlabels" -> add(DownloadOperation.SET_TAGS)
            "deletedata" -> add(DownloadOperation.DELETE_WITH_DATA)
        }
    }
}

internal fun EntitySnapshot.toDownloadEntry(operations: Set<DownloadOperation>): DownloadEntry {
    val total = number("sizeBytes")?.toLong()
    val remaining = number("remainingBytes")?.toLong()
    // Remaining bytes take priority over the progress fraction. For example, sizeBytes 1000 with
    // progress 0.25 and no remainingBytes gives 250. Without a size the result is 0, and a
    // negative difference is clamped to 0.
    val downloaded = when {
        total != null && remaining != null -> (total - remaining).coerceAtLeast(0)
        total != null -> ((number("progress") ?: 0.0) * total).toLong().coerceAtLeast(0)
        else -> 0L
    }
    val item = ref
    return DownloadEntry(
        ref = item,
        title = title(),
        state = when (coarseState.lowercase()) {
            "queued" -> DownloadItemState.QUEUED
            "downloading" -> DownloadItemState.DOWNLOADING
            "paused" -> DownloadItemState.PAUSED
            "stopped" -> DownloadItemState.PAUSED
            "extracting" -> DownloadItemState.EXTRACTING
            "repairing" -> DownloadItemState.EXTRACTING
            "verifying" -> DownloadItemState.VERIFYING
            "checking" -> DownloadItemState.VERIFYING
            "hashing" -> DownloadItemState.VERIFYING
            "seeding" -> DownloadItemState.SEEDING
            "completed" -> DownloadItemState.COMPLETED
            "downloaded" -> DownloadItemState.COMPLETED
            "success" -> DownloadItemState.COMPLETED
            "warning" -> DownloadItemState.WARNING
            "failed", "error" -> DownloadItemState.FAILED
            else -> DownloadItemState.UNKNOWN
        },
        progress = DownloadProgress(
            downloadedBytes = downloaded,
            totalBytes = total,
            downloadRateBytesPerSecond = number("downloadRateBytesPerSecond")?.toLong()?.coerceAtLeast(0) ?: 0,
        ),
        lane = if (isHistory()) DownloadLane.HISTORY else DownloadLane.QUEUE,
        queuePosition = number("queuePosition")?.toInt(),
        category = text("category"),
        priority = number("priority")?.let {
            // Values above 1 count as FORCE, so priorityValue's 7 for "force"/"top" reads back as
            // FORCE and 1 as HIGH. Fractions in (0, 1] are HIGH.
            when {
                it < 0.0 -> DownloadPriority.LOW
                it > 1.0 -> DownloadPriority.FORCE
                it > 0.0 -> DownloadPriority.HIGH
                else -> DownloadPriority.NORMAL
            }
        },
        addedAt = sortTime,
        completedAt = if (isHistory()) sortTime else null,
        errorMessage = text("error"),
        // Items explicitly in the history lane only keep history operations; queue items lose the retry-style ones.
        supportedActions = if (text("lane").equals("history", ignoreCase = true)) {
            operations.intersect(HISTORY_DOWNLOAD_OPERATIONS)
        } else {
            operations - setOf(
                DownloadOperation.RETRY,
                DownloadOperation.REDOWNLOAD,
                DownloadOperation.REPROCESS,
            )
        },
    )
}

/**
 * A lane text of "history" or a terminal coarse state is enough, so a failed or completed item is
 * placed in the history lane and gets completedAt = sortTime even without a lane field.
 */
private fun EntitySnapshot.isHistory(): Boolean =
    text("lane").equals("history", ignoreCase = true) ||
        coarseState.lowercase() in setOf("completed", "downloaded", "success", "failed", "error", "warning")

/**
 * Named priorities map to fixed numbers; anything else is parsed as a whole number, and an
 * unparsable value falls back to 0 (normal).
 */
private fun priorityValue(value: String): Long =
    when (value.trim().lowercase()) {
        "force", "top" -> 7
        "high" -> 1
        "normal" -> 0
        "low", "bottom" -> -1
        else -> value.trim().toLongOrNull() ?: 0
    }

/**
 * Uses binary units. For example, 1_572_864 B/s reads "1.5 MiB/s" and 1_536 reads "1.5 KiB/s".
 * Formatting follows the default locale, so the decimal separator can vary.
 */
private fun rateLabel(bytesPerSecond: Long): String =
    when {
        bytesPerSecond >= 1_048_576 -> "%.1f MiB/s".format(bytesPerSecond / 1_048_576.0)
        bytesPerSecond >= 1_024 -> "%.1f KiB/s".format(bytesPerSecond / 1_024.0)
        else -> "$bytesPerSecond B/s"
    }

/**
 * Visible cards come first in their normalized order, then every remaining key as hidden. The
 * order indexes are contiguous from 0 across both groups.
 */
private fun DashboardPreferences.toCardConfiguration(): List<DashboardCardConfiguration> {
    val normalized = normalizeDashboardPreferences(visibleCards, order)
    // valueOf throws if a normalized key has no DashboardCardKey of the same name, so the two
    // enums must share names.
    val visible = normalized.order.map { DashboardCardKey.valueOf(it.name) }
    val hidden = DashboardCardKey.entries.filterNot(visible::contains)
    val keys = visible + hidden
    return keys.mapIndexed { index, key ->
        DashboardCardConfiguration(key = key, visible = key in visible, order = index)
    }
}

/**
 * Unknown facet names are dropped silently, and services left with no valid facet are removed from
 * the map.
 */
internal fun Map<ServiceId, Set<String>>.toForegroundTargets(): Map<ServiceId, Set<ForegroundFacet>> =
    mapValues { (_, names) ->
        names.mapNotNullTo(linkedSetOf()) { runCatching { ForegroundFacet.valueOf(it) }.getOrNull() }
    }.filterValues { it.isNotEmpty() }

fun foregroundFacets(kind: ServiceKind): Set<ForegroundFacet> =
    when (kind) {
        ServiceKind.SABNZBD,
        ServiceKind.NZBGET,
        ServiceKind.QBITTORRENT,
        ServiceKind.TRANSMISSION,
        ServiceKind.DELUGE,
        ServiceKind.UTORRENT,
        ServiceKind.RTORRENT,
        -> setOf(ForegroundFacet.PROBE, ForegroundFacet.QUEUE)
        ServiceKind.RADARR -> setOf(
            ForegroundFacet.PROBE,
            ForegroundFacet.LIBRARY_MOVIES,
            ForegroundFacet.QUEUE,
            ForegroundFacet.CALENDAR,
        )
        ServiceKind.SONARR -> setOf(
            ForegroundFacet.PROBE,
            ForegroundFacet.LIBRARY_SERIES_EPISODES,
            ForegroundFacet.QUEUE,
            ForegroundFacet.CALENDAR,
        )
        ServiceKind.LIDARR -> setOf(ForegroundFacet.PROBE, ForegroundFacet.LIBRARY_MUSIC)
        ServiceKind.READARR -> setOf(ForegroundFacet.PROBE, ForegroundFacet.LIBRARY_BOOKS)
        else -> setOf(ForegroundFacet.PROBE)
    }

/**
 * Warmup skips the calendar and keeps every other foreground facet.
 */
fun configurationWarmupFacets(kind: ServiceKind): Set<ForegroundFacet> =
    foregroundFacets(kind) - ForegroundFacet.CALENDAR

fun serviceDetailFacets(kind: ServiceKind): Set<ForegroundFacet> {
    val base = foregroundFacets(kind)
    // Services whose only facet is PROBE also fetch SERVICE_DATA on their detail screen.
    return if (base == setOf(ForegroundFacet.PROBE)) base + ForegroundFacet.SERVICE_DATA else base
}

/**
 * Counts as online only when the active network reports both internet and validation. A connected
 * but unvalidated network is reported as OFFLINE.
 */
private fun currentNetworkState(manager: ConnectivityManager): SearchNetworkState {
    val network = manager.activeNetwork ?: return SearchNetworkState.OFFLINE
    val capabilities = manager.getNetworkCapabilities(network) ?: return SearchNetworkState.OFFLINE
    return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    ) {
        SearchNetworkState.ONLINE
    } else {
        SearchNetworkState.OFFLINE
    }
}

internal fun platformNetworkState(context: Context): Flow<SearchNetworkState> = callbackFlow {
    val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    // Without a ConnectivityManager the flow emits OFFLINE once and completes.
    if (manager == null) {
        trySend(SearchNetworkState.OFFLINE)
        close()
        return@callbackFlow
    }
    // Each callback re-reads the active network rather than trusting the network passed in,
    // because the event may concern a network other than the default one.
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            trySend(currentNetworkState(manager))
        }

        override fun onLost(network: Network) {
            trySend(currentNetworkState(manager))
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            trySend(currentNetworkState(manager))
        }
    }
    // Emits the current state before registering, so collectors get a value even if no callback
    // fires.
    trySend(currentNetworkState(manager))
    // A failed registration ends the flow with that error instead of leaving it silent.
    runCatching {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        manager.registerNetworkCallback(request, callback)
    }.onFailure { close(it) }
    // Unregistration errors are swallowed so closing the flow never throws.
    awaitClose { runCatching { manager.unregisterNetworkCallback(callback) } }
}.distinctUntilChanged()
