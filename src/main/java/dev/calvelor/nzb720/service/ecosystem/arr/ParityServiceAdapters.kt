/*
 * Reads loosely shaped JSON from these services. The helpers normalize product names and version
 * strings, flatten a response into record objects, search nested values for text, give each record
 * a text id and title, and percent-encode strings. Flattening tags objects with resourceType,
 * which normalized then uses as its last id candidate.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ItemKind
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Lowercases with the root locale and drops each non-alphanumeric character, so "Sonarr-V3"
 * becomes "sonarrv3".
 */
internal fun String.normalizedProduct(): String = lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")

internal fun String.reviewedVersion(): String? {
    val value = trim()
    return value.takeIf {
        it.length <= 80 && Regex("[0-9]+(?:[.][0-9A-Za-z-]+){0,4}").matches(it)
    }
}

/**
 * Parses the text before the first dot, so "4.0.1" gives 4. "v4" has no dot, so the whole string
 * is parsed and the result is null.
 */
internal fun String.majorVersion(): Int? = substringBefore('.').toIntOrNull()

internal fun ArrJson.flattenRecords(): List<ArrJson.Object> = when (this) {
    is ArrJson.Array -> values.flatMap(ArrJson::flattenRecords)

    is ArrJson.Object -> {
        val records = records()
        // In the fallback, status and version metadata keys are skipped, and a nested object that
        // yields no records of its own becomes a single tagged record.
        if (records.isNotEmpty()) {
            records
        } else {
            // No record envelope: collect nested objects, tagged with the key they were found under.
            fields.filterKeys { it !in setOf("status", "version", "appVersion", "serverVersion", "meta") }
                .flatMap { (type, value) ->
                    when (value) {
                        is ArrJson.Array -> value.values.mapNotNull { it.asObject()?.withResourceType(type) }
                        is ArrJson.Object -> value.flattenRecords().ifEmpty { listOf(value.withResourceType(type)) }
                        else -> emptyList()
                    }
                }
        }
    }

    else -> emptyList()
}

private fun ArrJson.Object.withResourceType(type: String): ArrJson.Object = ArrJson.Object(
    fields = linkedMapOf<String, ArrJson>().apply {
        putAll(fields)
        // putIfAbsent keeps any existing resourceType, so only untagged objects get the key they
        // were found under.
        putIfAbsent("resourceType", ArrJson.Text(type))
    },
)

/**
 * The object's own keys win first, then the first nested match in field order, searched
 * depth-first.
 */
internal fun ArrJson.findText(vararg keys: String): String? = when (this) {
    is ArrJson.Object -> text(*keys) ?: fields.values.firstNotNullOfOrNull { it.findText(*keys) }
    is ArrJson.Array -> values.firstNotNullOfOrNull { it.findText(*keys) }
    else -> null
}

internal fun ArrJson.Object.normalized(kind: ItemKind): ArrJson.Object? {
    // If no id candidate has text, the object is not a record and the result is null.
    val id = text("id", "guid", "tvdbId", "seriesId", "ratingKey", "machineId", "uuid", "name", "resourceType") ?: return null
    val title = text("title", "name", "showName", "show_name", "seriesName", "displayName", "subject") ?: id
    // Copies the fields, then overwrites id and title, so the result always holds both as text.
    val fields = (fields.toMutableMap() as MutableMap<String, ArrJson>).also {
        it["id"] = ArrJson.Text(id)
        it["title"] = ArrJson.Text(title)
        // Only indexer items get publishDate, copied from pubDate or publishedAt when one is
        // present.
        if (kind == ItemKind.INDEXER) text("pubDate", "publishedAt")?.let { date -> it["publishDate"] = ArrJson.Text(date) }
    }
    return ArrJson.Object(fields)
}

/**
 * URLEncoder turns spaces into "+" and a literal "+" into %2B. Replacing "+" therefore changes
 * only spaces, so "a b" becomes "a%20b".
 */
internal fun String.encoded(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")
