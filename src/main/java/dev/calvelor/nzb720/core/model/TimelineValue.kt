/*
 * Wraps one timeline value as text, a number, or a flag.
 */
package dev.calvelor.nzb720.core.model

sealed interface TimelineValue {
    data class Text(val value: String) : TimelineValue
    data class Number(val value: Double) : TimelineValue
    data class Flag(val value: Boolean) : TimelineValue
}
