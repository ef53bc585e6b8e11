package dev.calvelor.nzb720.service.media

/** A Seerr account. */
data class SeerrUser(
    val id: Long,
    val displayName: String,
    val email: String?,
    /** Seerr's permission bitmask. */
    val permissions: Long?,
)
