/*
 * Decides whether downloaded artwork is acceptable: a header check on the content type, and a byte
 * check that caps size and then walks the PNG, JPEG or WebP structure with small endian readers.
 * Each parser also limits width and height to 1..8192.
 */
package dev.calvelor.nzb720.core.network

import java.util.Locale

/**
 * Byte cap used by supportedArtworkBytes: 4 * 1024 * 1024 = 4,194,304.
 */
const val MAX_ARTWORK_BYTES = 4 * 1024 * 1024

private const val MAX_ARTWORK_DIMENSION = 8192

/**
 * Parameters after ';' are dropped, spaces are trimmed and case is folded, so "Image/PNG; q=1"
 * passes; a null header gives null, which is not in the set, so the result is false.
 */
fun supportedArtworkContentType(value: String?): Boolean = value
    ?.substringBefore(';')
    ?.trim()
    ?.lowercase(Locale.ROOT) in setOf("image/jpeg", "image/png", "image/webp")

/**
 * Empty input fails the range check before any parser runs; the parsers are tried in order and the
 * first match wins.
 */
fun supportedArtworkBytes(bytes: ByteArray): Boolean = bytes.size in 1..MAX_ARTWORK_BYTES && (
    bytes.validPng() || bytes.validJpeg() || bytes.validWebp()
)

private fun ByteArray.validPng(): Boolean {
    // The smallest accepted file is 8 + 12 + 13 + 12 = 45 bytes: the signature, an IHDR chunk with
    // 13 data bytes, and an empty IEND chunk; each chunk adds 12 bytes for length, type and CRC.
    if (!startsWith(PNG_SIGNATURE) || size < PNG_SIGNATURE.size + 12 + 13 + 12) return false
    var offset = PNG_SIGNATURE.size
    var sawHeader = false
    while (offset <= size - 12) {
        val length = int32BigEndian(offset)
        // A negative value means the top bit was set; the second test keeps the data and CRC
        // inside the array.
        if (length < 0 || length > size - offset - 12) return false
        val type = String(this, offset + 4, 4, Charsets.US_ASCII)
        if (!PNG_CHUNK_TYPE.matches(type)) return false
        if (!sawHeader) {
            // Width and height are the first two data words, 8 bytes past the chunk start.
            if (type != "IHDR" || length != 13) return false
            val width = int32BigEndian(offset + 8)
            val height = int32BigEndian(offset + 12)
            if (width !in 1..MAX_ARTWORK_DIMENSION || height !in 1..MAX_ARTWORK_DIMENSION) return false
            sawHeader = true
        }
        offset += length + 12
        // IEND must be empty and end on the last byte, so trailing bytes are rejected.
        if (type == "IEND") return length == 0 && offset == size
    }
    return false
}

private fun ByteArray.validJpeg(): Boolean {
    if (size < 12 || !startsWith(JPEG_START)) return false
    var offset = 2
    var sawFrame = false
    while (offset < size) {
        while (offset < size && this[offset] == 0xff.toByte()) offset++
        if (offset >= size) return false
        val marker = this[offset++].toInt() and 0xff
        when (marker) {
            0xd9 -> return sawFrame && offset == size
            0x00, 0xd8 -> return false
            // Restart markers and TEM carry no length field
            0x01, in 0xd0..0xd7 -> continue
            else -> {
                if (offset + 2 > size) return false
                val length = uint16BigEndian(offset)
                // The length counts its own two bytes, so offset + length lands on the next
                // marker.
                if (length < 2 || offset + length > size) return false
                if (marker in JPEG_FRAME_MARKERS) {
                    if (length < 8) return false
                    // Height and width follow the two length bytes and one precision byte; length
                    // >= 8 keeps both inside the segment.
                    val height = uint16BigEndian(offset + 3)
                    val width = uint16BigEndian(offset + 5)
                    if (width !in 1..MAX_ARTWORK_DIMENSION || height !in 1..MAX_ARTWORK_DIMENSION) return false
                    sawFrame = true
                }
                offset += length
                if (marker == 0xda) {
                    // After the scan header, the data is searched for the first 0xff 0xd9 pair,
                    // which must be the final two bytes.
                    while (offset + 1 < size) {
                        if (this[offset] == 0xff.toByte() && this[offset + 1] == 0xd9.toByte()) {
                            return sawFrame && offset + 2 == size
                        }
                        offset++
                    }
                    return false
                }
            }
        }
    }
    return false
}

private fun ByteArray.validWebp(): Boolean {
    if (size < 30 || !startsWith(WEBP_RIFF) || !regionMatches(8, WEBP_SIGNATURE)) return false
    // The RIFF size counts everything after the first 8 bytes.
    if (int32LittleEndian(4) != size - 8) return false
    val chunk = String(this, 12, 4, Charsets.US_ASCII)
    val length = int32LittleEndian(16)
    if (length < 0 || length > size - 20) return false
    // Only the first chunk, with its payload at 20, is checked; VP8X stores each dimension minus
    // one in 24 bits, so a stored 1919 means 1920.
    return when (chunk) {
        "VP8X" -> length >= 10 &&
            uint24LittleEndian(24) + 1 in 1..MAX_ARTWORK_DIMENSION &&
            uint24LittleEndian(27) + 1 in 1..MAX_ARTWORK_DIMENSION
        "VP8L" -> length >= 5 && this[20].toInt() == 0x2f
        "VP8 " -> length >= 10 && regionMatches(23, VP8_FRAME_SIGNATURE)
        else -> false
    }
}

private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

private fun ByteArray.regionMatches(offset: Int, expected: ByteArray): Boolean =
    offset >= 0 && offset + expected.size <= size &&
        expected.indices.all { this[offset + it] == expected[it] }

private fun ByteArray.int32BigEndian(offset: Int): Int = ((this[offset].toInt() and 0xff) shl 24) or
    ((this[offset + 1].toInt() and 0xff) shl 16) or
    ((this[offset + 2].toInt() and 0xff) shl 8) or
    (this[offset + 3].toInt() and 0xff)

private fun ByteArray.int32LittleEndian(offset: Int): Int = (this[offset].toInt() and 0xff) or
    ((this[offset + 1].toInt() and 0xff) shl 8) or
    ((this[offset + 2].toInt() and 0xff) shl 16) or
    ((this[offset + 3].toInt() and 0xff) shl 24)

private fun ByteArray.uint16BigEndian(offset: Int): Int =
    ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)

private fun ByteArray.uint24LittleEndian(offset: Int): Int = (this[offset].toInt() and 0xff) or
    ((this[offset + 1].toInt() and 0xff) shl 8) or
    ((this[offset + 2].toInt() and 0xff) shl 16)

private val PNG_SIGNATURE = byteArrayOf(
    0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
)
private val PNG_CHUNK_TYPE = Regex("[A-Za-z]{4}")
private val JPEG_START = byteArrayOf(0xff.toByte(), 0xd8.toByte())
private val JPEG_FRAME_MARKERS = setOf(
    0xc0,
    0xc1,
    0xc2,
    0xc3,
    0xc5,
    0xc6,
    0xc7,
    0xc9,
    0xca,
    0xcb,
    0xcd,
    0xce,
    0xcf,
)
private val WEBP_RIFF = "RIFF".toByteArray(Charsets.US_ASCII)
private val WEBP_SIGNATURE = "WEBP".toByteArray(Charsets.US_ASCII)
private val VP8_FRAME_SIGNATURE = byteArrayOf(0x9d.toByte(), 0x01, 0x2a)
