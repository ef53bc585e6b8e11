/*
 * Root folder read or written by the repository's root folder calls, with source JSON kept in raw.
 */
package dev.calvelor.nzb720.service.arr

data class ArrRootFolder(
    val id: Long,
    val path: String,
    val accessible: Boolean?,
    val freeSpace: Long?,
    val raw: ArrJson.Object,
)
