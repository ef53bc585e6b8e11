/*
 * Passes a bootstrap settings snapshot to the shared-preferences settings store, whose
 * publishBootstrapAppearance does the work; nothing is transformed here.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.BootstrapSettingsSnapshot
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore

private class BootstrapAppearancePublisher(
    private val receiver: SharedPreferencesSettingsStore,
) {
    suspend operator fun invoke(snapshot: BootstrapSettingsSnapshot) {
        receiver.publishBootstrapAppearance(snapshot)
    }
}
