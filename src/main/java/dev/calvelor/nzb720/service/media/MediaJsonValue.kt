/*
 * Immutable tree of parsed JSON values. NumberValue keeps both the Double and its source text, and
 * Object maps built by the parser keep source key order.
 */
package dev.calvelor.nzb720.service.media

internal sealed interface MediaJsonValue {
    data object Null : MediaJsonValue
    data class BooleanValue(val value: Boolean) : MediaJsonValue
    data class NumberValue(val value: Double, val raw: String) : MediaJsonValue
    data class StringValue(val value: String) : MediaJsonValue
    data class Object(val fields: Map<String, MediaJsonValue>) : MediaJsonValue
    data class Array(val values: List<MediaJsonValue>) : MediaJsonValue
}
