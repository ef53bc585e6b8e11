/*
 * Room row for the widget_public table, one per widgetId. It holds an encoded projection payload
 * with its kind and version, and serviceId and configurationGeneration share an index.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "widget_public",
    primaryKeys = ["widgetId"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
    ],
)
data class WidgetPublicEntity(
    val widgetId: Int,
    val serviceId: String?,
    val configurationGeneration: String?,
    val presentationKind: String,
    val projectionVersion: Int,
    val projectionPayload: ByteArray,
    val updatedAt: Long,
)
