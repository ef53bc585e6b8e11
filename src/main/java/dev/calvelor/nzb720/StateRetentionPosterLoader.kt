/*
 * Each call increments the host activity's retentionPosterLoads counter before returning the
 * activity's sample poster bytes, whatever entry is passed, so the count reflects how many loads
 * ran.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.features.library.ArrLibraryEntry

internal class StateRetentionPosterLoader(private val activity: DesignThemeTestHostActivity) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") entry: ArrLibraryEntry): ByteArray {
        activity.retentionPosterLoads.incrementAndGet()
        return activity.samplePosterBytes()
    }
}
