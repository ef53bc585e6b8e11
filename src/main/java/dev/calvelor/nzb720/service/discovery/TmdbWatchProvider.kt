/*
 * Holds one watch provider's numeric id, display name and optional logo path.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbWatchProvider(
    val id: Long,
    val name: String,
    val logoPath: String?,
)
