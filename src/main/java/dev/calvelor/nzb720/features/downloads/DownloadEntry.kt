/*
 * Models one item in a download client, with its state, progress and optional details such as
 * category, priority, files and trackers. The lane is derived from the state unless given, and
 * construction checks the item kind, title and queue position.
 */
package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import java.time.Instant

data class DownloadEntry(
    val ref: ItemRef,
    val title: String,
    val state: DownloadItemState,
    val progress: DownloadProgress,
    // Finished states (completed, failed, warning) default to the history lane.
    val lane: DownloadLane = if (state in setOf(
            DownloadItemState.COMPLETED,
            DownloadItemState.FAILED,
            DownloadItemState.WARNING,
        )
    ) {
        DownloadLane.HISTORY
    } else {
        // Any other state defaults to QUEUE. An explicit lane argument overrides this, so a
        // COMPLETED entry can still be placed in QUEUE.
        DownloadLane.QUEUE
    },
    val queuePosition: Int? = null,
    val category: String? = null,
    val priority: DownloadPriority? = null,
    val addedAt: Instant? = null,
    val completedAt: Instant? = null,
    val error: String? = null,
    val destination: String? = null,
    val tags: Set<String> = emptySet(),
    val files: List<DownloadFile> = emptyList(),
    val trackers: List<DownloadTracker> = emptyList(),
    val availableOperations: Set<DownloadOperation> = emptySet(),
) {
    init {
        // A failed check throws IllegalArgumentException. A title that is empty or only whitespace
        // counts as blank.
        require(ref.kind == ItemKind.DOWNLOAD) { "Download entries must use ItemKind.DOWNLOAD" }
        require(title.isNotBlank()) { "Download title cannot be blank" }
        require(queuePosition == null || queuePosition >= 0) { "queuePosition cannot be negative" }
    }
}
