package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

import kotlin.comparisons.compareValues

// Orders service ids by their underlying string value.
private class ServiceIdComparatorTwo : Comparator<ServiceId> {
    /**
     * Ids with equal values compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: ServiceId, b: ServiceId): Int = compareValues(a.value, b.value)
}
