/*
 * Turns an Instant into a short relative age measured against the injected clock, or into an exact
 * date-time in the given zone.
 */
package dev.calvelor.nzb720.features.downloads

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class ActivityFreshnessFormatter(
    private val clock: Clock,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
) {
    internal fun relativeAge(timestamp: Instant): String {
        val elapsed = Duration.between(timestamp, clock.instant())
        // Future timestamps and gaps under a minute both read as just now.
        if (elapsed.isNegative || elapsed.seconds < 60) return "just now"

        val minutes = elapsed.toMinutes()
        if (minutes < 60) return "$minutes min ago"

        val hours = elapsed.toHours()
        if (hours < 24) return "$hours hr ago"

        val days = elapsed.toDays()
        // Each unit is truncated, so 47 hours gives "1 day ago" and 48 hours gives "2 days ago".
        return "$days day${if (days == 1L) "" else "s"} ago"
    }

    internal fun exact(timestamp: Instant): String =
        DateTimeFormatter.ofPattern("MMM d, yyyy, HH:mm")
            .format(timestamp.atZone(zoneId))
}
