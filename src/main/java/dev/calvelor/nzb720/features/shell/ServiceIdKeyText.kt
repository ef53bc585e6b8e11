/*
 * Function object that returns a ServiceId's value as a CharSequence.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ServiceId

private object ServiceIdKeyText : (ServiceId) -> CharSequence {
    override fun invoke(it: ServiceId): CharSequence = it.value
}
