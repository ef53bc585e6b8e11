/*
 * Lists root folders, profile and tag choices, whether language profiles were advertised, and
 * optional minimum availability.
 */
package dev.calvelor.nzb720.service.discovery

data class ArrAddOptions(
    val rootFolders: List<String>,
    val qualityProfiles: List<ArrAddChoice>,
    val languageProfiles: List<ArrAddChoice>,
    val languageProfilesAdvertised: Boolean,
    val tags: List<ArrAddChoice>,
    val minimumAvailability: String?,
)
