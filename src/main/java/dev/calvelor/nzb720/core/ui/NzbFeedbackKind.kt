/*
 * Enumerates seven feedback kinds as plain constants that carry no data.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbFeedbackKind {
    INITIAL_LOADING,
    REFRESHING_WITH_CACHE,
    EMPTY,
    PARTIAL,
    OFFLINE,
    ERROR,
    SUCCESS,
}
