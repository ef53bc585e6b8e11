package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.library.ArrManagementActions
import dev.calvelor.nzb720.integration.AppGraph
import dev.calvelor.nzb720.integration.ServiceDetailScreen
import dev.calvelor.nzb720.service.legacytv.LegacyTvApi
import dev.calvelor.nzb720.service.legacytv.LegacyTvCapabilities
import java.time.Instant

class DesignThemeTestHostActivity : ComponentActivity() {
    private var shellGraph: AppGraph? = null

    companion object {
        // Service id shared by all fixture screens.
        private val FIXTURE_SERVICE_ID: String
    }

    // Management actions where every callback does nothing.
    private fun noOpManagementActions(): ArrManagementActions {
        // The eighteen lambdas are positional, so their count and arities must follow the
        // constructor's parameter order.
        return ArrManagementActions(
            {},
            {},
            { _, _ -> },
            {},
            { _, _, _ -> },
            { _, _, _ -> },
            { _, _ -> },
            { _, _, _ -> },
            {},
            { _, _ -> },
            {},
            {},
            { _, _ -> },
            {},
            {},
            { _, _ -> },
            { _, _ -> },
            {},
        )
    }

    @Composable
    private fun SearchFixture() {
        // The result's ItemRef and its owning service both use FIXTURE_SERVICE_ID, so the
        // reference points back to the same service the result reports.
        val resultRef = ItemRef(FIXTURE_SERVICE_ID, ItemKind.MOVIE, RemoteId("42"))
        // SEARCH is the only action granted, so only search affordances should be enabled on this
        // result.
        val capabilities = setOf(ActionType.SEARCH)
        val result = SearchResult(
            resultRef,
            FIXTURE_SERVICE_ID,
            "Fixture search result",
            "Cached movie · 2026",
            Instant.parse("2026-08-01T00:00:00Z"),
            true,
            capabilities,
            null,
        )
        FixtureScaffold("Search") { modifier ->
            searchFixtureContent(FIXTURE_SERVICE_ID, result)
        }
    }

    @Composable
    private fun ServiceDetailFixture() {
        val configSubject = "service data for Fixture Radarr"
        FixtureScaffold("Fixture Radarr", configSubject) { innerModifier ->
            val triggerRetry = remember { {} }
            // checkNotNull throws IllegalStateException while shellGraph is still null, so this
            // fixture can only be composed after shellGraph has been assigned.
            ServiceDetailScreen(checkNotNull(shellGraph), FIXTURE_SERVICE_ID, triggerRetry, modifier = innerModifier)
        }
    }

    @Composable
    private fun IndexerFixture(state: IndexerLoadState) {
        // Only READY counts as having content; every other load state renders the fixture's empty
        // or status form.
        val hasContent = state == IndexerLoadState.READY
        FixtureScaffold("Indexer workspace") {
            indexerFixtureContent(hasContent, state)
        }
    }

    @Composable
    private fun LegacyTvFixture(failed: Boolean) {
        val capabilities = LegacyTvCapabilities(
            setOf(LegacyTvApi.SICKRAGE_V2),
            setOf("location", "initial_quality"),
            setOf("location"),
            emptyMap(),
            true,
            true,
            true,
            true,
            true,
        )
        val dataSubject = "legacy TV support and library data"
        FixtureScaffold("Legacy TV", dataSubject) { _ ->
            legacyTvFixtureContent(capabilities, failed)
        }
    }

    @Composable
    private fun ItemDetailFixture() {
        val entry = libraryFixtureEntry()
        FixtureScaffold(entry.title) { _ ->
            itemDetailFixtureContent(entry, noOpManagementActions())
        }
    }

    @Composable
    internal fun FixtureItemDetailPanel(tone: NzbStatusTone, title: String, detail: String) {
        // The panel is hosted in a LazyColumn with a single item, giving it scrolling and 20dp
        // padding on every side.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
            item {
                fixtureItemDetailPanelItem(tone, title, detail)
            }
        }
    }

}
