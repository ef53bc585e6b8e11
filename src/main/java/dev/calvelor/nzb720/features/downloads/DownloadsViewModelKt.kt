/*
 * Orders a snapshot's entries for one download lane.
 */
package dev.calvelor.nzb720.features.downloads

/**
  * Queue entries followed by history entries of the snapshot.
  */
internal fun DownloadClientSnapshot.allEntries(): List<DownloadEntry> = queue + history

fun DownloadClientSnapshot.entriesFor(lane: DownloadLane): List<DownloadEntry> =
    when (lane) {
    // Unpositioned entries go last; ties sort by title.
    DownloadLane.QUEUE -> queue.sortedWith(
        compareBy<DownloadEntry> { it.queuePosition ?: Int.MAX_VALUE }.thenBy { it.title })
    // Newest first; addedAt stands in when completedAt is null.
    DownloadLane.HISTORY -> history.sortedWith(
        compareByDescending<DownloadEntry> { it.completedAt ?: it.addedAt }.thenBy { it.title })
}
