/*
 * Closed set of event types, declared in a fixed order with UNKNOWN last.
 */
package dev.calvelor.nzb720.core.model

enum class TimelineEventType {
    ADDED, MONITOR_CHANGED, SEARCHED, GRABBED, DOWNLOAD_STARTED, DOWNLOADED,
    IMPORTED, UPGRADED, FAILED, REJECTED, DELETED, RENAMED, IGNORED, UNKNOWN,
}
