/*
 * Room table row for a link with a role from a source service to a target service, tagged with a
 * configuration generation.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The indexes serve lookups by target and role, and by source and generation.
 */
@Entity(
    tableName = "service_link_public",
    primaryKeys = ["sourceServiceId", "role", "targetServiceId"],
    indices = [
        Index(value = ["targetServiceId", "role"]),
        Index(value = ["sourceServiceId", "configurationGeneration"]),
    ],
)
data class ServiceLinkPublicEntity(
    val sourceServiceId: String,
    val role: String,
    val targetServiceId: String,
    val configurationGeneration: String
)
