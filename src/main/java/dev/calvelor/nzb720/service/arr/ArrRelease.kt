/*
 * Holds one release listed by interactiveSearch and passed to grabRelease, with its whole JSON
 * object kept in raw.
 */
package dev.calvelor.nzb720.service.arr

data class ArrRelease(
    val guid: String?,
    val title: String,
    val indexerId: Long?,
    val downloadUrl: String?,
    val approved: Boolean?,
    val rejected: Boolean?,
    val raw: ArrJson.Object,
)
