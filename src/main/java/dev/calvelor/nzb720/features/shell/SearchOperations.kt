/*
 * Turns a search result action into a repository call. An OperationalCommand names the service,
 * the action, the item and a key. performOperationalCommand wraps it in a ServiceAction that is
 * flagged destructive when the action is in DESTRUCTIVE_SEARCH_ACTIONS, and passes the key as the
 * ActionId. toOperatorMessage turns the returned result into operator text.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import java.util.UUID

/** Search result actions that remove or interrupt something; they wait for a confirmation. */
internal val DESTRUCTIVE_SEARCH_ACTIONS: Set<ActionType> = setOf(
    ActionType.DELETE,
    ActionType.STOP,
    ActionType.FORCE_STOP,
    ActionType.RESTART,
    ActionType.RESET,
)

/**
 * One action on one item of [service]; [idempotencyKey] becomes the ActionId, so a repeated send
 * of the same command is the same action.
 */
internal data class OperationalCommand(
    val service: ServiceId,
    val action: ActionType,
    val item: ItemRef,
    val idempotencyKey: String,
)

/**
 * Each call gives a new random key, so a command that must count as the same action on a repeated
 * send has to keep its first key instead of calling this again.
 */
internal fun uuid(): String = UUID.randomUUID().toString()

/** Runs [command] through the repositories, which check the service and record the action. */
internal suspend fun OperationalUiDependencies.performOperationalCommand(command: OperationalCommand): ActionResult =
    repositories.execute(
        command.service,
        ServiceAction(command.action, command.item, destructive = command.action in DESTRUCTIVE_SEARCH_ACTIONS),
        ActionId(command.idempotencyKey),
    )

/** The line an operator reads: the same safe wording as every other route's action message. */
internal fun ActionResult.toOperatorMessage(): String = safeUiMessage(this)
