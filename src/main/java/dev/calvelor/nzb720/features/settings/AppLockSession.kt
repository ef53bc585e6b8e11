/*
 * Tracks whether the user has unlocked the app and when an unlocked session went to the
 * background, so requiresAuthentication can demand unlocking again after the configured timeout.
 */
package dev.calvelor.nzb720.features.settings

internal class AppLockSession {
    private var authenticated = false
    private var backgroundedAtMillis: Long? = null

    fun authenticated() {
        authenticated = true
        backgroundedAtMillis = null
    }

    fun lock() {
        authenticated = false
        backgroundedAtMillis = null
    }

    fun enteredBackground(nowMillis: Long) {
        if (authenticated) backgroundedAtMillis = nowMillis
    }

    fun requiresAuthentication(settings: AppLockSettings, nowMillis: Long): Boolean {
        if (!settings.enabled) return false
        if (!authenticated) return true
        val backgroundedAt = backgroundedAtMillis ?: return false
        // With timeoutSeconds 0, any recorded background time has expired at the next check.
        val expired = nowMillis - backgroundedAt >= settings.timeoutSeconds * 1_000L
        // A return within the timeout clears the mark, so later checks pass until the next
        // background event.
        if (!expired) backgroundedAtMillis = null
        return expired
    }
}
