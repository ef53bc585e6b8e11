package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.network.ArtworkAddressPolicy
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import java.time.Instant

class ArrServiceAdapter(
    private val connection: ArrConnection,
) : ServiceAdapter, TimelineSource {
    /**
     * Only the first image whose coverType is "poster" (any case) is used. When its url and
     * remoteUrl give no candidates, later poster entries are still tried, because mapNotNull drops
     * nulls before firstOrNull. Non-object entries in "images" are ignored.
     */
    private fun posterCandidates(raw: ArrJson.Object): ArtworkCandidates? {
        return raw.arrayValue("images")?.values.orEmpty()
            .filterIsInstance<ArrJson.Object>()
            .mapNotNull { image ->
                val isPoster = image.string("coverType").equals("poster", ignoreCase = true)
                // Leaving the lambda with null for non-poster images keeps ArtworkAddressPolicy
                // from being called for banners, fanart and the like.
                if (!isPoster) return@mapNotNull null
                ArtworkAddressPolicy.candidates(
                    connection.endpoint.basePath,
                    image.string("url"),
                    image.string("remoteUrl"),
                )
            }.firstOrNull()
    }

    /**
     * Optional fields whose source value is null are left out of the map instead of being stored
     * as empty values. qualityProfileName holds the numeric profile id as text.
     */
    private fun toSnapshot(series: ArrSeries, now: Instant): EntitySnapshot {
        val poster = posterCandidates(series.raw)
        return EntitySnapshot(
            ItemRef(getServiceId_bZ0J8mA(), ItemKind.SERIES, RemoteId(series.id.toString())),
            null,
            null,
            if (series.monitored) "monitored" else "unmonitored",
            listOfNotNull(
                "title" to EntityValue.Text(series.title),
                "monitored" to EntityValue.Flag(series.monitored),
                series.year?.let { "year" to EntityValue.Number(it.toDouble()) },
                series.tvdbId?.let { "tvdbId" to EntityValue.Number(it.toDouble()) },
                series.qualityProfileId?.let { "qualityProfileName" to EntityValue.Text(it.toString()) },
                series.rootFolderPath?.let { "rootFolder" to EntityValue.Text(it) },
                poster?.authenticatedPath?.let { "posterPath" to EntityValue.Text(it) },
                poster?.publicFallbackUrl?.let { "posterFallbackUrl" to EntityValue.Text(it) },
                "filesOrSeasons" to EntityValue.TextList(
                    series.raw.arrayValue("seasons")?.values.orEmpty()
                        .filterIsInstance<ArrJson.Object>()
                        .map { season ->
                            val number = season.int("seasonNumber") ?: 0
                            // Statistics may be absent. The " · files/total files" suffix is added
                            // only when both counts are present, so a season can read just "Season
                            // 2".
                            val stats = season.objectValue("statistics")
                            val files = stats?.int("episodeFileCount")
                            val total = stats?.int("totalEpisodeCount")
                            "Season $number${if (files != null && total != null) " · $files/$total files" else ""}"
                        },
                ),
                "tags" to EntityValue.TextList(series.tags.map(Long::toString)),
            ).toMap(),
            null,
            now,
            null,
        )
    }

    /**
     * calendarAt, when given, replaces airDateUtc both as the snapshot time and as the
     * "airDateUtc" field, so the two always agree.
     */
    private fun toSnapshot(episode: ArrEpisode, now: Instant, calendarAt: Instant? = null): EntitySnapshot {
        return EntitySnapshot(
            ItemRef(
                getServiceId_bZ0J8mA(),
                ItemKind.EPISODE,
                RemoteId(episode.id.toString()),
                RemoteId(episode.seriesId.toString()),
            ),
            RemoteId(episode.seriesId.toString()),
            calendarAt ?: episode.airDateUtc,
            if (episode.hasFile) "available" else if (episode.monitored) "wanted" else "unmonitored",
            listOfNotNull(
                "title" to EntityValue.Text(episode.title),
                episode.raw.objectValue("series")?.string("title")?.let { "seriesTitle" to EntityValue.Text(it) },
                "seasonNumber" to EntityValue.Number(episode.seasonNumber.toDouble()),
                "episodeNumber" to EntityValue.Number(episode.episodeNumber.toDouble()),
                (calendarAt ?: episode.airDateUtc)?.let { "airDateUtc" to EntityValue.Text(it.toString()) },
                "monitored" to EntityValue.Flag(episode.monitored),
                "hasFile" to EntityValue.Flag(episode.hasFile),
                episode.raw.objectValue("episodeFile")?.long("size")?.let { "fileSize" to EntityValue.Number(it.toDouble()) },
                "filesOrSeasons" to EntityValue.TextList(
                    listOfNotNull(episode.raw.objectValue("episodeFile")?.let(::fileDescription)),
                ),
            ).toMap(),
            null,
            now,
            null,
        )
    }

    /**
     * The snapshot time is always now rather than any time from the queue item. Status falls back
     * to "queued" when the service sends none.
     */
    private fun toSnapshot(queueItem: ArrQueueItem, now: Instant): EntitySnapshot {
        val total = queueItem.size
        return EntitySnapshot(
            ItemRef(getServiceId_bZ0J8mA(), ItemKind.DOWNLOAD, RemoteId(queueItem.id.toString())),
            null,
            now,
            queueItem.status ?: "queued",
            listOfNotNull(
                "title" to EntityValue.Text(queueItem.title),
                queueItem.trackedDownloadId?.let { "downloadId" to EntityValue.Text(it) },
                queueItem.protocol?.let { "protocol" to EntityValue.Text(it) },
                queueItem.size?.let { "size" to EntityValue.Number(it.toDouble()) },
                queueItem.timeleft?.let { "timeleft" to EntityValue.Text(it) },
                queueItem.raw.string("downloadClient")?.let { "downloadClient" to EntityValue.Text(it) },
                queueItem.raw.string("indexer")?.let { "indexer" to EntityValue.Text(it) },
                queueItem.raw.objectValue("quality")?.objectValue("quality")?.string("name")
                    ?.let { "quality" to EntityValue.Text(it) },
                // Fraction of the download already received; missing "sizeleft" counts as nothing received.
                total?.takeIf { it > 0L }?.let {
                    // When sizeleft is absent, left equals the total, so progress is 0. A sizeleft
                    // above the total is clamped to 0 received rather than going negative.
                    // Example: size 1000, sizeleft 250 gives 0.75.
                    val left = queueItem.raw.long("sizeleft") ?: it
                    "progress" to EntityValue.Number(((it - left).coerceAtLeast(0L)).toDouble() / it)
                },
            ).toMap(),
            null,
            now,
            null,
        )
    }

    /**
     * Returns null instead of an empty string when no part is present, so an episode file with no
     * usable fields adds no entry to filesOrSeasons.
     */
    private fun fileDescription(raw: ArrJson.Object): String? {
        return listOfNotNull(
            raw.string("relativePath") ?: raw.string("path"),
            raw.objectValue("quality")?.objectValue("quality")?.string("name"),
            customFormatDescriptions(raw).takeIf { it.isNotEmpty() }?.joinToString(prefix = "Formats: "),
            raw.int("customFormatScore")?.let { "Score $it" },
        ).joinToString(" · ").takeIf { it.isNotBlank() }
    }

    /**
     * Format entries may be objects, bare strings or bare numbers. An object contributes its name,
     * else its id. Any other value type is dropped.
     */
    private fun customFormatDescriptions(raw: ArrJson.Object?): List<String> {
        return raw?.arrayValue("customFormats")?.values.orEmpty().mapNotNull { format ->
            when (format) {
                is ArrJson.Object -> format.string("name") ?: format.long("id")?.toString()
                is ArrJson.StringValue -> format.value
                is ArrJson.NumberValue -> format.raw
                else -> null
            }
        }
    }
}
