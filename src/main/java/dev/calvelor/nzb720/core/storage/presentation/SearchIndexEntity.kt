package dev.calvelor.nzb720.core.storage.presentation

/**
 * One row per token, pointing to a remote entity of a given kind within one service.
 */
data class SearchIndexEntity(
    val token: String,
    val serviceId: String,
    val entityKind: String,
    val remoteId: String
)
