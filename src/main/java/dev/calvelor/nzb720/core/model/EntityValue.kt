/*
 * A closed set of payload value shapes, so a when over an EntityValue needs no else branch.
 */
package dev.calvelor.nzb720.core.model

sealed interface EntityValue {
    data class Text(val value: String) : EntityValue
    data class Number(val value: Double) : EntityValue
    data class Flag(val value: Boolean) : EntityValue
    data class TextList(val value: List<String>) : EntityValue
}
