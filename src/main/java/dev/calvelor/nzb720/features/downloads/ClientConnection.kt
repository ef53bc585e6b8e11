package dev.calvelor.nzb720.features.downloads

/**
 * Models a client's link state; only Offline carries a reason string.
 */
sealed interface ClientConnection {
    data object Online : ClientConnection
    data object Connecting : ClientConnection
    data class Offline(val safeReason: String) : ClientConnection
}
