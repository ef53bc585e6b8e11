/*
 * Lists the two roles a service link can assign to its target service.
 */
package dev.calvelor.nzb720.features.settings

enum class ConfiguredServiceLinkRole {
    RADARR,
    SONARR,
}
