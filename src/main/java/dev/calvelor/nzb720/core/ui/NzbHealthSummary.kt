/*
 * Immutable health tally whose constructor rejects inconsistent counts, a segment list not
 * matching the total, or blank summary or state text.
 */
package dev.calvelor.nzb720.core.ui

data class NzbHealthSummary(
    val healthy: Int,
    val total: Int,
    val unknown: Int,
    val visibleSummary: String,
    val stateDescription: String,
    val segments: List<NzbHealthSegment>,
) {
    init {
        val healthyInRange = total >= 0 && healthy >= 0 && healthy <= total
        val unknownInRange = unknown >= 0 && unknown <= total
        require(healthyInRange && unknownInRange) { "Health counts are inconsistent" }
        // Both counts can pass their own range checks yet overflow together, e.g. total 3, healthy
        // 2, unknown 2.
        require(healthy + unknown <= total) { "Known and unknown health counts exceed total" }
        require(segments.size == total) { "One factual segment is required per configured service" }
        require(visibleSummary.isNotBlank() && stateDescription.isNotBlank()) {
            "Health summary copy cannot be blank"
        }
    }
}
