/*
 * Orders saved filters by name using String compareTo, which is case-sensitive, so uppercase
 * letters sort before lowercase.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.library.ArrSavedFilter

class ArrSavedFilterNameComparator<T : ArrSavedFilter> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.name, b.name)
}
