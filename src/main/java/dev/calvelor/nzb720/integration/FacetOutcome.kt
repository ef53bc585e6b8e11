package dev.calvelor.nzb720.integration

/** Per-facet outcome of a refresh run. */
sealed interface FacetOutcome {
    /** Facet skipped because it is still fresh. */
    data object Fresh : FacetOutcome
    /** Facet was attempted but failed in a recoverable way; backoff has advanced. */
    data object BackedOff : FacetOutcome
    /** Facet succeeded. */
    data object Succeeded : FacetOutcome
    /** Service was cancelled while this facet was running. */
    data object Cancelled : FacetOutcome
    /** The service budget expired while this facet was running. */
    data object FacetTimedOut : FacetOutcome
    /** This facet did not get to run before the service budget expired. */
    data object NotCompletedBeforeServiceDeadline : FacetOutcome
    /** Cancellation came from a configuration change. */
    data object CancelledForConfigurationChange : FacetOutcome
    /** A safe, non-secret failure class. */
    data class Failed(val safeMessage: String) : FacetOutcome
}
