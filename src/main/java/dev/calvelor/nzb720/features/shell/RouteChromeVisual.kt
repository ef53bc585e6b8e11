/*
 * What a route shows in its chrome, an optional title override and optional refresh state; empty
 * has neither.
 */
package dev.calvelor.nzb720.features.shell

internal data class RouteChromeVisual(
    val titleOverride: String? = null,
    val refresh: RouteRefreshVisual? = null,
) {
    init {
        require(titleOverride == null || titleOverride.isNotBlank()) {
            "A route title override cannot be blank"
        }
    }

    companion object {
        val empty = RouteChromeVisual()
    }
}
