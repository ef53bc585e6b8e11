/*
 * Turns one history record into an ordered, size-capped map of timeline details. map first writes
 * known fields in a fixed order. Each is looked up in the nested episode object, the record itself
 * or its data object. It then copies any other scalar fields from data and then from the record.
 * Every write goes through putText, putNumber or putFlag, which skip once the cap is reached or
 * the key already exists, so earlier writes win. Free text is redacted and truncated, while field
 * names containing credential-like fragments are dropped.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.TimelineValue
import dev.calvelor.nzb720.core.security.DefaultDiagnosticRedactor
import kotlin.text.Regex

internal object ArrHistoryDetailMapper {
    /**
     * Known fields are written before the generic pass, so they keep their place when the cap cuts
     * off later entries.
     */
    const val MAX_DETAILS = 32
    const val MAX_TEXT_LENGTH = 512
    private const val MAX_IDENTIFIER_LENGTH = 256
    private const val MAX_KEY_LENGTH = 64
    private const val MAX_NAMED_VALUES = 12

    /**
     * Matched as substrings of the lowercased normalized key, so "X-Api-Key" becomes "x-api-key",
     * matches "api-key" and is dropped.
     */
    private val secretKeyFragments = setOf(
        "authorization", "credential", "cookie", "password", "passwd", "secret",
        "sessionid", "session_id", "apikey", "api_key", "api-key", "accesskey",
        "access_key", "privatekey", "private_key", "token",
    )

    /**
     * Compared against the lowercased key in the generic pass; these keys are never copied there
     * even if the explicit lookups left them out.
     */
    private val excludedUnknownKeys = setOf(
        "id", "date", "data", "movieid", "seriesid", "episodeid", "eventtype", "sourcetitle",
        "downloadid", "quality", "languages", "customformats", "customformatscore",
        "qualitycutoffnotmet", "seasonnumber", "episodenumber", "queueid", "moviefileid",
        "episodefileid", "fileid",
    )

    fun map(record: ArrHistoryRecord): Map<String, TimelineValue> {
        val raw = record.raw
        val data = raw.objectValue("data")
        // Insertion order is kept, so known fields come first in display order.
        val details = linkedMapOf<String, TimelineValue>()

        details.putText("eventType", record.eventType)
        details.putText("sourceTitle", record.sourceTitle)

        val episode = raw.objectValue("episode")
        // For both season and episode number, the first non-null value wins, checked in the order
        // episode object, record, then data.
        val season = episode?.int("seasonNumber") ?: raw.int("seasonNumber") ?: data?.int("seasonNumber")
        val number = episode?.int("episodeNumber") ?: raw.int("episodeNumber") ?: data?.int("episodeNumber")
        season?.let { details.putText("season", "Season $it") }
        // Season 3, episode 7 gives "S03E07"; padding never truncates, so 123 stays "123".
        if (season != null && number != null) {
            details.putText("episode", "S${season.padded()}E${number.padded()}")
        }
        episode?.string("title")?.let { details.putText("episodeTitle", it) }

        val quality = raw.qualityName() ?: data?.string("quality")
        details.putText("quality", quality)
        val language = raw.namedValues("languages") ?: data?.string("language")
        details.putText("language", language)
        val customFormats = raw.namedValues("customFormats") ?: data?.string("customFormats")
        details.putText("customFormats", customFormats)
        details.putNumber("customFormatScore", raw.string("customFormatScore") ?: data?.string("customFormatScore"))
        // This holds the qualityCutoffNotMet value, so true is shown as "Not met" and is also
        // stored as a flag under cutoffNotMet.
        val cutoffMet = raw.boolean("qualityCutoffNotMet") ?: data?.boolean("qualityCutoffNotMet")
        cutoffMet?.let { details.putText("cutoff", if (it) "Not met" else "Met") }
        details.putFlag("cutoffNotMet", cutoffMet)
        val downloadClient = data?.firstString("downloadClientName", "downloadClient")
        details.putText("downloadClient", downloadClient)
        details.putText("indexer", data?.string("indexer"))
        details.putText("releaseGroup", data?.string("releaseGroup"))
        details.putText("message", data?.string("message"))
        details.putText("reason", data?.string("reason"))
        details.putNumber("size", raw.string("size") ?: data?.string("size"))
        // Identifiers skip redaction and are kept only if 1 to 256 characters long with no control
        // characters.
        details.putText("queueId", raw.firstString("queueId") ?: data?.firstString("queueId"), identifier = true)
        details.putText(
            "fileId",
            raw.firstString("movieFileId", "episodeFileId", "fileId")
                ?: data?.firstString("movieFileId", "episodeFileId", "fileId"),
            identifier = true,
        )

        // Data is scanned before the record, so a key present in both keeps the value from data.
        listOfNotNull(data, raw).forEach { source ->
            source.fields.forEach { (key, value) ->
                if (details.size >= MAX_DETAILS) return@forEach
                // Entries are stored under the normalized key, so "my key" is stored as "my_key".
                val safeKey = safeDetailKey(key) ?: return@forEach
                if (safeKey.lowercase() in excludedUnknownKeys || safeKey in details) return@forEach
                when (value) {
                    is ArrJson.StringValue -> details.putText(safeKey, value.value)
                    is ArrJson.NumberValue -> details.putNumber(safeKey, value.raw)
                    is ArrJson.BooleanValue -> details.putFlag(safeKey, value.value)
                    else -> Unit
                }
            }
        }

        return details
    }

    private fun MutableMap<String, TimelineValue>.putText(
        key: String,
        value: String?,
        identifier: Boolean = false,
    ) {
        if (size >= MAX_DETAILS || key in this || value == null) return
        val safe = if (identifier) value.safeIdentifier() else value.safeTimelineText()
        // Text that is blank after redaction is not stored.
        if (safe != null) put(key, TimelineValue.Text(safe))
    }

    private fun MutableMap<String, TimelineValue>.putNumber(key: String, value: String?) {
        if (size >= MAX_DETAILS || key in this || value == null) return
        // "abc" is dropped here; "NaN" and "Infinity" parse but fail the finiteness check.
        val number = value.toDoubleOrNull() ?: return
        if (number.isFinite()) put(key, TimelineValue.Number(number))
    }

    private fun MutableMap<String, TimelineValue>.putFlag(key: String, value: Boolean?) {
        if (size >= MAX_DETAILS || key in this || value == null) return
        put(key, TimelineValue.Flag(value))
    }

    private fun ArrJson.Object.qualityName(): String? {
        val quality = objectValue("quality") ?: return null
        // Reads the nested quality.quality.name first and falls back to a flat quality.name.
        return quality.objectValue("quality")?.string("name") ?: quality.string("name")
    }

    /**
     * ["English", {"name":"French"}, "English"] yields "English, French"; an empty result gives
     * null, so the caller falls back to data.
     */
    private fun ArrJson.Object.namedValues(key: String): String? =
        arrayValue(key)
            ?.values
            ?.mapNotNull { value ->
                when (value) {
                    is ArrJson.Object -> value.string("name")
                    is ArrJson.StringValue -> value.value
                    else -> null
                }?.safeTimelineText()
            }
            ?.filter(String::isNotBlank)
            ?.distinct()
            ?.take(MAX_NAMED_VALUES)
            ?.joinToString(", ")
            ?.ifBlank { null }

    private fun ArrJson.Object.firstString(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { string(it) }

    private fun Int.padded(): String = toString().padStart(2, '0')

    /**
     * The text is trimmed and redacted first, then cut to 512 characters; a blank result becomes
     * null.
     */
    private fun String.safeTimelineText(): String? =
        DefaultDiagnosticRedactor.redact(trim())
            .take(MAX_TEXT_LENGTH)
            .ifBlank { null }

    private fun String.safeIdentifier(): String? {
        val value = trim()
        return value.takeIf { it.length in 1..MAX_IDENTIFIER_LENGTH && it.none(Char::isISOControl) }
    }

    // Normalizes a raw field name; keys that look like they hold credentials are dropped.
    private fun safeDetailKey(key: String): String? {
        // " api key " becomes "api_key", which contains a secret fragment and returns null;
        // "__foo.." becomes "foo".
        val normalized = key.trim()
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .trim('_', '.', '-')
            .take(MAX_KEY_LENGTH)
        if (normalized.isBlank()) return null
        val lower = normalized.lowercase()
        return normalized.takeUnless { key -> secretKeyFragments.any { it in lower } }
    }
}
