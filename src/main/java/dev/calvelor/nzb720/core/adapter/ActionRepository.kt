/*
 * Declares the single suspend call that runs a ServiceAction for a service and returns its
 * ActionResult.
 */
package dev.calvelor.nzb720.core.adapter

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId

/** Runs an action on the service that owns it; the ActionId makes a retried action the same one. */
interface ActionRepository {
    suspend fun execute(serviceId: ServiceId, action: ServiceAction, actionId: ActionId): ActionResult
}
