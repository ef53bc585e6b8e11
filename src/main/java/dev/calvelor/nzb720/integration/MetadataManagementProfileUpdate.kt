/*
 * Updates a metadata management profile's name through the adapter's generic profile update,
 * fixing the type to METADATA and passing no upgradeAllowed value.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrProfileType
import kotlin.Result

internal suspend fun LibraryArrAdapter.updateMetadataManagementProfile(
    id: Long,
    name: String,
): Result<Unit> = updateManagementProfile(
    type = LibraryArrProfileType.METADATA,
    id = id,
    name = name,
)
