package dev.calvelor.nzb720.features.dashboard

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

/** One upcoming or recent media item on the dashboard calendar, sorted by sortTime. */
data class DashboardCalendarEntry(
    val ref: ItemRef,
    val serviceId: ServiceId,
    val serviceLabel: String,
    val title: String,
    val subtitle: String?,
    val sortTime: Instant,
    val downloadState: DashboardDownloadState,
)
