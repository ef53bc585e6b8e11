/*
 * Orders map entries by comparing the value of each ServiceId key.
 */
package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ServiceId

private class ServiceIdKeyComparator : Comparator<Map.Entry<ServiceId, *>> {
    override fun compare(
        left: Map.Entry<ServiceId, *>,
        right: Map.Entry<ServiceId, *>
    ): Int = compareValues(left.key.value, right.key.value)
}
