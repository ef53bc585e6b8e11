/*
 * Permits a single sensitive operation within five minutes of a grant: grant() stores a deadline
 * from the injected clock, revoke() clears it, and authorize() reads and clears it under the same
 * monitor, so each grant can pass at most once.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.SensitiveOperationAuthorizer

internal class OneShotSensitiveOperationAuthorizer(
    private val nowNanos: () -> Long = System::nanoTime,
) : SensitiveOperationAuthorizer {

    private var deadlineNanos = 0L

    private companion object {
        private const val AUTHORIZATION_WINDOW_NANOS = 5L * 60L * 1_000_000_000L
    }

    @Synchronized
    fun grant() {
        deadlineNanos = nowNanos() + AUTHORIZATION_WINDOW_NANOS
    }

    @Synchronized
    fun revoke() {
        deadlineNanos = 0L
    }

    override suspend fun authorize(): Boolean {
        return synchronized(this) {
            // A grant is consumed by the first authorization attempt.
            val deadline = deadlineNanos
            deadlineNanos = 0L
            // Zero means no grant is pending.
            deadline != 0L && nowNanos() <= deadline
        }
    }
}
