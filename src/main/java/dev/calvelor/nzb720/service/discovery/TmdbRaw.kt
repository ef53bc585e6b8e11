/*
 * Keeps a raw body string alongside a typed value of type T.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbRaw<T>(
    val body: String,
    val value: T
)
