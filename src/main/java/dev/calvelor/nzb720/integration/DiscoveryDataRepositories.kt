package dev.calvelor.nzb720.integration

// Parses a hex string two characters at a time into bytes.
internal fun String.toBytes(): ByteArray = chunked(2).map { value -> value.toInt(16).toByte() }.toByteArray()
