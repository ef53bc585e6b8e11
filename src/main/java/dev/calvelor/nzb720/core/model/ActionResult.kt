/*
 * Records an action's outcome plus an optional completion time, command id and failure.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class ActionResult(
    val actionId: ActionId,
    val outcome: ActionOutcome,
    val completedAt: Instant?,
    val commandId: String?,
    val failure: ServiceFailure?,
)
