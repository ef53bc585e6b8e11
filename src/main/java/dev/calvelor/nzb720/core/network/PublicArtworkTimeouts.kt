/*
 * Holds connect, read and total limits in milliseconds, each required positive.
 */
package dev.calvelor.nzb720.core.network

data class PublicArtworkTimeouts(
    val connectMillis: Int = 5_000,
    val readMillis: Int = 10_000,
    val totalMillis: Int = 30_000,
) {
    init { require(connectMillis > 0 && readMillis > 0 && totalMillis > 0) }
}
