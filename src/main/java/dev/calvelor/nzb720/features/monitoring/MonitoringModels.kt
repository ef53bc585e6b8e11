/*
 * Builds text descriptions of playback bars, home-stat bars and season toggles, picking a singular
 * or plural unit from the count.
 */
package dev.calvelor.nzb720.features.monitoring

import dev.calvelor.nzb720.service.media.TautulliHomeStat
import dev.calvelor.nzb720.service.media.TautulliPlaybackPoint

internal fun playbackBarDescription(point: TautulliPlaybackPoint): String {
    // Only exactly one play is singular, so zero reads "0 plays".
    val unit = if (point.totalPlays == 1L) "play" else "plays"
    return "${point.date}: ${point.totalPlays} $unit"
}

internal fun homeStatBarDescription(stat: TautulliHomeStat): String {
    val unit = if (stat.rowCount == 1) "item" else "items"
    return "${stat.title}: ${stat.rowCount} $unit"
}

internal fun seasonSelectionDescription(
    seasonNumber: Int,
    selected: Boolean,
    episodeCount: Int?,
): String = buildString {
    append("Season $seasonNumber, ")
    append(if (selected) "selected" else "not selected")
    // The episode count is added only when it is known, so season 2, selected, with 5 episodes
    // gives "Season 2, selected, 5 episodes".
    episodeCount?.let { append(", $it episodes") }
}
