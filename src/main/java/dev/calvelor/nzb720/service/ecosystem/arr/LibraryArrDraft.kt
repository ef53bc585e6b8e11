/*
 * Input for addDraft: ids and profiles are required, monitored defaults to true and tags default
 * to empty.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

data class LibraryArrDraft(
    val foreignId: String,
    val rootFolderPath: String,
    val qualityProfileId: Long,
    val metadataProfileId: Long,
    val monitored: Boolean = true,
    val tags: List<String> = emptyList(),
)
