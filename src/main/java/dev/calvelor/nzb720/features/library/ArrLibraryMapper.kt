/*
 * Turns generic entity snapshots into typed library, calendar and queue rows by reading payload
 * values under fixed keys, trying alternative keys and then defaults. entry builds the library
 * row; calendar builds a calendar row from such an entry when it has an air date, and reads the
 * episode code back out of the subtitle that entry produced. queue builds a download-queue row.
 * The private Map extensions return null, or an empty list, when a key is absent or holds a
 * different EntityValue variant, so a value of the wrong type counts as missing.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import java.time.Instant

object ArrLibraryMapper {
    /**
     * The default label comes from the snapshot's kind, so callers pass sourceLabel only to
     * override it.
     */
    fun entry(
        snapshot: EntitySnapshot,
        sourceLabel: String = snapshot.ref.kind.defaultSourceLabel(),
    ): ArrLibraryEntry {
        val payload = snapshot.payload
        // Three keys are tried in order; if none holds Text, the title becomes "Untitled" plus the
        // lowercased kind name, e.g. EPISODE gives "Untitled episode".
        val title = payload.text("title")
            ?: payload.text("episodeTitle")
            ?: payload.text("sortTitle")
            ?: "Untitled ${snapshot.ref.kind.name.lowercase()}"
        val season = payload.number("seasonNumber")?.toInt()
        val episode = payload.number("episodeNumber")?.toInt()
        // A code is built only when both numbers are present; the Doubles are truncated by toInt
        // and padded to at least two digits, so season 3 episode 12 gives "S03E12" and episode 120
        // stays "E120".
        val code = if (season != null && episode != null) {
            "S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
        } else {
            null
        }
        // Present parts are joined with " · ", e.g. "S03E12 · Show · 2021", and the result is null
        // when all are missing; calendar relies on the code being the first segment.
        val subtitle = listOfNotNull(code, payload.text("seriesTitle"), payload.text("year"))
            .joinToString(" · ")
            .takeIf(String::isNotBlank)
        // Instant.parse needs a full ISO instant, so date-only text yields null; sortTime is the
        // last fallback and applies only to the listed kinds, so series, artists and authors get
        // no fallback date.
        val airDate = payload.instant("airDateUtc")
            ?: payload.instant("airDate")
            ?: snapshot.sortTime.takeIf {
                snapshot.ref.kind in setOf(ItemKind.MOVIE, ItemKind.EPISODE, ItemKind.ALBUM, ItemKind.BOOK)
            }
        return ArrLibraryEntry(
            ref = snapshot.ref,
            sourceLabel = sourceLabel,
            title = title,
            subtitle = subtitle,
            status = snapshot.coarseState.ifBlank { "Unknown" },
            monitored = payload.flag("monitored"),
            hasFile = payload.flag("hasFile") ?: payload.flag("downloaded"),
            airDate = airDate,
            quality = payload.text("quality") ?: payload.text("qualityProfileName"),
            tags = payload.textList("tags"),
            filesOrSeasons = payload.textList("filesOrSeasons"),
            updatedAt = snapshot.updatedAt,
            tmdbId = payload.number("tmdbId")?.toLong(),
            customFormats = payload.textList("customFormats"),
            customFormatScore = payload.number("customFormatScore")?.toInt(),
            ratings = payload.textList("ratings"),
            cutoffUnmet = payload.flag("cutoffUnmet") ?: false,
            artwork = listOf(payload.text("posterPath"), payload.text("posterFallbackUrl"))
                .let { (primary, fallback) ->
                    if (primary == null && fallback == null) {
                        // Artwork is null only when both paths are missing; otherwise either
                        // candidate may still be null.
                        null
                    } else {
                        ArtworkCandidates(authenticatedPath = primary, publicFallbackUrl = fallback)
                    }
                },
        )
    }

    /**
     * Entries without an airDate give null. The first subtitle segment is kept as the code only if
     * it starts with "S": "S01E02 · Show" gives "S01E02", while "Show · 2020" gives null.
     */
    fun calendar(entry: ArrLibraryEntry): ArrCalendarEntry? = entry.airDate?.let { date ->
        ArrCalendarEntry(
            entry = entry,
            startsAt = date,
            episodeCode = entry.subtitle?.substringBefore(" · ")?.takeIf { it.startsWith("S") },
        )
    }

    /**
     * Blank state becomes "Queued" and a missing title becomes "Queued download".
     */
    fun queue(snapshot: EntitySnapshot): ArrQueueEntry {
        val payload = snapshot.payload
        return ArrQueueEntry(
            ref = snapshot.ref,
            title = payload.text("title") ?: payload.text("downloadTitle") ?: "Queued download",
            source = payload.text("downloadClient") ?: payload.text("indexer"),
            status = snapshot.coarseState.ifBlank { "Queued" },
            // Values above 1 are treated as percentages and scaled to a 0..1 fraction.
            progress = payload.number("progress")?.toFloat()?.let { value ->
                val normalized = if (value > 1f) value / 100f else value
                // Examples: 45 becomes 0.45, 0.45 stays, 150 becomes 1.5 and is clamped to 1, a
                // negative value clamps to 0; exactly 1 counts as a full fraction.
                normalized.coerceIn(0f, 1f)
            },
            eta = payload.text("timeleft") ?: payload.text("estimatedCompletionTime"),
            quality = payload.text("quality"),
        )
    }

    /**
     * Kinds not listed get the generic "Media service" label.
     */
    private fun ItemKind.defaultSourceLabel(): String = when (this) {
        ItemKind.MOVIE -> "Radarr"
        ItemKind.SERIES, ItemKind.SEASON, ItemKind.EPISODE -> "Sonarr"
        ItemKind.ARTIST, ItemKind.ALBUM -> "Lidarr"
        ItemKind.AUTHOR, ItemKind.BOOK -> "Readarr"
        else -> "Media service"
    }

    private fun Map<String, EntityValue>.text(key: String): String? =
        (this[key] as? EntityValue.Text)?.value

    private fun Map<String, EntityValue>.number(key: String): Double? =
        (this[key] as? EntityValue.Number)?.value

    private fun Map<String, EntityValue>.flag(key: String): Boolean? =
        (this[key] as? EntityValue.Flag)?.value

    private fun Map<String, EntityValue>.textList(key: String): List<String> =
        (this[key] as? EntityValue.TextList)?.value ?: emptyList()

    /**
     * Text that fails to parse yields null instead of throwing.
     */
    private fun Map<String, EntityValue>.instant(key: String): Instant? =
        text(key)?.let { value -> runCatching { Instant.parse(value) }.getOrNull() }
}
