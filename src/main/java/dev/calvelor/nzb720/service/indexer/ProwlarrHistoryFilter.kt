/*
 * Describes a request for one page of Prowlarr history, with optional filters. Every argument is
 * checked during construction, so an invalid filter cannot be built.
 */
package dev.calvelor.nzb720.service.indexer

data class ProwlarrHistoryFilter(
    val page: Int = 1,
    val pageSize: Int = 100,
    val indexerId: String? = null,
    val eventType: String? = null,
    val successful: Boolean? = null,
    val downloadId: String? = null,
) {
    init {
        require(page >= 1) { "Prowlarr history page must be positive" }
        require(pageSize in 1..100) { "Prowlarr history page size must be 1..100" }
        require(indexerId == null || indexerId.matches(Regex("[A-Za-z0-9._-]{1,120}"))) {
            "Invalid Prowlarr indexer id"
        }
        // Unlike the id patterns, an event type must start with a letter, so "grabbed" passes and
        // "1grab" fails.
        require(eventType == null || eventType.matches(Regex("[A-Za-z][A-Za-z0-9._-]{0,80}"))) {
            "Invalid Prowlarr history event"
        }
        require(downloadId == null || downloadId.matches(Regex("[A-Za-z0-9._-]{1,160}"))) {
            "Invalid Prowlarr download id"
        }
    }
}
