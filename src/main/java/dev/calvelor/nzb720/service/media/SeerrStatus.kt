package dev.calvelor.nzb720.service.media

/**
 * Seerr's status payload: the app's own version plus update availability.
 */
data class SeerrStatus(
    val version: String,
    /** Commit tag, if the build reports one. */
    val commitTag: String?,
    /** `null` when update availability is unknown. */
    val updateAvailable: Boolean?,
)
