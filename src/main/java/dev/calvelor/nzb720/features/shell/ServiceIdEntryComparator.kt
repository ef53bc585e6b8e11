/*
 * Orders map entries by the value of their ServiceId key; entry values never affect the order.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ServiceId

private class ServiceIdEntryComparator : Comparator<Map.Entry<ServiceId, *>> {
    override fun compare(a: Map.Entry<ServiceId, *>, b: Map.Entry<ServiceId, *>): Int =
        compareValues(a.key.value, b.key.value)
}
