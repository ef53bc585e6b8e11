/*
 * Wraps an action identifier string and rejects blank values at construction.
 */
package dev.calvelor.nzb720.core.model

@JvmInline
value class ActionId(val value: String) {

    init {
        require(value.isNotBlank()) { "ActionId cannot be blank" }
    }
}
