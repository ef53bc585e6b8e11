package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.service.download.JsonParseException
import dev.calvelor.nzb720.service.download.JsonParser
import dev.calvelor.nzb720.service.download.JsonValue
import dev.calvelor.nzb720.service.download.JsonWriter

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
        JsonParser(source).parse().toArrJson()
    } catch (error: JsonParseException) {
        throw ArrJsonException(error.message ?: "Malformed JSON")
    }

    fun encode(value: ArrJson): String = JsonWriter.value(value.toJsonValue())

    private fun JsonValue.toArrJson(): ArrJson = when (this) {
        is JsonValue.Object -> ArrJson.Object(fields.mapValues { it.value.toArrJson() })
        is JsonValue.Array -> ArrJson.Array(values.map { it.toArrJson() })
        is JsonValue.StringValue -> ArrJson.StringValue(value)
        is JsonValue.NumberValue -> ArrJson.NumberValue(raw)
        is JsonValue.BooleanValue -> ArrJson.BooleanValue(value)
        JsonValue.Null -> ArrJson.Null
    }

    private fun ArrJson.toJsonValue(): JsonValue = when (this) {
        is ArrJson.Object -> JsonValue.Object(fields.mapValues { it.value.toJsonValue() })
        is ArrJson.Array -> JsonValue.Array(values.map { it.toJsonValue() })
        is ArrJson.StringValue -> JsonValue.StringValue(value)
        // The raw text is written back as read, so large ids and decimals keep every digit.
        is ArrJson.NumberValue -> JsonValue.NumberValue(raw.toDoubleOrNull() ?: 0.0, raw)
        is ArrJson.BooleanValue -> JsonValue.BooleanValue(value)
        ArrJson.Null -> JsonValue.Null
    }
}
