/*
 * Converts between the ArrJson model and the shared MediaJsonValue tree in both directions, with
 * MediaJsonParser reading text and JsonWriter producing it. The two private mappers mirror each
 * other case for case, so a decode followed by an encode passes every node through both of them.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.service.download.JsonWriter
import dev.calvelor.nzb720.service.media.MediaJsonParseException
import dev.calvelor.nzb720.service.media.MediaJsonParser
import dev.calvelor.nzb720.service.media.MediaJsonValue

/**
 * Reads and writes the JSON bodies that the Arr family sends and accepts, through the parser and
 * writer that the download adapters use.
 *
 * Object fields keep their source order and numbers keep their raw text, so a value read and
 * written back (an edited profile, a movie sent with PUT) carries every server field unchanged.
 */
internal object ArrJsonCodec {
    /**
     * The whole input must be one value; anything after it except whitespace is rejected with
     * ArrJsonException.
     */
    fun decode(source: String): ArrJson = try {
        // Errors from the shared parser are rethrown as ArrJsonException, so callers of the codec
        // see only one exception type.
        MediaJsonParser(source).parse().toArrJson()
    } catch (error: MediaJsonParseException) {
        // A parse error without a message gets a fixed fallback text.
        throw ArrJsonException(error.message ?: "Malformed JSON")
    }

    fun encode(value: ArrJson): String = JsonWriter.value(value.toJsonValue())

    /**
     * Maps the tree node by node, recursively. mapValues keeps the source map's iteration order,
     * and a number keeps only its raw text.
     */
    private fun MediaJsonValue.toArrJson(): ArrJson = when (this) {
        is MediaJsonValue.Object -> ArrJson.Object(fields.mapValues { it.value.toArrJson() })
        is MediaJsonValue.Array -> ArrJson.Array(values.map { it.toArrJson() })
        is MediaJsonValue.StringValue -> ArrJson.StringValue(value)
        is MediaJsonValue.NumberValue -> ArrJson.NumberValue(raw)
        is MediaJsonValue.BooleanValue -> ArrJson.BooleanValue(value)
        MediaJsonValue.Null -> ArrJson.Null
    }

    /**
     * The double passed along with a number's raw text falls back to 0.0 when that text does not
     * parse as a Double.
     */
    private fun ArrJson.toJsonValue(): MediaJsonValue = when (this) {
        is ArrJson.Object -> MediaJsonValue.Object(fields.mapValues { it.value.toJsonValue() })
        is ArrJson.Array -> MediaJsonValue.Array(values.map { it.toJsonValue() })
        is ArrJson.StringValue -> MediaJsonValue.StringValue(value)
        // The raw text is written back as read, so large ids and decimals keep every digit.
        is ArrJson.NumberValue -> MediaJsonValue.NumberValue(raw.toDoubleOrNull() ?: 0.0, raw)
        is ArrJson.BooleanValue -> MediaJsonValue.BooleanValue(value)
        ArrJson.Null -> MediaJsonValue.Null
    }
}
