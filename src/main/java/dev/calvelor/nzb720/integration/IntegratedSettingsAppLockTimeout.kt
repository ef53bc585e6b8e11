/*
 * Sets the app lock timeout, keeping the other current lock fields.
 */
package dev.calvelor.nzb720.integration

internal suspend fun integratedSettingsAppLockTimeout(graph: AppGraph, timeoutSeconds: Int) {
    graph.commitAppLock(graph.settingsStore.settings.value.appLock.copy(timeoutSeconds = timeoutSeconds))
}
