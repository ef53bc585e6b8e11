/*
 * Draws the app's real screens and design components with fixed sample data for the host
 * activity's scenarios. Each function takes the caller's modifier and hands it to the screen it
 * wraps. It passes no-op callbacks, so the fixture reacts to nothing. Some screens are built by
 * fixture classes that are constructed with their inputs and then invoked with the modifier. Only
 * the first-run chooser talks back to the activity, by committing the picked theme, and the
 * library poster loader sends each load through the activity.
 */
package dev.calvelor.nzb720

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.FirstRunDesignThemeChooser
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.features.downloads.DownloadsCallbacks
import dev.calvelor.nzb720.features.downloads.DownloadsScreen
import dev.calvelor.nzb720.features.downloads.DownloadsUiState
import dev.calvelor.nzb720.features.explore.ExploreLoadState
import dev.calvelor.nzb720.features.explore.ExploreScreen
import dev.calvelor.nzb720.features.explore.ExploreUiState
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerWorkspaceScreen
import dev.calvelor.nzb720.features.library.ArrLibraryEntry
import dev.calvelor.nzb720.features.library.ArrManagementActions
import dev.calvelor.nzb720.features.settings.DesignThemeCommitState
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import dev.calvelor.nzb720.service.indexer.EndpointReleaseLocator
import dev.calvelor.nzb720.service.indexer.ReleaseCandidate
import dev.calvelor.nzb720.service.indexer.ReleaseProtocol
import dev.calvelor.nzb720.service.indexer.ReleaseSourceKind
import dev.calvelor.nzb720.service.legacytv.LegacyTvCapabilities
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * The first-run chooser of the host: a pick is committed through the activity's store, so the
 * host recomposes into the scenario once a theme is stored; a failed commit is named under it.
 */
@Composable
internal fun HostContentChooserContent(
    activity: DesignThemeTestHostActivity,
    commitState: DesignThemeCommitState,
) {
    // The commit runs in a scope tied to this composition, so it is cancelled if the chooser
    // leaves composition before the commit finishes.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        // Only a Failed commit adds a line, naming the theme that was picked; the chooser stays
        // below it so another pick can be made.
        if (commitState is DesignThemeCommitState.Failed) {
            Text("${commitState.theme.displayName} could not be saved.")
        }
        FirstRunDesignThemeChooser { theme -> scope.launch { activity.commitDesignTheme(theme) } }
    }
}

@Composable
internal fun searchFixtureContent(serviceId: ServiceId, result: SearchResult, modifier: Modifier) {
    // SearchFixtureContent is built from the service and result and then invoked with the
    // modifier, which draws it.
    SearchFixtureContent(serviceId, result)(modifier)
}

/** Only the populated workspace lists an indexer and a release; the other states show alone. */
@Composable
internal fun indexerFixtureContent(hasContent: Boolean, state: IndexerLoadState, modifier: Modifier) {
    // Fixed identifiers and one fixed instant keep every rendering of this fixture identical; the
    // release's last two instants are that instant and one hour after it.
    val service = ServiceId("theme-fixture-prowlarr")
    val fetchedAt = Instant.parse("2026-08-01T00:00:00Z")
    // An error text is set only when the state is ERROR; every other state gets null, so no error
    // is drawn beside it.
    IndexerWorkspaceScreen(
        state = IndexerSearchUiState(
            query = "fixture",
            releases = if (hasContent) {
                // hasContent decides both lists together, so a release never appears without its
                // indexer name.
                listOf(
                    ReleaseCandidate(
                        service, ReleaseSourceKind.PROWLARR, "Fixture.Release.2026.1080p", "fixture-guid", null,
                        ReleaseProtocol.USENET_NZB, "1", "Fixture Indexer", fetchedAt, 720_000_000L, 1L, 7L,
                        emptyList(), emptyList(), EndpointReleaseLocator("/api/v1/indexer/1/download?link=fixture"),
                        null, null, null, null, null, null,
                        fetchedAt, fetchedAt.plusSeconds(3_600L),
                    ),
                )
            } else {
                emptyList()
            },
            indexers = if (hasContent) listOf("Fixture Indexer") else emptyList(),
            state = state,
            error = "Fixture indexer failed safely".takeIf { state == IndexerLoadState.ERROR },
        ),
        onTab = {},
        onQueryChanged = {},
        onEvent = {},
        modifier = modifier,
    )
}

