/*
 * Dashboard message with an error flag and a set of retry service ids, empty by default.
 */
package dev.calvelor.nzb720.features.dashboard

import dev.calvelor.nzb720.core.model.ServiceId

data class DashboardNotice(
    val message: String,
    val isError: Boolean = false,
    val retryServiceIds: Set<ServiceId> = emptySet(),
)
