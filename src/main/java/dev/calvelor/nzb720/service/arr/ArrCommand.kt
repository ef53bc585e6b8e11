/*
 * Holds one command's id, name, optional status and start/end times, plus its raw JSON.
 */
package dev.calvelor.nzb720.service.arr

import java.time.Instant

data class ArrCommand(
    val id: Long,
    val name: String,
    val status: String?,
    val started: Instant?,
    val ended: Instant?,
    val raw: ArrJson.Object
)
