/*
 * Orders ServiceId values by their string value, the order observeEntities uses when binding
 * service arguments.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

private class ObserveEntitiesServiceIdComparator : Comparator<ServiceId> {
  override fun compare(a: ServiceId, b: ServiceId): Int = compareValues(a.value, b.value)
}
