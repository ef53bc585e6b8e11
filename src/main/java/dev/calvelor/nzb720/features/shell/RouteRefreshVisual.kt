/*
 * Describes a route's refresh control and rejects inconsistent combinations at construction.
 */
package dev.calvelor.nzb720.features.shell

internal data class RouteRefreshVisual(
    val key: String,
    val subject: String,
    val phase: RouteRefreshPhase,
    val enabled: Boolean,
    val disabledReason: String?,
) {
    init {
        require(key.isNotBlank()) { "A route refresh key is required" }
        require(subject.isNotBlank()) { "A route refresh subject is required" }
        // A disabled control must carry a non-blank reason, while an enabled one may have any
        // reason, including null.
        require(enabled || !disabledReason.isNullOrBlank()) {
            "A disabled route refresh needs a safe reason"
        }
        // Example: RUNNING with enabled true throws, so a RUNNING visual is always disabled and
        // therefore also needs a disabledReason.
        require(phase != RouteRefreshPhase.RUNNING || !enabled) {
            "A running refresh cannot remain enabled"
        }
    }
}
