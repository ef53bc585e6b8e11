/*
 * Holds a profile's id, name, optional upgrade flag and its raw JSON object.
 */
package dev.calvelor.nzb720.service.arr

data class ArrEditableProfile(
    val id: Long,
    val name: String,
    val upgradeAllowed: Boolean?,
    val raw: ArrJson.Object,
)
