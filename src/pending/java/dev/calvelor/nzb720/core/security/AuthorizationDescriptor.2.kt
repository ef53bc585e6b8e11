package dev.calvelor.nzb720.core.security

/** Decodes a 64-character hex string into its 32 bytes. */
private fun String.hexBytes(): ByteArray {
    // Accepts either letter case; any other length or non-hex character throws
    // IllegalArgumentException.
    require(length == 64 && all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
