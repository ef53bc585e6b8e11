/*
 * Orders ItemKind values by enum declaration order, earliest declared first.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemKind

private class ItemKindOrdinalComparator : Comparator<ItemKind> {
    override fun compare(first: ItemKind, second: ItemKind): Int = first.ordinal.compareTo(second.ordinal)
}
