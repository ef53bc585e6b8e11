/*
 * Function object that takes a service id and returns Unit with no effect.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.model.ServiceId

private object NoOpManagementAction : (ServiceId) -> Unit {
    override fun invoke(serviceId: ServiceId) = Unit
}
