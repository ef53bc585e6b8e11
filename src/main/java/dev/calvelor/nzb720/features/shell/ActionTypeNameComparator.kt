/*
 * Orders ActionType values alphabetically by their name, using natural String comparison.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ActionType

private class ActionTypeNameComparator : Comparator<ActionType> {
    override fun compare(a: ActionType, b: ActionType): Int =
        compareValues(a.name, b.name)
}
