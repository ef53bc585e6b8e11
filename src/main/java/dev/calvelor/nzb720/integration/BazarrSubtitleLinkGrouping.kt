/*
 * Groups configured service links by the name of their role, so Kotlin's Grouping operations such
 * as eachCount or fold can aggregate links per role.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink

import kotlin.collections.Grouping

class BazarrSubtitleLinkGrouping(
    private val source: Iterable<ConfiguredServiceLink>,
) : Grouping<ConfiguredServiceLink, String> {
    override fun sourceIterator(): Iterator<ConfiguredServiceLink> = source.iterator()
    override fun keyOf(element: ConfiguredServiceLink): String = element.role.name
}
