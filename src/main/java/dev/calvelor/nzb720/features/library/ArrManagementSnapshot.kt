/*
 * Holds one loaded view of a service's management data: the capability strings the service reports
 * plus each item list, with every list empty unless supplied.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

data class ArrManagementSnapshot(
    val serviceId: ServiceId,
    val capabilities: Set<String>,
    val tags: List<ArrManagedTag> = emptyList(),
    val qualityProfiles: List<ArrManagedQualityProfile> = emptyList(),
    val metadataProfiles: List<ArrManagedProfile> = emptyList(),
    val languageProfiles: List<ArrManagedProfile> = emptyList(),
    val customFormats: List<ArrManagedCustomFormat> = emptyList(),
    val rootFolders: List<ArrManagedRootFolder> = emptyList(),
    val blocklist: List<ArrManagedBlocklistItem> = emptyList(),
    val collections: List<ArrManagedCollection> = emptyList(),
) {
    /**
     * This is an exact, case-sensitive set lookup, so an empty capabilities set makes every check
     * false.
     */
    fun supports(capability: String): Boolean = capabilities.contains(capability)
}
