/*
 * Wraps a response stream so that each single-byte or bulk read first re-applies the time left on
 * a shared NetworkDeadline, through a setter the caller supplies.
 */
package dev.calvelor.nzb720.core.network

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Bounds every read of a response body by the request's total deadline: before each read the time
 * still left is handed to [applyReadTimeout], so a slow trickle of bytes cannot outlast the
 * deadline, and a spent deadline throws SocketTimeoutException instead of reading.
 */
internal class DeadlineInputStream(
    input: InputStream,
    private val deadline: NetworkDeadline,
    private val applyReadTimeout: (Int) -> Unit,
) : FilterInputStream(input) {
    /**
     * Shrinking the timeout before every call means a blocked read waits no longer than what
     * remains of the total deadline.
     */
    override fun read(): Int {
        applyReadTimeout(deadline.remainingMillis())
        return super.read()
    }

    /**
     * FilterInputStream.read(ByteArray) delegates to this overload, so both bulk forms are
     * bounded.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        applyReadTimeout(deadline.remainingMillis())
        return super.read(buffer, offset, length)
    }
}
