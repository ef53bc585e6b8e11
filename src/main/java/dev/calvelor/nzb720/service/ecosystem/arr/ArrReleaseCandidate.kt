package dev.calvelor.nzb720.service.ecosystem.arr

import java.time.Instant

/**
 * What the interactive search shows of one release; key names the full payload cached for a
 * later grab.
 */
data class ArrReleaseCandidate(
    val key: String,
    val title: String,
    val indexer: String?,
    val publishedAt: Instant?,
)
