/*
 * Holds the app-lock switch and its timeout in seconds; construction throws
 * IllegalArgumentException unless the timeout is one of the supported values.
 */
package dev.calvelor.nzb720.features.settings

data class AppLockSettings(
    val enabled: Boolean = false,
    val timeoutSeconds: Int = 30,
) {
    init {
        require(timeoutSeconds in SUPPORTED_TIMEOUT_SECONDS) {
            "Unsupported app-lock timeout"
        }
    }

    companion object {
        val SUPPORTED_TIMEOUT_SECONDS = setOf(0, 30, 60, 300)
    }
}
