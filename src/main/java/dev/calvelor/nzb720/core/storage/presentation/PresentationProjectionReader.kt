/*
 * Decodes binary presentation payloads into media or timeline cards and returns null, not an
 * exception, when anything is malformed. Both public readers first split the payload with fields,
 * which checks the total size, the field count, each field's length and that no bytes are left
 * over. Each reader then parses and validates the fields inside runCatching, so any failed
 * require, number parse or policy check also becomes null. Blank optional fields become null
 * before they are validated.
 */
package dev.calvelor.nzb720.core.storage.presentation

import java.io.ByteArrayInputStream
import java.io.DataInputStream

object PresentationProjectionReader {
    fun media(payload: ByteArray): PresentationProjection.MediaCard? =
        fields(payload, expectedCount = 7)?.let { fields ->
            runCatching {
                val schemaVersion = fields[0].toInt()
                val title = fields[1]
                val subtitle = fields[2].ifBlank { null }
                // Progress is in per-mille: blank means absent, otherwise it must parse as an Int
                // in 0..1000, so "1001" or "abc" makes the whole card null.
                val progress = fields[3].ifBlank { null }?.toInt()
                // toBooleanStrict accepts only exactly "true" or "false"; any other non-blank text
                // throws, so the card is null.
                val available = fields[4].ifBlank { null }?.toBooleanStrict()
                val metaLabelCode = fields[5]
                val imageRelativeCandidate = fields[6].ifBlank { null }
                // Checks run only after every field is parsed, and only schema version 1 is
                // accepted, so a payload marked version 2 decodes to null.
                require(schemaVersion == 1)
                PresentationIngressPolicy.validateDisplayText(title, "title")
                subtitle?.let { PresentationIngressPolicy.validateDisplayText(it, "subtitle") }
                require(progress == null || progress in 0..1000)
                PresentationIngressPolicy.validateCode(metaLabelCode)
                imageRelativeCandidate?.let(PresentationIngressPolicy::validateRelativeCandidate)
                PresentationProjection.MediaCard(
                    title = title,
                    subtitle = subtitle,
                    progressPermille = progress,
                    monitored = available,
                    publicStatusCode = metaLabelCode,
                    artworkCandidate = imageRelativeCandidate,
                    version = schemaVersion,
                )
            }.getOrNull()
        }

    fun timeline(payload: ByteArray): PresentationProjection.TimelineCard? =
        fields(payload, expectedCount = 4)?.let { fields ->
            runCatching {
                val schemaVersion = fields[0].toInt()
                val title = fields[1]
                val subtitle = fields[2].ifBlank { null }
                val metaLabelCode = fields[3]
                require(schemaVersion == 1)
                PresentationIngressPolicy.validateDisplayText(title, "title")
                subtitle?.let { PresentationIngressPolicy.validateDisplayText(it, "subtitle") }
                PresentationIngressPolicy.validateCode(metaLabelCode)
                PresentationProjection.TimelineCard(
                    title = title,
                    subtitle = subtitle,
                    publicEventCode = metaLabelCode,
                    version = schemaVersion,
                )
            }.getOrNull()
        }

    // Payload layout: field count, then per field a length-prefixed UTF-8 string; no trailing bytes allowed.
    private fun fields(
        payload: ByteArray,
        expectedCount: Int,
    ): List<String>? {
        // Empty payloads and payloads over 65536 bytes return null before any stream is opened.
        if (payload.isEmpty() || payload.size > 65536) {
            return null
        }
        return runCatching {
            DataInputStream(ByteArrayInputStream(payload)).use { input ->
                require(input.readInt() == expectedCount)
                List(expectedCount) {
                    val length = input.readInt()
                    // Each field is capped at 8192 bytes, and a negative length from a corrupt
                    // prefix is rejected before the buffer is allocated. readFully throws if fewer
                    // bytes remain, which also yields null.
                    require(length in 0..8192)
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    bytes.toString(Charsets.UTF_8)
                }.also { require(input.available() == 0) }
            }
        }.getOrNull()
    }
}
