package dev.calvelor.nzb720.features.widget

import java.time.Instant

/**
 * One upcoming title; serviceRoute, kind, localServiceId and remoteId are the parts of the deep
 * link that opens it, so the widget needs no access to the service configuration.
 */
data class UpcomingMediaWidgetItem(
    val serviceRoute: String,
    val kind: UpcomingMediaKind,
    val localServiceId: String,
    val remoteId: String,
    val title: String,
    val dueAt: Instant,
)
