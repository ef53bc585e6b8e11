/*
 * Pairs a stream name with a cursor value held as an uninterpreted string.
 */
package dev.calvelor.nzb720.core.model

data class SyncCursor(
    val stream: String,
    val opaqueValue: String,
)
