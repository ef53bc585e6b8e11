/*
 * Holds the two artwork sources, and construction throws if both are null.
 */
package dev.calvelor.nzb720.core.network

data class ArtworkCandidates(val authenticatedPath: String?, val publicFallbackUrl: String?) {
    init {
        require(authenticatedPath != null || publicFallbackUrl != null) {
            "At least one artwork candidate is required"
        }
    }
}
