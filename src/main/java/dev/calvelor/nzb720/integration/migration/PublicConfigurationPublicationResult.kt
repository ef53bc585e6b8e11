/*
 * Outcomes that publishing a service's public configuration can return.
 */
package dev.calvelor.nzb720.integration.migration

enum class PublicConfigurationPublicationResult {
    PUBLISHED,
    ALREADY_PUBLISHED,
    TOMBSTONED,
    DESTINATION_CHANGED,
}
