/*
 * Pairs Unraid OS and API versions into one display label.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

internal data class UnraidIdentity(
    val osVersion: String,
    val apiVersion: String,
) {
    val displayVersion: String get() = "Unraid $osVersion · API $apiVersion"
}
