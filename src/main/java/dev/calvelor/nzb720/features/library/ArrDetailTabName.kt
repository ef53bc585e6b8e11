/*
 * Returns a detail tab's name wherever a function from tab to string is expected.
 */
package dev.calvelor.nzb720.features.library

internal object ArrDetailTabName : (ArrDetailTab) -> String {
    override fun invoke(tab: ArrDetailTab): String = tab.name
}
