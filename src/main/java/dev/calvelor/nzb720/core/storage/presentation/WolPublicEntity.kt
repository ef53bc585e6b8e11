/*
 * Room row for the wol_public table, one per serviceId, holding a MAC address and an optional
 * broadcast address.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity

@Entity(
    tableName = "wol_public",
    primaryKeys = ["serviceId"],
)
data class WolPublicEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val macAddress: String,
    val broadcastAddress: String?,
)
