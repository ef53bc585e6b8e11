/*
 * Shared helpers for download clients: they URL-encode query values, read response headers
 * case-insensitively, clean torrent category lists and pull typed values out of parsed JSON. The
 * JSON readers are lenient. Each object accessor looks up a field and coerces it through the
 * matching xOrNull converter. A missing field or one of the wrong shape gives null, or an empty
 * list for arrays, rather than an error.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.service.media.MediaJsonValue as JsonValue
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Form-encodes with UTF-8, so a space becomes + rather than %20, which suits query-string values.
 */
internal fun url(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * HTTP header names are case-insensitive, so the first value under any spelling of [name] wins.
 */
internal fun Map<String, List<String>>.header(name: String): String? =
    entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

/**
 * Trimmed, de-duplicated and sorted, keeping only names a torrent dispatch target accepts: visible
 * text of at most 120 characters.
 */
internal fun Iterable<String>.normalizeTorrentCategories(): List<String> =
    map(String::trim).filter { it.isNotEmpty() && it.length <= 120 && it.none(Char::isISOControl) }
        .distinct().sortedWith(String.CASE_INSENSITIVE_ORDER)

internal fun JsonValue.objectOrNull(): JsonValue.Object? = this as? JsonValue.Object

internal fun JsonValue.arrayOrNull(): JsonValue.Array? = this as? JsonValue.Array

/**
 * Numbers drop a trailing .0, so 42.0 reads as "42" while 42.5 stays "42.5"; large values may
 * print in exponent form, such as 1.0E10.
 */
internal fun JsonValue.stringOrNull(): String? =
    when (this) {
        is JsonValue.StringValue -> value
        is JsonValue.NumberValue -> value.toString().removeSuffix(".0")
        is JsonValue.BooleanValue -> value.toString()
        else -> null
    }

/**
 * Numbers truncate toward zero, so 3.9 gives 3, but a string must hold a whole integer: "3.9"
 * gives null.
 */
internal fun JsonValue.longOrNull(): Long? =
    when (this) {
        is JsonValue.NumberValue -> value.toLong()
        is JsonValue.StringValue -> value.toLongOrNull()
        else -> null
    }

internal fun JsonValue.doubleOrNull(): Double? =
    when (this) {
        is JsonValue.NumberValue -> value
        is JsonValue.StringValue -> value.toDoubleOrNull()
        else -> null
    }

/**
 * A string is true only for "true" in any case or "1"; any other string, "yes" included, is false
 * rather than null, and any nonzero number is true.
 */
internal fun JsonValue.booleanOrNull(): Boolean? =
    when (this) {
        is JsonValue.BooleanValue -> value
        is JsonValue.StringValue -> value.equals("true", ignoreCase = true) || value == "1"
        is JsonValue.NumberValue -> value != 0.0
        else -> null
    }

internal fun JsonValue.Object.field(name: String): JsonValue? = fields[name]

internal fun JsonValue.Object.string(name: String): String? = field(name)?.stringOrNull()

internal fun JsonValue.Object.long(name: String): Long? = field(name)?.longOrNull()

internal fun JsonValue.Object.double(name: String): Double? = field(name)?.doubleOrNull()

internal fun JsonValue.Object.bool(name: String): Boolean? = field(name)?.booleanOrNull()

/**
 * Array entries that are not objects are dropped; a missing or non-array field gives an empty
 * list.
 */
internal fun JsonValue.Object.objects(name: String): List<JsonValue.Object> =
    field(name)?.arrayOrNull()?.values?.mapNotNull { it.objectOrNull() }.orEmpty()

internal fun JsonValue.Object.strings(name: String): List<String> =
    field(name)?.arrayOrNull()?.values?.mapNotNull { it.stringOrNull() }.orEmpty()
