/*
 * Wraps a host name and rejects blank values and any whitespace when constructed; normalized()
 * lowercases with the root locale, so results do not depend on the device locale.
 */
package dev.calvelor.nzb720.core.model

import java.util.Locale

@JvmInline
value class EndpointHost(val value: String) {
    init {
        require(value.isNotBlank()) { "Endpoint host cannot be blank" }
        require(value == value.trim()) { "Endpoint host must not have surrounding whitespace" }
        require(value.none { character ->
            character.isWhitespace() || character in ""
        }) { "Endpoint host must not contain URL parts" }
    }

    fun normalized(): String = value.lowercase(Locale.ROOT)
}
