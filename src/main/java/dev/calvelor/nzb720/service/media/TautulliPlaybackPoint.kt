/*
 * Pairs a calendar day with its total play count, as one chart point.
 */
package dev.calvelor.nzb720.service.media

import java.time.LocalDate

data class TautulliPlaybackPoint(val date: LocalDate, val totalPlays: Long)
