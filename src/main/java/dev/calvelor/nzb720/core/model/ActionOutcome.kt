/*
 * Enumerates the five outcomes an action result can report.
 */
package dev.calvelor.nzb720.core.model

enum class ActionOutcome {
    ACCEPTED,
    COMPLETED,
    REJECTED,
    FAILED,
    UNKNOWN,
}
