package dev.calvelor.nzb720.service.arr

sealed interface ArrJson {
    data class Object(val fields: Map<String, ArrJson>) : ArrJson
    data class Array(val values: List<ArrJson>) : ArrJson
    data class StringValue(val value: String) : ArrJson
    /**
     * Numbers keep their raw text so large integers and decimals are not rounded by early parsing.
     */
    data class NumberValue(val raw: String) : ArrJson
    data class BooleanValue(val value: Boolean) : ArrJson
    data object Null : ArrJson
}

/**
 * Numbers are returned as their raw text, so "42" and 42 both read as "42"; any other type gives
 * null.
 */
internal fun ArrJson.Object.string(name: String): String? =
    when (val value = fields[name]) {
        is ArrJson.StringValue -> value.value
        is ArrJson.NumberValue -> value.raw
        else -> null
    }

/**
 * Null when the field is missing, not a whole number or out of range, e.g. "1.5".
 */
internal fun ArrJson.Object.long(name: String): Long? = string(name)?.toLongOrNull()

internal fun ArrJson.Object.int(name: String): Int? = string(name)?.toIntOrNull()

internal fun ArrJson.Object.boolean(name: String): Boolean? = (fields[name] as? ArrJson.BooleanValue)?.value

internal fun ArrJson.Object.objectValue(name: String): ArrJson.Object? = fields[name] as? ArrJson.Object

internal fun ArrJson.Object.arrayValue(name: String): ArrJson.Array? = fields[name] as? ArrJson.Array

/**
 * A copy with the field set; an existing field keeps its place, a new one goes last.
 */
internal fun ArrJson.Object.withField(name: String, value: ArrJson): ArrJson.Object = ArrJson.Object(fields + (name to value))
