package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleHistoryEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Follows the history pages of a movie or episode until there is no next offset,
// then drops duplicate events (by remote id, or by time and summary when it has none).
private suspend fun subtitleHistory(
    ref: ItemRef,
    binding: RegisteredBazarrSubtitleRepository,
): List<BazarrSubtitleHistoryEntry> {
    // Series and seasons have no history here, so no request is made.
    if (ref.kind !in setOf(ItemKind.MOVIE, ItemKind.EPISODE)) return emptyList()
    val seen = mutableSetOf<Int>()
    val out = mutableListOf<BazarrSubtitleHistoryEntry>()
    var offset: Int? = 0
    do {
        val page = requireNotNull(offset)
        // A repeated offset would otherwise loop forever; the exception ends up as an empty
        // history in the panel.
        require(seen.add(page)) { "Bazarr history continuation repeated" }
        val result = if (ref.kind == ItemKind.MOVIE) {
            // Any failed page throws, so earlier pages are discarded rather than shown as a
            // partial history.
            binding.repository.movieHistory(ref, page).getOrThrow()
        } else {
            binding.repository.episodeHistory(ref, page).getOrThrow()
        }
        out += result.entries
        offset = result.nextOffset
    } while (offset != null)
    // The first occurrence in page order is the one kept.
    return out.distinctBy { it.remoteEventId ?: "${it.eventAt}:${it.summary}" }
}

internal fun loadSubtitlePanel(
    scope: CoroutineScope,
    bindings: List<RegisteredBazarrSubtitleRepository>,
    item: ItemRef,
    loading: MutableState<Boolean>,
    rows: MutableState<List<SubtitleUiRow>>,
) {
    scope.launch {
        loading.value = true
        // Bindings are queried one after another, and rows are published only once all have
        // finished.
        rows.value = bindings.map { binding ->
            SubtitleUiRow(
                binding = binding,
                item = when (item.kind) {
                    ItemKind.MOVIE -> binding.repository.movie(item).getOrNull()
                    ItemKind.EPISODE -> binding.repository.episode(item).getOrNull()
                    ItemKind.SERIES -> binding.repository.series(item).getOrNull()
                    ItemKind.SEASON -> binding.repository.season(item).getOrNull()
                    else -> null
                },
                // A failed history lookup leaves the row with an empty history.
                history = runCatching { subtitleHistory(item, binding) }.getOrDefault(emptyList()),
            )
        }
        loading.value = false
    }
}
