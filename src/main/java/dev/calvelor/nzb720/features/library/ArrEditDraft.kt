/*
 * Holds editable item fields; the defaults are blank strings, no tags and monitored set to true.
 */
package dev.calvelor.nzb720.features.library

data class ArrEditDraft(
    val foreignId: String = "",
    val title: String = "",
    val monitored: Boolean = true,
    val qualityProfile: String = "",
    val metadataProfile: String = "",
    val rootFolder: String = "",
    val tags: List<String> = emptyList(),
)
