/*
 * Dashboard shortcut that pairs a label and description with a ServiceAction for one service,
 * marked available unless set otherwise.
 */
package dev.calvelor.nzb720.features.dashboard

import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId

data class DashboardQuickAction(
    val id: String,
    val label: String,
    val description: String,
    val serviceId: ServiceId,
    val action: ServiceAction,
    val available: Boolean = true,
) {
    /**
     * A blank or whitespace-only id or label fails construction with IllegalArgumentException;
     * description may be blank.
     */
    init {
        require(id.isNotBlank()) { "Quick action id cannot be blank" }
        require(label.isNotBlank()) { "Quick action label cannot be blank" }
    }
}
