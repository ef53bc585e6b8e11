/*
 * Lists the availability filters for library views, each paired with the text shown for it.
 */
package dev.calvelor.nzb720.features.library

enum class ArrAvailabilityFilter(val label: String) {
    ALL("All"),
    MONITORED("Monitored"),
    UNMONITORED("Unmonitored"),
    MISSING("All Missing"),
    ALL_MISSING("All Missing"),
    RELEASED_MISSING("Released"),
    UPCOMING_MISSING("Upcoming"),
    CUTOFF_UNMET("Cutoff Unmet"),
    DOWNLOADED("Downloaded"),
}
