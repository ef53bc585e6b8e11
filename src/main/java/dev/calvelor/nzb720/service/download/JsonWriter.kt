/*
 * Serializes Kotlin values and MediaJsonValue trees to compact JSON through one StringBuilder:
 * write picks the form by runtime type, and writeObject and writeArray emit brackets and commas
 * and call write again for each nested value. No whitespace is added, and entries follow the
 * input's iteration order.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.service.media.MediaJsonValue

/**
 * Writes request bodies from plain Kotlin values: maps, lists, strings, numbers, booleans, null
 * and [MediaJsonValue] trees. Any other type is a programming error and throws.
 */
object JsonWriter {
    fun objectValue(entries: Map<String, Any?>): String = buildString { write(entries) }

    fun value(value: Any?): String = buildString { write(value) }

    private fun StringBuilder.write(value: Any?) {
        when (value) {
            null, MediaJsonValue.Null -> append("null")
            is Boolean -> append(value)
            is MediaJsonValue.BooleanValue -> append(value.value)
            is Double, is Float -> {
                // JSON has no NaN or infinity, so such a value must never reach a server.
                require((value as Number).toDouble().isFinite()) { "JSON numbers must be finite" }
                append(value)
            }
            is Number -> append(value)
            is MediaJsonValue.NumberValue -> append(value.raw)
            is String -> writeString(value)
            is MediaJsonValue.StringValue -> writeString(value.value)
            is Map<*, *> -> writeObject(value.entries.map { it.key.toString() to it.value })
            is MediaJsonValue.Object -> writeObject(value.fields.toList())
            is Iterable<*> -> writeArray(value)
            is MediaJsonValue.Array -> writeArray(value.values)
            else -> throw IllegalArgumentException("Unsupported JSON value ${value::class.simpleName}")
        }
    }

    private fun StringBuilder.writeObject(entries: List<Pair<String, Any?>>) {
        append('{')
        // A comma precedes every entry but the first, so an empty map gives {} and a single entry
        // gives no comma.
        entries.forEachIndexed { position, (key, item) ->
            if (position > 0) append(',')
            writeString(key)
            append(':')
            write(item)
        }
        append('}')
    }

    private fun StringBuilder.writeArray(values: Iterable<*>) {
        append('[')
        values.forEachIndexed { position, item ->
            if (position > 0) append(',')
            write(item)
        }
        append(']')
    }

    private fun StringBuilder.writeString(value: String) {
        append('"')
        value.forEach { char ->
            when {
                char == '"' -> append("\\\"")
                char == '\\' -> append("\\\\")
                char == '\n' -> append("\\n")
                char == '\r' -> append("\\r")
                char == '\t' -> append("\\t")
                char < ' ' -> append("\\u%04x".format(char.code))
                else -> append(char)
            }
        }
        append('"')
    }
}
