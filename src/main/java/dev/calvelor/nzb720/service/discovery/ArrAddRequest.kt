package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.ItemRef

/**
 * The choices made in the add dialog for one looked-up title. Root folder and profiles stay
 * nullable as the dialog holds them; the add drafts reject what is missing.
 */
data class ArrAddRequest(
    val productRef: ItemRef,
    val title: String,
    val qualityProfileId: Long?,
    val languageProfileId: Long?,
    val rootFolderPath: String?,
    val tagIds: List<Long>,
    val monitored: Boolean,
    val searchOnAdd: Boolean,
    val minimumAvailability: String?,
    val lookup: ArrAddLookup,
)
