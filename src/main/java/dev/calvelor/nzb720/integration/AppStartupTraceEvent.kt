package dev.calvelor.nzb720.integration

/** A startup timing point. */
data class AppStartupTraceEvent(
    val name: String,
    val elapsedRealtimeNanos: Long,
    val threadName: String,
    val attributes: Map<String, String> = emptyMap(),
)
