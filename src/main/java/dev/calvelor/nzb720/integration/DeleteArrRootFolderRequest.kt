/*
 * Forwards a root folder id unchanged to the repository's delete call.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrRepository

internal suspend fun ArrRepository.deleteArrRootFolderRequest(id: Long) = deleteRootFolder(id)
