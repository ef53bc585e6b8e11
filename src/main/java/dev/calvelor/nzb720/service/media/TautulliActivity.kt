package dev.calvelor.nzb720.service.media

/** Tautulli activity: live sessions plus the stream count. */
data class TautulliActivity(
    val streamCount: Int,
    val sessions: List<TautulliSession>,
)
