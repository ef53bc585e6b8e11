/*
 * Closed set of startup states; Ready holds a Long generation, and RequireAppUnlock holds an
 * optional message that defaults to null.
 */
package dev.calvelor.nzb720

internal sealed interface StartupState {
    data object AwaitingShell : StartupState
    data object Loading : StartupState
    data object RequireDesign : StartupState
    data class RequireAppUnlock(val safeMessage: String? = null) : StartupState
    data class Ready(val generation: Long) : StartupState
}
