/*
 * Decodes typed values from ArrJson objects, throwing ArrJsonException when required fields are
 * missing and dropping optional values that fail to parse; it also matches history records to
 * items by kind.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.ItemKind
import java.time.Instant

/**
 * A null id never equals remoteId, and any kind other than movie, series or episode never matches.
 */
fun ArrHistoryRecord.belongsTo(kind: ItemKind, remoteId: String): Boolean = when (kind) {
  ItemKind.MOVIE -> movieId?.toString() == remoteId
  ItemKind.SERIES -> seriesId?.toString() == remoteId
  ItemKind.EPISODE -> episodeId?.toString() == remoteId
  else -> false
}

// Shared typed-decoding helpers over ArrJson values.
internal fun ArrJson.requiredObject(subject: String): ArrJson.Object =
  this as? ArrJson.Object ?: throw ArrJsonException("Expected $subject object")

/**
 * A blank string counts as absent and throws.
 */
internal fun ArrJson.Object.requiredString(name: String, subject: String): String =
  string(name)?.takeIf { it.isNotBlank() }
    ?: throw ArrJsonException("$subject has no $name")

internal fun ArrJson.Object.requiredLong(name: String, subject: String): Long =
  long(name) ?: throw ArrJsonException("$subject has no $name")

/**
 * A missing array yields an empty list; numbers and numeric strings become Longs, and anything
 * else, such as "abc", is skipped.
 */
internal fun ArrJson.Object.longList(name: String): List<Long> =
  arrayValue(name)?.values.orEmpty().mapNotNull { element ->
    when (element) {
      is ArrJson.NumberValue -> element.raw.toLongOrNull()
      is ArrJson.StringValue -> element.value.toLongOrNull()
      else -> null
    }
  }

/**
 * An unparsable timestamp returns null instead of throwing.
 */
internal fun ArrJson.Object.instant(name: String): Instant? =
  string(name)?.let { runCatching { Instant.parse(it) }.getOrNull() }
