/*
 * Builds the per-service message used when a foreground refresh is unavailable and cached data is
 * kept.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService

private object ForegroundUnavailableMessage : (ConfiguredService) -> String {
    override fun invoke(it: ConfiguredService): String =
        it.canonicalDisplayName + " — foreground refresh is unavailable; cached data retained."
}
