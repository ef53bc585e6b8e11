/*
 * Carries one optional Deluge setting, a daemon id that defaults to null.
 */
package dev.calvelor.nzb720.service.download

data class DelugeOptions(
    val daemonId: String? = null,
)
