/*
 * Lists the timeline filter choices, each with the text shown for it.
 */
package dev.calvelor.nzb720.features.history

enum class TimelineFilter(val label: String) {
    ALL("All"),
    LIFECYCLE("Lifecycle"),
    ACTIVITY("Activity"),
    QUALITY("Quality"),
    FAILURES("Failures"),
    LOCAL("Local actions"),
}
