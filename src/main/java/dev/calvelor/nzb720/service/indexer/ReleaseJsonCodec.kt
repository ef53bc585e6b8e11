package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.service.download.JsonParser
import dev.calvelor.nzb720.service.download.JsonValue
import dev.calvelor.nzb720.service.download.JsonWriter

/**
 * Reads and writes [ReleaseJson] through the download package's parser and writer; malformed
 * input throws IllegalArgumentException.
 */
internal object ReleaseJsonCodec {
    fun parse(bytes: ByteArray): ReleaseJson = JsonParser(bytes.toString(Charsets.UTF_8)).parse().toRelease()

    fun encode(value: ReleaseJson): String = JsonWriter.value(value.toJson())

    private fun JsonValue.toRelease(): ReleaseJson = when (this) {
        JsonValue.Null -> ReleaseJson.Null
        is JsonValue.BooleanValue -> ReleaseJson.Flag(value)
        is JsonValue.NumberValue -> ReleaseJson.Number(raw)
        is JsonValue.StringValue -> ReleaseJson.Text(value)
        is JsonValue.Array -> ReleaseJson.Array(values.map { it.toRelease() })
        is JsonValue.Object -> ReleaseJson.Object(fields.mapValues { it.value.toRelease() })
    }

    private fun ReleaseJson.toJson(): JsonValue = when (this) {
        ReleaseJson.Null -> JsonValue.Null
        is ReleaseJson.Flag -> JsonValue.BooleanValue(value)
        // A number built in code may not be valid JSON; it is checked before it is written raw.
        is ReleaseJson.Number -> JsonParser(value).parse() as? JsonValue.NumberValue
            ?: throw IllegalArgumentException("Invalid JSON number")
        is ReleaseJson.Text -> JsonValue.StringValue(value)
        is ReleaseJson.Array -> JsonValue.Array(values.map { it.toJson() })
        is ReleaseJson.Object -> JsonValue.Object(fields.mapValues { it.value.toJson() })
    }
}
