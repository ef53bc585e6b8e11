/*
 * Compose pieces for the subtitles panel: a loading card, an empty notice, and one card per Bazarr
 * binding row. SubtitleRowItem chooses the row's heading through subtitleRowTitle and its body
 * through its own when, and both branch on the same value types. Series and season rows show
 * episode buttons that pass an ItemRef back through onOpenItem, and every row ends with its
 * history lines.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.service.bazarr.BazarrEpisodeSubtitle
import dev.calvelor.nzb720.service.bazarr.BazarrMovieSubtitle
import dev.calvelor.nzb720.service.bazarr.BazarrSeasonSubtitle
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleState
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleTrack

/** The subtitles panel's wait while its Bazarr bindings are read. */
@Composable
internal fun LoadingPane() {
    NzbCard(Modifier.fillMaxWidth()) { NzbProgress("Loading subtitles…") }
}

/** A panel notice for a list with nothing to show. */
@Composable
internal fun EmptyState(title: String, detail: String) {
    NzbStatePanel(NzbFeedbackKind.EMPTY, title, detail)
}

/**
 * One Bazarr binding's subtitles for the panel's item: its tracks and history for a movie or an
 * episode, the episodes (each opening its own detail) for a series or a season, or a note when
 * that Bazarr holds nothing for the item.
 */
@Composable
internal fun SubtitleRowItem(
    design: NzbThemeProfile,
    index: Int,
    row: SubtitleUiRow,
    onOpenItem: (ItemRef) -> Unit,
) {
    // The test tag carries the Bazarr service id, so each binding's card can be found by that id.
    NzbCard(Modifier.fillMaxWidth().testTag("subtitle-row-${row.binding.bazarrServiceId.value}")) {
        Column(verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
            // Heading numbers start at one, while index starts at zero.
            NzbRegisterHeading(index = index + 1, title = subtitleRowTitle(row.value), value = row.binding.bazarrServiceId.value)
            // A list value is filtered to episode subtitles, so elements of other types are
            // dropped. Any unmatched value, such as null, gets the note instead.
            when (val value = row.value) {
                is BazarrMovieSubtitle -> SubtitleTracks(value.subtitles)
                is BazarrEpisodeSubtitle -> SubtitleTracks(value.subtitles)
                is BazarrSeasonSubtitle -> SubtitleEpisodes(value.episodes, onOpenItem)
                is List<*> -> SubtitleEpisodes(value.filterIsInstance<BazarrEpisodeSubtitle>(), onOpenItem)
                else -> Text("This Bazarr service holds no subtitles for this item.")
            }
            // History lines are shown under the body in every case. An entry with no time shows
            // only its summary.
            row.history.forEach { entry ->
                Text(
                    listOfNotNull(entry.eventAt?.toString(), entry.summary).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Follows the same cases as the body. A movie or episode with no title falls back to its Arr id,
 * as in "Movie 42". A list shows its full element count, including elements the body filters out.
 */
private fun subtitleRowTitle(value: Any?): String = when (value) {
    is BazarrMovieSubtitle -> value.title ?: "Movie ${value.radarrMovieId.value}"
    is BazarrEpisodeSubtitle -> value.title ?: "Episode ${value.sonarrEpisodeId.value}"
    is BazarrSeasonSubtitle -> "Season ${value.seasonNumber}"
    is List<*> -> "${value.size} episodes"
    else -> "No subtitle data"
}

/**
 * Shows the available and the missing languages as two tagged lines.
 */
@Composable
private fun SubtitleTracks(state: BazarrSubtitleState) {
    Text("Available: ${trackLanguages(state.available)}", modifier = Modifier.testTag("subtitle-available"))
    Text("Missing: ${trackLanguages(state.missing)}", modifier = Modifier.testTag("subtitle-missing"))
}

/**
 * Each button opens its episode by Sonarr service, episode id and series id. Its label shows the
 * title, or the id when there is no title, followed by the missing languages.
 */
@Composable
private fun SubtitleEpisodes(episodes: List<BazarrEpisodeSubtitle>, onOpenItem: (ItemRef) -> Unit) {
    episodes.forEach { episode ->
        NzbTextButton(
            onClick = {
                onOpenItem(ItemRef(episode.sonarrServiceId, ItemKind.EPISODE, episode.sonarrEpisodeId, episode.sonarrSeriesId))
            },
        ) {
            Text("${episode.title ?: "Episode ${episode.sonarrEpisodeId.value}"} · missing ${trackLanguages(episode.subtitles.missing)}")
        }
    }
}

// An empty track list shows "None".
private fun trackLanguages(tracks: List<BazarrSubtitleTrack>): String =
    tracks.joinToString(", ") { it.language }.ifBlank { "None" }
