/*
 * Typed value for a Prowlarr indexer field: a boolean flag, a Long number, or text.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

internal sealed interface ProwlarrFieldValue {
    data class Flag(val value: Boolean) : ProwlarrFieldValue

    data class Number(val value: Long) : ProwlarrFieldValue

    data class Text(val value: String) : ProwlarrFieldValue
}
