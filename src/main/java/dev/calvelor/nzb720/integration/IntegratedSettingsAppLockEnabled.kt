/*
 * Turns app lock on or off, keeping the other current lock fields.
 */
package dev.calvelor.nzb720.integration

internal suspend fun integratedSettingsAppLockEnabled(graph: AppGraph, enabled: Boolean) {
    graph.commitAppLock(graph.settingsStore.settings.value.appLock.copy(enabled = enabled))
}
