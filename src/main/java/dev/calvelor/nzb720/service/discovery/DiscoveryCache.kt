package dev.calvelor.nzb720.service.discovery

const val ENVELOPE_BYTES = 8

/**
 * Each byte becomes two lowercase hex digits, so -1 gives "ff", matching DiscoveryCacheKey's
 * format.
 */
private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
