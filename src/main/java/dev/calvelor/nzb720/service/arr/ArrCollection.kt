/*
 * Holds a collection's id, title and optional fields beside its raw JSON object.
 */
package dev.calvelor.nzb720.service.arr

data class ArrCollection(
    val id: Long,
    val title: String,
    val monitored: Boolean?,
    val tmdbId: Long?,
    val raw: ArrJson.Object
)
