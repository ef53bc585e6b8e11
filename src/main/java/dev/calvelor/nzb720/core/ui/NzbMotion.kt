/*
 * Stores three durations and scales any requested duration by a platform factor.
 */
package dev.calvelor.nzb720.core.ui

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

data class NzbMotion(
    val quickMillis: Int,
    val standardMillis: Int,
    val deliberateMillis: Int,
) {
    fun resolveDurationMillis(durationMillis: Int, platformDurationScale: Float): Int {
        require(durationMillis >= 0) { "Motion duration cannot be negative" }
        require(platformDurationScale >= 0f && platformDurationScale.isFinite()) {
            "Motion duration scale must be finite and non-negative"
        }
        // A zero input or scale returns 0; otherwise results never drop below 1, e.g. 1 ms at
        // scale 0.3 rounds to 0, then becomes 1.
        if (durationMillis == 0 || platformDurationScale == 0f) return 0
        return (durationMillis * platformDurationScale)
            .roundToInt()
            .coerceAtLeast(1)
    }
}
