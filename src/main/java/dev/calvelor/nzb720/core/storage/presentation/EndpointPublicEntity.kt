/*
 * Room row holding one public route of a service, deleted along with its ServicePublicEntity row
 * through the cascading foreign key.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Public route facts of a service endpoint.
 */
@Entity(
    tableName = "endpoint_public",
    primaryKeys = ["endpointId"],
    indices = [
        Index(value = ["serviceId", "role", "routeOrder"], unique = true),
        Index(value = ["serviceId", "configurationGeneration"]),
    ],
    foreignKeys = [
        ForeignKey(
            entity = ServicePublicEntity::class,
            parentColumns = ["serviceId"],
            childColumns = ["serviceId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * The unique index leaves out configurationGeneration, so a role's routeOrder must differ across
 * all generations of one service, not only within one.
 */
data class EndpointPublicEntity(
    val endpointId: String,
    val serviceId: String,
    val configurationGeneration: String,
    val role: String,
    val routeOrder: Int,
    val fallbackGroup: String?,
    val scheme: String,
    val canonicalHost: String,
    val port: Int,
    val basePath: String,
    val cleartextOptIn: Boolean,
    val trustFingerprint: String?,
)
