/*
 * Orders capabilities by the natural ordering of their keys, for sorting capability lists.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.Capability

class CapabilityKeyComparator : Comparator<Capability> {
    override fun compare(a: Capability, b: Capability): Int = compareValues(a.key, b.key)
}
