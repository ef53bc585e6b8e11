package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.downloads.ClientConnection
import dev.calvelor.nzb720.features.downloads.DownloadClientFamily
import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot
import dev.calvelor.nzb720.features.downloads.DownloadEntry
import dev.calvelor.nzb720.features.downloads.DownloadItemState
import dev.calvelor.nzb720.features.downloads.DownloadLane
import dev.calvelor.nzb720.features.downloads.DownloadOperation
import dev.calvelor.nzb720.features.downloads.DownloadProgress
import dev.calvelor.nzb720.features.downloads.DownloadProtocol
import dev.calvelor.nzb720.features.downloads.DownloadsUiState
import dev.calvelor.nzb720.features.downloads.HistoryCapability
import kotlinx.coroutines.CompletableDeferred

class DesignThemeTestHostActivity : ComponentActivity() {
    private var posterLoadBarrier: CompletableDeferred<Unit>? = null
    private lateinit var scenario: DesignThemeHostScenario

    private enum class DownloadsFixtureMode {
        HISTORY_POPULATED, HISTORY_EMPTY, QUEUE_POPULATED, MULTIPLE_CLIENTS, CONNECTING_CACHED,
        OFFLINE_CACHED, OFFLINE_NO_CACHE, HISTORY_UNAVAILABLE, REFRESH_RUNNING, REFRESH_PARTIAL, REFRESH_ERROR,
    }

    private fun downloadsFixtureState(mode: DownloadsFixtureMode): DownloadsUiState {
        val primaryId = ServiceId("theme-fixture-nzbget")
        val family = DownloadClientFamily.NZBGET
        // Only CONNECTING_CACHED and the two offline modes change the connection; all other modes,
        // including the refresh modes, stay online.
        val connection = when (mode) {
            DownloadsFixtureMode.CONNECTING_CACHED -> ClientConnection.Connecting
            DownloadsFixtureMode.OFFLINE_CACHED,
            DownloadsFixtureMode.OFFLINE_NO_CACHE,
            -> ClientConnection.Offline("Fixture endpoint is unreachable.")
            else -> ClientConnection.Online
        }
        val primary = fixtureDownloadClient(
            serviceId = primaryId,
            label = "Fixture Main Usenet",
            family = family,
            connection = connection,
            includeHistory = mode !in setOf(
                DownloadsFixtureMode.HISTORY_EMPTY,
                DownloadsFixtureMode.OFFLINE_NO_CACHE,
            ),
            capability = if (mode == DownloadsFixtureMode.HISTORY_UNAVAILABLE) {
                HistoryCapability.Unavailable("This fixture client does not provide history.")
            } else {
                HistoryCapability.Available
            },
            retainedSnapshot = mode != DownloadsFixtureMode.OFFLINE_NO_CACHE,
        )
        val clients = if (mode == DownloadsFixtureMode.MULTIPLE_CLIENTS) {
            listOf(primary, fixtureDownloadClient(
                serviceId = ServiceId("theme-fixture-sabnzbd"),
                label = "Fixture Backup",
                family = DownloadClientFamily.SABNZBD,
                connection = ClientConnection.Online,
                includeHistory = true,
                capability = HistoryCapability.Available,
                retainedSnapshot = true,
            ))
        } else {
            listOf(primary)
        }
        // HISTORY_UNAVAILABLE still opens on the history lane, both branches below give HISTORY,
        // so the screen shows the unavailable-history state instead of falling back to the queue.
        val defaultLane = if (mode == DownloadsFixtureMode.QUEUE_POPULATED) {
            DownloadLane.QUEUE
        } else if (mode == DownloadsFixtureMode.HISTORY_UNAVAILABLE) {
            DownloadLane.HISTORY
        } else {
            DownloadLane.HISTORY
        }
        return DownloadsUiState(
            clients = clients,
            selectedClientId = primaryId,
            defaultLane = defaultLane,
            preferredLanes = mapOf(primaryId to defaultLane),
            isLoading = false,
            refreshInProgress = mode == DownloadsFixtureMode.REFRESH_RUNNING,
        )
    }

    /**
     * Picks QUEUE only when the client reports history as unavailable, otherwise HISTORY.
     */
    fun defaultFixtureLane(client: DownloadClientSnapshot): DownloadLane =
        if (client.historyCapability is HistoryCapability.Unavailable) DownloadLane.QUEUE else DownloadLane.HISTORY

