/*
 * Room table row holding one keyed option per service, with a configuration generation and a type
 * tag.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "service_option_public",
    primaryKeys = ["serviceId", "key"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
    ],
)
/**
 * Three nullable value columns sit beside valueType, which names the kind of value the row holds.
 */
data class ServiceOptionPublicEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val key: String,
    val valueType: String,
    val textValue: String?,
    val integerValue: Long?,
    val booleanValue: Boolean?
)
