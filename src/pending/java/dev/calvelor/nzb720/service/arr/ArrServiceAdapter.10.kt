/*
 * Turns an Arr server's history records into timeline events, choosing the target item by the
 * connection's product (episode or series for Sonarr, movie for Radarr). Each event gets a type
 * from a case-insensitive match on the record's event type, and a SHA-256 hex fingerprint built
 * from its identifying fields. Two string-keyed in-memory maps hold fetched releases and
 * manual-import candidates, each stamped with its fetch time. Small helpers flatten JSON ratings
 * and calendar dates, and either unwrap API results or throw on failure.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class ArrServiceAdapter(
    private val connection: ArrConnection,
) : ServiceAdapter, TimelineSource {
    /**
     * Keeps a release together with the item it was fetched for and when it was fetched.
     */
    private data class CachedRelease(
        val target: ItemRef,
        val release: ArrRelease,
        val fetchedAt: Instant,
    )

    private data class CachedManualImport(
        val candidate: ArrManualImportCandidate,
        val fetchedAt: Instant,
    )

    private val releaseCache = mutableMapOf<String, CachedRelease>()
    private val manualImportCache = mutableMapOf<String, CachedManualImport>()

    // Each entry reads "source|value|votes", votes omitted when absent.
    private fun ArrJson.Object.ratingDescriptions(): List<String> =
        objectValue("ratings")?.fields.orEmpty().mapNotNull { (key, slot) ->
            val rating = slot as? ArrJson.Object ?: return@mapNotNull null
            /**
             * Uses the number's raw text, so its formatting is kept. A rating with no numeric
             * value is dropped.
             */
            val value = (rating.fields["value"] as? ArrJson.NumberValue)?.raw ?: return@mapNotNull null
            /**
             * Votes take priority over count. For example, key imdb with value 7.5 and 100 votes
             * gives "imdb|7.5|100".
             */
            listOfNotNull(key, value, (rating.long("votes") ?: rating.long("count"))?.toString()).joinToString("|")
        }

    // First key holding either a full instant or a plain date (taken as UTC midnight).
    private fun ArrJson.Object.calendarInstant(): Instant? =
        listOf("airDateUtc", "digitalRelease", "physicalRelease", "inCinemas").firstNotNullOfOrNull { key ->
            string(key)?.let { raw ->
                runCatching { Instant.parse(raw) }.getOrNull()
                    ?: runCatching { LocalDate.parse(raw).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
            }
        }

    /**
     * For Sonarr an episode id wins over a series id, and the series becomes the episode's parent.
     * A record with no usable id for its product returns null so the caller can skip it.
     */
    private fun ArrHistoryRecord.toTimelineEventOrNull(receivedAt: Instant): TimelineEvent? {
        val target = when (connection.product) {
            ArrProduct.SONARR -> when {
                episodeId != null -> ItemRef(
                    serviceId = serviceId,
                    kind = ItemKind.EPISODE,
                    remoteId = RemoteId(episodeId.toString()),
                    parentId = seriesId?.let { RemoteId(it.toString()) },
                )
                seriesId != null -> ItemRef(
                    serviceId = serviceId,
                    kind = ItemKind.SERIES,
                    remoteId = RemoteId(seriesId.toString()),
                )
                else -> null
            }

            ArrProduct.RADARR -> movieId?.let {
                ItemRef(
                    serviceId = serviceId,
                    kind = ItemKind.MOVIE,
                    remoteId = RemoteId(it.toString()),
                )
            }
        } ?: return null
        return toTimelineEvent(target, receivedAt)
    }

    /**
     * The title falls back to the event type with its first letter capitalised, so "grabbed"
     * becomes "Grabbed". Events that share a downloadId share a grouping key.
     */
    private fun ArrHistoryRecord.toTimelineEvent(item: ItemRef, receivedAt: Instant): TimelineEvent =
        TimelineEvent(
            serviceId = serviceId,
            remoteEventId = id.toString(),
            item = item,
            occurredAt = date,
            receivedAt = receivedAt,
            type = timelineType(eventType),
            provenance = EventProvenance.SERVER_HISTORY,
            title = sourceTitle ?: eventType.replaceFirstChar { it.uppercase() },
            groupingKey = downloadId,
            value = ArrHistoryDetailMapper.map(this),
            fingerprint = digest("${serviceId.value}|${item.kind}|${item.remoteId.value}|$id|$eventType|$date|${downloadId.orEmpty()}"),
        )

    /**
     * Matching is done on the lowercased text, so "Grabbed" and "grabbed" both map to GRABBED. Any
     * type not listed becomes UNKNOWN.
     */
    private fun timelineType(eventType: String): TimelineEventType =
        when (eventType.lowercase()) {
            "grabbed" -> TimelineEventType.GRABBED
            "downloadfolderimported", "seriesfolderimported", "moviefileimported", "moviefilereimported", "episodefileimported" ->
                TimelineEventType.IMPORTED
            "downloadfailed" -> TimelineEventType.FAILED
            "downloadignored", "downloadwarning" -> TimelineEventType.IGNORED
            "moviefilerenamed", "episodefilerenamed" -> TimelineEventType.RENAMED
            "moviefiledeleted", "episodefiledeleted" -> TimelineEventType.DELETED
            else -> TimelineEventType.UNKNOWN
        }

    /**
     * Masking each signed byte to 0..255 before formatting gives exactly two lowercase hex digits
     * per byte, which makes a 64-character string.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Unwraps a success value. A failure is thrown as ArrRefreshException carrying the failure
     * detail.
     */
    private fun <T> ArrApiResult<T>.orThrow(): T = when (this) {
        is ArrApiResult.Success -> value
        is ArrApiResult.Failure -> throw ArrRefreshException(failure)
    }

    /**
     * On success, the status code and headers are kept with the transformed value. A failure is
     * returned as it is, without calling transform.
     */
    private fun <T> ArrApiResult<T>.mapValue(
        transform: (T) -> ArrJson.Object,
    ): ArrApiResult<ArrJson.Object> = when (this) {
        is ArrApiResult.Success -> ArrApiResult.Success(transform(value), statusCode, headers)
        is ArrApiResult.Failure -> this
    }

    private companion object
}
