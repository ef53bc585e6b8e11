/*
 * Signals malformed or wrongly shaped JSON; as an IllegalArgumentException, it is caught by
 * handlers of that type.
 */
package dev.calvelor.nzb720.service.discovery

internal class DiscoveryJsonException(
    message: String,
) : IllegalArgumentException(message)
