/*
 * Turns entity snapshots (field map plus optional etag) and timeline detail maps into a compact
 * binary form with DataOutputStream, and parses that form back with DataInputStream. Each record
 * starts with a version byte of 1, followed by a 4-byte count and then key/tag/value entries, with
 * keys written in sorted order. Decoding checks the version, bounds every count and length before
 * allocating, and rejects unknown tags and leftover bytes. A record that ends early surfaces as
 * IllegalArgumentException rather than EOFException.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.TimelineValue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException

internal object EncryptedCodecs {
    /**
     * Entity layout is version byte, field map, then the nullable etag; decodeEntityPayload must
     * read the parts in exactly this order.
     */
    fun encodeEntityPayload(snapshot: EntitySnapshot): ByteArray = bytes { output ->
        output.writeByte(1)
        writeEntityMap(output, snapshot.payload)
        writeNullableText(output, snapshot.etag)
    }

    fun decodeEntityPayload(bytes: ByteArray): DecodedEntityPayload = input(bytes) { source ->
        requireVersion(source, expected = 1)
        // The trailing-data check runs only after both the map and the etag have been read.
        DecodedEntityPayload(
            payload = readEntityMap(source),
            etag = readNullableText(source),
        ).also { requireExhausted(source) }
    }

    fun encodeTimelineDetails(details: Map<String, TimelineValue>): ByteArray = bytes { output ->
        output.writeByte(1)
        // The limit is checked before the count is written, so anything encoded here also passes
        // the decoder's 0..4096 range check.
        require(details.size <= MAX_MAP_ENTRIES) { "Too many timeline detail fields" }
        output.writeInt(details.size)
        // Sorting makes the output deterministic: a map of "b" and "a" always writes "a" first.
        details.toSortedMap().forEach { (key, value) ->
            writeText(output, key)
            // The tag bytes 1, 2 and 3 must stay in step with decodeTimelineDetails.
            when (value) {
                is TimelineValue.Text -> {
                    output.writeByte(1)
                    writeText(output, value.value)
                }
                is TimelineValue.Number -> {
                    output.writeByte(2)
                    output.writeDouble(value.value)
                }
                is TimelineValue.Flag -> {
                    output.writeByte(3)
                    output.writeBoolean(value.value)
                }
            }
        }
    }

    fun decodeTimelineDetails(bytes: ByteArray): Map<String, TimelineValue> = input(bytes) { source ->
        requireVersion(source, expected = 1)
        val count = source.readInt()
        // The count comes from stored bytes, so a negative or oversized value is rejected before
        // buildMap sizes its capacity from it.
        require(count in 0..MAX_MAP_ENTRIES) { "Invalid timeline detail count" }
        val values = buildMap<String, TimelineValue>(count) {
            repeat(count) {
                val key = readText(source)
                // If a key appears twice, the later value overwrites the earlier one, so the map
                // can end up smaller than count.
                this[key] = when (source.readByte().toInt()) {
                    1 -> TimelineValue.Text(readText(source))
                    2 -> TimelineValue.Number(source.readDouble())
                    3 -> TimelineValue.Flag(source.readBoolean())
                    else -> throw IllegalArgumentException("Unknown timeline detail value type")
                }
            }
        }
        // The input is a ByteArrayInputStream, so available() reports the unread byte count, and
        // any extra bytes fail here.
        requireExhausted(source)
        values
    }

    @Throws(IOException::class)
    private fun writeEntityMap(output: DataOutputStream, values: Map<String, EntityValue>) {
        require(values.size <= MAX_MAP_ENTRIES) { "Too many entity fields" }
        output.writeInt(values.size)
        values.toSortedMap().forEach { (key, value) ->
            writeText(output, key)
            when (value) {
                is EntityValue.Text -> {
                    output.writeByte(1)
                    writeText(output, value.value)
                }
                is EntityValue.Number -> {
                    output.writeByte(2)
                    output.writeDouble(value.value)
                }
                is EntityValue.Flag -> {
                    output.writeByte(3)
                    output.writeBoolean(value.value)
                }
                is EntityValue.TextList -> {
                    output.writeByte(4)
                    // Text lists reuse the map-entry limit of 4096 items.
                    require(value.value.size <= MAX_MAP_ENTRIES) { "Too many text-list entries" }
                    output.writeInt(value.value.size)
                    value.value.forEach { item -> writeText(output, item) }
                }
            }
        }
    }

    private fun readEntityMap(source: DataInputStream): Map<String, EntityValue> {
        val count = source.readInt()
        require(count in 0..MAX_MAP_ENTRIES) { "Invalid entity field count" }
        return buildMap(count) {
            repeat(count) {
                val key = readText(source)
                this[key] = when (source.readByte().toInt()) {
                    1 -> EntityValue.Text(readText(source))
                    2 -> EntityValue.Number(source.readDouble())
                    3 -> EntityValue.Flag(source.readBoolean())
                    // Tag 4 exists only for entity maps; the timeline decoder rejects it as
                    // unknown.
                    4 -> {
                        val size = source.readInt()
                        require(size in 0..MAX_MAP_ENTRIES) { "Invalid text-list size" }
                        EntityValue.TextList(List(size) { readText(source) })
                    }
                    else -> throw IllegalArgumentException("Unknown entity value type")
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun writeNullableText(output: DataOutputStream, value: String?) {
        // A null etag costs a single false byte; a present one writes a true byte followed by the
        // length-prefixed text.
        output.writeBoolean(value != null)
        value?.let { writeText(output, it) }
    }

    private fun readNullableText(source: DataInputStream): String? =
        if (source.readBoolean()) readText(source) else null

    @Throws(IOException::class)
    private fun writeText(output: DataOutputStream, value: String) {
        // The limit counts UTF-8 bytes, not characters, so "é" uses 2 of the 1,048,576.
        val encoded = value.toByteArray(Charsets.UTF_8)
        require(encoded.size <= MAX_TEXT_BYTES) { "Text field exceeds storage limit" }
        output.writeInt(encoded.size)
        output.write(encoded)
    }

    @Throws(IOException::class)
    private fun readText(source: DataInputStream): String {
        val size = source.readInt()
        // A negative length is rejected before allocation. If fewer bytes remain than the length
        // says, readFully throws EOFException, which input turns into a truncation error.
        require(size in 0..MAX_TEXT_BYTES) { "Invalid text length" }
        val bytes = ByteArray(size)
        source.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * use closes and flushes the DataOutputStream inside also, before toByteArray reads the
     * buffer.
     */
    private fun bytes(block: (DataOutputStream) -> Unit): ByteArray = ByteArrayOutputStream().also { sink ->
        DataOutputStream(sink).use(block)
    }.toByteArray()

    /**
     * Only EOFException is translated; a failed require check already propagates as
     * IllegalArgumentException.
     */
    private fun <T> input(bytes: ByteArray, block: (DataInputStream) -> T): T = try {
        DataInputStream(ByteArrayInputStream(bytes)).use(block)
    } catch (exception: EOFException) {
        throw IllegalArgumentException("Encrypted record is truncated", exception)
    }

    private fun requireVersion(source: DataInputStream, expected: Int) {
        require(source.readByte().toInt() == expected) { "Unsupported encrypted record format" }
    }

    private fun requireExhausted(source: DataInputStream) {
        require(source.available() == 0) { "Encrypted record has trailing data" }
    }

    private const val MAX_MAP_ENTRIES = 4096
    /**
     * Caps each text field at 1 MiB of encoded bytes.
     */
    private const val MAX_TEXT_BYTES = 1_048_576
}
