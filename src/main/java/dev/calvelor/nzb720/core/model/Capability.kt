/*
 * Describes whether a keyed feature is available, with an optional explanation.
 */
package dev.calvelor.nzb720.core.model

data class Capability(
    val key: String,
    val available: Boolean,
    val explanation: String? = null,
)
