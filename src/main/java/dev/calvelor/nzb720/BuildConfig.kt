/*
 * Exposes one compile-time constant that other code reads to gate behaviour.
 */
package dev.calvelor.nzb720

/**
 * The build's own flags. This build is the stable one, so every debug-only path stays shut.
 */
object BuildConfig {
    const val DEBUG: Boolean = false
}
