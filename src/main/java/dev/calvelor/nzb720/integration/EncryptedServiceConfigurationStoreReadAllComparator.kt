/*
 * Sorts configured services by display name, lowercased in the root locale.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService
import java.util.Locale

private val comparator = compareBy<ConfiguredService> {
    it.displayName.lowercase(Locale.ROOT)
}
