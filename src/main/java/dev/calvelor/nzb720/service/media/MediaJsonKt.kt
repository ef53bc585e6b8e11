/*
 * Parses text into a MediaJsonValue tree and reads typed fields from it. The as and required
 * accessors throw MediaJsonParseException when a field is missing or has the wrong shape, while
 * the optional accessors return null or an empty list. Strings and numbers are read leniently: a
 * number yields its raw text as a string, and a quoted number converts to Long or Double.
 */
package dev.calvelor.nzb720.service.media

internal fun parseMediaJson(text: String): MediaJsonValue = MediaJsonParser(text).parse()

internal fun MediaJsonValue.asObject(field: String): MediaJsonValue.Object =
    this as? MediaJsonValue.Object ?: throw MediaJsonParseException("Expected object for $field")

internal fun MediaJsonValue.asArray(field: String): MediaJsonValue.Array =
    this as? MediaJsonValue.Array ?: throw MediaJsonParseException("Expected array for $field")

/**
 * A present field of the wrong type fails with the asObject message, and an absent one fails with
 * the Missing object message.
 */
internal fun MediaJsonValue.Object.requiredObject(field: String): MediaJsonValue.Object =
    fields[field]?.asObject(field) ?: throw MediaJsonParseException("Missing object $field")

internal fun MediaJsonValue.Object.optionalObject(field: String): MediaJsonValue.Object? =
    fields[field] as? MediaJsonValue.Object

/**
 * A missing field and a non-array value both give an empty list, so callers cannot tell them
 * apart.
 */
internal fun MediaJsonValue.Object.optionalArray(field: String): List<MediaJsonValue> =
    (fields[field] as? MediaJsonValue.Array)?.values.orEmpty()

internal fun MediaJsonValue.Object.requiredString(field: String): String =
    optionalString(field) ?: throw MediaJsonParseException("Missing string $field")

internal fun MediaJsonValue.Object.optionalString(field: String): String? =
    when (val value = fields[field]) {
        is MediaJsonValue.StringValue -> value.value
        is MediaJsonValue.NumberValue -> value.raw
        else -> null
    }

/**
 * Reads raw rather than the Double, so 12345678901234567 keeps its exact digits, while raw text
 * like 1.5 or 1e3 gives null.
 */
internal fun MediaJsonValue.Object.optionalLong(field: String): Long? =
    when (val value = fields[field]) {
        is MediaJsonValue.NumberValue -> value.raw.toLongOrNull()
        is MediaJsonValue.StringValue -> value.value.toLongOrNull()
        else -> null
    }

internal fun MediaJsonValue.Object.optionalDouble(field: String): Double? =
    when (val value = fields[field]) {
        is MediaJsonValue.NumberValue -> value.value
        is MediaJsonValue.StringValue -> value.value.toDoubleOrNull()
        else -> null
    }

/**
 * Only a JSON boolean counts, so the string "true" gives null.
 */
internal fun MediaJsonValue.Object.optionalBoolean(field: String): Boolean? =
    (fields[field] as? MediaJsonValue.BooleanValue)?.value
