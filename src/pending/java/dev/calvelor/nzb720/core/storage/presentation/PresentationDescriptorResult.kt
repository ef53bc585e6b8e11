package dev.calvelor.nzb720.core.storage.presentation

import dev.calvelor.nzb720.core.model.ServiceId

sealed interface PresentationDescriptorResult {
    data class Available(val descriptor: PresentationServiceDescriptor) : PresentationDescriptorResult
    data object Missing : PresentationDescriptorResult
    /**
     * The private constructor means instances can only be created inside this class, not by
     * ordinary callers.
     */
    data class ConfigurationRepairRequired private constructor(
        val serviceId: ServiceId,
        val redactedCode: String,
    ) : PresentationDescriptorResult
}
