/*
 * Passes a bulk tag edit for Radarr movies through to the repository api unchanged, returning its
 * result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrApiResult
import dev.calvelor.nzb720.service.arr.ArrRepository

suspend fun ArrRepository.bulkUpdateRadarrMovieTags(
    movieIds: Set<Long>,
    addTagIds: Set<Long>,
    removeTagIds: Set<Long>,
): ArrApiResult<*> = api.updateMovieTags(movieIds, addTagIds, removeTagIds)
