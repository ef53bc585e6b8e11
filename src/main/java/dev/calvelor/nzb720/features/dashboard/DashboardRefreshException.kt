/*
 * IllegalStateException that also carries the set of service ids whose refresh failed.
 */
package dev.calvelor.nzb720.features.dashboard

import dev.calvelor.nzb720.core.model.ServiceId

class DashboardRefreshException(
    val failedServiceIds: Set<ServiceId>,
    message: String,
) : IllegalStateException(message)
