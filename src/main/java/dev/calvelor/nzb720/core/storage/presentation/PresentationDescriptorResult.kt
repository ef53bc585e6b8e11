package dev.calvelor.nzb720.core.storage.presentation

import dev.calvelor.nzb720.core.model.ServiceId

sealed interface PresentationDescriptorResult {
    data class Available(val descriptor: PresentationServiceDescriptor) : PresentationDescriptorResult
    data object Missing : PresentationDescriptorResult
    /**
     * The internal constructor keeps instances to this module's readers, not to ordinary
     * callers.
     */
    data class ConfigurationRepairRequired internal constructor(
        val serviceId: ServiceId,
        val redactedCode: String,
    ) : PresentationDescriptorResult
}
