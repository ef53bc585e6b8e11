/*
 * Accepts a service id and discards it, as one shared instance.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.model.ServiceId

internal object SearchFixtureServiceIdSink : (ServiceId) -> Unit {
    override fun invoke(serviceId: ServiceId) = Unit
}
