package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.service.discovery.TmdbDiscoveryRepository
import dev.calvelor.nzb720.service.discovery.TmdbLoadResult
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import kotlin.Pair
import kotlin.collections.distinct
import kotlin.collections.firstNotNullOfOrNull

// TMDB panel: loads the requested page from the first configured TMDB service,
// keeps the loaded rows and the next page in state, and lays the panel out as a lazy list.
@Composable
fun IntegratedRadarrTmdbPanel(
    graph: AppGraph,
    tmdbId: Long,
    mediaType: TmdbMediaType,
    kind: TmdbMoviePanelKind,
    modifier: Modifier = Modifier,
) {
    val services by graph.configurationStore.services.collectAsState()
    // Rows, message and paging reset when the panel is pointed at another title, media type or
    // kind.
    var lines by remember(tmdbId, mediaType, kind) { mutableStateOf(emptyList<Pair<String, String>>()) }
    var message by remember(tmdbId, mediaType, kind) { mutableStateOf("Loading TMDB…") }
    var page by remember(tmdbId, mediaType, kind) { mutableStateOf(1) }
    var nextPage by remember(tmdbId, mediaType, kind) { mutableStateOf<Int?>(null) }

    // Reruns when the configured services change or the page is raised, which is how the next page
    // is fetched.
    LaunchedEffect(tmdbId, mediaType, kind, services, page) {
        // The first service in list order that has a TMDB adapter is used.
        val adapter = services.firstNotNullOfOrNull { service ->
            graph.registry.tmdbAdapter(service.serviceId)
        } ?: run {
            // This text starts with neither prefix the list checks, so it shows as the empty-panel
            // message.
            message = "Configure TMDB to load this provider-labelled panel."
            return@LaunchedEffect
        }
        val repository = TmdbDiscoveryRepository(adapter.client, graph.discoveryCache, graph.discoveryCacheKeys)
        when (kind) {
            TmdbMoviePanelKind.REVIEWS -> when (val result = repository.reviews(mediaType, tmdbId, page)) {
                is TmdbLoadResult.Available -> {
                    // Page 1 replaces the rows, and later pages append and drop exact repeats of
                    // the same author and text. Each review is cut to 1,000 characters.
                    lines = result.value.results.map { it.author to it.content.take(1_000) }.let { if (page == 1) it else (lines + it).distinct() }
                    nextPage = result.value.nextPage
                    // The "TMDB" and "Cached" prefixes are read by the list below: a fresh empty
                    // result shows the no-TMDB item, while a cached empty one shows this message.
                    message = if (result.freshness.fromCache) "Cached TMDB reviews" else "TMDB reviews"
                }
                is TmdbLoadResult.Unavailable -> message = result.failure.safeMessage
            }
            TmdbMoviePanelKind.SIMILAR -> when (val result = repository.similar(mediaType, tmdbId, page)) {
                is TmdbLoadResult.Available -> {
                    // A missing overview becomes an empty string, cut to 500 characters.
                    lines = result.value.results.map { it.title to it.overview.orEmpty().take(500) }.let { if (page == 1) it else (lines + it).distinct() }
                    nextPage = result.value.nextPage
                    message = if (result.freshness.fromCache) "Cached TMDB similar titles" else "TMDB similar titles"
                }
                is TmdbLoadResult.Unavailable -> message = result.failure.safeMessage
            }
            TmdbMoviePanelKind.RECOMMENDED -> when (val result = repository.recommendations(mediaType, tmdbId, page)) {
                is TmdbLoadResult.Available -> {
                    lines = result.value.results.map { it.title to it.overview.orEmpty().take(500) }.let { if (page == 1) it else (lines + it).distinct() }
                    nextPage = result.value.nextPage
                    message = if (result.freshness.fromCache) "Cached TMDB recommendations" else "TMDB recommendations"
                }
                is TmdbLoadResult.Unavailable -> message = result.failure.safeMessage
            }
        }
    }
    val design = Nzb720Design.current
    // For example, RECOMMENDED becomes "Recommended".
    val panelLabel = kind.name.lowercase().replace('_', ' ').replaceFirstChar { it.titlecase() }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        // Branches are chosen by message prefix, so the wording set in the effect decides which
        // header appears, and loading is checked first.
        when {
            message.startsWith("Loading") -> item { LoadingPanelItem(panelLabel) }
            lines.isEmpty() && message.startsWith("TMDB") -> item { NoTmdbItem() }
            lines.isEmpty() -> item { EmptyPanelItem(message) }
            else -> item { PanelHeaderItem(panelLabel = panelLabel, message = message) }
        }
        items(lines.size) { index -> LineItem(line = lines[index], design = design) }
        // A null next page hides the load-more row.
        nextPage?.let { next -> item { LoadMoreItem(page = page, nextPage = next) } }
    }
}
