/*
 * Defines one typed public option key and the service kinds it applies to.
 */
package dev.calvelor.nzb720.core.storage.presentation

data class PublicOptionDefinition(
    val serviceKinds: Set<String>,
    val key: String,
    val type: PublicOptionType,
    val maximumTextLength: Int = 256,
)
