package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

@Dao
interface PresentationConfigurationDao {
    /**
     * An upsert updates a row with a clashing key in place rather than deleting it, and writes the
     * whole row rather than merging fields.
     */
    @Upsert
    suspend fun upsertTrustRecords(values: List<TrustRecordPublicEntity>)

    @Upsert
    suspend fun upsertService(value: ServicePublicEntity)

    @Upsert
    suspend fun upsertEndpoints(values: List<EndpointPublicEntity>)

    @Upsert
    suspend fun upsertOptions(values: List<ServiceOptionPublicEntity>)

    @Upsert
    suspend fun upsertLinks(values: List<ServiceLinkPublicEntity>)

    @Upsert
    suspend fun upsertCredentialSlots(values: List<CredentialSlotEntity>)

    @Upsert
    suspend fun upsertDashboard(value: DashboardLayoutEntity)

    @Upsert
    suspend fun upsertWol(value: WolPublicEntity)

    /**
     * Returns null when no service row has this id.
     */
    @Query("SELECT * FROM service_public WHERE serviceId = :serviceId LIMIT 1")
    suspend fun service(serviceId: String): ServicePublicEntity?

    @Query("SELECT * FROM service_public ORDER BY displayLabel COLLATE NOCASE, serviceId LIMIT :limit")
    /**
     * Ordered by case-insensitive label, with id as a final tie-break so the order is stable. At most limit rows are returned.
     */
    suspend fun servicesSnapshot(limit: Int = 50): List<ServicePublicEntity>

    /**
     * Uses the same ordering and the 50-row cap as servicesSnapshot's default, but emits again
     * whenever the table changes.
     */
    @Query("SELECT * FROM service_public ORDER BY displayLabel COLLATE NOCASE, serviceId LIMIT 50")
    fun observeServices(): Flow<List<ServicePublicEntity>>

    @Query("SELECT * FROM trust_record_public WHERE fingerprintSha256 = :fingerprint LIMIT 1")
    suspend fun trustRecord(fingerprint: String): TrustRecordPublicEntity?

    @Query("SELECT * FROM endpoint_public WHERE serviceId = :serviceId AND configurationGeneration = :generation ORDER BY routeOrder LIMIT 50")
    suspend fun endpoints(
        serviceId: String,
        generation: String,
    ): List<EndpointPublicEntity>

    /**
     * Ordered by key, so repeated reads return options in the same order.
     */
    @Query("SELECT * FROM service_option_public WHERE serviceId = :serviceId AND configurationGeneration = :generation ORDER BY `key` LIMIT 50")
    suspend fun options(
        serviceId: String,
        generation: String,
    ): List<ServiceOptionPublicEntity>

    @Query("SELECT * FROM credential_slot WHERE serviceId = :serviceId AND configurationGeneration = :generation ORDER BY endpointId, purpose LIMIT 50")
    suspend fun credentialSlots(
        serviceId: String,
        generation: String,
    ): List<CredentialSlotEntity>

    @Query("SELECT * FROM service_link_public WHERE sourceServiceId = :serviceId AND configurationGeneration = :generation ORDER BY role, targetServiceId LIMIT 50")
    suspend fun links(
        serviceId: String,
        generation: String,
    ): List<ServiceLinkPublicEntity>

    /**
     * At most one row is returned even if several match this service and generation.
     */
    @Query("SELECT * FROM wol_public WHERE serviceId = :serviceId AND configurationGeneration = :generation LIMIT 1")
    suspend fun wakeOnLan(
        serviceId: String,
        generation: String,
    ): WolPublicEntity?

    @Query("DELETE FROM endpoint_public WHERE serviceId = :serviceId AND configurationGeneration != :generation")
    suspend fun deleteStaleEndpoints(
        serviceId: String,
        generation: String,
    )

    /**
     * Keeps only the slots of the given generation; rows of every other generation for this
     * service are removed.
     */
    @Query("DELETE FROM credential_slot WHERE serviceId = :serviceId AND configurationGeneration != :generation")
    suspend fun deleteStaleSlots(
        serviceId: String,
        generation: String,
    )

    /**
     * Removes the service row, and its endpoints through the foreign key's cascade; slots and other
     * per-service tables are deleted by their own calls.
     */
    @Query("DELETE FROM service_public WHERE serviceId = :serviceId")
    suspend fun deleteService(serviceId: String)

    @Query("DELETE FROM service_link_public WHERE sourceServiceId = :serviceId")
    suspend fun deleteLinks(serviceId: String)

    @Query("DELETE FROM service_option_public WHERE serviceId = :serviceId")
    suspend fun deleteOptions(serviceId: String)
}
