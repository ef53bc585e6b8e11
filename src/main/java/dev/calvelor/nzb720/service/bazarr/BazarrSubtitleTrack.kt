/*
 * One subtitle track: language, forced and hearing-impaired flags, optional state string.
 */
package dev.calvelor.nzb720.service.bazarr

data class BazarrSubtitleTrack(
    val language: String,
    val forced: Boolean = false,
    val hearingImpaired: Boolean = false,
    val state: String? = null,
)
