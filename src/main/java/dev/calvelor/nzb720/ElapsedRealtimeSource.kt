package dev.calvelor.nzb720

import android.os.SystemClock

/** Supplies the elapsed realtime clock. */
internal object ElapsedRealtimeSource : () -> Long {
    /**
     * Elapsed realtime is monotonic and keeps counting through deep sleep, unlike wall-clock time.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
