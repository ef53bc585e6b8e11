/*
 * Holds a Prowlarr indexer to be created and validates it on construction. Blank implementation or
 * config contract, any other protocol, or a priority outside 1..50 makes require throw
 * IllegalArgumentException.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

internal data class ProwlarrIndexerDraft(
    val implementation: String,
    val configContract: String,
    val protocol: String,
    val enable: Boolean = true,
    val priority: Int = 25,
    val fields: List<ProwlarrIndexerField>,
) {
    init {
        require(implementation.isNotBlank()) { "Indexer implementation cannot be blank" }
        require(configContract.isNotBlank()) { "Indexer config contract cannot be blank" }
        // The match is case-sensitive, so "Usenet" is rejected.
        require(protocol in setOf("usenet", "torrent")) { "Unsupported Prowlarr protocol" }
        require(priority in 1..50) { "Prowlarr priority must be between 1 and 50" }
    }
}
