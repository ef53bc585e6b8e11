/*
 * Updates a quality management profile's name and optional upgradeAllowed flag through the
 * adapter's generic profile update, fixing the type to QUALITY and returning its Result unchanged.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrProfileType
import kotlin.Result

internal suspend fun LibraryArrAdapter.updateQualityManagementProfile(
    id: Long,
    name: String,
    upgradeAllowed: Boolean?,
): Result<Unit> = updateManagementProfile(
    type = LibraryArrProfileType.QUALITY,
    id = id,
    name = name,
    upgradeAllowed = upgradeAllowed,
)
