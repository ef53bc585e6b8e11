/*
 * Renames a quality profile and, when upgradeAllowed is given, sets that flag too, keeping every
 * other raw field of the fetched profile.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrApiResult
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrRepository

internal suspend fun IntegratedRepositories.applyArrQualityProfileUpdate(
    arrRepository: ArrRepository,
    name: String,
    upgradeAllowed: Boolean?,
    id: Long,
): ArrApiResult<*> {
    require(name.isNotBlank()) { "Quality profile name cannot be blank" }
    // Zero or several profiles matching the id both fail here.
    val existing = arrRepository.qualityProfiles().managementValue().singleOrNull { it.id == id }
        ?: error("Quality profile was not found")
    // The name is checked untrimmed but stored trimmed, so " HD " is saved as "HD".
    val updated = ArrJson.Object(
        existing.raw.fields +
            mapOf("name" to ArrJson.StringValue(name.trim())) +
            (upgradeAllowed?.let { mapOf("upgradeAllowed" to ArrJson.BooleanValue(it)) }.orEmpty()),
    )
    return arrRepository.updateQualityProfile(updated)
}
