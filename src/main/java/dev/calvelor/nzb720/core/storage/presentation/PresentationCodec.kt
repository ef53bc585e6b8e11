/*
 * Declares the single-method contract that turns one projection type into its stored bytes.
 */
package dev.calvelor.nzb720.core.storage.presentation

internal fun interface PresentationCodec<T : PresentationProjection> {
    fun encode(value: T): ByteArray
}
