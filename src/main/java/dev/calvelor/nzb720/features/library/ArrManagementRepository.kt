/*
 * Declares the suspend operations for reading and editing one service's management data, each
 * keyed by a ServiceId and reporting its outcome as a Result. loadArrManagement returns an
 * ArrManagementSnapshot of the current lists, while every other method returns Result<Unit>. A
 * caller that wants to see an edit's effect therefore has to load again. Existing items are
 * addressed by their Long id, and create methods take only a label, path, name or title, plus a
 * monitored flag for collections.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

interface ArrManagementRepository {
    suspend fun loadArrManagement(serviceId: ServiceId): Result<ArrManagementSnapshot>

    suspend fun createArrTag(serviceId: ServiceId, label: String): Result<Unit>

    suspend fun renameArrTag(serviceId: ServiceId, id: Long, label: String): Result<Unit>

    suspend fun deleteArrTag(serviceId: ServiceId, id: Long): Result<Unit>

    suspend fun createArrRootFolder(serviceId: ServiceId, path: String): Result<Unit>

    suspend fun updateArrRootFolder(serviceId: ServiceId, id: Long, path: String): Result<Unit>

    suspend fun deleteArrRootFolder(serviceId: ServiceId, id: Long): Result<Unit>

    suspend fun createArrCustomFormat(serviceId: ServiceId, name: String): Result<Unit>

    suspend fun renameArrCustomFormat(serviceId: ServiceId, id: Long, name: String): Result<Unit>

    suspend fun deleteArrCustomFormat(serviceId: ServiceId, id: Long): Result<Unit>

    /**
     * upgradeAllowed is nullable here and on language profiles, and this contract does not define
     * what null means to an implementation.
     */
    suspend fun updateArrQualityProfile(
        serviceId: ServiceId,
        id: Long,
        name: String,
        upgradeAllowed: Boolean?,
    ): Result<Unit>

    suspend fun updateArrMetadataProfile(serviceId: ServiceId, id: Long, name: String): Result<Unit>

    suspend fun updateArrLanguageProfile(
        serviceId: ServiceId,
        id: Long,
        name: String,
        upgradeAllowed: Boolean?,
    ): Result<Unit>

    suspend fun deleteArrBlocklistItem(serviceId: ServiceId, id: Long): Result<Unit>

    suspend fun createArrCollection(serviceId: ServiceId, title: String, monitored: Boolean): Result<Unit>

    suspend fun setArrCollectionMonitored(serviceId: ServiceId, id: Long, monitored: Boolean): Result<Unit>

    suspend fun deleteArrCollection(serviceId: ServiceId, id: Long): Result<Unit>

    /**
     * This is the only bulk method. It applies tag additions and removals across a set of movies
     * in one call.
     */
    suspend fun bulkUpdateRadarrMovieTags(
        serviceId: ServiceId,
        movieIds: Set<Long>,
        addTagIds: Set<Long>,
        removeTagIds: Set<Long>,
    ): Result<Unit>
}
