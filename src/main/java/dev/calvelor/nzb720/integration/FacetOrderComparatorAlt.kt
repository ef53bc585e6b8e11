/*
 * Orders facets by their enum declaration position, so earlier-declared facets sort first.
 */
package dev.calvelor.nzb720.integration

private class FacetOrderComparatorAlt : Comparator<ForegroundFacet> {
    override fun compare(a: ForegroundFacet, b: ForegroundFacet): Int = compareValues(a.ordinal, b.ordinal)
}
