/*
 * Holds the state of the management screen: the known services, the chosen one, the loaded
 * snapshot, busy flags and messages.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

/**
 * With no explicit choice, the selected service is the first id in serviceIds, or null when that
 * list is empty.
 */
data class ArrManagementUiState(
    val serviceIds: List<ServiceId> = emptyList(),
    val selectedServiceId: ServiceId? = serviceIds.firstOrNull(),
    val snapshot: ArrManagementSnapshot? = null,
    val isLoading: Boolean = false,
    val isMutating: Boolean = false,
    val message: String? = null,
    val refreshFailure: String? = null,
)
