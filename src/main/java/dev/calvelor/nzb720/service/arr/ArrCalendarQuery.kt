/*
 * Checks the date range when it is built and throws IllegalArgumentException if the range is
 * reversed or too long.
 */
package dev.calvelor.nzb720.service.arr

import java.time.LocalDate

data class ArrCalendarQuery(
    val start: LocalDate,
    val end: LocalDate,
    val includeUnmonitored: Boolean = false,
) {
    init {
        require(!end.isBefore(start)) { "Calendar end must not precede start" }
        // End may fall 366 days after start, so the range covers at most 367 days, counting both
        // ends.
        require(!end.isAfter(start.plusDays(366))) { "Calendar range is limited to 367 days" }
    }
}
