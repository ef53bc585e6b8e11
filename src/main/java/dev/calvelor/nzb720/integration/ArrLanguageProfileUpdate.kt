/*
 * Renames a language profile, and optionally sets its upgradeAllowed flag, by merging new values
 * into the fetched profile's raw JSON fields and sending the merged object back for update.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrApiResult
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrRepository

internal suspend fun IntegratedRepositories.applyArrLanguageProfileUpdate(
    arrRepository: ArrRepository,
    name: String,
    upgradeAllowed: Boolean?,
    id: Long,
): ArrApiResult<*> {
    require(name.isNotBlank()) { "Language profile name cannot be blank" }
    // No profile with this id, or more than one, gives null here and fails.
    val existing = arrRepository.languageProfiles().managementValue().singleOrNull { it.id == id }
        ?: error("Language profile was not found")
    // Right-hand maps win on key clashes, and a null upgradeAllowed keeps the stored flag.
    val updated = ArrJson.Object(
        existing.raw.fields +
            mapOf("name" to ArrJson.StringValue(name.trim())) +
            (upgradeAllowed?.let { mapOf("upgradeAllowed" to ArrJson.BooleanValue(it)) }.orEmpty()),
    )
    return arrRepository.updateLanguageProfile(updated)
}
