/*
 * Names the public configuration statuses; its one status marks a service that needs repair.
 */
package dev.calvelor.nzb720.core.storage.presentation

/**
 * Public status codes stored by name in `service_public.statusCode`; a service in repair is
 * reported as such instead of being rebuilt into a descriptor.
 */
internal enum class ConfigurationStatus {
    CONFIGURATION_REPAIR_REQUIRED,
}
