package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface PresentationConfigurationDao {
    /**
     * REPLACE deletes any row with a clashing key before inserting, so each upsert writes the
     * whole row rather than merging fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTrustRecords(values: List<TrustRecordPublicEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertService(value: ServicePublicEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEndpoints(values: List<EndpointPublicEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOptions(values: List<ServiceOptionPublicEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLinks(values: List<ServiceLinkPublicEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCredentialSlots(values: List<CredentialSlotEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDashboard(value: DashboardLayoutEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertWol(value: WolPublicEntity)

    /**
     * Returns null when no service row has this id.
     */
    @Query("SELECT * FROM services_public WHERE serviceId = :serviceId")
    suspend fun service(serviceId: String): ServicePublicEntity?

    @Query(
        """
        SELECT * FROM services_public
        ORDER BY isDefault DESC, sortOrder ASC, displayName COLLATE NOCASE ASC, serviceId ASC
        LIMIT :limit
        """,
    )
    /**
     * Default services come first, then by sort order, case-insensitive name, and id as a final
     * tie-break so the order is stable. At most limit rows are returned.
     */
    suspend fun servicesSnapshot(limit: Int = 50): List<ServicePublicEntity>

    /**
     * Uses the same ordering and the 50-row cap as servicesSnapshot's default, but emits again
     * whenever the table changes.
     */
    @Query("SELECT * FROM services_public ORDER BY isDefault DESC, sortOrder ASC, displayName COLLATE NOCASE ASC, serviceId ASC LIMIT 50")
    fun observeServices(): Flow<List<ServicePublicEntity>>

    @Query("SELECT * FROM trust_records_public WHERE fingerprintHash = :fingerprint")
    suspend fun trustRecord(fingerprint: String): TrustRecordPublicEntity?

    @Query("SELECT * FROM endpoints_public WHERE serviceId = :serviceId AND connectionGeneration = :generation ORDER BY endpointOrder ASC")
    suspend fun endpoints(
        serviceId: String,
        generation: String,
    ): List<EndpointPublicEntity>

    /**
     * Name ties are broken by selectorMaterial so repeated reads return options in the same order.
     */
    @Query(
        """
        SELECT * FROM service_options_public
        WHERE serviceId = :serviceId AND connectionSettingsGeneration = :generation
        ORDER BY displayName COLLATE NOCASE ASC, selectorMaterial ASC
        """,
    )
    suspend fun options(
        serviceId: String,
        generation: String,
    ): List<ServiceOptionPublicEntity>

    @Query("SELECT * FROM credential_slots_public WHERE serviceId = :serviceId AND connectionSettingsGeneration = :generation ORDER BY kind ASC")
    suspend fun credentialSlots(
        serviceId: String,
        generation: String,
    ): List<CredentialSlotEntity>

    @Query("SELECT * FROM service_links_public WHERE serviceId = :serviceId AND connectionGeneration = :generation ORDER BY targetServiceId ASC")
    suspend fun links(
        serviceId: String,
        generation: String,
    ): List<ServiceLinkPublicEntity>

    /**
     * At most one row is returned even if several match this service and generation.
     */
    @Query("SELECT * FROM wol_public WHERE serviceId = :serviceId AND connectionGeneration = :generation LIMIT 1")
    suspend fun wakeOnLan(
        serviceId: String,
        generation: String,
    ): WolPublicEntity?

    @Query("DELETE FROM endpoints_public WHERE serviceId = :serviceId AND connectionGeneration != :generation")
    suspend fun deleteStaleEndpoints(
        serviceId: String,
        generation: String,
    )

    /**
     * Keeps only the slots of the given generation; rows of every other generation for this
     * service are removed.
     */
    @Query("DELETE FROM credential_slots_public WHERE serviceId = :serviceId AND connectionSettingsGeneration != :generation")
    suspend fun deleteStaleSlots(
        serviceId: String,
        generation: String,
    )

    /**
     * Removes only the service row; endpoints, slots and other per-service tables are deleted by
     * their own calls.
     */
    @Query("DELETE FROM services_public WHERE serviceId = :serviceId")
    suspend fun deleteService(serviceId: String)

    @Query("DELETE FROM service_links_public WHERE serviceId = :serviceId")
    suspend fun deleteLinks(serviceId: String)

    @Query("DELETE FROM service_options_public WHERE serviceId = :serviceId")
    suspend fun deleteOptions(serviceId: String)
}
