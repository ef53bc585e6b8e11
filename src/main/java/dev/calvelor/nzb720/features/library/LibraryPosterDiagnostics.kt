/*
 * Counts poster load and decode starts in two shared atomic counters, which callers bump and read
 * back as a snapshot.
 */
package dev.calvelor.nzb720.features.library

import java.util.concurrent.atomic.AtomicLong

internal object LibraryPosterDiagnostics {
    private val loadStarts = AtomicLong()
    private val decodeStarts = AtomicLong()

    /**
     * Reads the counters one after another, so the pair is not captured together and may differ by
     * in-flight increments.
     */
    fun snapshot(): LibraryPosterDiagnosticSnapshot {
        return LibraryPosterDiagnosticSnapshot(
            loadStarts = loadStarts.get(),
            decodeStarts = decodeStarts.get(),
        )
    }

    fun recordLoad() {
        loadStarts.incrementAndGet()
    }

    fun recordDecode() {
        decodeStarts.incrementAndGet()
    }
}
