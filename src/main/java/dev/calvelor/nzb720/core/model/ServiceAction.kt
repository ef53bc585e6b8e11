/*
 * Describes one requested action with its optional target, keyed parameters and destructive flag.
 */
package dev.calvelor.nzb720.core.model

data class ServiceAction(
    val type: ActionType,
    val target: ItemRef?,
    val parameters: Map<String, ActionValue> = emptyMap(),
    val destructive: Boolean = false,
)
