package dev.calvelor.nzb720.service.download

/**
 * Queue options for an NZB upload; null leaves the downloader's own default in place.
 */
data class UsenetDispatchOptions(
    val category: String? = null,
    val priority: Long? = null,
    val addTop: Boolean = false,
    val addPaused: Boolean = false,
)
