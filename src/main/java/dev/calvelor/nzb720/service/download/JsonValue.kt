package dev.calvelor.nzb720.service.download

/**
 * The JSON tree the download adapters read; [JsonParser] fills objects in source key order.
 */
sealed interface JsonValue {
    data object Null : JsonValue

    data class BooleanValue(val value: Boolean) : JsonValue

    /**
     * raw keeps the source text, so a large id or a number sent back unchanged keeps its digits.
     */
    data class NumberValue(val value: Double, val raw: String) : JsonValue

    data class StringValue(val value: String) : JsonValue

    data class Object(val fields: Map<String, JsonValue>) : JsonValue

    data class Array(val values: List<JsonValue>) : JsonValue
}
