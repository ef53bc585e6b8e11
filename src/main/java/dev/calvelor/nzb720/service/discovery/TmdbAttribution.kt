/*
 * Fixed notice text, logo asset name and provenance label for crediting TMDB.
 */
package dev.calvelor.nzb720.service.discovery

object TmdbAttribution {
    const val notice = "This product uses the TMDB API but is not endorsed or certified by TMDB."
    const val logoAsset = "tmdb_attribution_logo"
    const val provenance = "TMDB API attribution logo and notice"
}