@Composable
internal fun legacyTvFixtureContent(capabilities: LegacyTvCapabilities, failed: Boolean, modifier: Modifier) {
    // The capabilities and failure flag go to DesignThemeTestHostActivityLegacyTvFixture1, whose
    // result is invoked with the modifier.
    DesignThemeTestHostActivityLegacyTvFixture1(capabilities, failed)(modifier)
}

/**
 * The library detail screen the fixture was drawn for is not in the build, so the entry is shown
 * in the fixture's item panel with the facts the entry holds.
 */
@Composable
internal fun itemDetailFixtureContent(
    entry: ArrLibraryEntry,
    @Suppress("UNUSED_PARAMETER") management: ArrManagementActions,
    modifier: Modifier,
) {
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(20.dp)) {
        item {
            // The detail line joins only the non-null facts, in the order source label, subtitle,
            // status, quality; e.g. source label A and status B with null subtitle and quality
            // gives "A · B", and all four null gives an empty line.
            fixtureItemDetailPanelItem(
                NzbStatusTone.HEALTHY,
                entry.title,
                listOfNotNull(entry.sourceLabel, entry.subtitle, entry.status, entry.quality).joinToString(" · "),
            )
        }
    }
}

@Composable
internal fun fixtureItemDetailPanelItem(tone: NzbStatusTone, title: String, detail: String) {
    // A titled card in the given tone, shared by the item-detail fixture.
    NzbCard(tone = tone) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(detail, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun ExploreFixtureContent(error: Boolean, modifier: Modifier) {
    // The error flag picks between a failed load with its message and a ready load with one cached
    // movie; the requests and playback slots are left empty.
    ExploreScreen(
        state = if (error) {
            ExploreUiState(loadState = ExploreLoadState.ERROR, errorMessage = "Fixture discovery failed safely")
        } else {
            ExploreUiState(
                loadState = ExploreLoadState.READY,
                discovery = listOf(
                    TmdbMedia(720L, TmdbMediaType.MOVIE, "Theme fixture", null, "Cached local sample", "2026-08-01", null, null, 7.2, 720L, emptyList()),
                ),
            )
        },
        onSectionChange = {},
        onEvent = {},
        modifier = modifier,
        requestsContent = {},
        playbackContent = {},
    )
}

/** Every feedback state of the design, one panel each. */
@Composable
internal fun FeedbackFixtureContent(modifier: Modifier) {
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One panel per NzbFeedbackKind entry, in declaration order; the title is the entry name
        // lowercased with underscores turned to spaces, so an entry named A_B would read "a b".
        NzbFeedbackKind.entries.forEach { kind ->
            item { NzbStatePanel(kind, kind.name.lowercase().replace('_', ' '), "Fixture feedback") }
        }
    }
}

@Composable
internal fun DialogFixtureContent(modifier: Modifier) {
    // The dismiss request does nothing and the buttons are plain text, so the dialog stays open
    // for as long as it is composed.
    Column(modifier) {
        NzbDialog(
            onDismissRequest = {},
            confirmButton = { Text("Confirm") },
            dismissButton = { Text("Cancel") },
            title = { Text("Fixture dialog") },
            text = { Text("The dialog is drawn in the active design.") },
        )
    }
}

@Composable
internal fun DownloadsFixtureContent(state: DownloadsUiState, callbacks: DownloadsCallbacks, modifier: Modifier) {
    // The state and callbacks pass through unchanged; only adding a file becomes a no-op.
    DownloadsScreen(state = state, callbacks = callbacks, onAddFile = {}, modifier = modifier)
}

/** Every library poster of the fixture is loaded through the activity, which the scenario steers. */
internal fun LibraryFixtureEffect(activity: DesignThemeTestHostActivity): suspend (ArrLibraryEntry) -> ByteArray =
    DesignThemeTestHostActivityLibraryFixture1151(activity)::invoke
