/*
 * Maps ReleaseJson to and from the media tree node by node: parse decodes UTF-8 text with
 * MediaJsonParser and converts, encode converts and hands the tree to JsonWriter. Arrays and
 * objects recurse, and numbers keep their text unchanged both ways.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.service.download.JsonWriter
import dev.calvelor.nzb720.service.media.MediaJsonParser
import dev.calvelor.nzb720.service.media.MediaJsonValue

/**
 * Reads and writes [ReleaseJson] through the download package's parser and writer; malformed
 * input throws IllegalArgumentException.
 */
internal object ReleaseJsonCodec {
    /**
     * The bytes are always decoded as UTF-8 before parsing.
     */
    fun parse(bytes: ByteArray): ReleaseJson = MediaJsonParser(bytes.toString(Charsets.UTF_8)).parse().toRelease()

    fun encode(value: ReleaseJson): String = JsonWriter.value(value.toJson())

    private fun MediaJsonValue.toRelease(): ReleaseJson = when (this) {
        MediaJsonValue.Null -> ReleaseJson.Null
        is MediaJsonValue.BooleanValue -> ReleaseJson.Flag(value)
        is MediaJsonValue.NumberValue -> ReleaseJson.Number(raw)
        is MediaJsonValue.StringValue -> ReleaseJson.Text(value)
        is MediaJsonValue.Array -> ReleaseJson.Array(values.map { it.toRelease() })
        is MediaJsonValue.Object -> ReleaseJson.Object(fields.mapValues { it.value.toRelease() })
    }

    /**
     * Number text is parsed again on the way out: Number("12") passes and is written as 12, while
     * text that parses as another value, such as true, fails the cast and throws.
     */
    private fun ReleaseJson.toJson(): MediaJsonValue = when (this) {
        ReleaseJson.Null -> MediaJsonValue.Null
        is ReleaseJson.Flag -> MediaJsonValue.BooleanValue(value)
        // A number built in code may not be valid JSON; it is checked before it is written raw.
        is ReleaseJson.Number -> MediaJsonParser(value).parse() as? MediaJsonValue.NumberValue
            ?: throw IllegalArgumentException("Invalid JSON number")
        is ReleaseJson.Text -> MediaJsonValue.StringValue(value)
        is ReleaseJson.Array -> MediaJsonValue.Array(values.map { it.toJson() })
        is ReleaseJson.Object -> MediaJsonValue.Object(fields.mapValues { it.value.toJson() })
    }
}
