/*
 * Combines six startup conditions and allows automatic dispatch only when every one is true, so
 * any single false field blocks it.
 */
package dev.calvelor.nzb720.integration

internal data class StartupRefreshReadiness(
    val foreground: Boolean,
    val unlocked: Boolean,
    val publicConfigurationReady: Boolean,
    val migrationFacetReady: Boolean,
    val presentationFacetDrawn: Boolean,
    val credentialsReady: Boolean,
) {
    internal val permitsAutomaticDispatch: Boolean
        get() = foreground &&
            unlocked &&
            publicConfigurationReady &&
            migrationFacetReady &&
            presentationFacetDrawn &&
            credentialsReady
}
