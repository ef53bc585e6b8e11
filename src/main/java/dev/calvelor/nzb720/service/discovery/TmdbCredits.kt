/*
 * Holds a title's cast and crew as two lists of TmdbCredit entries.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbCredits(val cast: List<TmdbCredit>, val crew: List<TmdbCredit>)
