/*
 * Holds one TMDB video entry; all fields except id and name are nullable.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbVideo(
    val id: String,
    val name: String,
    val site: String?,
    val key: String?,
    val type: String?,
    val official: Boolean?,
)
