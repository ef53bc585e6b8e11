/*
 * Lists the twenty-nine kinds of action a request can name; the enum itself attaches no data or
 * rules to any kind.
 */
package dev.calvelor.nzb720.core.model

enum class ActionType {
    ADD,
    EDIT,
    MOVE,
    DELETE,
    MONITOR,
    UNMONITOR,
    SEARCH,
    GRAB,
    IMPORT,
    PAUSE,
    RESUME,
    RETRY,
    RECHECK,
    REANNOUNCE,
    REORDER,
    RENAME,
    SET_CATEGORY,
    SET_PRIORITY,
    START,
    STOP,
    RESTART,
    FORCE_STOP,
    RESET,
    UPDATE,
    UPDATE_ALL,
    CHECK_UPDATES,
    APPROVE,
    DECLINE,
    WAKE,
}
