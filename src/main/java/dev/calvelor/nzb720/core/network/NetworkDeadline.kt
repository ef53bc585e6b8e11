/*
 * Holds one absolute expiry from the injected clock; each socket wait asks for the time left, and
 * a spent budget throws SocketTimeoutException.
 */
package dev.calvelor.nzb720.core.network

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

internal class NetworkDeadline(
    timeoutMillis: Long,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    private val expiresAtNanos = nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)

    init {
        require(timeoutMillis > 0) { "Network deadline must be positive" }
    }

    /** Bounds the next socket wait without allowing the sum across many waits to drift. */
    fun remainingMillis(maximum: Int = Int.MAX_VALUE): Int {
        val remaining = expiresAtNanos - nanoTime()
        if (remaining <= 0) throw SocketTimeoutException("The request exceeded its total time limit")
        // Rounds down but never below 1 ms, since a zero socket timeout means none, then caps at
        // maximum: 1.5 ms left gives 1.
        return TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1L).coerceAtMost(maximum.toLong()).toInt()
    }

    fun check() { remainingMillis() }
}
