/*
 * Holds a capability's name, its availability flag and optional detail text.
 */
package dev.calvelor.nzb720.features.settings

data class CapabilityDisplay(
    val name: String,
    val available: Boolean,
    val detail: String?,
)
