/*
 * Holds the per-facet results of refreshing one service and turns the unsuccessful ones into
 * user-facing sentences. Each sentence names the service label and the facet's safe label and says
 * cached data was kept; any other outcome adds nothing.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

data class ServiceRefreshOutcome(
    val serviceId: ServiceId,
    val label: String,
    val facets: Map<ForegroundFacet, FacetOutcome>,
) {
    /**
     * Includes both kinds of cancellation; pass false to failureMessages to keep only failures,
     * timeouts and deadline misses.
     */
    val failures: List<String> get() = failureMessages(includeLifecycleCancellations = true)

    internal fun failureMessages(includeLifecycleCancellations: Boolean): List<String> =
        facets.mapNotNull { (facet, outcome) ->
            val detail = facet.safeLabel
            when (outcome) {
                is FacetOutcome.Failed ->
                    "$label — $detail failed: ${outcome.safeMessage}; cached data retained."
                FacetOutcome.FacetTimedOut ->
                    "$label — $detail timed out; cached data retained."
                FacetOutcome.NotCompletedBeforeServiceDeadline ->
                    "$label — $detail was not completed before the service deadline; cached data retained."
                // With the flag false, takeIf yields null and mapNotNull drops the facet; with
                // label Home and facet label queue it reads "Home — queue stopped because the
                // service configuration changed; cached data retained."
                FacetOutcome.CancelledForConfigurationChange ->
                    "$label — $detail stopped because the service configuration changed; cached data retained."
                    .takeIf { includeLifecycleCancellations }
                FacetOutcome.Cancelled ->
                    "$label — $detail was cancelled; cached data retained."
                    .takeIf { includeLifecycleCancellations }
                else -> null
            }
        }
}
