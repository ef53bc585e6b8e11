/*
 * Orders ServiceId values by their underlying value and is visible only inside this file.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ServiceId

private class ServiceIdComparator : Comparator<ServiceId> {
    override fun compare(a: ServiceId, b: ServiceId): Int =
        compareValues(a.value, b.value)
}
