/*
 * Models a single field value as text, a whole number or a true/false flag, in a closed set that a
 * `when` can cover exhaustively.
 */
package dev.calvelor.nzb720.service.legacytv

sealed interface LegacyTvFieldValue {
    data class Text(val value: String) : LegacyTvFieldValue
    data class Number(val value: Long) : LegacyTvFieldValue
    data class Flag(val value: Boolean) : LegacyTvFieldValue
}
