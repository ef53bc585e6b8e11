package dev.calvelor.nzb720.service.media

/**
 * A movie or series as Seerr lists it. The availability, request and Arr ids come from its
 * mediaInfo and are null until Seerr tracks the title.
 */
data class SeerrMedia(
    val id: Long,
    val mediaType: SeerrMediaType,
    val title: String,
    val overview: String?,
    val releaseDate: String?,
    val posterPath: String?,
    val availabilityStatus: Int?,
    val requestId: Long?,
    val arrId: Long?,
)
