/*
 * Checks a media or timeline card against PresentationIngressPolicy, then turns it into bytes.
 * Each card's fields become strings in a fixed order and go to encodeFields, which writes a field
 * count followed by length-prefixed UTF-8 bytes. A null optional value is written as an empty
 * string, so it encodes the same as an empty one.
 */
package dev.calvelor.nzb720.core.storage.presentation

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal object TypedProjectionEncoder {
    fun encodeMedia(value: PresentationProjection.MediaCard): ByteArray {
        PresentationIngressPolicy.validateDisplayText(value.title, "title")
        value.subtitle?.let { PresentationIngressPolicy.validateDisplayText(it, "subtitle") }
        // This is a per-thousand scale, so 0..1000 spans 0% to 100%, and 437 means 43.7%.
        require(value.progressPermille == null || value.progressPermille in 0..1000) {
            "Progress is invalid"
        }
        PresentationIngressPolicy.validateCode(value.publicStatusCode)
        value.artworkCandidate?.let(PresentationIngressPolicy::validateRelativeCandidate)
        // The argument order fixes the byte layout: seven fields, with the version first.
        return encodeFields(
            value.version.toString(),
            value.title,
            value.subtitle.orEmpty(),
            value.progressPermille?.toString().orEmpty(),
            value.monitored?.toString().orEmpty(),
            value.publicStatusCode,
            value.artworkCandidate.orEmpty(),
        )
    }

    fun encodeTimeline(value: PresentationProjection.TimelineCard): ByteArray {
        PresentationIngressPolicy.validateDisplayText(value.title, "title")
        value.subtitle?.let { PresentationIngressPolicy.validateDisplayText(it, "subtitle") }
        PresentationIngressPolicy.validateCode(value.publicEventCode)
        return encodeFields(
            value.version.toString(),
            value.title,
            value.subtitle.orEmpty(),
            value.publicEventCode,
        )
    }

    // Field count, then each field as a length-prefixed UTF-8 byte sequence.
    private fun encodeFields(vararg values: String): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeInt(values.size)
            values.forEach { value ->
                val bytes = value.toByteArray(Charsets.UTF_8)
                // The limit is checked after UTF-8 encoding, so it counts bytes rather than
                // characters: 3000 three-byte characters make 9000 bytes and fail.
                require(bytes.size <= 8192) { "Presentation field exceeds its size limit" }
                stream.writeInt(bytes.size)
                stream.write(bytes)
            }
        }
        return output.toByteArray()
    }
}
