/*
 * Room table row linking one token to one remote item, named by service id, entity kind and remote
 * id.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * Token leads the composite key, so the extra index serves lookups by item alone.
 */
@Entity(
    tableName = "search_index",
    primaryKeys = ["token", "serviceId", "entityKind", "remoteId"],
    indices = [
        Index(value = ["serviceId", "entityKind", "remoteId"]),
    ],
)
data class SearchIndexEntity(
    val token: String,
    val serviceId: String,
    val entityKind: String,
    val remoteId: String
)
