/*
 * Bundles an NZB payload with its name and options; `require` throws IllegalArgumentException at
 * construction on bad input.
 */
package dev.calvelor.nzb720.service.download

data class UsenetDispatchRequest(
    val nzbBytes: ByteArray,
    val displayName: String,
    val options: UsenetDispatchOptions,
) {
    init {
        require(nzbBytes.isNotEmpty() && nzbBytes.size <= MAX_NZB_BYTES) {
            "NZB payload is outside the dispatch limit"
        }
        require(
            displayName.isNotBlank() &&
                displayName.length <= 240 &&
                displayName.none { character -> character.isISOControl() },
        ) {
            "Invalid NZB display name"
        }
    }

    companion object {
        /**
         * Equals 16,777,216 bytes; a payload of exactly this size passes the check.
         */
        const val MAX_NZB_BYTES: Int = 16 * 1024 * 1024
    }
}
