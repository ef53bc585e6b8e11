package dev.calvelor.nzb720.service.media

/** A Seerr season row. */
data class SeerrSeason(
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int?,
)
