package dev.calvelor.nzb720.features.history

/** One labelled detail shown under a timeline event, e.g. "Download ID" and its value. */
data class TimelineFact(
    val label: String,
    val value: String,
)
