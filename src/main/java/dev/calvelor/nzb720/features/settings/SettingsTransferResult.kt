/*
 * Lists the outcomes of a settings export or import; only Failed carries a message, and the rest
 * are fixed singletons.
 */
package dev.calvelor.nzb720.features.settings

sealed interface SettingsTransferResult {
    data object AuthorizationRequired : SettingsTransferResult

    data object ArchiveTooLarge : SettingsTransferResult

    data object InvalidArchive : SettingsTransferResult

    data object Complete : SettingsTransferResult

    data class Failed(val safeMessage: String) : SettingsTransferResult
}