    private fun fixtureDownloadClient(
        serviceId: ServiceId,
        label: String,
        family: DownloadClientFamily,
        connection: ClientConnection,
        includeHistory: Boolean,
        capability: HistoryCapability,
        retainedSnapshot: Boolean,
    ): DownloadClientSnapshot = DownloadClientSnapshot(
        client = DownloadClientRef(serviceId, label, family, DownloadProtocol.USENET, null),
        connection = connection,
        queue = fixtureQueue(serviceId),
        history = if (includeHistory) fixtureHistory(serviceId) else emptyList(),
        availableGlobalOperations = setOf(
            DownloadOperation.ADD_URL,
            DownloadOperation.GLOBAL_PAUSE,
            DownloadOperation.PAUSE,
            DownloadOperation.DELETE,
        ),
        historyCapability = capability,
        lastSuccessfulRefreshAt = if (retainedSnapshot) FIXTURE_DOWNLOAD_COMPLETED_AT else null,
        showingCachedContent = retainedSnapshot && connection !is ClientConnection.Online,
        retainedCapabilitiesAvailable = connection is ClientConnection.Online,
    )

    private fun fixtureQueue(serviceId: ServiceId): List<DownloadEntry> = listOf(
        DownloadEntry(
            item = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-download")),
            title = "Fixture queued download",
            state = DownloadItemState.DOWNLOADING,
            progress = DownloadProgress(remainingBytes = 360, totalBytes = 720, downloadedBytes = 72, speedBytesPerSecond = 5),
            queuePosition = 1,
            category = "movies",
            availableOperations = setOf(DownloadOperation.PAUSE, DownloadOperation.DELETE),
        ),
        DownloadEntry(
            item = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-verifying")),
            title = "Fixture verifying download",
            state = DownloadItemState.VERIFYING,
            progress = DownloadProgress(remainingBytes = 720, totalBytes = 720),
            queuePosition = 2,
            category = "television",
            availableOperations = setOf(DownloadOperation.PAUSE),
        ),
        DownloadEntry(
            item = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-paused")),
            title = "Fixture paused download",
            state = DownloadItemState.PAUSED,
            progress = DownloadProgress(remainingBytes = 0, totalBytes = 720),
            queuePosition = 3,
            category = "movies",
            availableOperations = setOf(DownloadOperation.RESUME, DownloadOperation.DELETE),
        ),
    )

    private fun fixtureHistory(serviceId: ServiceId): List<DownloadEntry> = List(14) { index ->
        val failed = index == 4
        DownloadEntry(
            item = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-history-$index")),
            title = "Fixture history ${(index + 1).toString().padStart(2, '0')} ${if (failed) "failed" else "complete"}",
            state = if (failed) DownloadItemState.FAILED else DownloadItemState.COMPLETED,
            progress = DownloadProgress(remainingBytes = 720, totalBytes = 720),
            category = if (index % 2 == 0) "movies" else "television",
            completedAt = FIXTURE_DOWNLOAD_COMPLETED_AT.minusSeconds(index * 3_600L),
            message = if (failed) "Fixture safe failure summary retained." else null,
            availableOperations = if (failed) setOf(DownloadOperation.RETRY) else emptySet(),
        )
    }

    @Composable
    private fun ExploreFixture(error: Boolean) {
        FixtureScaffold(routeTitle = "Explore") {
            ExploreFixtureContent(error = error, modifier = it)
        }
    }

    @Composable
    private fun TimelineFixture() {
        val service = ServiceId("theme-fixture-radarr")
        val item = ItemRef(service, ItemKind.MOVIE, RemoteId("42"))
        FixtureScaffold(routeTitle = "Theme fixture", refreshSubject = "history for Theme fixture") {
            TimelineFixtureContent(service, item, it)
        }
    }

    @Composable
    private fun FeedbackFixture() {
        FixtureScaffold {
            FeedbackFixtureContent(modifier = it)
        }
    }

    @Composable
    private fun DialogFixture() {
        FixtureScaffold {
            DialogFixtureContent(modifier = it)
        }
    }

    /**
     * The result depends on the scenario, so scenario must be initialized before this is called or
     * the lateinit access throws.
     */
    suspend fun loadFixturePoster(): ByteArray? = when (scenario) {
        DesignThemeHostScenario.LIBRARY_LOADING -> {
            // Suspends until the barrier is completed, then yields no poster.
            val barrier = checkNotNull(posterLoadBarrier) { "Loading fixture barrier is unavailable" }
            barrier.await()
            null
        }
        // This throws IllegalStateException so the library error scenario sees a failed poster
        // load.
        DesignThemeHostScenario.LIBRARY_ERROR -> error("Test-only poster loader failure")
        DesignThemeHostScenario.LIBRARY_READY -> samplePosterBytes()
        else -> null
    }
}
