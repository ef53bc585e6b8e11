/*
 * Holds one titled statistic entry, identified by id, with its row count.
 */
package dev.calvelor.nzb720.service.media

data class TautulliHomeStat(val id: String, val title: String, val rowCount: Int)
