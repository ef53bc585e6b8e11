/*
 * Room row for credential_slot keyed by slotId, storing endpointId as a String plus serviceId,
 * configurationGeneration and a nullable publicHeaderName.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The unique vaultId index rejects a second row reusing a vaultId; the composite index also serves
 * queries filtering on serviceId alone.
 */
@Entity(
    tableName = "credential_slot",
    primaryKeys = ["slotId"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
        Index(value = ["endpointId"]),
        Index(value = ["vaultId"], unique = true),
    ],
)
data class CredentialSlotEntity(
    val slotId: String,
    val serviceId: String,
    val endpointId: String,
    val configurationGeneration: String,
    val purpose: String,
    val sourcePurpose: String,
    val accessClass: String,
    val authenticationKind: String,
    val placement: String,
    val publicHeaderName: String?,
    val vaultId: String,
    val aadVersion: Int,
    val authorizationDescriptorDigest: String,
)
