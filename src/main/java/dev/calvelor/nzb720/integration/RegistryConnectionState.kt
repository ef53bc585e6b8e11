/*
 * Connection states for a registered service: configured, probing, compatible, incompatible or
 * unreachable.
 */
package dev.calvelor.nzb720.integration

enum class RegistryConnectionState {
    CONFIGURED,
    PROBING,
    COMPATIBLE,
    INCOMPATIBLE,
    UNREACHABLE,
}
