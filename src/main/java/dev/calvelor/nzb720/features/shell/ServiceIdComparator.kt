/*
 * Compares ServiceId values by their underlying value using compareValues.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ServiceId

internal val ServiceIdComparator = Comparator<ServiceId> { left, right ->
    compareValues(left.value, right.value)
}
