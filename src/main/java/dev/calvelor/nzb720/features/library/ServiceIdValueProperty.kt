/*
 * Function object that returns a service id's string value.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

internal object ServiceIdValueProperty : (ServiceId) -> String {
    override fun invoke(receiver: ServiceId) = receiver.value
}
