/*
 * One TMDB credit: a name with an optional id, character or job, and profile path.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbCredit(val id: Long?, val name: String, val characterOrJob: String?, val profilePath: String?)
