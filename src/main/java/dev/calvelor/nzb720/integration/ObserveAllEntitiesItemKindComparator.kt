/*
 * Orders ItemKind values by constant name, the same order used when binding kind query arguments.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemKind

private class ObserveAllEntitiesItemKindComparator : Comparator<ItemKind> {
  override fun compare(a: ItemKind, b: ItemKind): Int = compareValues(a.name, b.name)
}
