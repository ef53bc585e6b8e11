/*
 * Plain holder for a Prowlarr indexer schema, with nullable protocol and field names.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

internal data class ProwlarrIndexerSchema(
    val implementation: String,
    val configContract: String,
    val name: String,
    val protocol: String?,
    val fields: List<String>,
)
