/*
 * Holds a quality profile's id, name and upgrade flag beside its full JSON.
 */
package dev.calvelor.nzb720.service.arr

data class ArrQualityProfile(val id: Long, val name: String, val upgradeAllowed: Boolean?, val raw: ArrJson.Object)
